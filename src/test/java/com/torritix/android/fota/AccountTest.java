/*
 * Drives the login, sign-up, password recovery and environment switch of the app through the
 * shared harness, and checks what each action leaves behind: the token in shared preferences, the
 * user and trainer rows in Realm, the screen that opens, and the toast or dialog shown. Refusals
 * are checked with clickUntilToast, which clears the last toast before clicking so that only a
 * toast raised by this click can end the wait. Most tests add their own fresh address to the web
 * service stub. The environment test adds its user to the test stub only, so that its login works
 * only after the switch.
 */
package com.torritix.android.fota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.webkit.WebView;

import com.torritix.android.fota.activity.LoginSignUpActivity;
import com.torritix.android.fota.activity.MainActivity;
import com.torritix.android.fota.activity.SplashActivity;
import com.torritix.android.fota.entities.TrainerEntity;
import com.torritix.android.fota.entities.UserEntity;
import com.torritix.android.fota.fragments.SignUpFragment;
import com.torritix.android.fota.fragments.WebFragment;
import com.torritix.android.fota.utils.Constants;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import io.realm.Realm;
import stubs.host.AppHost;

public class AccountTest extends AppTestCase {

    /**
     * Reads the token straight from the app's preferences file in private mode (0); it is null
     * while no login has stored one, which the refusal tests assert.
     */
    private static String token() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.torritix.android.fota", 0)
                .getString("com.torritix.android.fota.keys.token", null);
    }

    /** Clicks and lets the requests run until the given toast shows (Robospice retries a failed request three times). */
    private static void clickUntilToast(int id, String expected) {
        // Without the reset, a toast with the same text left by an earlier step would end the wait
        // at once, before this click had been handled.
        ShadowToast.reset();
        click(id);
        // The wait allows 60 seconds of run time to cover the retries; the assertEquals after it
        // makes a timeout fail with the expected and the actual text, not a bare false.
        runUntil(() -> expected.equals(toast()), 60000);
        assertEquals(expected, toast());
    }

    @Test
    public void loginStoresTokenUserAndTrainersAndOpensMain() {
        String email = newEmail();
        // loggedIn registers the user on the stub, fills the login form and fails unless the main
        // screen opens within 10 seconds.
        loggedIn(email, "secret1");
        // The first user row is taken as the one that the login wrote.
        UserEntity user = Realm.getDefaultInstance().where(UserEntity.class).findFirst();
        assertEquals(email, user.getEmail());
        assertEquals("secret1", user.getPassword());
        // The Realm row and the preferences must hold the same token, so both stores are written
        // from the one login answer.
        assertEquals(token(), user.getToken());
        // The catalogue's available trainers, less one offered only in a country that this phone is not in.
        assertEquals(4, Realm.getDefaultInstance().where(TrainerEntity.class).count());
    }

    @Test
    public void startWithStoredUserLogsInAgainAndOpensMainEvenIfThatFails() {
        loggedIn(newEmail(), "secret1");
        String firstToken = token();
        // The current activity is kept so that the wait can tell a new main screen from the one
        // that the first login opened.
        Activity before = AppHost.current();
        // With a user stored, the splash screen logs in again by itself; 3000 is how long launch
        // runs past the splash.
        AppHost.launch(SplashActivity.class, 3000);
        assertTrue(runUntil(() -> AppHost.current() instanceof MainActivity && AppHost.current() != before, 10000));
        String secondToken = token();
        // A new token shows that a fresh login was made with the stored credentials, not that the
        // old token was kept.
        assertFalse(secondToken.equals(firstToken));
        assertEquals(secondToken, Realm.getDefaultInstance().where(UserEntity.class).findFirst().getToken());

        // The test environment does not know this user: the login fails, the main screen opens anyway.
        Constants.setWsAddressProd(false, RuntimeEnvironment.getApplication());
        Activity last = AppHost.current();
        AppHost.launch(SplashActivity.class, 3000);
        assertTrue(runUntil(() -> AppHost.current() instanceof MainActivity && AppHost.current() != last, 60000));
        // The failed login leaves the token from the last successful one in place.
        assertEquals(secondToken, token());
    }

    @Test
    public void loginRefusesInvalidEmailEmptyPasswordAndWrongPassword() {
        String email = newEmail();
        AppHost.webService.addUser(email, "secret1", "Ann", "Rider");
        launch();
        // An address with no '@' is refused before any request is sent.
        type(R.id.textViewUsername, "ann.example.com");
        clickUntilToast(R.id.buttonLogin, string(R.string.login_invalid_email));
        type(R.id.textViewUsername, email);
        // The password field is still empty, so the e-mail now passes and the password check is
        // the one that fails.
        clickUntilToast(R.id.buttonLogin, string(R.string.login_invalid_password));
        type(R.id.textViewPassword, "wrong");
        // Only this attempt reaches the web service, which refuses the wrong password.
        clickUntilToast(R.id.buttonLogin, string(R.string.login_error_user));
        // The extra half second gives a late success time to change the screen before the checks
        // below.
        run(500);
        assertTrue(AppHost.current() instanceof LoginSignUpActivity);
        assertNull(token());
    }

    @Test
    public void forgottenPasswordAsksThenSendsTheRequest() {
        String email = newEmail();
        AppHost.webService.addUser(email, "secret1", "Ann", "Rider");
        launch();
        type(R.id.textViewUsername, "nobody");
        // An invalid address is refused before the recovery question, as the assertNull below
        // confirms.
        clickUntilToast(R.id.forgotPassword, string(R.string.login_invalid_email));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The registered address is expected to give the success toast and a fresh unknown one the
        // error toast; the question and the spinner are checked the same way in both rounds.
        for (String address : new String[]{email, newEmail()}) {
            type(R.id.textViewUsername, address);
            click(R.id.forgotPassword);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // The question takes the typed address as its format argument.
            assertEquals(string(R.string.login_password_recovery_question, address), shadowOf(dialog).getMessage().toString());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Right after the positive click the latest dialog is showing, before the main looper
            // has run the work queued by the click.
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            // The spinner that follows shows the app's layout, not the dialog's own with its message line
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            assertNull(ShadowDialog.getLatestDialog().findViewById(android.R.id.message));
            String expected = string(address.equals(email) ? R.string.login_password_recovery_ok_message
                    : R.string.login_password_recovery_error_message, address);
            // The address picks the expected text: the registered one gives the success message,
            // the other the error message, each formatted with the address.
            assertTrue(runUntil(() -> expected.equals(toast()), 60000));
            // Once the answer's toast has come, the spinner must no longer be showing.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
    }

    @Test
    public void signUpChecksTheFormInOrder() {
        launch();
        click(R.id.buttonRegister);
        // Each row holds a field id, the value typed after the click (null means the container is
        // clicked instead) and the toast that the click must raise first, so each message answers
        // the state left by the row above. For example, after "Rïder" is typed the next click
        // expects the last-name message joined by a newline to the ASCII message, and
        // "ann@example" is still refused by the e-mail check.
        Object[][] steps = {
                {R.id.textViewFirstName, "Ann", string(R.string.signup_invalid_firstname)},
                {R.id.textViewLastName, "Rïder", string(R.string.signup_invalid_lastname)},
                {R.id.textViewLastName, "Rider", string(R.string.signup_invalid_lastname) + "\n" + string(R.string.message_ascii_character)},
                {R.id.textViewUsername, "ann@example", string(R.string.signup_invalid_email)},
                {R.id.textViewUsername, "ann@example.com", string(R.string.signup_invalid_email)},
                {R.id.textViewPassword, "secret1", string(R.string.signup_invalid_password)},
                {R.id.textViewRepassword, "secret2", string(R.string.signup_invalid_repassword)},
                {R.id.textViewRepassword, "secret1", string(R.string.signup_invalid_repassword)},
                {R.id.termsCheckboxContainer, null, string(R.string.signup_invalid_terms)},
                {R.id.dataCheckboxContainer, null, string(R.string.signup_invalid_data)},
        };
        // Each step shows the message of the first field still wrong, then mends it.
        for (Object[] step : steps) {
            clickUntilToast(R.id.signUpButton, (String) step[2]);
            if (step[1] == null) {
                click((Integer) step[0]);
            } else {
                type((Integer) step[0], (String) step[1]);
            }
        }
        // The form is now valid; registering the same address beforehand with another password
        // makes the server refuse the sign-up.
        AppHost.webService.addUser("ann@example.com", "other", "Ann", "Other");
        clickUntilToast(R.id.signUpButton, string(R.string.message_email_already_registered));
        // The refusal keeps the sign-up form shown and stores no token.
        assertNotNull(shown(SignUpFragment.class));
        assertNull(token());
    }

    @Test
    public void signUpWithPhotoUploadsItAndOpensMain() throws Exception {
        // A real 40 by 30 PNG is written so that the picker returns a file that can be decoded as
        // an image.
        File photo = File.createTempFile("photo", ".png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        String email = newEmail();
        launch();
        click(R.id.buttonRegister);
        type(R.id.textViewFirstName, "Ann");
        type(R.id.textViewLastName, "Rider");
        type(R.id.textViewUsername, email);
        type(R.id.textViewPassword, "secret1");
        type(R.id.textViewRepassword, "secret1");
        click(R.id.termsCheckboxContainer);
        click(R.id.dataCheckboxContainer);
        // A camera that answers without a picture leaves the placeholder
        click(R.id.profileImage);
        // Item 0 is the camera choice; its empty answer carries no data, so no image is set.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        answerPicker(new Intent());
        assertNull(shown(SignUpFragment.class).getImage());
        click(R.id.profileImage);
        // Item 1 leads to the file picker, which pick answers with the PNG's file URI.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        pick(photo);
        // Once the sign-up succeeds the main screen opens, and the toast is the profile photo
        // success message, so the photo went up after the account was made.
        click(R.id.signUpButton);
        assertTrue(runUntil(() -> AppHost.current() instanceof MainActivity, 10000));
        assertEquals(string(R.string.profile_update_ok_photo), toast());

        UserEntity user = Realm.getDefaultInstance().where(UserEntity.class).findFirst();
        assertEquals(email, user.getEmail());
        assertEquals("Rider", user.getLastName());
        // The sign-up loads the same four trainers as a login.
        assertEquals(4, Realm.getDefaultInstance().where(TrainerEntity.class).count());
        // The stored picture is fetched from the stub with the new token in the Authorization
        // header; a 200 with a non-empty body shows that the upload reached the server.
        HttpURLConnection image = (HttpURLConnection) new URL(AppHost.webService.baseUrl() + "users/me/image").openConnection();
        image.setRequestProperty("Authorization", "Token " + token());
        assertEquals(200, image.getResponseCode());
        assertTrue(IOUtils.toByteArray(image.getInputStream()).length > 0);
    }

    @Test
    public void termsAndPrivacyLabelsOpenTheirPages() {
        launch();
        click(R.id.buttonRegister);
        click(R.id.termsLabel);
        WebView web = shown(WebFragment.class).getView().findViewById(R.id.webView);
        // The back press and the 200 ms run return to the form before the privacy label is tried.
        assertEquals("https://terms.example/app/contract.html", shadowOf(web).getLastLoadedUrl());
        AppHost.current().onBackPressed();
        run(200);
        click(R.id.dataLabel);
        web = shown(WebFragment.class).getView().findViewById(R.id.webView);
        assertEquals("https://terms.example/app/privacy.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void tenQuickLogoTapsSwitchTheEnvironment() {
        String email = newEmail();
        // This user is added to the test environment's stub only.
        AppHost.webService.test.addUser(email, "secret1", "Ann", "Test");
        launch();
        // Nine taps, then a pause of over a second: the count restarts, so the next nine bring no
        // toast, and only the tenth tap after the pause switches.
        for (int i = 0; i < 9; i++) {
            click(R.id.logo);
        }
        run(1100); // a pause of a second starts the count again
        for (int i = 0; i < 9; i++) {
            click(R.id.logo);
        }
        assertNull(toast());
        click(R.id.logo);
        assertEquals("Environment: TEST", toast());

        // The user is known to the test environment only.
        type(R.id.textViewUsername, email);
        type(R.id.textViewPassword, "secret1");
        // This login can succeed only if the switch now sends requests to the test environment.
        click(R.id.buttonLogin);
        assertTrue(runUntil(() -> AppHost.current() instanceof MainActivity, 10000));
    }
}
