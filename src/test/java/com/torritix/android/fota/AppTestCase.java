package com.torritix.android.fota;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.torritix.android.fota.activity.MainActivity;
import com.torritix.android.fota.activity.SplashActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import stubs.host.AppHost;

/**
 * Opens the app as the start command does (stubs/host/AppHost), at its phone screen size, and
 * drives it as a user would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public abstract class AppTestCase {

    private static final AtomicInteger users = new AtomicInteger();

    @Before
    public void prepareHost() throws Exception {
        AppHost.prepare();
    }

    /** Opens the app from its launcher activity and waits past the splash screen. */
    protected Activity launch() {
        return AppHost.launch(SplashActivity.class, 3000);
    }

    /** A new e-mail address, so that tests do not share the web service's users. */
    protected static String newEmail() {
        return "rider" + users.incrementAndGet() + "." + System.nanoTime() + "@example.com";
    }

    /** Registers a user on the web service, logs in through the login screen, and returns the main screen. */
    protected MainActivity loggedIn(String email, String password) {
        AppHost.webService.addUser(email, password, "Ann", "Rider");
        launch();
        type(R.id.textViewUsername, email);
        type(R.id.textViewPassword, password);
        click(R.id.buttonLogin);
        if (!runUntil(() -> AppHost.current() instanceof MainActivity, 10000)) {
            throw new AssertionError("the main screen did not open");
        }
        return (MainActivity) AppHost.current();
    }

    protected static boolean runUntil(BooleanSupplier condition, long millis) {
        return AppHost.runUntil(condition, millis);
    }

    protected static void run(long millis) {
        AppHost.run(millis);
    }

    protected static View view(int id) {
        return AppHost.current().findViewById(id);
    }

    protected static void type(int id, String text) {
        ((TextView) view(id)).setText(text);
    }

    protected static void click(int id) {
        view(id).performClick();
        run(200);
    }

    protected static String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** The text of the latest toast, or null. */
    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static String string(int id, Object... args) {
        return AppHost.current().getString(id, args);
    }

    /** Answers the picker (gallery, camera, files) that the app started last with the result. */
    protected static void answerPicker(Intent result) {
        Activity activity = AppHost.current();
        ShadowActivity.IntentForResult request;
        do { // plain startActivity calls are listed with request code -1
            request = shadowOf(activity).getNextStartedActivityForResult();
        } while (request.requestCode < 0);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
    }

    /** Answers the app's pending file picker with the file, as the user's choice. */
    protected static void pick(File file) {
        answerPicker(new Intent().setData(Uri.fromFile(file.getAbsoluteFile())));
        run(300);
    }

    /** The visible fragment of the given type on the current screen, or null. */
    protected static <T extends Fragment> T shown(Class<T> type) {
        for (Fragment fragment : ((FragmentActivity) AppHost.current()).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && fragment.isVisible()) {
                return type.cast(fragment);
            }
        }
        return null;
    }
}
