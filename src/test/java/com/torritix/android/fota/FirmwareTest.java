/*
 * Runs firmware jobs on the simulated trainer from a logged-in user's trainer details: the
 * downloaded update, the local-files route, the long-write notice and their failure paths. Each
 * test starts with openDetails, which logs in a fresh user and opens the SimBike Road details
 * until the update button shows. updateEnds then polls the update screen, records each new status
 * and percentage in the statuses and percents fields, and stops when the continue button shows.
 * The helpers shows, tap and press look for exact text in the visible views of the showing dialog
 * or the current screen, so tests reach rows and buttons by what they read. After a run the tests
 * check the trainer's memory, the DfuService start intent and the firmware events that the web
 * service stub received.
 */
package com.torritix.android.fota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torritix.android.fota.fragments.DownloadFragment;
import com.torritix.android.fota.fragments.LocalFilesFragment;
import com.torritix.android.fota.fragments.LongWriteMessageFragment;
import com.torritix.android.fota.fragments.RebootDialogFragment;
import com.torritix.android.fota.fragments.TrainerDetailsFragment;
import com.torritix.android.fota.fragments.UpdateFragment;
import com.torritix.android.fota.fragments.ZendeskFragment;
import com.torritix.android.fota.utils.DfuService;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import no.nordicsemi.android.dfu.DfuBaseService;
import stubs.host.AppHost;
import stubs.trainer.SimulatedTrainer;
import stubs.trainer.Trainers;

/**
 * The firmware jobs from the trainer details: download or local files, then the update (radio, MC,
 * EEPROM) on the simulated trainer, its retry and support, and the firmware events.
 */
public class FirmwareTest extends AppTestCase {

    /**
     * The trainer row's exact text: the name, a tab, then the Bluetooth address.
     */
    private static final String SIMBIKE_ROW = "SimBike \tC4:7F:51:00:10:01";
    /**
     * The files that the stubs serve and the tests pick from; the app's saved copies are compared
     * with them byte for byte.
     */
    private static final File FILES = new File("stubs/data/files");

    /**
     * Filled only by updateEnds, one entry per change, so a status that repeats next to itself is
     * kept once and the list keeps the order of the changes.
     */
    private final List<String> statuses = new ArrayList<>();
    private final List<Integer> percents = new ArrayList<>();

