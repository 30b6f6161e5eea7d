/*
 * Picks the preferred media server from a list by sending one UDP probe to each address at once
 * and taking the first reply. startProbing binds a socket, starts a receiver thread, arms a
 * timeout on the main looper and sends the probes on the TaskExecutor. Either the first reply or
 * the timeout calls finishProbing, which passes the list to the callback as a string beginning
 * with ip=, best address first. A list of zero or one address skips the network and reports at
 * once.
 */
package com.beltanex.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.beltanex.sdk.task.TaskExecutor;
import com.beltanex.sdk.util.ConfigUtils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

final class MediaServerProber {
    /**
     * Both probes and replies are exactly this many bytes.
     */
    private final int PACKET_LENGTH = 16;
    private final int MSG_PROBE_TIMEOUT = 102;
    final byte[] probeHeader = new byte[]{-127, 0, 0, 1};
    /**
     * UDP port of the probed servers, parsed from the client's domain setting.
     */
    int port;
    /**
     * Copy-on-write, so the sender task keeps its own snapshot while finishProbing removes bestIp.
     */
    CopyOnWriteArrayList<String> ipList;
    DatagramSocket socket;
    private Context context;
    private MediaServerProber.ProberCallback callback;
    private MediaServerProber.ProbeReceiver receiver;
    private Handler handler;
    /**
     * Cleared by the timeout so a receiver thread that has not yet begun waiting skips its
     * receive.
     */
    private volatile boolean running = true;
    /**
     * Written by the receiver thread and read under the finishProbing lock; stays null when no
     * reply arrives.
     */
    private String bestIp;

    MediaServerProber(Context ctx, MediaServerProber.ProberCallback cb) {
        this.context = ctx;
        this.callback = cb;
        // Runs on the main looper. MSG_PROBE_TIMEOUT fires after the probe timeout and finishes with
        // whatever bestIp is set, possibly none.
        this.handler = new Handler(this.context.getMainLooper()) {
            public final void handleMessage(Message msg) {
                if (msg.what == MSG_PROBE_TIMEOUT) {
                    FyLog.logError("Prober media server timeout");
                    MediaServerProber.this.running = false;
                    MediaServerProber.this.finishProbing();
                }

            }
        };
        // the prober port is the part after ':'
        String address = FYClient.instance().fyDomain;
        String[] parts = address.split(":");
        this.port = Integer.parseInt(parts[1]);
        FyLog.logInfo("MSProber", "Get MediaServer prober port=" + this.port);
    }

    /**
     * Builds a fresh list on each call; a single address becomes the best directly, so [a] reports
     * ip=a, and a null or empty list reports just ip=.
     */
    final void startProbing(String[] msIpList) {
        this.ipList = new CopyOnWriteArrayList<String>();
        if (msIpList != null && msIpList.length != 0) {
            for (String ip : msIpList) {
                this.ipList.add(ip);
            }

            if (this.ipList.size() == 1) {
                this.bestIp = this.ipList.get(0);
                FyLog.logDebug();
                this.finishProbing();
            } else {
                try {
                    Random r = new Random();
                    int attempt = 1;

                    // bind to a random local port, retrying while the port is taken
                    while (true) {
                        // 5000 plus 0 to 3999 gives a local port from 5000 to 8999; a failed bind
                        // increments attempt until it passes 3, so at most four ports are tried
                        // before giving up.
                        int localPort = 5000 + r.nextInt(4000);

                        try {
                            this.socket = new DatagramSocket(localPort);
                            FyLog.logDebug();
                        } catch (Exception e) {
                            if (attempt <= 3) {
                                FyLog.logRetry();
                                ++attempt;
                                continue;
                            }
                            FyLog.logError("MSProber", "Prober socket init error", e);
                            this.finishProbing();
                            return;
                        }

                        // The receiver is started only after the socket exists, since it reads the
                        // socket field directly.
                        this.receiver = new MediaServerProber.ProbeReceiver();
                        this.receiver.start();
                        int timeout = ConfigUtils.getProberTimeoutMs(this.context);
                        this.handler.sendEmptyMessageDelayed(MSG_PROBE_TIMEOUT, timeout);
                        // An outer task walks the list and submits one task per address, so each
                        // address is probed in its own task.
                        TaskExecutor.execute(new Runnable() {
                            public final void run() {
                                Iterator<String> iterator = MediaServerProber.this.ipList.iterator();

                                while (iterator.hasNext()) {
                                    final String ip = iterator.next();
                                    TaskExecutor.execute(new Runnable() {
                                        public final void run() {
                                            MediaServerProber.this.sendProbe(ip);
                                        }
                                    });
                                }

                            }
                        });
                        return;
                    }
                } catch (Exception e) {
                    FyLog.logError("MSProber", "startProber error", e);
                    this.finishProbing();
                }

            }
        } else {
            this.finishProbing();
        }
    }

