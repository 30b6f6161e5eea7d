/*
 * Sends one POST per call on a fresh connection, using the same timeout for connect and read and
 * copying the params' headers. When the params hold files, MultipartWriter writes the body;
 * otherwise the form text is written as UTF-8. It then reads the status, buffers the whole body
 * from the matching stream into an HttpResponse, and disconnects in finally, even when an
 * IOException escapes.
 */
package com.beltanex.sdk.request;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * POSTs a RequestParams to its url: form-encoded, or multipart when it holds files.
 */
public final class HttpClient {

    /**
     * Any status is returned with its body; only a transport failure throws.
     */
    public HttpResponse execute(RequestParams params) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(params.getUrl()).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // getTimeout is applied unchanged; HttpURLConnection takes it in milliseconds.
            conn.setConnectTimeout(params.getTimeout());
            conn.setReadTimeout(params.getTimeout());
            for (Map.Entry<String, String> header : params.getHeaders().entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
            if (params.hasFiles()) {
                MultipartWriter.writeMultipart(conn, params);
            } else {
                // Set after the custom headers, so it replaces any Content-Type they carried.
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                OutputStream out = conn.getOutputStream();
                out.write(params.toEncodedString().getBytes("UTF-8"));
                out.close();
            }

            HttpResponse response = new HttpResponse();
            response.setResponseCode(conn.getResponseCode());
            // A 404, for example, reads the error stream. getErrorStream can return null when
            // there is no body, which leaves the body empty below.
            InputStream in = response.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    body.write(buffer, 0, count);
                }
                in.close();
            }
            response.setResponseBody(body.toByteArray());
            return response;
        } finally {
            conn.disconnect();
        }
    }
}
