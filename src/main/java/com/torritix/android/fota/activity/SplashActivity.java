/*
 * Shows the splash layout for 1.5 seconds after each start, then routes by what is stored locally.
 * If Realm holds a user with a password and preferences hold a non-empty token, it logs in again
 * with Basic credentials from that user, saves the new token in preferences and on the user, and
 * opens MainActivity; a failed login also opens MainActivity with the old data. Otherwise
 * goToLogin deletes every UserEntity and the token before starting LoginSignUpActivity. The
 * SpiceManager and the delayed runnable both live from onStart to onStop.
 */
package com.torritix.android.fota.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.torritix.android.fota.R;
import com.torritix.android.fota.entities.UserEntity;
import com.torritix.android.fota.models.Login;
import com.torritix.android.fota.rest.SpiceService;
import com.torritix.android.fota.rest.request.LoginRequest;
import com.torritix.android.fota.utils.LocaleHelper;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import io.realm.Realm;

import okhttp3.Credentials;

public class SplashActivity extends AppCompatActivity {
    private static final String TAG = SplashActivity.class.getCanonicalName();
    public SpiceManager spiceManager = new SpiceManager(SpiceService.class);
    /**
     * A main-looper handler owns the delayed goAhead, so onStop can cancel it by clearing all of
     * its callbacks and messages.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_splash);
    }

    @Override
    protected void onStart() {
        super.onStart();
        spiceManager.start(this);

        // The delay is 1500 ms, measured from each start, so leaving and returning restarts the
        // full wait.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                SplashActivity.this.goAhead();
            }
        }, 1500);
    }

    @Override
    protected void onStop() {
        // The next start posts it again
        handler.removeCallbacksAndMessages(null);
        spiceManager.shouldStop();
        super.onStop();
    }

    // * * * * * * * * *  //
    // * P r i v a t e  * //
    // * * * * * * * * *  //

    /**
     * Checks if all required info is stored locally. If so, continues to main activity.
     * Else generates new intent to Login.
     */
    private void goAhead() {
        // Checks just if user is already there
        Realm realm = Realm.getDefaultInstance();
        // Only the first UserEntity is checked, and a user without a password cannot be logged in
        // again, so it is handled like no user.
        UserEntity user = realm.where(UserEntity.class).findFirst();

        if (user != null && user.getPassword() != null) {
            SharedPreferences preferences = this.getSharedPreferences("com.torritix.android.fota", MODE_PRIVATE);
            String token = preferences.getString("com.torritix.android.fota.keys.token", null);
            if (TextUtils.isEmpty(token)) {
                this.goToLogin();
            } else {
                // Token was stored - Check if it's okay
                this.refreshToken();
            }
        } else {
            this.goToLogin();
        }
        realm.close();
    }

    private void goToLogin() {
        // Resets user and token
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realm.delete(UserEntity.class);
            }
        });
        realm.close();
        SharedPreferences preferences = this.getSharedPreferences("com.torritix.android.fota", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("com.torritix.android.fota.keys.token"); // Removes stored token.
        editor.apply();

        Intent login = new Intent(this, LoginSignUpActivity.class);
        this.startActivity(login);
        this.finish();
    }

    private void goToMainActivity() {
        Realm realm = Realm.getDefaultInstance();
        UserEntity user = realm.where(UserEntity.class).findFirst();
        if (user != null) {
            String displayName = user.getDisplayName();
            Log.d(TAG, "Found user: " + displayName);
        }
        realm.close();
        Intent login = new Intent(this, MainActivity.class);
        this.startActivity(login);
        this.finish();
    }

    /**
     * Refreshes token in case current is not valid anymore.
     */
    private void refreshToken() {
        // Checks token
        Realm realm = Realm.getDefaultInstance();
        UserEntity user = realm.where(UserEntity.class).findFirst();
        // The user is looked up and checked again rather than passed in, and email and password
        // are copied into auth before realm.close, after which the managed object is not read.
        if (user == null || user.getPassword() == null) {
            realm.close();
            this.goToLogin();
            return;
        }

        String auth = Credentials.basic(user.getEmail(), user.getPassword());
        realm.close();
        LoginRequest networkRequest = new LoginRequest(auth);
        spiceManager.execute(networkRequest, new RequestListener<Login>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                Log.d(TAG, "FAILURE LOGIN");
                // A failed refresh still opens MainActivity, keeping the stored token and user as
                // they were.
                goToMainActivity();
            }

            @Override
            public void onRequestSuccess(final Login login) {
                Log.d(TAG, "SUCCESS LOGIN");
                // Saves token in preferences
                SharedPreferences preferences = getSharedPreferences("com.torritix.android.fota", MODE_PRIVATE);
                preferences.edit()
                        .putString("com.torritix.android.fota.keys.token", login.token)
                        .apply();
                // Saves token in user
                Realm realm = Realm.getDefaultInstance();
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        UserEntity user = realm.where(UserEntity.class).findFirst();
                        if (user != null) {
                            user.setToken(login.token);
                        }
                    }
                });
                realm.close();
                goToMainActivity();
            }
        });
    }
}
