/*
 * Tests the support request form, ZendeskFragment, against a support-desk stub that records each
 * filed request and its uploads. The form is reached from the login screen or through
 * MainActivity.onZendeskPressed. The tests fill it, attach files through the picker and check what
 * the stub received: requester, body text, upload names and bytes, and custom fields. Request
 * counts are taken before sending and compared afterwards, so requests filed by earlier tests do
 * not matter. Helpers create named temp files, attach them, and send while waiting for a given
 * toast.
 */
package com.torritix.android.fota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.view.ViewGroup;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.torritix.android.fota.activity.MainActivity;
import com.torritix.android.fota.entities.TrainerEntity;
import com.torritix.android.fota.fragments.LoginFragment;
import com.torritix.android.fota.fragments.ZendeskFragment;
import com.torritix.android.fota.models.Trainer;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import io.realm.Realm;
import stubs.host.AppHost;
import stubs.zendesk.SupportDeskStub;

public class SupportTest extends AppTestCase {

    private static File file(String name, String text) throws Exception {
        // createTempFile only reserves a unique prefix; appending "-" and the name gives a new
        // path ending in the chosen name, which the upload filename check compares.
        File file = new File(File.createTempFile("support", "").getPath() + "-" + name);
        FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8);
        return file;
    }

    /** Taps "attach" and answers the file picker with the file, as a user picking it does. */
    private static void attach(File file) {
        click(R.id.buttonAttach);
        pick(file);
    }

    private static void sendUntilToast(String expected) {
        // Clears earlier toasts so a repeated message from a previous send cannot satisfy the
        // wait.
        ShadowToast.reset();
        click(R.id.buttonSend);
        assertTrue(runUntil(() -> expected.equals(toast()), 10000));
    }

    @Test
    public void contactUsFromLoginSendsRequestWithAttachments() throws Exception {
        launch();
        click(R.id.contactUs);
        assertNotNull(shown(ZendeskFragment.class));
        type(R.id.nameText, "Ann Rider");
        type(R.id.emailText, "ann@example.com");
        type(R.id.message, "The update stops halfway.");
        File log = file("log.txt", "first file");
        File photo = file("photo.jpg", "second file");
        attach(log);
        // Attached between the two kept files, so removing row 1 below drops it and leaves the
        // others in order.
        attach(file("dropped.txt", "removed before sending"));
        attach(photo);
        ViewGroup rows = (ViewGroup) view(R.id.attachmentsContainer);
        rows.getChildAt(1).findViewById(R.id.remove_button).performClick();
        assertEquals(2, rows.getChildCount());

        // Earlier tests may have filed requests; only the one added by this send is checked.
        int before = AppHost.supportDesk.requests().size();
        ShadowToast.reset();
        click(R.id.buttonSend);
        // A successful send returns to the login screen.
        assertTrue(runUntil(() -> shown(LoginFragment.class) != null, 10000));
        List<JsonObject> requests = AppHost.supportDesk.requests();
        assertEquals(before + 1, requests.size());
        JsonObject request = requests.get(before);
        // The toast quotes the id the desk gave the request.
        assertEquals(string(R.string.zendesk_request_sent, request.get("id").getAsInt()), toast());
        assertEquals("ann@example.com", request.getAsJsonObject("requester").get("email").getAsString());
        assertEquals("Ann Rider", request.getAsJsonObject("requester").get("name").getAsString());
        JsonObject comment = request.getAsJsonObject("comment");
        assertEquals("The update stops halfway.", comment.get("body").getAsString());
        JsonArray uploads = comment.getAsJsonArray("uploads");
        assertEquals(2, uploads.size());
        File[] sent = {log, photo};
        // Uploads are listed in attachment order, so index i matches sent[i]; each one is checked
        // by name and exact bytes.
        for (int i = 0; i < 2; i++) {
            SupportDeskStub.Upload upload = AppHost.supportDesk.upload(uploads.get(i).getAsString());
            assertEquals(sent[i].getName(), upload.filename);
            assertArrayEquals(FileUtils.readFileToByteArray(sent[i]), upload.data);
        }
    }

    @Test
    public void sendRefusesInvalidEmailAndEmptyMessageAndKeepsTheFormOnError() throws Exception {
        launch();
        click(R.id.contactUs);
        int before = AppHost.supportDesk.requests().size();
        // An address with no domain suffix is refused with the login screen's invalid-email
        // message.
        type(R.id.emailText, "ann@example");
        type(R.id.message, "Help");
        sendUntilToast(string(R.string.login_invalid_email));
        type(R.id.emailText, "ann@example.com");
        // A message of blank space alone counts as empty.
        type(R.id.message, "  ");
        sendUntilToast(string(R.string.zendesk_empty_message));

        // An attachment that can no longer be read: the request is not filed and the form stays.
        type(R.id.message, "Help");
        File gone = file("gone.txt", "deleted after picking");
        attach(gone);
        // Deleted after attaching, so reading it at send time fails.
        assertTrue(gone.delete());
        sendUntilToast(string(R.string.zendesk_request_error));
        assertNotNull(shown(ZendeskFragment.class));
        assertEquals("Help", text(R.id.message));
        // No request was filed.
        assertEquals(before, AppHost.supportDesk.requests().size());
    }

    /**
     * The support step after a third failed update: MainActivity.onZendeskPressed called with
     * UpdateFragment's arguments in UpdateFragment's order (the failing update itself is not run here).
     */
    @Test
    public void requestAfterFailedUpdateCarriesTheUpdateDetails() {
        String email = newEmail();
        // Logs in so the form is prefilled from the user's profile.
        MainActivity main = loggedIn(email, "secret1");
        // A stored SimBike trainer supplies the name the body must quote.
        Trainer trainer = Realm.getDefaultInstance().where(TrainerEntity.class).equalTo("type", "SimBike").findFirst().toModel();
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C4:7F:51:00:10:01");
        String files = AppHost.webService.baseUrl() + "files/";
        // The four version strings map in order to the mc current, mc, radio current and radio
        // lines checked below.
        main.onZendeskPressed(trainer, device, files + "simbike_hw2_mc_32.hex", files + "simbike_hw2_radio_12.zip",
                "32", "28", "12", "9", files + "simbike_eeprom_5.json", "DFU error 133");
        // Gives the support screen time to open and prefill.
        run(500);
        assertEquals("Ann Rider", text(R.id.nameText));
        assertEquals(email, text(R.id.emailText));
        type(R.id.message, "Third failure.");
        int before = AppHost.supportDesk.requests().size();
        click(R.id.buttonSend);
        // Waits on the stub's request count rather than on a toast.
        assertTrue(runUntil(() -> AppHost.supportDesk.requests().size() > before, 10000));

        JsonObject request = AppHost.supportDesk.requests().get(before);
        String body = request.getAsJsonObject("comment").get("body").getAsString();
        // Each expected line is a label, one space and its value; the EEPROM line uses a fixed
        // label, not a string resource.
        String[] lines = {
                string(R.string.support_mail_body_description) + " Third failure.",
                string(R.string.support_mail_body_trainer_uuid) + " C4:7F:51:00:10:01",
                string(R.string.support_mail_body_trainer_selected_name) + " " + trainer.getName(),
                string(R.string.support_mail_body_trainer_mc_current_version) + " 32",
                string(R.string.support_mail_body_trainer_mc_version) + " 28",
                string(R.string.support_mail_body_trainer_radio_current_version) + " 12",
                string(R.string.support_mail_body_trainer_radio_version) + " 9",
                "EEPROM JSON file: " + files + "simbike_eeprom_5.json",
                string(R.string.support_mail_error_info) + " DFU error 133"};
        for (String line : lines) {
            // Each line must be followed by a newline in the body; the line itself is the failure
            // message.
            assertTrue(line, body.contains(line + "\n"));
        }
        JsonArray fields = request.getAsJsonArray("custom_fields");
        // The first two custom fields carry the mc and radio file URLs, in that order.
        assertEquals(files + "simbike_hw2_mc_32.hex", fields.get(0).getAsJsonObject().get("value").getAsString());
        assertEquals(files + "simbike_hw2_radio_12.zip", fields.get(1).getAsJsonObject().get("value").getAsString());
    }
}
