/*
 * Drives the profile screen end to end under Robolectric. Each test logs in a newly registered
 * user, opens the profile from the trainer list and works its widgets. It then checks the result
 * on screen, in toasts, in the Realm-stored user, or on the web service read over HTTP. The
 * private helpers at the end wrap the repeated steps: opening and reopening the profile, filling
 * the password fields, answering the photo-source dialog, reading the shown bitmap and sending a
 * GET with the current session token. Asynchronous results are awaited with runUntil and a time
 * limit, and wrapping its result in assertTrue fails the test when the limit passes.
 */
package com.torritix.android.fota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torritix.android.fota.activity.LoginSignUpActivity;
import com.torritix.android.fota.activity.MainActivity;
import com.torritix.android.fota.entities.TrainerEntity;
import com.torritix.android.fota.entities.UserEntity;
import com.torritix.android.fota.fragments.LoginFragment;
import com.torritix.android.fota.fragments.ProfileFragment;
import com.torritix.android.fota.fragments.ZendeskFragment;
import com.torritix.android.fota.rest.request.NetworkSupport;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import io.realm.Realm;
import stubs.host.AppHost;

public class ProfileTest extends AppTestCase {

    /**
     * Shared login password; the password tests compare the stored user's password against it to
     * see whether a change took effect.
     */
    private static final String PASSWORD = "secret1";

    @Test
    public void profileShowsTheUserAndThePhotoTheWebServiceHolds() throws Exception {
        String email = newEmail();
        MainActivity main = loggedIn(email, PASSWORD);
        openProfile();
        assertEquals("Ann Rider", text(R.id.userNameSurname));
        assertEquals(email, text(R.id.userEmail));
        // Gives the profile's photo download time to finish, so the null below means the service
        // has no photo rather than a load still running.
        run(5000);
        assertNull(photo()); // none on the web service yet: the placeholder stays

        // Uploads straight to the web service, not through the screen, so the profile can only
        // show it after fetching it again.
        NetworkSupport.postUserImage(main.getUserToken(), jpeg(800, 400));
        // Reopening makes the profile load again, which fetches the photo uploaded above.
        reopenProfile();
        assertTrue(runUntil(() -> photo() != null, 5000));
        assertEquals(200, photo().getWidth()); // 800x400 scaled to 400x200, cut round
        // The round cut is a square of the scaled image's shorter side, 200, so the height equals
        // the width.
        assertEquals(200, photo().getHeight());
    }

    @Test
    public void changeNamesReachesTheWebServiceAndTheStoredUser() throws Exception {
        loggedIn(newEmail(), PASSWORD);
        openProfile();
        type(R.id.textViewFirstName, "Bea");
        type(R.id.textViewLastName, "Cyclist");
        click(R.id.buttonChangeInfo);
        // The update goes over the network, so the success toast is awaited for up to 30 seconds
        // rather than checked at once.
        assertTrue(runUntil(() -> string(R.string.profile_update_ok_data).equals(toast()), 30000));
        // Checks the change on the service itself, read with the session's token, not just on
        // screen.
        JsonObject me = JsonParser.parseString(new String(fromWebService("users/me"), StandardCharsets.UTF_8)).getAsJsonObject();
        assertEquals("Bea", me.get("firstName").getAsString());
        assertEquals("Cyclist", me.get("lastName").getAsString());
        reopenProfile();
        // The header joins first and last name with a space, as "Ann Rider" in the first test
        // shows; after reopening it shows the saved names.
        assertEquals("Bea Cyclist", text(R.id.userNameSurname));
    }

    @Test
    public void emptyNamesAreRefused() {
        loggedIn(newEmail(), PASSWORD);
        openProfile();
        // Validation happens before any request, so the toast is checked at once without waiting.
        type(R.id.textViewFirstName, "");
        click(R.id.buttonChangeInfo);
        assertEquals(string(R.string.signup_invalid_firstname), toast());
        type(R.id.textViewFirstName, "Bea");
        type(R.id.textViewLastName, "");
        click(R.id.buttonChangeInfo);
        assertEquals(string(R.string.signup_invalid_lastname), toast());
        // A refused input leaves the button enabled, so the user can correct the field and retry.
        assertTrue(view(R.id.buttonChangeInfo).isEnabled());
    }

    @Test
    public void changePasswordIsStoredAndTheNextStartLogsInWithIt() throws Exception {
        loggedIn(newEmail(), PASSWORD);
        openProfile();
        // Old password first, then the new one twice.
        changePassword(PASSWORD, "secret2", "secret2");
        assertTrue(runUntil(() -> string(R.string.profile_update_ok_password).equals(toast()), 30000));
        // A successful change empties the old-password field.
        assertEquals("", text(R.id.textViewOldPassword));
        assertEquals("secret2", storedUser().getPassword());
        // Kept so the restart below can prove it signed in with a new session instead of reusing
        // this one.
        String oldToken = ((MainActivity) AppHost.current()).getUserToken();
        // Restarts the app; reaching MainActivity with a different token shows the automatic login
        // worked with the stored new password.
        launch();
        assertTrue(runUntil(() -> AppHost.current() instanceof MainActivity
                && !oldToken.equals(((MainActivity) AppHost.current()).getUserToken()), 30000));
        // getInputStream throws on an error status, so this call alone fails the test if the new
        // token is rejected.
        fromWebService("users/me"); // the new session's token is accepted
    }

