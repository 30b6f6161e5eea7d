// Stand-in for the media servers that the SDK probes: a UDP responder on one address at the SIP
// port, echoing each probe (its bytes 4..7 hold the address probed).
package com.beltanex.stubs;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public final class MediaServer extends Thread {
    private final DatagramSocket socket;

    private MediaServer(String address, int port) throws Exception {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(address), port));
        setDaemon(true);
    }

    public static void start(String address, int port) throws Exception {
        new MediaServer(address, port).start();
    }

    @Override
    public void run() {
        byte[] buffer = new byte[16];
        while (true) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                socket.send(new DatagramPacket(packet.getData(), packet.getLength(), packet.getSocketAddress()));
            } catch (Exception e) {
                return;
            }
        }
    }
}
