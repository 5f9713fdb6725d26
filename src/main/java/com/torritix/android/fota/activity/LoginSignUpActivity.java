/*
 * Hosts the login, sign-up, web and support fragments in R.id.container and drives the account
 * flow through a RoboSpice SpiceManager that runs from onStart to onStop. Login sends Basic
 * credentials, then getCurrentUser fetches the profile and alignTrainers downloads trainers for
 * the network country. The trainers replace the stored TrainerEntity rows, and onLoginSuccess
 * saves the token in shared preferences and the user in Realm before opening MainActivity. Sign-up
 * posts the User, logs in with the returned email and the kept password, may upload the
 * SignUpFragment photo on a background thread, and then joins the same getCurrentUser chain.
 * Failures are reported through the Callback and a toast, and onLoginFailed pops the sign-up
 * screen when it is showing.
 */
package com.torritix.android.fota.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.torritix.android.fota.R;
import com.torritix.android.fota.entities.TrainerEntity;
import com.torritix.android.fota.entities.UserEntity;
import com.torritix.android.fota.fragments.LoginFragment;
import com.torritix.android.fota.fragments.SignUpFragment;
import com.torritix.android.fota.fragments.WebFragment;
import com.torritix.android.fota.fragments.ZendeskFragment;
import com.torritix.android.fota.models.Login;
import com.torritix.android.fota.models.Page;
import com.torritix.android.fota.models.ResetPassword;
import com.torritix.android.fota.models.Trainer;
import com.torritix.android.fota.models.User;
import com.torritix.android.fota.rest.SpiceService;
import com.torritix.android.fota.rest.request.GetCurrentUserRequest;
import com.torritix.android.fota.rest.request.GetTrainersRequest;
import com.torritix.android.fota.rest.request.LoginRequest;
import com.torritix.android.fota.rest.request.NetworkSupport;
import com.torritix.android.fota.rest.request.ResetPasswordRequest;
import com.torritix.android.fota.rest.request.SignUpRequest;
import com.torritix.android.fota.utils.Callback;
import com.torritix.android.fota.utils.LocaleHelper;
import com.torritix.android.fota.utils.Support;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import okhttp3.Credentials;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedInput;

/**
 * The host for Login and Sign Up fragments.
 */
public class LoginSignUpActivity extends AppCompatActivity {
    private static final String TAG = LoginSignUpActivity.class.getSimpleName();

