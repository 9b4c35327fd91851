/*
 * Performs one HTTP request synchronously with HttpURLConnection and reads the whole body into
 * mRawBody as UTF-8. It then reports to the optional ResultReceiver: onResult when the status is
 * below 400, onError with the status otherwise, or onError with -1 when connecting or reading
 * fails.
 */
package com.zendelin.risch.ICRest.lib;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One REST request. execute() runs it on the calling thread.
 */
public class RestMethod {

    public enum Method {GET}

    public enum ResponseType {STRING}

    /**
     * The body of the last answer, an error page too.
     */
    public String mRawBody;

    private final String mUrl;
    private final Method mMethod;
    private final ResultReceiver mReceiver;

    public RestMethod(String url, Method method, ResponseType responseType, ResultReceiver receiver) {
        mUrl = url;
        mMethod = method;
        mReceiver = receiver;
    }

    /**
     * @return true once the server has answered, whatever its status; false when no answer came.
     */
    public boolean execute() {
        int status;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
            connection.setRequestMethod(mMethod.name());
            status = connection.getResponseCode();
            // Below 400 the body comes from getInputStream. From 400 up, getInputStream would
            // throw, so the error stream is read instead; that stream may be null when the server
            // sent no body.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                in.close();
            }
            // An empty body, or a null error stream, gives an empty string, not null.
            mRawBody = body.toString("UTF-8");
        } catch (IOException e) {
            if (mReceiver != null) {
                mReceiver.onError(this, -1);
            }
            return false;
        }
        // Example: a 404 with an error page reads that page into mRawBody, calls onError(this,
        // 404) and still returns true.
        if (mReceiver != null) {
            if (status < 400) {
                mReceiver.onResult(this);
            } else {
                mReceiver.onError(this, status);
            }
        }
        return true;
    }
}