    @Test
    public void downloadedTransitionUpdateInstallsRadioMcAndEepromInOrderAndTheTrainerThenOffersTheNext() throws Exception {
        openDetails("Update to 30");
        tap("Update to 30");
        // The download screen reads its complete text with the progress at 100.
        assertTrue(runUntil(() -> shows(string(R.string.download_complete)), 10000));
        assertEquals("100", text(R.id.progressNumber));
        // The update brings three files, the MC hex, the radio zip and the EEPROM JSON, each saved
        // in the app's files folder identical to the stub's file.
        for (String name : new String[]{"simbike_hw2_mc_30.hex", "simbike_hw2_radio_10.zip", "simbike_eeprom_5.json"}) {
            File got = new File(AppHost.current().getFilesDir(), name);
            assertArrayEquals(name, FileUtils.readFileToByteArray(new File(FILES, name)), FileUtils.readFileToByteArray(got));
        }
        // The count taken before the update makes events the index of the first new event.
        int events = AppHost.webService.firmwareEvents().size();
        tap(string(R.string.update_button_continue));
        assertNotNull(shown(UpdateFragment.class));
        assertTrue(updateEnds(90000));

        assertEquals(string(R.string.update_status_completed), text(R.id.status));
        int radio = statuses.indexOf(string(R.string.update_status_radio_installing));
        int mc = statuses.indexOf(string(R.string.update_status_micro_installing));
        int eeprom = statuses.indexOf(string(R.string.update_status_eeprom_installing));
        // indexOf gives -1 for a status that never showed, so radio >= 0 together with the strict
        // order requires all three, radio first, then MC, then EEPROM.
        assertTrue(statuses.toString(), radio >= 0 && radio < mc && mc < eeprom);
        // The radio zip goes to DfuService with an address that differs from the row's in its last
        // byte, and with the path of the downloaded file.
        Intent dfu = dfuStart();
        assertEquals("C4:7F:51:00:10:02", dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertEquals(new File(AppHost.current().getFilesDir(), "simbike_hw2_radio_10.zip").getAbsolutePath(),
                dfu.getStringExtra(DfuBaseService.EXTRA_FILE_PATH));
        assertEeprom(Trainers.named("SimBike"), "simbike_eeprom_5.json");
        assertTrue(runUntil(() -> AppHost.webService.firmwareEvents().size() > events, 5000));
        JsonObject event = AppHost.webService.firmwareEvents().get(events);
        assertEquals("SUCCEED", event.get("result").getAsString());
        // The event carries the row's address as uuid, the MC as version 1 (30, from 28) and the
        // radio as version 2 (10, from 9); revision 2 matches the hw2 files.
        assertEquals("1", event.get("trainer").getAsString());
        assertEquals("C4:7F:51:00:10:01", event.get("uuid").getAsString());
        assertEquals("30", event.get("firmwareVersion1").getAsString());
        assertEquals("28", event.get("firmwareStartVersion1").getAsString());
        assertEquals("10", event.get("firmwareVersion2").getAsString());
        assertEquals("9", event.get("firmwareStartVersion2").getAsString());
        assertEquals("2", event.get("hardwareRevision").getAsString());
        assertEquals("simbike_eeprom_5.json", event.get("firmwareFilename3").getAsString());

        // Opened again, the trainer reports the versions it now runs and the next update
        tap(string(R.string.update_button_continue));
        assertTrue(runUntil(() -> shows(SIMBIKE_ROW), 10000));
        tap(SIMBIKE_ROW);
        tap("SimBike Road");
        // Opened again, the details read the trainer anew, show the versions it now runs and offer
        // the next update.
        assertTrue(runUntil(() -> shows("Update to 32"), 20000));
        assertEquals("30", text(R.id.fwVersionLabel));
        assertEquals("2", text(R.id.hwRevisionLabel));
        assertEquals("10", Trainers.named("SimBike").softwareRevision);
    }

    @Test
    public void failedDownloadShowsTheDialogWhoseCancelGoesBackAndWhoseRetryStartsAgain() throws Exception {
        openDetails("Update to 30");
        // The EEPROM file cannot be saved: a folder has its name
        File blocker = new File(AppHost.current().getFilesDir(), "simbike_eeprom_5.json");
        assertTrue(blocker.mkdirs());
        tap("Update to 30");
        assertTrue(runUntil(() -> shows(string(R.string.download_error_title)), 10000));
        // 66 is what two of three files give as a whole percentage (200 / 3 rounded down).
        assertEquals("66", text(R.id.progressNumber));
        tap(string(R.string.download_error_cancel));
        // Cancel returns to the trainer details.
        assertNotNull(shown(TrainerDetailsFragment.class));

        // The folder is still in place, so the second attempt fails the same way.
        assertTrue(runUntil(() -> shows("Update to 30"), 10000));
        tap("Update to 30");
        assertTrue(runUntil(() -> shows(string(R.string.download_error_title)), 10000));
        File mc = new File(AppHost.current().getFilesDir(), "simbike_hw2_mc_30.hex");
        // With the folder gone and the MC file deleted, finding both files after the retry shows
        // that the download ran again and did not reuse the earlier copy.
        assertTrue(mc.delete() && blocker.delete());
        tap(string(R.string.download_error_retry));
        assertTrue(runUntil(() -> shows(string(R.string.download_complete)), 10000));
        assertEquals("100", text(R.id.progressNumber));
        assertTrue(mc.isFile() && blocker.isFile());
        assertTrue(view(R.id.buttonContinue).isEnabled());
    }

    @Test
    public void backWhileDownloadingReturnsToTheDetailsAndTheFilesStillArrivingChangeNothing() {
        openDetails("Update to 30");
        // press gives the app no run time, so the download is still under way when back is
        // clicked.
        press("Update to 30");
        // Idling runs only tasks already due on the main looper, which is enough to show the
        // download screen.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shown(DownloadFragment.class));
        click(R.id.backButton);
        // Three seconds let the downloads under way finish; the details must still be shown
        // afterwards.
        run(3000);
        assertNotNull(shown(TrainerDetailsFragment.class));
    }

    @Test
    public void longWriteRevisionShowsTheNoticeWhoseButtonOpensTheArticle() {
        // The SimBike of hardware revision 3, which the catalogue updates over Wi-Fi (en240)
        openDetails("SimBike \tC4:7F:51:00:10:03", "Update to 40");
        // For this trainer the update opens the notice and no download starts.
        tap("Update to 40");
        assertNotNull(shown(LongWriteMessageFragment.class));
        assertNull(shown(DownloadFragment.class));
        assertEquals(string(R.string.long_write_message, "40"), text(R.id.label));
        view(R.id.button).performClick();
        // The article is opened through the application, so its shadow holds the started intent.
        Intent article = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, article.getAction());
        assertEquals("https://support.example/hc/en-us/articles/10000000000001-wifi-setup", article.getDataString());
        click(R.id.backIcon);
        assertNotNull(shown(TrainerDetailsFragment.class));
        // The back icon returns to the details, which still offer the update.
        assertTrue(shows("Update to 40"));
    }

