// Stand-in for the SDK's API server (https://sdk.voicecloud.example), for tests and the example:
// HTTPS on 127.0.0.1:443 with the certificate that stubs/up.sh makes. It holds the app and accounts
// of stubs/accounts.json, checks the au of signed requests, and answers each endpoint the SDK calls
// from what it holds, as {"resultCode":0,"resultMsg":"","result":{...}}.
package com.beltanex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ApiServer {
    private static ApiServer instance;

    private final JSONObject data;
    private final JSONObject app;
    private final long onlineTime = System.currentTimeMillis();
    private final AtomicInteger sequence = new AtomicInteger();
    private final Set<String> online = ConcurrentHashMap.newKeySet();
    private final Map<String, Integer> ecValues = new ConcurrentHashMap<>();
    private final Map<String, String> uploadedLogs = new ConcurrentHashMap<>();
    private final Set<String> conferences = ConcurrentHashMap.newKeySet();

    private ApiServer(JSONObject data) throws JSONException {
        this.data = data;
        this.app = data.getJSONObject("app");
    }

    /**
     * Starts the one server of this process, once, and the media servers that the SIP engine
     * stand-in names.
     */
    public static synchronized ApiServer start() throws Exception {
        if (instance == null) {
            instance = new ApiServer(loadData());
            instance.listen();
            int sipPort = Integer.parseInt(instance.data.getString("sipServer").split(":")[1]);
            for (String address : System.getProperty("fysip.mediaServers", "127.0.0.1,127.0.0.2").split(",")) {
                MediaServer.start(address, sipPort);
            }
        }
        return instance;
    }

    public static JSONObject loadData() throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/accounts.json")), StandardCharsets.UTF_8));
    }

    private void listen() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/stubs/server.p12")) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
    }

    //---------------------------------------------------------------------
    //---------------What it holds, for the host---------------------------
    //---------------------------------------------------------------------

    /** True once the account has fetched its connect info. */
    public boolean isOnline(String accountId) {
        return online.contains(accountId);
    }

    /** The echo delay last reported for the account, or null. */
    public Integer getEcValue(String accountId) {
        return ecValues.get(accountId);
    }

    /** The uploaded log file of that name, or null. */
    public String getUploadedLog(String fileName) {
        return uploadedLogs.get(fileName);
    }

    public JSONObject getData() {
        return data;
    }

    /** The account of that id in the data file, or null. */
    public JSONObject account(String accountId) throws JSONException {
        JSONArray accounts = data.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            if (accounts.getJSONObject(i).getString("accountId").equals(accountId)) {
                return accounts.getJSONObject(i);
            }
        }
        return null;
    }

    //---------------------------------------------------------------------
    //---------------Requests----------------------------------------------
    //---------------------------------------------------------------------

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject reply;
        try {
            byte[] body = readAll(exchange.getRequestBody());
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            Map<String, String> params = new TreeMap<>();
            Map<String, byte[]> files = new HashMap<>();
            if (contentType != null && contentType.startsWith("multipart/form-data")) {
                parseMultipart(body, contentType.substring(contentType.indexOf("boundary=") + 9), params, files);
            } else {
                parseForm(new String(body, StandardCharsets.UTF_8), params);
            }
            String path = exchange.getRequestURI().getPath();
            String caller = exchange.getRemoteAddress().getAddress().getHostAddress();
            reply = answer(path, params, files, caller);
        } catch (Exception e) {
            reply = result(500000, "Server error: " + e, null);
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private JSONObject answer(String path, Map<String, String> params, Map<String, byte[]> files, String caller)
            throws Exception {
        // unsigned requests
        switch (path) {
            case "/info!getServerConfigInfoV2.action":
                if (!app.getString("appId").equals(params.get("appId"))) {
                    return result(301101, "Unknown app", null);
                }
                return result(0, "", data.getJSONObject("config"));
            case "/info!getTi.action":
                return result(0, "", new JSONObject().put("ti", System.currentTimeMillis()));
            case "/info!getNetworkType.action":
                return result(0, "", new JSONObject().put("ip", caller));
            case "/info!getIpInfo.action":
                return result(0, "", new JSONObject().put("ip", caller).put("ipIsp", data.getInt("ipIsp"))
                        .put("cacheTime", data.getLong("ipIspCacheMs")));
            case "/log!upload.action":
                return upload(files);
            default:
                break;
        }

        JSONObject account = account(params.get("fyAccountId"));
        if (account == null || !app.getString("appId").equals(params.get("appId"))
                || !au(params, account.getString("password")).equals(params.get("au"))) {
            return result(301100, "au check failed", null);
        }
        String accountId = account.getString("accountId");
        JSONObject out = new JSONObject();
        switch (path) {
            case "/accountau/auth!getServerConnectInfo.action":
                online.add(accountId);
                out.put("phoneIpAndPort", data.getString("sipServer"))
                        .put("phoneAccountId", account.getString("sipNumber"))
                        .put("phoneAccountPwd", Cipher.encrypt(account.getString("sipPassword")))
                        .put("ispId", data.getString("ispId"))
                        .put("onlineTime", onlineTime)
                        .put("ti", System.currentTimeMillis())
                        .put("serverFlag", "1")
                        .put("connectOption", account.getString("tcpId"))
                        .put("connectSetting", Cipher.encrypt(account.getString("tcpPassword")));
                return result(0, "", out);
            case "/accountau/auth!networkcall.action": {
                String callee = params.get("callee");
                if ("1".equals(params.get("callType"))) {
                    JSONObject calleeAccount = account(callee);
                    if (calleeAccount == null) {
                        return result(302209, "Callee not found", null);
                    }
                    callee = calleeAccount.getString("sipNumber");
                }
                return result(0, "", out.put("fyCallId", newCallId()).put("callee", callee));
            }
            case "/accountau/auth!cb.action":
                return result(0, "", out.put("fyCallId", newCallId()));
            case "/accountau/auth!voicemail.action": {
                JSONObject calleeAccount = account(params.get("callee"));
                if (calleeAccount == null) {
                    return result(303001, "Callee not found", null);
                }
                return result(0, "", out.put("fyCallId", newCallId())
                        .put("phoneNumber", data.getString("voicemailPrefix") + calleeAccount.getString("sipNumber")));
            }
            case "/accountau/conference!create.action": {
                String conferenceId = String.valueOf(100000 + sequence.incrementAndGet());
                conferences.add(conferenceId);
                return result(0, "", out.put("fyCallId", newCallId()).put("conferenceId", conferenceId)
                        .put("phoneNumber", data.getString("conferencePrefix") + conferenceId));
            }
            case "/accountau/conference!join.action": {
                String conferenceId = params.get("conferenceId");
                if (!conferences.contains(conferenceId)) {
                    return result(304002, "No such conference", null);
                }
                return result(0, "", out.put("fyCallId", newCallId())
                        .put("phoneNumber", data.getString("conferencePrefix") + conferenceId));
            }
            case "/accountau/accountstatus!getAccountOnlineStatusV3.action":
                return result(0, "", out.put("status", online.contains(params.get("calleeFyAccountId")) ? "Y" : "N"));
            case "/accountau/accountstatus!ecLog.action":
                ecValues.put(accountId, Integer.valueOf(params.get("ecValue")));
                return result(0, "", out);
            default:
                return result(404000, "No such API: " + path, null);
        }
    }

    /**
     * Keeps each file whose name starts with a known account id and "_"; any other is refused.
     */
    private JSONObject upload(Map<String, byte[]> files) throws JSONException {
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            String name = file.getKey();
            if (name.indexOf('_') < 0 || account(name.substring(0, name.indexOf('_'))) == null) {
                return result(305000, "Log of an unknown account", null);
            }
            uploadedLogs.put(name, new String(file.getValue(), StandardCharsets.UTF_8));
        }
        return result(0, "", new JSONObject());
    }

    private String newCallId() {
        return "fy" + onlineTime + "-" + sequence.incrementAndGet();
    }

    /**
     * The signature: the values in key order, then the account password and the app token; md5,
     * its first 16 characters, encrypted. au and info are not signed.
     */
    private String au(Map<String, String> params, String accountPassword) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (!param.getKey().equals("au") && !param.getKey().equals("info")) {
                sb.append(param.getValue());
            }
        }
        sb.append(accountPassword).append(app.getString("appToken"));
        byte[] digest = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02X", b));
        }
        return Cipher.encrypt(hex.substring(0, 16));
    }

    private static JSONObject result(int code, String msg, JSONObject result) {
        try {
            JSONObject reply = new JSONObject().put("resultCode", code).put("resultMsg", msg);
            return result == null ? reply : reply.put("result", result);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    private static void parseForm(String body, Map<String, String> params) throws IOException {
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    /**
     * Fields go to params, file parts to files under their filename.
     */
    private static void parseMultipart(byte[] body, String boundary, Map<String, String> params, Map<String, byte[]> files) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            String headers = part.substring(0, headerEnd);
            String content = part.substring(headerEnd + 4, part.length() - 2);
            String name = between(headers, "name=\"");
            String fileName = between(headers, "filename=\"");
            if (fileName != null) {
                files.put(new String(fileName.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8),
                        content.getBytes(StandardCharsets.ISO_8859_1));
            } else if (name != null) {
                params.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
    }

    private static String between(String text, String start) {
        int from = text.indexOf(start);
        return from < 0 ? null : text.substring(from + start.length(), text.indexOf('"', from + start.length()));
    }
}
