/*
 * Writes a RequestParams as a multipart/form-data body to an HttpURLConnection. All string fields
 * are written first, then all files, each group in key order, and then the closing boundary; after
 * that both streams are closed. writeMultipart is the only entry point, and each writer lives only
 * within that call.
 */
package com.beltanex.sdk.request;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Map;

/**
 * multipart 请求参数的写入
 */
final class MultipartWriter {

    private String boundary;
    private OutputStream outputStream;
    private DataOutputStream dataStream;

    public static void writeMultipart(HttpURLConnection conn, RequestParams params) throws IOException {
        MultipartWriter writer = new MultipartWriter(conn);

        for (Map.Entry<String, String> entry : params.getParamEntries()) {
            String paramName = entry.getKey();
            String paramValue = entry.getValue();
            writer.writeField(paramName, paramValue);
        }

        for (Map.Entry<String, File> entry : params.getFileEntries()) {
            String fieldName = entry.getKey();
            File uploadFile = entry.getValue();
            writer.writeFile(fieldName, uploadFile);
        }

        writer.end();
    }

    private MultipartWriter(HttpURLConnection conn) throws IOException {
        // The boundary is built from the current time; for example, a time of 12345 gives
        // ===12345===.
        this.boundary = "===" + System.currentTimeMillis() + "===";
        // Headers are set before getOutputStream, because that call connects and request
        // properties can no longer be changed after connecting.
        conn.setRequestProperty("Connection", "Keep-Alive");
        conn.setRequestProperty("Charset", "UTF-8");
        conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + this.boundary);
        this.outputStream = conn.getOutputStream();
        this.dataStream = new DataOutputStream(this.outputStream);
    }

    private void writeField(String name, String value) throws IOException {
        // Each part starts with --boundary. Header lines go through writeBytes, one byte per
        // character, while the value is encoded as UTF-8.
        this.dataStream.writeBytes("--" + this.boundary + "\r\n");
        this.dataStream.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"\r\n");
        this.dataStream.writeBytes("Content-Type: text/plain; charset=UTF-8\r\n");
        this.dataStream.writeBytes("\r\n");
        this.dataStream.write((value + "\r\n").getBytes("UTF-8"));
        this.dataStream.flush();
    }

    private void writeFile(String fieldName, File uploadFile) throws IOException {
        this.dataStream.writeBytes("--" + this.boundary + "\r\n");
        // The file part header is encoded as UTF-8 and carries no Content-Type line.
        this.dataStream.write(("Content-Disposition: form-data;name=\"" + fieldName + "\";filename=\"" + uploadFile.getName() + "\"\r\n").getBytes("UTF-8"));
        this.dataStream.writeBytes("\r\n");
        // The file is copied in 8 KB blocks. Its stream is closed in finally, even when reading or
        // writing fails.
        FileInputStream fis = new FileInputStream(uploadFile);
        try {
            byte[] buffer = new byte[8192];

            int count = 0;
            while((count = fis.read(buffer)) != -1) {
                this.dataStream.write(buffer, 0, count);
            }
        } finally {
            fis.close();
        }
        this.dataStream.writeBytes("\r\n");
        this.dataStream.flush();
    }

    private void end() throws IOException {
        // The trailing -- marks the end of the body. Closing the streams finishes the upload, so
        // nothing can be written to the connection afterwards.
        this.dataStream.writeBytes("--" + this.boundary + "--\r\n");
        this.dataStream.flush();
        this.dataStream.close();
        this.outputStream.close();
    }

}
