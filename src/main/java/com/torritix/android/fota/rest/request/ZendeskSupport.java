package com.torritix.android.fota.rest.request;

import android.util.Log;

import com.google.gson.Gson;
import com.torritix.android.fota.UpgradoApplication;
import com.torritix.android.fota.models.ZendeskRequest;
import com.torritix.android.fota.models.ZendeskResponse;
import com.torritix.android.fota.models.ZendeskUploadResponse;
import com.torritix.android.fota.utils.Connection;
import com.torritix.android.fota.utils.Constants;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

/**
 * Files anonymous requests on the support desk over a Connection: each attachment is uploaded
 * first, and the request then names the tokens the uploads returned.
 */
public class ZendeskSupport {
    private static final String TAG = ZendeskSupport.class.getSimpleName();

    /**
     * @return the token that a request's comment names the uploaded file by.
     */
    public static String postUpload(String filename, byte[] data) throws IOException {
        String url = Constants.getZendeskAddress(UpgradoApplication.getInstance()) + "uploads.json?filename="
                + URLEncoder.encode(filename, "UTF-8");
        return post(url, "application/binary", data, ZendeskUploadResponse.class).upload.token;
    }

    /**
     * @return the number of the new request.
     */
    public static int postRequest(ZendeskRequest request) throws IOException {
        String url = Constants.getZendeskAddress(UpgradoApplication.getInstance()) + "requests.json";
        byte[] body = new Gson().toJson(request).getBytes("UTF-8");
        return post(url, "application/json", body, ZendeskResponse.class).request.id;
    }

    /**
     * Posts the body and reads the JSON answer; any status but 201 Created raises an IOException.
     */
    private static <T> T post(String url, String contentType, byte[] body, Class<T> answerClass) throws IOException {
        Connection connection = new Connection(url, Connection.METHOD_POST);
        try {
            connection.setHeader("Content-Type", contentType);
            connection.open();
            OutputStream outputStream = connection.getOutputStream();
            try {
                outputStream.write(body);
            } finally {
                outputStream.close();
            }

            int statusCode = connection.getStatusCode();
            Log.d(TAG, "Status code: " + statusCode);
            if (statusCode != HttpURLConnection.HTTP_CREATED) {
                throw new IOException("Support desk answered " + statusCode);
            }
            Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            try {
                return new Gson().fromJson(reader, answerClass);
            } finally {
                reader.close();
            }
        } finally {
            connection.close();
        }
    }
}
