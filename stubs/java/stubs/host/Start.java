/*
 * The start command's host: opens the app under Robolectric as a phone does (see AppHost), carries
 * out the steps given on the command line as a user would, and prints the screen after each.
 * Steps: "type <view id> <text>", "click <view id> [times]", "tap <visible text>", "back", "wait <seconds>",
 * "pick <file>" (answers the app's open request, e.g. the gallery or a file picker, with that file).
 */
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.torritix.android.fota.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Start {

    private static Object lastToast;

    public static void main(String[] args) {
        // Robolectric loads the run below in its own class loader, so the steps travel as a property.
        System.setProperty("start.steps", String.join("\n", args));
        Result result = new JUnitCore().run(App.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class App {
        @Test
        public void start() throws Exception {
            AppHost.prepare();
            AppHost.launch(SplashActivity.class, 3000);
            print("start");
            String steps = System.getProperty("start.steps", "");
            for (String step : steps.isEmpty() ? new String[0] : steps.split("\n")) {
                String[] words = step.trim().split("\\s+", 3);
                Activity activity = AppHost.current();
                switch (words[0]) {
                    case "type":
                        ((TextView) find(activity, words[1])).setText(words.length > 2 ? words[2] : "");
                        break;
                    case "click":
                        // "click <view id> <n>": n taps in quick succession (e.g. the login logo's ten).
                        for (int i = words.length > 2 ? Integer.parseInt(words[2]) : 1; i > 0; i--) {
                            find(activity, words[1]).performClick();
                        }
                        break;
                    case "tap":
                        tap(step.trim().substring(4).trim());
                        break;
                    case "back":
                        activity.onBackPressed();
                        break;
                    case "pick":
                        // Plain startActivity calls are listed too, with request code -1: skip them.
                        ShadowActivity.IntentForResult request;
                        do {
                            request = shadowOf(activity).getNextStartedActivityForResult();
                        } while (request.requestCode < 0);
                        shadowOf(activity).receiveResult(request.intent,
                                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(words[1]).getAbsoluteFile())));
                        break;
                    case "wait":
                        break;
                    default:
                        throw new IllegalArgumentException("unknown step: " + step);
                }
                AppHost.run(words[0].equals("wait") ? (long) (Double.parseDouble(words[1]) * 1000) : 1500);
                print(step);
            }
        }
    }

    private static View find(Activity activity, String idName) {
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
        view = view != null ? view : activity.findViewById(id);
        if (view == null) {
            throw new IllegalArgumentException("no view " + idName + " on this screen");
        }
        return view;
    }

    /** Clicks the shown view whose text is the given one, on the dialog on top or the screen. */
    private static void tap(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                : AppHost.current().getWindow().getDecorView();
        List<View> found = new ArrayList<>();
        collect(root, found, text);
        if (found.isEmpty()) {
            throw new IllegalArgumentException("nothing shows \"" + text + "\"");
        }
        View view = found.get(0);
        while (!view.isClickable() && view.getParent() instanceof View) {
            if (view.getParent() instanceof AdapterView) {
                // A list row (e.g. a dialog's item) is picked through its list, as a touch does.
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                return;
            }
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private static void collect(View view, List<View> found, String text) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence shown = ((TextView) view).getText();
            if (text == null ? shown.length() > 0 : text.contentEquals(shown)) {
                found.add(view);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), found, text);
            }
        }
    }

    private static void print(String step) {
        Activity activity = AppHost.current();
        System.out.println("== after: " + step);
        if (activity == null) {
            System.out.println("   the app has closed");
            return;
        }
        StringBuilder screen = new StringBuilder(activity.getClass().getSimpleName());
        if (activity instanceof FragmentActivity) {
            for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                if (fragment.isVisible()) {
                    screen.append(" > ").append(fragment.getClass().getSimpleName());
                }
            }
        }
        System.out.println("   screen: " + screen);
        printTexts("   text: ", activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            printTexts("   dialog: ", dialog.getWindow().getDecorView());
        }
        if (ShadowToast.getLatestToast() != lastToast) {
            lastToast = ShadowToast.getLatestToast();
            System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static void printTexts(String prefix, View root) {
        List<View> views = new ArrayList<>();
        collect(root, views, null);
        for (View view : views) {
            System.out.println(prefix + ((TextView) view).getText());
        }
    }
}
