package com.torritix.android.fota.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.Toast;

import com.torritix.android.fota.UpgradoApplication;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Response;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Helpers shared by the screens: toasts, connectivity, input checks, images.
 */
public class Support {

    public static void showToast(Context context, String text, int duration) {
        Toast.makeText(context, text, duration).show();
    }

    /**
     * @return true when the application has a connected network.
     */
    public static boolean checkInternetConnection() {
        ConnectivityManager manager = (ConnectivityManager) UpgradoApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isPureAscii(String text) {
        return StandardCharsets.US_ASCII.newEncoder().canEncode(text);
    }

    /**
     * Tells, for a scanned trainer that no stored model matches, whether it was already updated:
     * updated firmware advertises the trainer's name followed by a number (e.g. "Turno 2"), so a
     * name ending with a digit means already updated, any other name means no updates available.
     */
    public static boolean isAvailableForUpdates(String deviceName) {
        return !TextUtils.isEmpty(deviceName) && Character.isDigit(deviceName.charAt(deviceName.length() - 1));
    }

    /**
     * @return a Picasso whose requests carry the header "Authorization: Token &lt;token&gt;", as the
     * web service's other calls do.
     */
    public static Picasso getAuthenticatedPicassoInstance(Context context, final String token) {
        OkHttpClient client = new OkHttpClient();
        client.interceptors().add(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                return chain.proceed(chain.request().newBuilder().header("Authorization", "Token " + token).build());
            }
        });
        return new Picasso.Builder(context).downloader(new OkHttpDownloader(client)).build();
    }

    /**
     * @return the picture at uri, decoded halved as many times as its longest side stays at least
     * size, so that a large photo is never decoded whole (getThumbnail then scales it exactly).
     */
    public static Bitmap getSampledBitmap(Context context, Uri uri, int size) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= size) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }

    /**
     * @return the bitmap scaled, aspect kept, so that its longest side is at most size; a smaller
     * bitmap is returned as it is.
     */
    public static Bitmap getThumbnail(Bitmap bitmap, int size) {
        int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longest <= size) {
            return bitmap;
        }
        float ratio = (float) size / longest;
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * ratio), Math.round(bitmap.getHeight() * ratio), true);
    }

    /**
     * @return a square bitmap, the side of the shorter side, holding the centre of the given one
     * cut to a circle; outside the circle it is transparent.
     */
    public static Bitmap getCircularBitmap(Bitmap bitmap) {
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawCircle(side / 2f, side / 2f, side / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, (side - bitmap.getWidth()) / 2f, (side - bitmap.getHeight()) / 2f, paint);
        return output;
    }
}