    /**
     * Reached from the timeout on the main thread or from the receiver thread, one at a time; only
     * the first reports, and it clears the handler, which also stops a pending timeout from firing
     * later. Example: list [a, b, c] with best b reports "ip=b,a,c". With no best it reports
     * "ip=a,b,c".
     */
    private synchronized void finishProbing() {
        if (this.handler != null) {
            if (this.handler.hasMessages(MSG_PROBE_TIMEOUT)) {
                this.handler.removeMessages(MSG_PROBE_TIMEOUT);
            }

            this.handler = null;
        } else {
            return;
        }

        FyLog.logFlush();
        // Closing the socket also makes a receiver still blocked in receive fail with an
        // exception, which it logs, ending the thread.
        if (this.socket != null) {
            if (!this.socket.isClosed()) {
                this.socket.close();
            }

            this.socket = null;
        }

        FyLog.logInfo("MSProber", "Get best media server ip=" + this.bestIp);

        // best ip first, then the remaining ones
        StringBuilder sb = new StringBuilder();
        sb.append("ip=");
        if (!TextUtils.isEmpty(this.bestIp)) {
            sb.append(this.bestIp);
            // The comma depends on the list size before bestIp is removed below, so a one-address
            // list gets none.
            if (this.ipList.size() > 1) {
                sb.append(",");
            }

            if (this.ipList.contains(this.bestIp)) {
                this.ipList.remove(this.bestIp);
            }
        }

        Iterator<String> iterator = this.ipList.iterator();

        while (iterator.hasNext()) {
            String ip = iterator.next();
            sb.append(ip);
            if (iterator.hasNext()) {
                sb.append(",");
            }
        }

        this.callback.onBestIp(sb.toString());
    }

    private void sendProbe(String ip) {
        try {
            // header, the 4 address bytes, then zero padding up to 16 bytes
            ByteBuffer bb = ByteBuffer.allocate(PACKET_LENGTH);
            bb.put(this.probeHeader);
            String[] sections = ip.split("\\.");

            int j;
            for (int i = 0; i < sections.length; ++i) {
                String section = sections[i];
                if (section != null) {
                    j = section.length();
                    if (j > 0) {
                        j = Integer.parseInt(section);
                        bb.put((byte) j);
                    }
                }
            }

            for (j = 8; j < PACKET_LENGTH; ++j) {
                bb.put((byte) 0);
            }

            byte[] packetData = bb.array();
            // Each send uses the shared socket, so replies come back to the port the receiver
            // listens on; a failure is logged, and only that address goes unprobed.
            DatagramPacket packet = new DatagramPacket(packetData, PACKET_LENGTH, InetAddress.getByName(ip), this.port);
            this.socket.send(packet);
        } catch (Exception e) {
            FyLog.logError("MSProber", "Prober udp send error", e);
        }

    }

    /**
     * Receives the ordered list string built by finishProbing, not a single address.
     */
    interface ProberCallback {
        void onBestIp(String bestIp);
    }

    /**
     * Background thread that waits on the shared socket for the first probe reply.
     */
    private final class ProbeReceiver extends Thread {
        private ProbeReceiver() {
        }

        @Override
        public final void run() {
            byte[] packetData = new byte[PACKET_LENGTH];

            try {
                // Handles at most one reply: the thread receives once, records the sender address
                // and finishes.
                if (MediaServerProber.this.running) {
                    DatagramPacket packet = new DatagramPacket(packetData, packetData.length);
                    MediaServerProber.this.socket.receive(packet);
                    // the first reply carries the answering server's address in bytes 4..7
                    ByteBuffer bb = ByteBuffer.wrap(packetData);
                    // Masking with 255 turns signed bytes into 0 to 255, so byte -56 reads as 200.
                    String seg1 = String.valueOf(bb.get(4) & 255);
                    String seg2 = String.valueOf(bb.get(5) & 255);
                    String seg3 = String.valueOf(bb.get(6) & 255);
                    String seg4 = String.valueOf(bb.get(7) & 255);
                    MediaServerProber.this.bestIp = seg1 + "." + seg2 + "." + seg3 + "." + seg4;
                    MediaServerProber.this.finishProbing();
                }
            } catch (Throwable e) {
                FyLog.logError("MSProber", "Prober recv udp error:" + e);
            }

        }
    }
}
