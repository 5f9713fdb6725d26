package com.torritix.android.fota.utils;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Thin wrapper of an HttpURLConnection: set the headers, open, write the body, read the status.
 */
public class Connection {
    private static final String TAG = Connection.class.getSimpleName();
    /**
     * Method code of a POST with a body; any other code leaves the default GET.
     */
    public static final int METHOD_POST = 2;

    private final HttpURLConnection connection;

    public Connection(String url, int method) throws IOException {
        connection = (HttpURLConnection) new URL(url).openConnection();
        if (method == METHOD_POST) {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
        }
    }

    /**
     * Must be called before open.
     */
    public void setHeader(String name, String value) {
        connection.setRequestProperty(name, value);
    }

    public void open() throws IOException {
        Log.d(TAG, connection.getRequestMethod() + " " + connection.getURL());
        connection.connect();
    }

    public OutputStream getOutputStream() throws IOException {
        return connection.getOutputStream();
    }

    public int getStatusCode() throws IOException {
        return connection.getResponseCode();
    }

    /**
     * Throws an IOException when the status is an error (400 and above).
     */
    public InputStream getInputStream() throws IOException {
        return connection.getInputStream();
    }

    public void close() {
        connection.disconnect();
    }
}
