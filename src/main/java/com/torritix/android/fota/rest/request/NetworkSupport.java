/*
 * Uploads a user image as a hand-built multipart/form-data POST over the project's Connection
 * wrapper, without Retrofit. postUserImage sets the headers, opens the connection, writes a single
 * image part framed by the boundary, then reads the status code. Any status other than 200 or 204
 * becomes an IOException. Once the connection has been created, it is closed on every path,
 * including failures.
 */
package com.torritix.android.fota.rest.request;

import android.util.Log;

import com.torritix.android.fota.UpgradoApplication;
import com.torritix.android.fota.utils.Connection;
import com.torritix.android.fota.utils.Constants;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

public class NetworkSupport {
    private static final String TAG = NetworkSupport.class.getSimpleName();
    private static final String TWO_HYPHENS = "--";
    /**
     * The same boundary appears in the Content-Type header and in the body framing, so the two
     * must match.
     */
    private static final String BOUNDARY = "*****";
    private static final String CRLF = "\r\n";


    public static void postUserImage(String token, byte[] image) throws IOException {
        Connection connection=null;
        try {
            UpgradoApplication app = UpgradoApplication.getInstance();
            connection = new Connection(Constants.getUserImageAddress(app), Connection.METHOD_POST);
            connection.setHeader("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);
            connection.setHeader("Authorization", "Token " + token);
            // Builds the part header in order: the opening boundary line, the form field named
            // image, its content type and byte length, then a blank line that separates these
            // headers from the image bytes.
            StringBuilder imageHead = new StringBuilder()
                    .append(TWO_HYPHENS).append(BOUNDARY).append(CRLF)
                    .append("Content-Disposition: form-data; name=\"image\"").append(CRLF)
                    .append("Content-Type: application/octet-stream").append(CRLF)
                    .append("Content-Length:").append(image.length).append(CRLF)
                    .append(CRLF);

            // Open the connection
            connection.open();

            // Put the data
            OutputStream outputStream = connection.getOutputStream();
            // The stream is closed even if a write fails, and any error from close is swallowed.
            try {
                outputStream.write(imageHead.toString().getBytes());
                outputStream.write(image);
                // Closing delimiter: CRLF, then the boundary between double hyphens, then CRLF,
                // which ends the multipart body.
                outputStream.write((CRLF + TWO_HYPHENS + BOUNDARY + TWO_HYPHENS + CRLF).getBytes());
                outputStream.flush();
            } finally {
                try {
                    outputStream.close();
                } catch (Exception e) {
                    // Do nothing
                }
            }

            // Message from server
            int statusCode = connection.getStatusCode();
            Log.d(TAG, "Codice di stato (postUserImage): " + statusCode);
            // Both 200 OK and 204 No Content count as success; any other code throws.
            if (statusCode != HttpURLConnection.HTTP_OK && statusCode != HttpURLConnection.HTTP_NO_CONTENT) {
                connection.getInputStream();
                Log.d(TAG, "An error occurred uploading image");
                throw new IOException();
            }
        }finally {
            // Runs even when opening, writing or the status check throws.
            if(connection!=null)
                connection.close();
        }
    }

}
