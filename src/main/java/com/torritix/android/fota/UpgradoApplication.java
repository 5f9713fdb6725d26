/*
 * Sets up process-wide services when the app starts: it publishes itself as a static instance,
 * then initializes Realm with a default configuration and installs a Picasso singleton with an
 * OkHttp disk cache. attachBaseContext runs before onCreate, so the context returned by
 * LocaleHelper is already in place when both setup steps run.
 */
package com.torritix.android.fota;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.torritix.android.fota.utils.LocaleHelper;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

public class UpgradoApplication extends Application  {

    private static final String TAG = UpgradoApplication.class.getName();

    /**
     * Static instance of this application. Valid after application onCreate() is issued.
     */
    private static UpgradoApplication instance;

    /**
     * Get instance of the application instance.
     *
     * @return instance of the Upgrado application.
     */
    public static UpgradoApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance returns null until this assignment, so callers must not rely on it before
        // onCreate has run.
        instance = this;

        configureRealm();
        configureImageCache();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    /**
     * Configure Realm
     */
    private void configureRealm() {
        Realm.init(getApplicationContext());

        RealmConfiguration.Builder builder = new RealmConfiguration.Builder();
        builder.allowWritesOnUiThread(true);

        // The migration runs only for stores recorded at an older schema version; a store at
        // version 0 takes the oldVersion < 1 branch.
        RealmConfiguration config = builder.schemaVersion(1).migration((realm, oldVersion, newVersion) -> {

            RealmSchema schema = realm.getSchema();
            if (oldVersion < 1) {

                RealmObjectSchema firmwareRevisionEntity = schema.get("FirmwareRevisionEntity");
                // The null check skips the step when the old schema has no such class.
                if (firmwareRevisionEntity != null) {
                    firmwareRevisionEntity.addField("en240", Boolean.class);
                    // addField with Boolean.class creates a nullable field, so it is switched to
                    // required here.
                    firmwareRevisionEntity.setNullable("en240", false);
                }
            }

        }).build();
        Realm.setDefaultConfiguration(config);

        Log.d(TAG, "Realm initialized");
    }

    /**
     * Configure image cache using Picasso
     */
    private void configureImageCache() {

        // 20 * 1024 * 1024 = 20,971,520 bytes, the disk cache limit passed to OkHttpDownloader.
        final int IMAGE_CACHE_SIZE = 20 * 1024 * 1024; // Cache up to 20MB in disk

        // Build the image cache
        Picasso.Builder builder = new Picasso.Builder(this);
        builder.downloader(new OkHttpDownloader(this, IMAGE_CACHE_SIZE));
        Picasso built = builder.build();
        built.setIndicatorsEnabled(false);
        built.setLoggingEnabled(true);

        // setSingletonInstance throws IllegalStateException when a singleton already exists, so
        // the trace is printed and the existing instance stays in use.
        try {
            // Set static picasso instance
            Picasso.setSingletonInstance(built);
            Log.d(TAG, "Picasso initialized");
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        }
    }

}