    @Test
    public void passwordInputsAndAWrongOldPasswordAreRefused() {
        loggedIn(newEmail(), PASSWORD);
        openProfile();
        // The first three cases are refused locally with an immediate toast; a wrong old password
        // is only detected by the service, so its toast is awaited.
        changePassword("", "secret2", "secret2");
        assertEquals(string(R.string.profile_invalid_oldpassword), toast());
        changePassword(PASSWORD, "", "");
        assertEquals(string(R.string.signup_invalid_password), toast());
        changePassword(PASSWORD, "secret2", "secret3");
        assertEquals(string(R.string.signup_invalid_repassword), toast());
        changePassword("wrong", "secret2", "secret2");
        assertTrue(runUntil(() -> string(R.string.profile_update_password_error).equals(toast()), 30000));
        // A refused change leaves the stored password as it was.
        assertEquals(PASSWORD, storedUser().getPassword());
    }

    @Test
    public void aCameraPhotoIsScaledShownRoundAndUploaded() throws Exception {
        loggedIn(newEmail(), PASSWORD);
        openProfile();
        // 0 picks the camera.
        choosePhotoSource(0);
        // The camera result carries its bitmap in the "data" extra, here 800x600.
        answerPicker(new Intent().putExtra("data", Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888)));
        // Halving gives 400x300; the round cut keeps a square of the shorter side, 300.
        assertEquals(300, photo().getWidth()); // scaled to 400x300, cut round
        assertTrue(runUntil(() -> string(R.string.profile_update_ok_photo).equals(toast()), 30000));
        // The upload is the scaled rectangle, not the round crop, so the served image is 400x300.
        byte[] served = fromWebService("users/me/image");
        Bitmap uploaded = BitmapFactory.decodeByteArray(served, 0, served.length);
        assertEquals(400, uploaded.getWidth());
        assertEquals(300, uploaded.getHeight());
    }

    @Test
    public void aGalleryPhotoWhoseUploadFailsShowsTheError() {
        MainActivity main = loggedIn(newEmail(), PASSWORD);
        openProfile();
        // A session the web service no longer knows: it refuses the upload.
        main.getSharedPreferences("com.torritix.android.fota", 0).edit()
                .putString("com.torritix.android.fota.keys.token", "expired").commit();
        // 1 picks the gallery, whose result is a file URI rather than a bitmap.
        choosePhotoSource(1);
        answerPicker(new Intent().setData(Uri.fromFile(new File("stubs/data/files/simbike_pro.png"))));
        // The photo still shows locally although its upload is refused.
        assertNotNull(photo());
        assertTrue(runUntil(() -> string(R.string.profile_update_img_error).equals(toast()), 30000));
    }

    @Test
    public void aChosenLanguageAppliesAtOnceAndAtTheNextStart() {
        loggedIn(newEmail(), PASSWORD);
        openProfile();
        // Starts from English so the switch below can be seen.
        assertEquals("en", string(R.string.lang));
        Activity before = AppHost.current();
        click(R.id.buttonChangeLanguage);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(5); // Italian
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Applying a language recreates the activity, so a different current activity marks the
        // change as done.
        assertTrue(runUntil(() -> AppHost.current() != before, 5000));
        Activity recreated = AppHost.current();
        assertEquals("it", string(R.string.lang));
        // A fresh start must keep the chosen language, so it has to be stored, not only applied to
        // the running activity.
        launch();
        assertTrue(runUntil(() -> AppHost.current() instanceof MainActivity && AppHost.current() != recreated, 30000));
        assertEquals("it", string(R.string.lang));
    }

    @Test
    public void versionLabelShowsNameAndCodeAndNoEnvironmentInProduction() {
        loggedIn(newEmail(), PASSWORD);
        openProfile();
        // The label joins the version name and, in parentheses, the version code.
        assertEquals("App version: 1.2.2 (47)", text(R.id.versionLabel));
        // In production the environment label is removed from the layout, not just made invisible.
        assertEquals(View.GONE, view(R.id.wsLabel).getVisibility());
    }

    @Test
    public void theEnvironmentLabelShowsInTheTestEnvironment() {
        launch();
        // Ten taps on the login logo switch the app to the test environment, which the label
        // checked below then reports.
        for (int i = 0; i < 10; i++) {
            click(R.id.logo);
        }
        String email = newEmail();
        // The user is added to the stub's test environment, the one the login now talks to.
        AppHost.webService.test.addUser(email, PASSWORD, "Ann", "Rider");
        type(R.id.textViewUsername, email);
        type(R.id.textViewPassword, PASSWORD);
        click(R.id.buttonLogin);
        assertTrue(runUntil(() -> AppHost.current() instanceof MainActivity, 30000));
        openProfile();
        assertEquals(View.VISIBLE, view(R.id.wsLabel).getVisibility());
        assertEquals("ENV: test", text(R.id.wsLabel));
    }

    @Test
    public void tenQuickTapsOnTheTitleOfferTheLogsByEmail() throws Exception {
        loggedIn(newEmail(), PASSWORD);
        openProfile();
        // Nine quick taps, then a pause that resets the count.
        for (int i = 0; i < 9; i++) {
            view(R.id.titleLabel).performClick();
        }
        run(1500);
        // After the pause this tap starts a new count at one, so nothing is sent yet.
        view(R.id.titleLabel).performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        // Nine more make ten quick taps in a row, which opens the chooser.
        for (int i = 0; i < 9; i++) {
            view(R.id.titleLabel).performClick();
        }
        // The logs are shared through a chooser that wraps an ACTION_SEND intent.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri zip = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The zip is exposed through the app's content provider, and the read grant lets the
        // receiving app open it.
        assertEquals("com.torritix.android.fota.provider", zip.getAuthority());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Read as the e-mail app reads it, through the provider (left open: closing it needs --add-opens java.base/java.io).
        Map<String, String> entries = new HashMap<>();
        ZipInputStream in = new ZipInputStream(RuntimeEnvironment.getApplication().getContentResolver().openInputStream(zip));
        // Each entry's text is stored under its name; reading stops at the end of the current
        // entry, so every entry gets only its own bytes.
        for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
            entries.put(entry.getName(), new String(IOUtils.toByteArray(in), StandardCharsets.UTF_8));
        }
        // Both the generic log and the upgrado log must be present, each found by its name prefix
        // and a line it contains.
        assertTrue(entries.keySet().stream().anyMatch(name -> name.startsWith("generic_log_")
                && entries.get(name).contains("SCAN LE DEVICE"))); // the app's own log of this session
        assertTrue(entries.keySet().stream().anyMatch(name -> name.startsWith("upgrado_log_")
                && entries.get(name).contains("API Level: 35")));
    }

    @Test
    public void contactUsOpensTheSupportScreen() {
        loggedIn(newEmail(), PASSWORD);
        openProfile();
        click(R.id.buttonContactUs);
        assertNotNull(shown(ZendeskFragment.class));
    }

    @Test
    public void logoutClearsTheSessionAndShowsTheLoginScreen() {
        MainActivity main = loggedIn(newEmail(), PASSWORD);
        // Waits for the trainer list to be stored, so a count of zero after logout proves the list
        // was cleared.
        assertTrue(runUntil(() -> Realm.getDefaultInstance().where(TrainerEntity.class).count() > 0, 30000));
        openProfile();
        click(R.id.logoutIcon);
        assertTrue(runUntil(() -> AppHost.current() instanceof LoginSignUpActivity, 5000));
        assertNotNull(shown(LoginFragment.class));
        // Logout drops the token, the stored user and the stored trainers.
        assertNull(main.getUserToken());
        assertNull(storedUser());
        assertEquals(0, Realm.getDefaultInstance().where(TrainerEntity.class).count());
    }

    /** Opens the profile from the trainer list's icon. */
    private static void openProfile() {
        click(R.id.profileIcon);
        // Fails here with a clear message instead of letting later view lookups fail on a screen
        // that never opened.
        if (!runUntil(() -> shown(ProfileFragment.class) != null, 5000)) {
            throw new AssertionError("the profile did not open");
        }
    }

    private static void reopenProfile() {
        // Back leaves the profile; the short wait below lets that finish before the icon is tapped
        // again.
        AppHost.current().onBackPressed();
        run(500);
        openProfile();
    }

    private static void changePassword(String old, String password, String repeat) {
        type(R.id.textViewOldPassword, old);
        type(R.id.textViewPassword, password);
        type(R.id.textViewRepassword, repeat);
        click(R.id.buttonChangePassword);
    }

    /** Taps the photo and picks the camera (0) or the gallery (1) in its dialog. */
    private static void choosePhotoSource(int which) {
        click(R.id.profileImage);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(which);
    }

    /** The round photo shown, or null while the placeholder shows. */
    private static Bitmap photo() {
        Drawable drawable = ((ImageView) view(R.id.profileImage)).getDrawable();
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    private static UserEntity storedUser() {
        // findFirst returns null when no user is stored, which the logout test relies on.
        return Realm.getDefaultInstance().where(UserEntity.class).findFirst();
    }

    private static byte[] jpeg(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank image compressed as JPEG at quality 90; only its size matters to the tests.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** What the web service answers to a GET with the app's current token. */
    private static byte[] fromWebService(String route) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(AppHost.webService.baseUrl() + route).openConnection();
        // The cast requires MainActivity to be in front; its token is sent under the "Token"
        // scheme.
        connection.setRequestProperty("Authorization", "Token " + ((MainActivity) AppHost.current()).getUserToken());
        // getInputStream throws on an error status, so a refused token or an unknown route fails
        // the calling test; the stream is closed after reading.
        try (InputStream in = connection.getInputStream()) {
            return IOUtils.toByteArray(in);
        }
    }
}
