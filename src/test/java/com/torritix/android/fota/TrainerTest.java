/*
 * Drives the main screen's trainer flow end to end under Robolectric. Each test sets up the
 * simulated trainers in Trainers, logs a new user in, lets the app run, and then reads the screen
 * by its shown texts rather than by view ids. The private helpers search the window's visible view
 * tree for exact texts, tap a text by clicking its first clickable ancestor, and wait for the
 * update button's label before checking whether it is enabled.
 */
package com.torritix.android.fota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torritix.android.fota.activity.MainActivity;
import com.torritix.android.fota.fragments.TrainerDetailsFragment;
import com.torritix.android.fota.fragments.TrainerScanFragment;
import com.torritix.android.fota.fragments.TrainerSelectionFragment;
import com.torritix.android.fota.utils.BluetoothUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import pl.bclogic.pulsator4droid.library.PulsatorLayout;
import stubs.host.AppHost;
import stubs.trainer.SimulatedTrainer;
import stubs.trainer.TrainerGatt;
import stubs.trainer.Trainers;

/**
 * The trainer jobs of the main screen: aligning the stored trainers, the scan, the model selection,
 * the details with the update state, and back to the scan.
 */
public class TrainerTest extends AppTestCase {

    /**
     * Scan rows read as name, a space, a tab and the address; shows and tap compare the whole
     * text, so these must match character for character.
     */
    private static final String SIMBIKE_ROW = "SimBike \tC4:7F:51:00:10:01";
    private static final String TURNO_ROW = "Turno \tC4:7F:51:00:20:01";

    /** Animation frames (the pulsator's) follow the looper's clock, as on a phone, instead of running at once. */
    @Before
    public void framesFollowTheClock() {
        // Runs before every test; AppHost.runUntil checks its deadline before each round because
        // these paused frames can move the clock on.
        ShadowChoreographer.setPaused(true);
    }