    @Test
    public void localFilesAreCopiedAndRemovedAndContinueUpdatesTheMcBlockByBlock() throws Exception {
        openDetails("Update to 30");
        click(R.id.localFilesButton);
        assertNotNull(shown(LocalFilesFragment.class));
        // Continue stays disabled until a file is chosen.
        assertFalse(view(R.id.buttonContinue).isEnabled());
        click(R.id.mcSelection);
        // A radio zip given for the MC slot is refused with the wrong-file toast and the slot
        // stays empty.
        pick(new File(FILES, "simbike_hw2_radio_12.zip"));
        assertEquals(string(R.string.localfile_mc_file_wrong), toast());
        assertEquals(string(R.string.localfile_no_file), text(R.id.mcFilename));
        // A file that cannot be read is not taken
        click(R.id.mcSelection);
        pick(new File(FILES, "missing.hex"));
        assertEquals(string(R.string.localfile_file_error), toast());
        assertEquals(string(R.string.localfile_no_file), text(R.id.mcFilename));
        assertFalse(view(R.id.buttonContinue).isEnabled());

        // An image above 64K: start 0x11 and blocks 0x13 for the upper half
        File hex = new File(FILES, "simbike_hw3_mc_40.hex");
        click(R.id.mcSelection);
        pick(hex);
        // The chosen file is copied into the app's external Downloads folder; the copy must equal
        // the original.
        File copy = new File(AppHost.current().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), hex.getName());
        assertArrayEquals(FileUtils.readFileToByteArray(hex), FileUtils.readFileToByteArray(copy));
        assertEquals(hex.getName(), text(R.id.mcFilename));
        // With a file set, the selection button offers to remove it; clicking it again clears the
        // slot and disables Continue.
        assertEquals(string(R.string.localfile_remove_file), text(R.id.mcSelection));
        assertTrue(view(R.id.buttonContinue).isEnabled());
        click(R.id.mcSelection);
        assertEquals(string(R.string.localfile_no_file), text(R.id.mcFilename));
        assertEquals(string(R.string.localfile_select_file), text(R.id.mcSelection));
        assertFalse(view(R.id.buttonContinue).isEnabled());
        click(R.id.mcSelection);
        pick(hex);

