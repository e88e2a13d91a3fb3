/*
 * Fetches text or binary data over HTTP or HTTPS and keeps text responses in SharedPreferences
 * under the keys a RequestKey supplies. requestAndStore records an attempt time, then on a new
 * thread calls requestLines. requestLines goes through openConnection, which sets the method and
 * headers and writes any body, and then readLines. The joined text is posted to the EventLog
 * handler, where the callback decides whether it is saved. isStale reads the attempt and update
 * timestamps back to decide when to ask again. Every static request method opens through
 * openConnection and disconnects in a finally block, so the connection is released even when
 * reading throws.
 */
package com.torvazo.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import com.torvazo.common.beans.Counter;
import com.torvazo.common.beans.CancelToken;
import com.torvazo.common.beans.KeyValue;
import com.torvazo.common.beans.RequestBuilder;
import com.torvazo.common.beans.RequestKey;
import com.torvazo.common.task.BodyType;
import com.torvazo.common.task.Channel;
import com.torvazo.common.task.ConnectionConfigurer;
import com.torvazo.common.task.ThrowingConnectionConfigurer;

public class ApiClient {

    /**
     * Its methods are called from runnables posted to the EventLog handler, not from the worker
     * thread. A non-200 status posts nothing, so neither acceptsResponse nor onFailure runs in
     * that case.
     */
    public interface ResponseCallback {
        //return true to accept the response and to save it
        boolean acceptsResponse(String response);

        void onFailure();

        void onRemoved();
    }

    private static final String LOG_TAG = ApiClient.class.getName();
    private final Context context;
    private final EventLog handler;
    /**
     * Read and written both by the worker thread in requestAndStore and by the runnables it posts
     * to the handler.
     */
    private SharedPreferences prefs;

    public ApiClient(Context context) {
        this.context = context;
        handler = new EventLog(context);
        prefs = StorageUtils.getPreferences(context);
    }

    public SharedPreferences getPrefs() {
        return prefs;
    }