    @Test
    public void mainScreenAlignsTheTrainersAndItsRetryAsksAgain() throws Exception {
        loggedIn(newEmail(), "secret1");
        assertTrue(runUntil(() -> shows("Turno Smart\nTurno Lite"), 5000));
        // Saved so the finally block can point the app back at the web service before the retry
        // below, which needs it reachable.
        String address = System.getProperty("fota.ws.prod");
        // Binding port 0 takes a free port, and closing it leaves nothing listening there, so the
        // app's requests to it are refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        try {
            System.setProperty("fota.ws.prod", "http://127.0.0.1:" + closed.getLocalPort() + "/");
            // Reopened offline: the splash's login fails and the main screen opens on the stored trainers
            launch();
            assertTrue(runUntil(() -> popup() != null, 30000));
        } finally {
            System.setProperty("fota.ws.prod", address);
        }
        // The same popup is kept so that its neutral button can be clicked after the message is
        // checked.
        AlertDialog popup = popup();
        assertEquals(string(R.string.scanner_trainers_api_error), shadowOf(popup).getMessage().toString());
        // The retry asks again, now from Italy, where the web service also offers the Turno Pista
        shadowOf(AppHost.current().getSystemService(TelephonyManager.class)).setNetworkCountryIso("it");
        // The neutral button is the retry; within the three seconds run below the popup must be
        // gone, because popup() counts only a showing dialog.
        popup.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        run(3000);
        assertNull(popup());
        // The selection screen lists the models now stored, so the third Turno model proves that
        // the retried answer replaced the earlier list.
        tap(TURNO_ROW);
        assertTrue(shows("Turno Smart") && shows("Turno Lite") && shows("Turno Pista"));
    }

    @Test
    public void scanShowsEachTrainerOfAStoredTypeOnceWhileThePulsatorRuns() {
        UUID heartRate = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
        SimulatedTrainer unknownService = trainer("SimBike", "C4:7F:51:00:10:09", "2", "28", SimulatedTrainer.DFU_LEGACY);
        unknownService.advertised.clear();
        unknownService.advertised.add(heartRate);
        trainer("SimBike Air", "C4:7F:51:00:10:02", "2", "28", SimulatedTrainer.DFU_LEGACY);
        trainer("Turno 2", "C4:7F:51:00:20:02", "4", "21", SimulatedTrainer.DFU_LEGACY);
        // Rollo is no stored type, so its row must never appear.
        trainer("Rollo", "C4:7F:51:00:30:01", "1", "5", SimulatedTrainer.DFU_LEGACY);
        loggedIn(newEmail(), "secret1");
        PulsatorLayout pulsator = (PulsatorLayout) view(R.id.pulsator);
        assertTrue(pulsator.isStarted());
        assertTrue(runUntil(() -> shows(SIMBIKE_ROW) && shows(TURNO_ROW), 5000));
        // Another second of advertisements after both rows show must not add duplicates: each
        // address keeps one row.
        run(1000);
        assertEquals(1, showing(SIMBIKE_ROW).size());
        assertEquals(1, showing(TURNO_ROW).size());
        // A row's model line joins the type's stored models with a newline.
        assertTrue(shows("SimBike Road\nSimBike Pro") && shows("Turno Smart\nTurno Lite"));
        // A name that only starts with a stored type has no models: updated ones end with a number
        assertTrue(shows("SimBike Air \tC4:7F:51:00:10:02") && shows(string(R.string.scanner_no_updates_available)));
        // Firmware 21 on hardware revision 4 is reported as already updated.
        assertTrue(shows("Turno 2 \tC4:7F:51:00:20:02") && shows(string(R.string.scanner_trainer_already_updated)));
        assertFalse(shows("SimBike \tC4:7F:51:00:10:09") || shows("Rollo \tC4:7F:51:00:30:01"));

        // Leaving the scan stops the animation and the LE scan; an empty list of scan callbacks
        // means the adapter has no scan registered.
        tap(SIMBIKE_ROW);
        assertFalse(pulsator.isStarted());
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void aRowListsTheStoredModelsOfItsTypeAndOpensTheChosenOne() {
        loggedIn(newEmail(), "secret1");
        assertTrue(runUntil(() -> shows(SIMBIKE_ROW), 5000));
        tap(SIMBIKE_ROW);
        assertNotNull(shown(TrainerSelectionFragment.class));
        assertTrue(shows("SimBike Road") && shows("SimBike Pro"));
        // Only the tapped type's models are listed, so other SimBike names and Turno's models must
        // be absent.
        assertFalse(shows("SimBike Club") || shows("Turno Smart"));
        ViewGroup rows = (ViewGroup) view(R.id.recycler);
        // Model images arrive after the rows, so this waits until the first two rows hold a
        // drawable.
        assertTrue(runUntil(() -> image(rows, 0) && image(rows, 1), 5000));

        tap("SimBike Pro");
        assertNotNull(shown(TrainerDetailsFragment.class));
        assertEquals("SimBike Pro", text(R.id.titleLabel));
    }

    @Test
    public void detailsShowTheVersionsAndOfferTheTransitionVersionFirst() {
        openDetails(SIMBIKE_ROW, "SimBike Road");
        // The trainer runs 28 on hardware 2, yet the button offers 30, the transition version,
        // before any later one.
        assertUpdateButton(string(R.string.details_button_update, "30"), true);
        assertEquals("28", text(R.id.fwVersionLabel));
        assertEquals("2", text(R.id.hwRevisionLabel));
    }

    @Test
    public void turnoTellsItsRevisionThroughTheEepromAndGetsTheTransitionRadio() {
        // A Turno of hardware revision 5, whose catalogue entry has radio versions only
        Trainers.all().remove(Trainers.named("Turno"));
        Trainers.all().add(new SimulatedTrainer("Turno", "C4:7F:51:00:20:01", "5", "7", "6", "TU5-0002001",
                BluetoothUtil.SERVICE_FTMS, false, SimulatedTrainer.DFU_BUTTONLESS));
        openDetails(TURNO_ROW, "Turno Smart");
        // The revision from the EEPROM arrives after the screen opens, so it is waited for up to
        // 15 seconds before the firmware and the button are read.
        assertTrue(runUntil(() -> text(R.id.hwRevisionLabel).equals("5"), 15000));
        assertEquals("7", text(R.id.fwVersionLabel));
        assertUpdateButton(string(R.string.details_button_update, "8"), true);
    }

    @Test
    public void updateStateFollowsTheCatalogueAndTheDfuService() {
        // With firmware 30 the default SimBike is offered 32, as asserted below.
        Trainers.named("SimBike").firmwareRevision = "30";
        Trainers.all().remove(2); // two SimBikes of revision 2 in place of the one of revision 3
        trainer("SimBike", "C4:7F:51:00:10:03", "2", "32", SimulatedTrainer.DFU_LEGACY);
        trainer("SimBike", "C4:7F:51:00:10:04", "2", "28", SimulatedTrainer.DFU_NONE);
        openDetails(SIMBIKE_ROW, "SimBike Road");
        assertUpdateButton(string(R.string.details_button_update, "32"), true);
        // Back on the scan, the SimBike on 32 must read as up to date, with the button still
        // enabled.
        click(R.id.backButton);
        assertTrue(runUntil(() -> shows("SimBike \tC4:7F:51:00:10:03"), 5000));
        tap("SimBike \tC4:7F:51:00:10:03");
        tap("SimBike Road");
        assertUpdateButton(string(R.string.details_button_updated), true);
        click(R.id.backButton);
        assertTrue(runUntil(() -> shows("SimBike \tC4:7F:51:00:10:04"), 5000));
        // This SimBike has no DFU service, so it reads its firmware but gets a disabled button.
        tap("SimBike \tC4:7F:51:00:10:04");
        tap("SimBike Road");
        assertTrue(runUntil(() -> text(R.id.fwVersionLabel).equals("28"), 5000));
        assertUpdateButton(string(R.string.details_update_not_available), false);
    }

    @Test
    public void backFromDetailsDisconnectsAndScansAgain() {
        MainActivity main = openDetails(SIMBIKE_ROW, "SimBike Road");
        assertTrue(runUntil(() -> text(R.id.fwVersionLabel).equals("28"), 5000));
        // Shadow.extract gives the TrainerGatt behind the app's GATT, so the link is seen from the
        // trainer's side.
        TrainerGatt link = Shadow.extract(main.getSensorManager().getBluetoothService().getBluetoothGatt());
        assertTrue(link.isConnected());

        click(R.id.backButton);
        assertNotNull(shown(TrainerScanFragment.class));
        assertTrue(runUntil(() -> shows(SIMBIKE_ROW), 5000));
        // The link drops only after the scan shows again, and the app confirms it with a toast.
        assertFalse(link.isConnected());
        assertEquals("Disconnected", toast());
        assertTrue(((PulsatorLayout) view(R.id.pulsator)).isStarted());
    }

    @Test
    public void mainScreenRestoredInANewProcessBindsTheBluetoothServiceAgain() {
        MainActivity main = loggedIn(newEmail(), "secret1");
        Bundle state = new Bundle();
        main.onSaveInstanceState(state);
        // setup(state) passes the bundle through create and restore, as when the system recreates
        // the screen in a new process.
        MainActivity restored = Robolectric.buildActivity(MainActivity.class).setup(state).get();
        // Half a second lets the restored screen bind before the service is checked.
        run(500);
        assertNotNull(restored.getSensorManager().getBluetoothService());
    }

    /** Logs a new user in and opens the details of the given model from the scanned row. */
    private MainActivity openDetails(String row, String model) {
        MainActivity main = loggedIn(newEmail(), "secret1");
        assertTrue(runUntil(() -> shows(row), 5000));
        tap(row);
        tap(model);
        assertNotNull(shown(TrainerDetailsFragment.class));
        return main;
    }

    private static SimulatedTrainer trainer(String name, String address, String hardwareRevision,
                                            String firmwareRevision, int dfu) {
        // Built with the cycling power service; the serial comes from the address, e.g.
        // SN-C4:7F:51:00:10:03.
        SimulatedTrainer trainer = new SimulatedTrainer(name, address, hardwareRevision, firmwareRevision, "1",
                "SN-" + address, BluetoothUtil.SERVICE_CYCLING_POWER, true, dfu);
        Trainers.all().add(trainer);
        return trainer;
    }

    private static void assertUpdateButton(String text, boolean enabled) {
        // The label changes as the details load, so it is awaited first; enabled is compared only
        // once the label matches.
        assertTrue(runUntil(() -> text(R.id.buttonUpdate).equals(text), 15000));
        assertEquals(enabled, view(R.id.buttonUpdate).isEnabled());
    }

    private static AlertDialog popup() {
        // The latest dialog stays recorded after it is dismissed, so only a showing one counts.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static boolean image(ViewGroup rows, int index) {
        // Rows may not be laid out yet; the count check keeps getChildAt from returning null.
        return rows.getChildCount() > index
                && ((ImageView) rows.getChildAt(index).findViewById(R.id.trainerImageView)).getDrawable() != null;
    }

    private static boolean shows(String text) {
        return !showing(text).isEmpty();
    }

    /** The shown text views of the current screen with the given text. */
    private static List<TextView> showing(String text) {
        List<TextView> found = new ArrayList<>();
        collect(AppHost.current().getWindow().getDecorView(), text, found);
        return found;
    }

    private static void collect(View view, String text, List<TextView> found) {
        // A hidden view hides its whole subtree, so the search stops here.
        if (!view.isShown()) {
            return;
        }
        // contentEquals compares the whole text, so a longer text that contains the wanted one
        // does not match.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            found.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text, found);
            }
        }
    }

    /** Taps the shown text as a user does: the click reaches its row. */
    private static void tap(String text) {
        // When nothing shows the text, get(0) throws and the test fails at this step.
        View view = showing(text).get(0);
        // Climbs from the matched text to its first clickable ancestor, e.g. from a text view
        // inside a list row to the row's layout.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        // Half a second lets the click's screen change settle before the next check.
        run(500);
    }
}
