/*
 * Wraps HttpURLConnection for two kinds of call: form-encoded requests, which put the values in
 * the query for GET and in the body otherwise, and multipart POSTs. Both build a body and hand it
 * to send, which applies the server override, writes the body and reads the reply through read.
 * IOExceptions and unparsable replies are logged and turned into null, so callers check for null
 * instead of catching.
 */
package com.evvirio.shagy.operator.myoperator.util;

import android.content.ContentValues;

import com.android.internal.http.multipart.MultipartEntity;
import com.android.internal.http.multipart.Part;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

/**
 * Sends requests to the server and returns its JSON reply, or null when there is no reply or it
 * isn't JSON. When the system property "server" is set (e.g. http://127.0.0.1:8080), it replaces
 * the scheme and host of every URL.
 */
public class JSONParser {

    public JSONObject makeHttpUrlRequest(String url, String method, ContentValues params) {
        try {
            String query = encode(params);
            if ("GET".equals(method)) {
                // With no values the URL is used as it is, so it gets no trailing '?'; a GET sends
                // no body.
                return send(query.isEmpty() ? url : url + "?" + query, method, null, null);
            }
            // Any method other than GET, such as POST, sends the values as a form body, even when
            // there are none.
            return send(url, method, "application/x-www-form-urlencoded", query.getBytes("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public JSONObject makeHttpRequestWithMultipart(String url, List<Part> parts) {
        try {
            // The entity is written to memory first, so its full bytes and its own Content-Type
            // can be passed to send like any other body.
            MultipartEntity entity = new MultipartEntity(parts.toArray(new Part[0]));
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            entity.writeTo(body);
            return send(url, "POST", entity.getContentType().getValue(), body.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static JSONObject send(String url, String method, String contentType, byte[] body) throws IOException {
        String server = System.getProperty("server");
        if (server != null && !server.isEmpty()) {
            // The regex takes the scheme, the '://' and everything up to the first '/', which is
            // the host and port, so the path and query stay and only the server the request goes
            // to changes.
            url = url.replaceFirst("^[A-Za-z]+://[^/]+", server);
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            // A dead server is given up on after 15 s to connect or 30 s per read; the IOException
            // that follows becomes null for the caller.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod(method);
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", contentType);
                OutputStream out = conn.getOutputStream();
                out.write(body);
                out.close();
            }
            // read runs inside the try so that the connection is disconnected even when reading
            // fails.
            return read(conn);
        } finally {
            conn.disconnect();
        }
    }

    private static String encode(ContentValues params) throws IOException {
        StringBuilder query = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.valueSet()) {
                // An '&' goes only between pairs, in the set's iteration order; keys and values
                // are URL-encoded as UTF-8, and a null value becomes the text "null" through
                // String.valueOf.
                if (query.length() > 0) query.append('&');
                query.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
        }
        return query.toString();
    }

    private static JSONObject read(HttpURLConnection conn) throws IOException {
        // Statuses of 400 and above are read from the error stream, so a JSON error body from the
        // server still reaches the caller; that stream can be null when there is no body.
        InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
        if (in == null) return null;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) body.write(buffer, 0, n);
        in.close();
        try {
            // A body that is not a JSON object, including an empty one, fails to parse and gives
            // null.
            return new JSONObject(body.toString("UTF-8"));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