        int events = AppHost.webService.firmwareEvents().size();
        // performClick without a run leaves all the run time to updateEnds, so no status or
        // percentage passes before it starts recording.
        view(R.id.buttonContinue).performClick();
        assertTrue(updateEnds(30000));
        assertEquals(string(R.string.update_status_completed), text(R.id.status));
        assertFalse(statuses.contains(string(R.string.update_status_radio_installing)));
        assertFalse(statuses.contains(string(R.string.update_status_eeprom_installing)));
        // The percentage rises a quarter at a time, matching the four 128-byte blocks that
        // FirmwareImageTest finds in this image.
        assertEquals(Arrays.asList(0, 25, 50, 75), percents);
        assertTrue(runUntil(() -> AppHost.webService.firmwareEvents().size() > events, 5000));
        JsonObject event = AppHost.webService.firmwareEvents().get(events);
        assertEquals("SUCCEED", event.get("result").getAsString());
        assertEquals(hex.getName(), event.get("firmwareFilename1").getAsString());
        // Only the MC slot was filled, so the event has no file name 2 or 3.
        assertTrue(event.get("firmwareFilename2") == null && event.get("firmwareFilename3") == null);
    }

    @Test
    public void refusedEepromPageFailsAndRetryResumesAtTheEepromAndWritesEveryPage() throws Exception {
        SimulatedTrainer trainer = Trainers.named("SimBike");
        // A smaller EEPROM refuses the page at 0x180
        trainer.eeprom = Arrays.copyOf(trainer.eeprom, 0x100);
        openDetails("Update to 30");
        click(R.id.localFilesButton);
        click(R.id.mcSelection);
        // An MC file and an EEPROM file but no radio, so the update runs the MC and then the
        // EEPROM.
        pick(new File(FILES, "simbike_hw2_mc_32.hex"));
        click(R.id.jsonSelection);
        pick(new File(FILES, "simbike_eeprom_5.json"));
        int events = AppHost.webService.firmwareEvents().size();
        click(R.id.buttonContinue);
        assertTrue(updateEnds(60000));
        assertEquals(string(R.string.update_status_error), text(R.id.status));
        assertTrue(statuses.contains(string(R.string.update_status_eeprom_installing)));
        // The first failure shows the first error text and turns the button into Retry.
        assertEquals(string(R.string.update_info_error_1), text(R.id.additionalInfo));
        assertEquals(string(R.string.update_button_retry), text(R.id.buttonContinue));

        // At 2048 bytes every page fits; copyOf keeps the first 0x100 bytes and pads the rest with
        // zeros.
        trainer.eeprom = Arrays.copyOf(trainer.eeprom, 2048);
        // Cleared so that the checks below see only the retry.
        statuses.clear();
        percents.clear();
        view(R.id.buttonContinue).performClick();
        assertTrue(updateEnds(60000));
        assertEquals(string(R.string.update_status_completed), text(R.id.status));
        // The retry resumes at the EEPROM: no MC status shows, and the percentage steps by
        // quarters during the EEPROM write.
        assertFalse(statuses.contains(string(R.string.update_status_micro_installing)));
        assertEquals(Arrays.asList(0, 25, 50, 75), percents);
        assertEeprom(trainer, "simbike_eeprom_5.json");
        // Two events arrive: FAILED for the first run and SUCCEED for the retry, in that order.
        assertTrue(runUntil(() -> AppHost.webService.firmwareEvents().size() > events + 1, 5000));
        assertEquals("FAILED", AppHost.webService.firmwareEvents().get(events).get("result").getAsString());
        assertEquals("SUCCEED", AppHost.webService.firmwareEvents().get(events + 1).get("result").getAsString());
    }

    @Test
    public void anEepromFileThatBreaksOffFailsTheUpdateAndWritesNothing() throws Exception {
        SimulatedTrainer trainer = Trainers.named("SimBike");
        byte[] before = trainer.eeprom.clone();
        File broken = File.createTempFile("eeprom", ".json");
        broken.deleteOnExit();
        // The first 300 bytes of the JSON make a file that breaks off partway; because the EEPROM
        // ends up equal to the copy taken before, no page was written from it.
        FileUtils.writeByteArrayToFile(broken, Arrays.copyOf(FileUtils.readFileToByteArray(new File(FILES, "simbike_eeprom_5.json")), 300));
        openDetails("Update to 30");
        click(R.id.localFilesButton);
        click(R.id.jsonSelection);
        pick(broken);
        click(R.id.buttonContinue);
        assertTrue(updateEnds(60000));
        assertEquals(string(R.string.update_status_error), text(R.id.status));
        assertArrayEquals(before, trainer.eeprom);
    }

    @Test
    public void rebootDialogShowsWhenTheRadioUpdateDoesNotStartAndDfuProgressDismissesIt() throws Exception {
        SimulatedTrainer trainer = Trainers.named("SimBike");
        openDetails("Update to 30");
        click(R.id.localFilesButton);
        click(R.id.radioSelection);
        File zip = new File(FILES, "simbike_hw2_radio_12.zip");
        pick(zip);
        // Switching the trainer off disconnects it, which the app reports with the toast.
        trainer.setPowered(false);
        assertTrue(runUntil(() -> "Disconnected".equals(toast()), 2000));
        click(R.id.buttonContinue);
        // No dialog within 24 seconds but one within the next 2, so it appears after between 24
        // and 26 seconds of run time.
        assertFalse(runUntil(FirmwareTest::rebootDialogShows, 24000));
        assertTrue(runUntil(FirmwareTest::rebootDialogShows, 2000));
        assertTrue(shows(string(R.string.reboot_title)));

        // The user switches the trainer off and on as the dialog asks
        trainer.setPowered(true);
        assertTrue(updateEnds(20000));
        assertEquals(string(R.string.update_status_completed), text(R.id.status));
        // A percentage strictly between 0 and 100 shows that DFU progress reached the screen, and
        // the dialog is gone by the end.
        assertTrue(percents.toString(), percents.stream().anyMatch(p -> p > 0 && p < 100));
        assertFalse(rebootDialogShows());
        Intent dfu = dfuStart();
        assertEquals("C4:7F:51:00:10:02", dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        // The path is the app's copy in external Downloads, not the picked original.
        assertEquals(new File(AppHost.current().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), zip.getName()).getAbsolutePath(),
                dfu.getStringExtra(DfuBaseService.EXTRA_FILE_PATH));
        // The trainer is back out of DFU mode after the radio update.
        assertFalse(trainer.isInDfuMode());
    }

    @Test
    public void mcFailuresOfferRetryTwiceThenTheThirdOpensSupportWithTheUpdateDetails() throws Exception {
        SimulatedTrainer trainer = Trainers.named("SimBike");
        openDetails("Update to 30");
        click(R.id.localFilesButton);
        click(R.id.mcSelection);
        pick(new File(FILES, "simbike_hw2_mc_32.hex"));
        int events = AppHost.webService.firmwareEvents().size();
        // First the trainer never answers the start, then its flash is too small for the block at 0x800
        trainer.answering = false;
        click(R.id.buttonContinue);
        // The unanswered start ends the attempt after between 19 and 21 seconds of run time.
        assertFalse(updateEnds(19000));
        assertTrue(updateEnds(2000));
        assertEquals(string(R.string.update_status_error), text(R.id.status));
        assertEquals(string(R.string.update_button_retry), text(R.id.buttonContinue));

        trainer.answering = true;
        trainer.flashSize = 0x400;
        // Attempts two and three each reach 75 percent before failing, three failures in all.
        for (int failure = 2; failure <= 3; failure++) {
            percents.clear();
            click(R.id.buttonContinue);
            assertTrue(updateEnds(10000));
            assertEquals(string(R.string.update_status_error), text(R.id.status));
            assertTrue(percents.contains(75));
        }
        // After the third failure the second error text shows and the button turns into Support.
        assertEquals(string(R.string.update_info_error_2), text(R.id.additionalInfo));
        assertEquals(string(R.string.update_button_support), text(R.id.buttonContinue));
        // Exactly three events, one per attempt, all FAILED.
        assertTrue(runUntil(() -> AppHost.webService.firmwareEvents().size() == events + 3, 5000));
        for (JsonObject event : AppHost.webService.firmwareEvents().subList(events, events + 3)) {
            assertEquals("FAILED", event.get("result").getAsString());
        }

        click(R.id.buttonContinue);
        assertNotNull(shown(ZendeskFragment.class));
        type(R.id.message, "It keeps failing.");
        int requests = AppHost.supportDesk.requests().size();
        click(R.id.buttonSend);
        assertTrue(runUntil(() -> AppHost.supportDesk.requests().size() > requests, 10000));
        JsonObject request = AppHost.supportDesk.requests().get(requests);
        // The support request's body carries the error line, and its first custom field holds the
        // path of the MC copy in external Downloads.
        assertTrue(request.getAsJsonObject("comment").get("body").getAsString()
                .contains(string(R.string.support_mail_error_info) + " Error during MC update, returned 255\n"));
        assertEquals(new File(AppHost.current().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "simbike_hw2_mc_32.hex").getAbsolutePath(),
                request.getAsJsonArray("custom_fields").get(0).getAsJsonObject().get("value").getAsString());
    }

    private void openDetails(String button) {
        // The SimBike row is the default trainer.
        openDetails(SIMBIKE_ROW, button);
    }

    /** Logs in, picks the SimBike Road on the trainer's row and waits for its details to offer the update. */
    private void openDetails(String row, String button) {
        // A fresh user for each test keeps the stub's users apart.
        loggedIn(newEmail(), "secret1");
        assertTrue(runUntil(() -> shows(row), 10000));
        tap(row);
        tap("SimBike Road");
        // Up to 20 seconds for the details to read the trainer and offer the button.
        assertTrue(runUntil(() -> shows(button), 20000));
    }

    /**
     * Lets the update run until its button shows (completed or failed), noting each status and
     * percentage that the screen showed on the way.
     */
    private boolean updateEnds(long millis) {
        // The condition runs at each check of runUntil, so each check also records what the screen
        // shows at that moment.
        return runUntil(() -> {
            String status = text(R.id.status);
            // A status is added only when it differs from the last one recorded; one that comes
            // back after another is recorded again.
            if (statuses.isEmpty() || !statuses.get(statuses.size() - 1).equals(status)) {
                statuses.add(status);
            }
            // The percentage is read only while its container is shown.
            if (view(R.id.percentageContainer).isShown()) {
                int percent = Integer.parseInt(text(R.id.progressNumber));
                // The Integer from the list is unboxed for the comparison with the int.
                if (percents.isEmpty() || percents.get(percents.size() - 1) != percent) {
                    percents.add(percent);
                }
            }
            // The continue button shows when the update completes or fails; runUntil returns false
            // if it has not shown in time.
            return view(R.id.buttonContinue).isShown();
        }, millis);
    }

    /** The DfuService start that the app made. */
    private static Intent dfuStart() {
        // Every service the application started is scanned and the first DfuService start is
        // returned.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            if (intent.getComponent().getClassName().equals(DfuService.class.getName())) {
                return intent;
            }
        }
        throw new AssertionError("DfuService was not started");
    }

    private static boolean rebootDialogShows() {
        // The dialog fragment is found by its tag; it counts as shown only if it exists, has a
        // dialog and that dialog is showing.
        RebootDialogFragment fragment = (RebootDialogFragment) ((FragmentActivity) AppHost.current())
                .getSupportFragmentManager().findFragmentByTag(RebootDialogFragment.TAG);
        return fragment != null && fragment.getDialog() != null && fragment.getDialog().isShowing();
    }

    /** The trainer's EEPROM holds every byte of the JSON file at its address. */
    private static void assertEeprom(SimulatedTrainer trainer, String file) throws Exception {
        String json = FileUtils.readFileToString(new File(FILES, file), StandardCharsets.UTF_8);
        for (JsonElement block : JsonParser.parseString(json).getAsJsonArray()) {
            // Integer.decode takes a "0x" hex form as well as decimal; each data value goes to the
            // next address from the block's start.
            int address = Integer.decode(block.getAsJsonObject().get("address").getAsString());
            for (JsonElement data : block.getAsJsonObject().getAsJsonArray("data")) {
                // byteValue keeps the low 8 bits, so a value such as "0xFF" compares equal to the
                // stored byte -1.
                assertEquals(Integer.decode(data.getAsString()).byteValue(), trainer.eeprom[address++]);
            }
        }
    }

    /** Whether a shown text view on the dialog on top or the screen reads exactly so. */
    private static boolean shows(String text) {
        // A new list each call, so matches never carry over between calls.
        return !find(root(), text, new ArrayList<>()).isEmpty();
    }

    /** Taps the shown text as a user does (on its clickable view) and lets the app answer. */
    private static void tap(String text) {
        press(text);
        run(300);
    }

    /** Taps the shown text, with no time for the app to answer yet. */
    private static void press(String text) {
        // The first match in the depth-first search is the one used.
        List<View> found = find(root(), text, new ArrayList<>());
        assertFalse("nothing shows " + text, found.isEmpty());
        View view = found.get(0);
        // Climbs to the nearest clickable ancestor, since the text view in a row or button need
        // not be clickable itself; it stops at the top when the parent is not a View.
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private static View root() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A showing dialog covers the screen, so its window is searched instead of the activity's.
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                : AppHost.current().getWindow().getDecorView();
    }

    private static List<View> find(View view, String text, List<View> found) {
        // contentEquals compares the exact characters of the view's CharSequence, whatever its
        // type.
        if (view.isShown() && view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            found.add(view);
        }
        // Children of a group that is not shown are skipped along with it.
        if (view.isShown() && view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), text, found);
            }
        }
        return found;
    }
}