    /**
     * The manager is started in onStart and asked to stop in onStop, so every network request
     * below is made while the activity is started.
     */
    public SpiceManager spiceManager = new SpiceManager(SpiceService.class);

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with LocaleHelper.onAttach before anything else uses it, so
        // whatever context it returns is the one this activity loads its resources from.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_signup);
        Log.v(TAG, "onCreate()");
        // Runs only on a fresh start, because after recreation the fragment manager restores the
        // fragments it had, and adding LoginFragment again would stack a second one in the
        // container.
        if (savedInstanceState == null) {
            showFragment(LoginFragment.newInstance(), LoginFragment.TAG);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        spiceManager.start(this);
        Log.d(TAG, "onStart........................");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume........................");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause........................");
    }

    @Override
    protected void onStop() {
        // Counterpart of start in onStart; the manager is started again on the next onStart.
        spiceManager.shouldStop();
        super.onStop();
        Log.d(TAG, "ONSTOP ...................");
    }

    @Override
    protected void onDestroy() {
        Log.v(TAG, "onDestroy()");
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.d(TAG, "REQUEST: " + requestCode);
        // Only request code 1002 is handled; when the first result is a grant, photo capture
        // resumes in the SignUpFragment found by tag, and nothing happens if permission was denied
        // or that fragment is not attached.
        if (requestCode == 1002) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Fragment fragment = this.getSupportFragmentManager().findFragmentByTag(SignUpFragment.TAG);
                if (fragment instanceof SignUpFragment) {
                    ((SignUpFragment) fragment).takePhoto();
                }
            }
        }
    }

    // * * * * * * * * *  //
    // * A c t i o n s  * //
    // * * * * * * * * *  //

    /**
     * Opens Login fragment.
     */
    public void onLoginPressed() {
        // Replaces, rather than adds to, the container content and records the transaction on the
        // back stack, so Back returns to the previous fragment; any exception from the commit,
        // such as one thrown after state has been saved, is only printed.
        try {
            LoginFragment loginFragment = LoginFragment.newInstance();
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.replace(R.id.container, loginFragment, LoginFragment.TAG);
            transaction.addToBackStack(null);
            transaction.commit();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Opens Sign Up fragment.
     */
    public void onSignUpPressed() {
        try {
            // Same replace-and-back-stack pattern as onLoginPressed; onRequestPermissionsResult
            // and onLoginFailed later find this fragment through SignUpFragment.TAG.
            SignUpFragment signUpFragment = SignUpFragment.newInstance();
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.replace(R.id.container, signUpFragment, SignUpFragment.TAG);
            transaction.addToBackStack(null);
            transaction.commit();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Replaces the main container with ZendeskFragment
     */
    public void onZendeskPressed() {
        try {
            // Same replace-and-back-stack pattern as onLoginPressed, under its own tag.
            ZendeskFragment zendeskFragment = ZendeskFragment.newInstance();
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.replace(R.id.container, zendeskFragment, ZendeskFragment.TAG);
            transaction.addToBackStack(null);
            transaction.commit();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Pushes a web page
     *
     * @param url Location
     */
    public void openWeb(String url) {
        try {
            // The url is handed to WebFragment.newInstance unchanged and is not checked here.
            WebFragment fragment = WebFragment.newInstance(url);
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.replace(R.id.container, fragment, WebFragment.TAG);
            transaction.addToBackStack(null);
            transaction.commit();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Tries to login and get user info.
     *
     * @param email    User's email address.
     * @param password User's password.
     */
    public void performLoginRequest(final String email,
                                    final String password,
                                    final Callback callback) {
        Log.v(TAG, "USERNAME : " + email);
        // Without a connection no request is made: a short toast is shown and the callback, when
        // one is given, gets onFailure(null) at once.
        if (Support.checkInternetConnection()) {
            // Credentials.basic builds a Basic authorization value, "Basic " followed by the
            // Base64 of "email:password", which LoginRequest sends.
            final String auth = Credentials.basic(email, password);
            LoginRequest networkRequest = new LoginRequest(auth);
            spiceManager.execute(networkRequest, new RequestListener<Login>() {
                @Override
                public void onRequestFailure(SpiceException spiceException) {
                    Log.d(TAG, "FAILURE LOGIN");
                    // The callback, which may be null here, is told first, and then onLoginFailed
                    // picks its toast by whether SignUpFragment is present.
                    if (callback != null) callback.onFailure(null);
                    LoginSignUpActivity.this.onLoginFailed();
                }

                @Override
                public void onRequestSuccess(final Login login) {
                    Log.d(TAG, "SUCCESS LOGIN");
                    // The plain password is passed along so getCurrentUser can set it on the
                    // downloaded User before it is saved.
                    LoginSignUpActivity.this.getCurrentUser(login.token, password, callback);
                }
            });
        } else {
            try {
                Toast.makeText(this, R.string.login_error_no_connection, Toast.LENGTH_SHORT).show();
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }
            if (callback != null) callback.onFailure(null);
        }
    }

    /**
     * Tries to send an email to user in order to reset his/her password.
     *
     * @param email user's email address.
     */
    public void performResetRequest(final String email) {
        // Builds a ResetPassword body holding only the email; both outcomes hide the LoginFragment
        // progress indicator when that fragment is attached, then show a long toast with the email
        // formatted into the message.
        if (Support.checkInternetConnection()) {
            final Resources res = this.getResources();
            final ResetPassword newReset = new ResetPassword();
            newReset.email = email;
            ResetPasswordRequest networkRequest = new ResetPasswordRequest(newReset);
            spiceManager.execute(networkRequest, new RequestListener<Response>() {
                @Override
                public void onRequestFailure(SpiceException spiceException) {
                    Log.d(TAG, "FAILURE RESET PASSWORD");
                    Fragment fragment = LoginSignUpActivity.this.getSupportFragmentManager().findFragmentByTag(LoginFragment.TAG);
                    if (fragment instanceof LoginFragment) {
                        ((LoginFragment) fragment).hideProgressIndicator();
                    }

                    Toast.makeText(getApplicationContext(),
                            res.getString(R.string.login_password_recovery_error_message,
                                    email),
                            Toast.LENGTH_LONG).show();
                }

                @Override
                public void onRequestSuccess(Response response) {
                    Log.d(TAG, "SUCCESS RESET PASSWORD");
                    Fragment fragment = LoginSignUpActivity.this.getSupportFragmentManager().findFragmentByTag(LoginFragment.TAG);
                    if (fragment instanceof LoginFragment) {
                        ((LoginFragment) fragment).hideProgressIndicator();
                    }
                    try {
                        Toast.makeText(getApplicationContext(),
                                res.getString(R.string.login_password_recovery_ok_message, email),
                                Toast.LENGTH_LONG).show();
                    } catch (Resources.NotFoundException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            try {
                Toast.makeText(this, R.string.login_error_no_connection, Toast.LENGTH_SHORT).show();
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Tries to Sign up using provided data and get user info.
     *
     * @param contract Contract with user information.
     */
    public void performSignUpRequest(final User contract, final Callback callback) {
        if (Support.checkInternetConnection()) {
            // The password is kept from the submitted contract because it is later copied onto the
            // returned user and used in the login credentials.
            final String password = contract.password;

            SignUpRequest networkRequest = new SignUpRequest(contract);
            spiceManager.execute(networkRequest, new RequestListener<User>() {
                @Override
                public void onRequestFailure(SpiceException spiceException) {
                    // Picks the message to show from the server's error body, if any.
                    String msg = LoginSignUpActivity.this.getString(R.string.signup_registration_failed);
                    // Each level is type- or null-checked before going deeper: the cause must be a
                    // RetrofitError with a response whose body is a TypedByteArray; otherwise the
                    // generic registration-failed text stays.
                    Throwable c = spiceException.getCause();
                    if(c instanceof RetrofitError){
                        RetrofitError re = (RetrofitError) c;
                        Response res = re.getResponse();
                        if ( res != null ) {
                            TypedInput ti = res.getBody();
                            if( ti instanceof TypedByteArray){
                                byte[] selfInfoBytes = ((TypedByteArray) ti).getBytes();
                                // new String(byte[]) decodes with the platform default charset.
                                String selfInfo = new String(selfInfoBytes);
                                try {
                                    JSONObject jsonObject = new JSONObject(selfInfo);
                                    // A body without "code" keeps the default, code 15 maps to the
                                    // already-registered text, any other code uses a non-empty
                                    // "message" field, and malformed JSON is printed and also
                                    // keeps the default; for example {"code":3,"message":"Bad
                                    // name"} shows Bad name.
                                    if (jsonObject.has("code")) {
                                        int errorCode = jsonObject.getInt("code");
                                        if (errorCode == 15)
                                            msg = LoginSignUpActivity.this.getString(R.string.message_email_already_registered);
                                        else if (jsonObject.has("message") && !TextUtils.isEmpty(jsonObject.getString("message"))) {
                                            msg = jsonObject.getString("message");
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    Support.showToast(getApplicationContext(), msg, Toast.LENGTH_LONG);
                    Log.d(TAG, spiceException.getLocalizedMessage());
                    // The caller hears about the failure only after the toast is shown.
                    callback.onFailure(null);
                }

                @Override
                public void onRequestSuccess(final User user) {

                    Log.d(TAG, "Signup succeed");
                    // Credentials pair the email the server returned, not the one in the contract,
                    // with the password typed at sign-up.
                    String auth = Credentials.basic(user.email, password);
                    user.password = password;

                    LoginSignUpActivity.this.onSignupCompleted(user, auth, callback);
                }
            });
        } else {
            try {
                Support.showToast(this, this.getString(R.string.login_error_no_connection), Toast.LENGTH_LONG);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            callback.onFailure(null);
        }
    }

    /**
     * Gives access to the stored token.
     *
     * @return User's API token. May Be null.
     */
    public String getUserToken() {
        // Reads the same preferences file and key that onLoginSuccess writes and SplashActivity
        // reads and clears; returns null until a login has stored a token.
        SharedPreferences preferences = getSharedPreferences("com.torritix.android.fota", MODE_PRIVATE);
        return preferences.getString("com.torritix.android.fota.keys.token", null);
    }

    // * * * * * * * * *  //
    // * P r i v a t e  * //
    // * * * * * * * * *  //

    /**
     * Shows fragment on the view.
     */
    private void showFragment(Fragment fragment, String key) {
        try {
            FragmentManager manager = this.getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            // add, with no back stack entry, makes this first fragment the root, so Back from it
            // leaves the activity.
            transaction.add(R.id.container, fragment, key);
            transaction.commit();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Finishes Sign Up procedure. Arranges login and printing user data on View.
     *
     * @param user Object with User data.
     * @param auth Encoded Username + Password.
     */
    private void onSignupCompleted(final User user, String auth, final Callback callback) {
        if (Support.checkInternetConnection()) {
            LoginRequest networkRequest = new LoginRequest(auth);
            spiceManager.execute(networkRequest, new RequestListener<Login>() {
                @Override
                public void onRequestFailure(SpiceException spiceException) {
                    // The account exists at this point, so after the callback and toast the
                    // sign-up entry is popped and the login screen is pushed for a manual attempt.
                    callback.onFailure(null);
                    Support.showToast(getApplicationContext(), getString(R.string.signup_login_failed), Toast.LENGTH_LONG);
                    LoginSignUpActivity.this.getSupportFragmentManager().popBackStack(); // Finishes Sign Up.
                    LoginSignUpActivity.this.onLoginPressed(); // Opens Log In.
                }

                @Override
                public void onRequestSuccess(final Login login) {
                    // Casts the fragment found by SignUpFragment.TAG directly, since this follows
                    // a sign-up started from that screen; a non-null image is uploaded before the
                    // user fetch, otherwise the user is fetched at once.
                    Bitmap image = ((SignUpFragment) LoginSignUpActivity.this.
                            getSupportFragmentManager().
                            findFragmentByTag(SignUpFragment.TAG)).getImage();

                    if (image != null) {
                        // user.password was set from the contract in performSignUpRequest, so it
                        // carries the typed password here.
                        LoginSignUpActivity.this.changeImage(login.token, user.password, image, callback);
                    } else {
                        LoginSignUpActivity.this.getCurrentUser(login.token, user.password, callback);
                    }
                }
            });
        } else {
            Support.showToast(this, getString(R.string.login_error_no_connection), Toast.LENGTH_LONG);
            callback.onFailure(null);
        }
    }

    /**
     * Compresses and uploads on a plain background thread because NetworkSupport.postUserImage is
     * called synchronously and may throw IOException; both outcomes post to the main looper to
     * toast and continue with getCurrentUser, so an upload failure never stops the login chain.
     */
    public void changeImage(final String token, final String password, final Bitmap image, final Callback callback) {
        if (Support.checkInternetConnection()) {
            Log.e(TAG, "Internet Ok");
            // Change image after signedUp
            Thread thread = new Thread() {
                @Override
                public void run() {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // JPEG at quality 100, the highest setting, before the bytes are sent.
                    image.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    final byte[] imageBytes = stream.toByteArray();
                    try {
                        NetworkSupport.postUserImage(token, imageBytes);
                        //Send to the original thread
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {

                                Support.showToast(getApplicationContext(), getString(R.string.profile_update_ok_photo), Toast.LENGTH_LONG);
                                LoginSignUpActivity.this.getCurrentUser(token, password, callback);
                            }
                        });
                    } catch (final IOException e) {

                        e.printStackTrace();
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {

                                Support.showToast(getApplicationContext(), getString(R.string.profile_update_img_error), Toast.LENGTH_LONG);
                                LoginSignUpActivity.this.getCurrentUser(token, password, callback);
                            }
                        });
                    }
                }
            };
            thread.start();
        } else {//if wifi turned off or not available
            // Offline, the photo is skipped and getCurrentUser is still called; it checks the
            // connection again, shows its own toast and fails the callback.
            Log.e(TAG, "Internet spento, SignUp Ok");
            Toast.makeText(this, "Turn on Internet", Toast.LENGTH_SHORT).show();      //informa l'utente che deve attivare wifi
            getCurrentUser(token, password, callback);
        }
    }

    /**
     * Downloads user info from API
     */
    private void getCurrentUser(final String token, final String password, final Callback callback) {
        // Offline, the callback may be null only on this branch's check; online, the GET uses the
        // token from the login response.
        if (Support.checkInternetConnection()) {
            GetCurrentUserRequest networkRequest = new GetCurrentUserRequest(token);
            spiceManager.execute(networkRequest, new RequestListener<User>() {
                @Override
                public void onRequestFailure(SpiceException spiceException) {
                    callback.onFailure(null);
                    LoginSignUpActivity.this.onLoginFailed();
                }

                @Override
                public void onRequestSuccess(final User user) {
                    // The password from the caller is set on the downloaded user before it goes
                    // down the chain to be saved.
                    user.password = password;
                    //Downloads trainers info
                    LoginSignUpActivity.this.alignTrainers(token, user, callback);
                }
            });
        } else {
            Support.showToast(this, getString(R.string.login_error_no_connection), Toast.LENGTH_SHORT);
            if (callback != null) callback.onFailure(null);
        }
    }

    /**
     * Leaves login/signup screen to go to the main view
     */
    private void goToMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        // NEW_TASK with CLEAR_TOP, followed by finish, keeps the login screen from staying behind
        // MainActivity on the back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Gets the list of all available trainers
     *
     * @param token token of the current user
     * @param user  logger in user
     */
    private void alignTrainers(final String token, final User user, final Callback callback) {
        Log.d(TAG, "Aligning trainers");
        // Trainers are requested for the ISO country code of the current mobile network, a
        // lowercase two-letter code such as "it".
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String countryCodeValue = tm.getNetworkCountryIso();
        GetTrainersRequest networkRequest = new GetTrainersRequest(token, countryCodeValue);
        spiceManager.execute(networkRequest, new RequestListener<Page>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                // Failure tells the callback, prints the error, then posts
                // onTrainersDownloaded(null), which shows the login-failed toast.
                callback.onFailure(null);
                spiceException.printStackTrace();
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onTrainersDownloaded(null);
                    }
                });
            }

            @Override
            public void onRequestSuccess(Page page) {
                // callback.onSuccess runs as soon as a page arrives, before its records are
                // checked or saved.
                callback.onSuccess();
                final List<Trainer> trainers = page.getRecords();
                if (trainers != null) {
                    int trainersCount = trainers.size();
                    Log.d(TAG, "Got " + trainersCount + " trainers");
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onTrainersDownloaded(trainers);
                        }
                    });
                } else {
                    onTrainersDownloaded(null);
                }

            }

            // Null means failure and shows the login error; otherwise, in one Realm transaction,
            // every stored TrainerEntity is deleted and each downloaded trainer is passed to
            // TrainerEntity.fromModel, and only after the commit are the token and user saved and
            // MainActivity opened.
            private void onTrainersDownloaded(List<Trainer> trainers) {
                if (trainers == null) {
                    LoginSignUpActivity.this.onLoginFailed();
                } else {
                    // Saves trainers
                    Realm realm = Realm.getDefaultInstance();
                    realm.beginTransaction();
                    // Removes previous data
                    RealmResults<TrainerEntity> queryResults = realm.where(TrainerEntity.class).findAll();
                    queryResults.deleteAllFromRealm();
                    // Add current models
                    for (Trainer trainer : trainers) {
                        TrainerEntity.fromModel(trainer, realm);
                    }
                    realm.commitTransaction();

                    // Counted after the commit, so the log shows what was actually stored.
                    long elements = realm.where(TrainerEntity.class).count();
                    Log.d(TAG, "Trainers aligned: " + elements + " entities");
                    // The instance from getDefaultInstance is closed on the thread that opened it,
                    // before moving on.
                    realm.close();
                    LoginSignUpActivity.this.onLoginSuccess(token, user);
                }
            }
        });
    }

    /**
     * When the normal login procedure fails.
     */
    private void onLoginFailed() {
        // Looks for SignUpFragment by tag to tell which flow failed: from sign-up, that entry is
        // popped and the sign-up-login message is shown; otherwise the wrong-user message is
        // shown.
        try {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(SignUpFragment.TAG);
            if (fragment instanceof SignUpFragment) { // Case if Log In attempt comes from Sign Up.
                getSupportFragmentManager().popBackStack(); // Finishes Sign Up.
                Support.showToast(getApplicationContext(), getString(R.string.signup_login_failed), Toast.LENGTH_LONG);
            } else {
                Support.showToast(getApplicationContext(), getString(R.string.login_error_user), Toast.LENGTH_LONG);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * @param token API Token.
     * @param user  Logged in user.
     */
    private void onLoginSuccess(String token, final User user) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // later reads of this key in the process see the new token.
        SharedPreferences preferences = this.getSharedPreferences("com.torritix.android.fota", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("com.torritix.android.fota.keys.token", token);
        editor.apply();
        // Saves User data.
        Realm realm = Realm.getDefaultInstance();
        // executeTransaction commits the save, or cancels it if fromModel throws, and the instance
        // is closed before leaving.
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                UserEntity.fromModel(user, realm);
            }
        });
        realm.close();
        goToMainActivity();
    }
}
