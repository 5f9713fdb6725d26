/*
 * The start command's host: opens the app under Robolectric as a phone does (see AppHost), carries
 * out the steps given on the command line as a user would, and prints the screen after each (with
 * the toasts shown and the requests that the support desk stand-in got since the step before).
 * Steps: "type <view id> <text>", "click <view id> [times]", "tap <visible text>", "back", "wait <seconds>",
 * "pick <file>" (answers the app's open request, e.g. the gallery or a file picker, with that file),
 * "relaunch" (the app is closed and opened again from its icon; the store, servers and trainers stay),
 * "power <trainer name> off|on" (switches the first simulated trainer of that name off or on).
 * Like a touch, "click" and "tap" reach only a view that is shown, enabled and not behind a dialog.
 * It runs at a common phone's screen size.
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
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.torritix.android.fota.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import stubs.trainer.SimulatedTrainer;
import stubs.trainer.Trainers;

public class Start {

    /** How many toasts and support desk requests have been printed. */
    private static int toasts, requests;
    /** Why the step's touch was refused, printed with its screen. */
    private static String refused;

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
    @Config(qualifiers = "w411dp-h891dp")
    public static class App {
        @Test
        public void start() throws Exception {
            AppHost.prepare();
            requests = AppHost.supportDesk.requests().size();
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
                            View view = find(activity, words[1]);
                            if (!touchable(view, words[1])) {
                                break;
                            }
                            view.performClick();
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
                    case "relaunch":
                        AppHost.close();
                        AppHost.launch(SplashActivity.class, 3000);
                        break;
                    case "power":
                        SimulatedTrainer trainer = Trainers.named(words[1]);
                        if (trainer == null || words.length < 3 || !words[2].matches("off|on")) {
                            throw new IllegalArgumentException("not a trainer in range or not off|on: " + step);
                        }
                        trainer.setPowered(words[2].equals("on"));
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
                if (!touchable(view, text) || !touchable(list, text)) {
                    return;
                }
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                return;
            }
            view = (View) view.getParent();
        }
        if (touchable(view, text)) {
            view.performClick();
        }
    }

    /** Whether a touch reaches the view: shown, enabled and not behind a dialog; if not, says so. */
    private static boolean touchable(View view, String name) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        String why = !view.isShown() ? "not shown" : !view.isEnabled() ? "not enabled"
                : dialog != null && dialog.isShowing() && view.getRootView() != dialog.getWindow().getDecorView()
                ? "behind a dialog" : null;
        if (why != null) {
            refused = name + " is " + why + ", nothing was touched";
        }
        return why == null;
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
        if (refused != null) {
            System.out.println("   refused: " + refused);
            refused = null;
        }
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
        List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toasts < shown.size(); toasts++) {
            System.out.println("   toast: " + ReflectionHelpers.getField(Shadow.extract(shown.get(toasts)), "text"));
        }
        for (; requests < AppHost.supportDesk.requests().size(); requests++) {
            System.out.println("   support desk got: " + AppHost.supportDesk.requests().get(requests));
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