    /**
     * The key is required because all three preference entries derive from it. The request itself
     * is not checked here and fails later, inside the thread, where any exception becomes
     * onFailure.
     */
    public void requestAndStore(final RequestBuilder request, final RequestKey key, final ResponseCallback callback) {
        if (key == null) {
            throw new IllegalArgumentException("No response key: " + request);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Written with commit before the network call, so the attempt is on record even if
                // the request fails or never returns. isStale relies on this to wait before
                // retrying a key that has never had a response.
                prefs.edit().putLong(key.getLastRequestKey(), System.currentTimeMillis()).commit();
                try {
                    List<String> rawResponse = new ArrayList<>();
                    // Only a 200 response is assembled. readLines has already trimmed the lines
                    // and dropped blank and '#' lines, and they are joined with single newlines,
                    // so ["a","b"] becomes "a\nb".
                    if (requestLines(request, null, rawResponse) == HttpURLConnection.HTTP_OK) {
                        StringBuilder res = new StringBuilder();
                        for (int i = 0; i < rawResponse.size(); i++) {
                            String s = rawResponse.get(i);
                            res.append(s);
                            if (i < rawResponse.size() - 1) {
                                res.append("\n");
                            }
                        }
                        final String response = res.toString().trim();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The remove marker deletes the saved text and its update time but
                                // leaves the attempt time, so isStale then treats the key as
                                // attempted but unanswered.
                                if (isRemoveMarker(response)) {
                                    clearSaved(key);
                                    if (callback != null) {
                                        callback.onRemoved();
                                    }
                                } else {
                                    // With no callback every valid response is saved; a callback
                                    // can veto saving by returning false.
                                    if (callback==null || callback.acceptsResponse(response)) {
                                        saveResponse(key, response);
                                    }
                                }
                            }

                        });

                    }
                } catch (Exception e) {
                    // Covers failures from building, sending and reading alike, including the
                    // IllegalArgumentException thrown by openConnection for malformed params.
                    Logger.error(LOG_TAG, "request error: " + key, e);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onFailure();
                            }
                        }
                    });
                }

            }
        }).start();
    }

    /**
     * Returns null when nothing has been saved for the key or after clearSaved.
     */
    public String getSavedResponse(RequestKey key) {
        return prefs.getString(key.getKey(), null);
    }

    /**
     * -1 means no attempt has ever been recorded; isStale tests for this sentinel.
     */
    public long getAttemptTime(RequestKey key) {
        return prefs.getLong(key.getLastRequestKey(), -1);
    }

    /**
     * -1 means no response is currently saved, either never saved or cleared.
     */
    public long getResponseTime(RequestKey key) {
        return prefs.getLong(key.getLastUpdateKey(), -1);
    }

    /**
     * A saved response goes stale after timeoutMins. Without one, a recorded attempt is retried
     * only after minsBeforeCheckingAgain, and a key never tried is always stale. For example, a
     * response saved 30 minutes ago with timeoutMins 60 gives false. With no response and an
     * attempt 15 minutes ago, minsBeforeCheckingAgain 10 gives true.
     */
    public boolean isStale(RequestKey key, int timeoutMins, int minsBeforeCheckingAgain) {
        long attemptTime = getAttemptTime(key);
        long responseTime = getResponseTime(key);
        if (responseTime != (-1)) {
            long minsSinceResponse = StorageUtils.getMinutesSince(responseTime);
            return minsSinceResponse >= timeoutMins;
        } else {
            if (attemptTime != (-1)) {
                long minsSinceAttempt = StorageUtils.getMinutesSince(attemptTime);
                return minsSinceAttempt >= minsBeforeCheckingAgain;
            }
        }
        return true;
    }

    /**
     * The attempt time is kept on purpose, so the retry delay in isStale still applies after
     * clearing.
     */
    public void clearSaved(RequestKey key) {
        prefs.edit().remove(key.getKey()).remove(key.getLastUpdateKey()).apply();
    }

    private boolean isRemoveMarker(String response) {
        return "_REM".equals(response);
    }

    private void saveResponse(RequestKey key, String response) {
        // Empty responses and the remove marker are refused here, so a saved value is never one
        // that requestAndStore would treat as a removal.
        if (!StorageUtils.isNullOrEmpty(response) && !isRemoveMarker(response)) {
            prefs.edit()
                    .putString(key.getKey(), response)
                    .putLong(key.getLastUpdateKey(), System.currentTimeMillis())
                    .apply();
        } else {
            Logger.error(LOG_TAG, "Invalid response to save: " + response);
        }
    }

    /**
     * Request the 'lines' from the web server at the specified url. If 'lines' is null, nothing
     * is returned in the 'lines'. No size limit check is performed on the web server response.
     *
     */
    public static int requestLines(RequestBuilder request, CancelToken token, List<String> lines) throws IOException, KeyManagementException, NoSuchAlgorithmException {
        // Returns the status code even for non-200 responses; lines is filled only on 200. Body
        // and header setup happen inside openConnection before any reading.
        HttpURLConnection conn = null;
        try {
            conn = openConnection(request, token);
            return readLines(conn, token, lines);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    public static int requestCode(RequestBuilder request, CancelToken token) throws IOException, KeyManagementException, NoSuchAlgorithmException {
        // A null list makes readLines skip the body entirely, so only the status code is fetched.
        return requestLines(request, token, null);
    }

    /**
     * A 200 body is delivered to the channel in chunks, and any other status goes to the channel's
     * onErrorResponse; nothing is returned.
     */
    public static void requestStream(RequestBuilder request, CancelToken token, Channel stream) throws IOException, KeyManagementException, NoSuchAlgorithmException {
        HttpURLConnection conn = null;
        try {
            conn = openConnection(request, token);
            readStream(conn, token, stream);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * The configurer gets the connection after headers and body are sent and must do any reading
     * itself before returning, because disconnect follows immediately.
     */
    public static void requestConnection(RequestBuilder request, CancelToken token, ThrowingConnectionConfigurer configurer) throws IOException, KeyManagementException, NoSuchAlgorithmException {
        HttpURLConnection conn = null;
        try {
            conn = openConnection(request, token);
            configurer.configure(conn);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    public static void requestConnection(String url, CancelToken token, ThrowingConnectionConfigurer configurer) throws IOException, KeyManagementException, NoSuchAlgorithmException {
        // Wraps the bare URL with RequestBuilder.create, so the request's method is resolved by
        // openConnection like any other.
        requestConnection(RequestBuilder.create(url), token, configurer);
    }

    private static HttpURLConnection openConnection(RequestBuilder request, CancelToken token) throws IOException, KeyManagementException, NoSuchAlgorithmException {
        // NONE is resolved here through updateMethod. A method still unresolved afterwards reaches
        // the default case and throws.
        if (request.getMethod() == BodyType.NONE) {
            request.updateMethod();
        }
        URL obj = new URL(request.getUrl());
        HttpURLConnection conn = openUrl(obj);
        // If header setup or body writing throws, the finally block disconnects before the
        // exception propagates. On success the caller owns the returned connection and must
        // disconnect it.
        boolean prepared = false;
        try {
        switch (request.getMethod()) {

            case ENCODED: {
                String postParams = request.encodeParams();
                if (postParams == null) {
                    throw new IllegalArgumentException("Malformed params: " + request);
                }
                // Content-Length is taken from the byte length of the encoded params, computed
                // before the body is written.
                applyHeaders(conn, request, postParams.getBytes().length);
                writeBody(conn, token, postParams);
                break;
            }
            case MULTIPART: {
                // buildBody adds up the total body length into the counter while building the
                // parts, so Content-Length can be sent before any part is written.
                Counter bodyLength = new Counter();
                List body = request.buildBody(bodyLength);
                if (body == null) {
                    throw new IllegalArgumentException("Malformed params: " + request);
                }
                applyHeaders(conn, request, bodyLength.getValue());
                writeBody(conn, token, body.toArray());
                break;
            }
            case EMPTY: {
                // A GET carries no body, so params present here would be dropped; throwing
                // prevents a request going out without them.
                if (request.hasParams()) {
                    throw new IllegalStateException("Lost params: " + request);
                }
                // The length is ignored for EMPTY because applyHeaders sets no Content-Length for
                // GET.
                applyHeaders(conn, request, -1);
                break;
            }
            default: {
                throw new IllegalArgumentException("Unk. request type: " + request.getMethod());
            }

        }
        prepared = true;
        } finally {
            if (!prepared) {
                conn.disconnect();
            }
        }
        return conn;
    }

    private static HttpURLConnection openUrl(URL u) throws IOException, KeyManagementException, NoSuchAlgorithmException {
        HttpURLConnection conn;
        // Schemes are compared case-insensitively; any scheme other than http or https throws.
        if (u.getProtocol().equalsIgnoreCase("http")) {
            conn = (HttpURLConnection) u.openConnection();
        } else if (u.getProtocol().equalsIgnoreCase("https")) {
            // below API 21 try the "SSL" context first, otherwise use TLSv1.2
            SSLContext sc = null;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                try {
                    sc = SSLContext.getInstance("SSL");
                } catch (NoSuchAlgorithmException e) {
                    Logger.warn(LOG_TAG, "SSL not found");
                }

            }

            if (sc == null) {
                sc = SSLContext.getInstance("TLSv1.2");
            }
            // default trust managers validate the server certificate chain
            sc.init(null, null, new SecureRandom());
            // This replaces the process-wide default factory, so every HttpsURLConnection opened
            // afterwards uses it, not only this one. A new context is built on each https request.
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            conn = (HttpsURLConnection) u.openConnection();
        } else {
            throw new IllegalArgumentException("No http connection: " + u);
        }

        return conn;
    }

    private static void applyHeaders(HttpURLConnection conn, RequestBuilder request, long postDataLength) throws ProtocolException {
        // Order matters: fixed defaults first, then method headers, then the request's own
        // headers, then the configurer. Since setRequestProperty replaces a same-named value, a
        // request header such as User-Agent overrides the default here, and the configurer can
        // override everything.
        conn.setRequestProperty("Content-Language", "en-US");
        conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/27.0.1453.116 Safari/537.36");

        switch (request.getMethod()) {
            case ENCODED: {
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("Content-Length", Long.toString(postDataLength));
                break;
            }
            case MULTIPART: {
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=*****");
                conn.setRequestProperty("Content-Length", Long.toString(postDataLength));
                break;
            }
            case EMPTY: {
                conn.setRequestMethod("GET");
                break;
            }
            default: {
                throw new IllegalArgumentException("Unk. request type: " + request.getMethod());
            }
        }
        conn.setDoInput(true);
        // Output is enabled only for the two POST body types, matching the cases in openConnection
        // that call writeBody.
        conn.setDoOutput(request.getMethod() == BodyType.ENCODED || request.getMethod() == BodyType.MULTIPART);

        for (KeyValue header : request.getHeaders()) {
            conn.setRequestProperty(header.getKey(), header.getValue());
        }
        // Runs last so it sees the fully configured connection before any body is written.
        ConnectionConfigurer configurer = request.getResponse();
        if (configurer != null) {
            configurer.configure(conn);
        }
    }

    /**
     * Parts are written in order. Cancellation is checked before each part, and the loop stops
     * writing the rest while still flushing and closing. Objects of any type other than String,
     * FileRef or byte[] are skipped.
     */
    private static void writeBody(HttpURLConnection conn, CancelToken token, Object... objs) throws IOException {
        if (objs == null || objs.length == 0) {
            return;
        }
        DataOutputStream wr = null;
        try {
            wr = new DataOutputStream(conn.getOutputStream());
            for (Object o : objs) {
                if (token != null && token.isCancelled()) {
                    break;
                }
                if (o instanceof String) {
                    wr.writeBytes((String) o);
                } else if (o instanceof FileRef) {
                    // The whole file is read into memory through FileUtils.readBytes, which also
                    // receives the cancel token, and is then written in one call.
                    byte[] buff = FileUtils.readBytes((FileRef) o, 2048, token);
                    wr.write(buff);
                } else if (o instanceof byte[]) {
                    wr.write((byte[]) o);
                }
            }
            wr.flush();
        } finally {
            if (wr != null) {
                try {
                    wr.close();
                } catch (IOException e) {
                    //no operation
                }
            }
        }
    }

    /**
     * getResponseCode sends the request and waits for the status before any body is read.
     * Cancellation is checked before each line, so a cancelled read still returns the status code
     * with the lines gathered so far. For example, the body "  x \n#c\n\n y" yields ["x","y"].
     */
    private static int readLines(HttpURLConnection conn, CancelToken token, List<String> lines) throws IOException {
        //Get Response
        int responseCode = conn.getResponseCode();
        boolean stopped = false;
        if (responseCode == HttpURLConnection.HTTP_OK && lines != null) {
            BufferedReader in = null;
            try {
                in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line;
                while ((line = in.readLine()) != null) {
                    stopped = token != null && token.isCancelled();
                    if (stopped) {
                        break;
                    }
                    line = line.trim();
                    if (line.equals("") || line.startsWith("#")) {
                        continue;
                    }
                    lines.add(line);
                }
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        Logger.info(LOG_TAG, "http response code is " + responseCode + " - stopped is " + stopped);
        return responseCode;
    }

    /**
     * The channel sees prepare, then write calls, then onFinished on a 200. Any other status
     * reaches only onErrorResponse, and onFinished is not called in that case.
     */
    private static void readStream(HttpURLConnection conn, CancelToken token, Channel stream) throws IOException {
        //Get Response
        InputStream in = null;
        int responseCode = conn.getResponseCode();
        if (responseCode == HttpsURLConnection.HTTP_OK) {
            boolean stopped = false;
            boolean completed = false;
            try {
                in = conn.getInputStream();
                stopped = token != null && token.isCancelled();
                if (!stopped) {
                    // Passed to prepare so the channel can size itself or refuse; what it receives
                    // when the server sends no length depends on StorageUtils.getContentLength.
                    long total = StorageUtils.getContentLength(conn);
                    // A false return ends reading early; the finally block still calls
                    // onFinished(false).
                    if (!stream.prepare(total)) {
                        return;
                    }
                    // The chunk size is set by the channel, and each write gets only the len bytes
                    // actually read.
                    byte buffer[] = new byte[stream.getBufferSize()];
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        stopped = token != null && token.isCancelled();
                        if (stopped) {
                            break;
                        }
                        stream.write(buffer, 0, len);
                    }
                }
                completed = !stopped;
            } finally {
                // Runs on every exit, including the early return and exceptions, so completed is
                // true only when the full body was written.
                stream.onFinished(completed);
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        //no actions
                    }
                }
            }
        } else {
            stream.onErrorResponse(responseCode);
        }
        Logger.info(LOG_TAG, "http response code is " + responseCode);
    }
}
