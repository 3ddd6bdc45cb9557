/*
 * Builds and sends one multipart/form-data POST. The constructor opens the connection and its
 * request stream at once. addFormField and addFilePart then append parts to that stream in call
 * order, and finish writes the closing boundary, reads the reply and disconnects. All parts share
 * the one boundary and charset fixed at construction. An instance serves a single request, and
 * nothing may be added after finish because its stream is then closed.
 */
package com.teltatra.incheonjavataxi.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * multipart/form-data POST over HttpURLConnection; finish() returns the reply body. The URL goes
 * through the same "api.base" rewrite as MyVolley.
 */
public class MultipartUtility {

    private static final String LINE = "\r\n";
    /**
     * The boundary comes from the clock when the object is created: "----" followed by the
     * millisecond count. Every part line and the final "--boundary--" must use this same value.
     */
    private final String boundary = "----" + System.currentTimeMillis();
    private final String charset;
    private final HttpURLConnection connection;
    private final OutputStream out;

    public MultipartUtility(String requestURL, String charset) throws IOException {
        this.charset = charset;
        connection = (HttpURLConnection) new URL(MyVolley.rewrite(requestURL)).openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // Getting the output stream here fixes the request method and headers, so every
        // setRequestProperty call has to come before it.
        out = connection.getOutputStream();
    }

    public void addFormField(String name, String value) throws IOException {
        write("--" + boundary + LINE + "Content-Disposition: form-data; name=\"" + name + "\"" + LINE
                + "Content-Type: text/plain; charset=" + charset + LINE + LINE + value + LINE);
    }

    public void addFilePart(String fieldName, File uploadFile) throws IOException {
        write("--" + boundary + LINE + "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\""
                + uploadFile.getName() + "\"" + LINE + "Content-Type: application/octet-stream" + LINE + LINE);
        // The file is streamed in 4 KB chunks rather than read whole, and the stream is closed
        // even if copying fails.
        try (InputStream in = new FileInputStream(uploadFile)) {
            copy(in, out);
        }
        // This CRLF after the file bytes ends the part before the next boundary line.
        write(LINE);
    }

    public String finish() throws IOException {
        write("--" + boundary + "--" + LINE);
        out.close();
        // getResponseCode blocks until the status arrives. Anything but 200, including other 2xx
        // codes, becomes an IOException and the body is not read.
        int status = connection.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
            throw new IOException("Server returned status " + status);
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            copy(in, body);
        } finally {
            connection.disconnect();
        }
        // The reply is decoded with the same charset that was used to write the parts.
        return body.toString(charset);
    }

    private void write(String text) throws IOException {
        out.write(text.getBytes(charset));
    }

    private static void copy(InputStream in, OutputStream to) throws IOException {
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            to.write(buffer, 0, n);
        }
    }
}
