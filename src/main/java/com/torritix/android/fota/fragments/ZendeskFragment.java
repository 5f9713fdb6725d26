/*
 * Collects a support request (name, email, message, picked files) and files it on the support desk
 * via ZendeskSupport on a background thread, then closes the form. onCreateView builds both
 * SupportFragment's hidden form and this form, and onActivityResult keeps the attachments list and
 * its rows in step. send checks the input, builds a ZendeskRequest, uploads each file for a token
 * and posts the request. Results come back to the main thread through a Handler, guarded by
 * isAdded.
 */
package com.torritix.android.fota.fragments;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.torritix.android.fota.R;
import com.torritix.android.fota.entities.UserEntity;
import com.torritix.android.fota.gui.ZendeskAttachmentView;
import com.torritix.android.fota.models.Trainer;
import com.torritix.android.fota.models.ZendeskRequest;
import com.torritix.android.fota.models.ZendeskRequestBody;
import com.torritix.android.fota.models.ZendeskRequestComment;
import com.torritix.android.fota.models.ZendeskRequestCustomField;
import com.torritix.android.fota.models.ZendeskRequestRequester;
import com.torritix.android.fota.rest.request.ZendeskSupport;
import com.torritix.android.fota.utils.Support;

import org.apache.commons.io.IOUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.realm.Realm;

/**
 * Support request form for the support desk, hosted by LoginSignUpActivity and MainActivity. It
 * extends SupportFragment to reuse its arguments and its report of the trainer, versions, device and
 * app, which becomes the request's comment when the details of a failed update were given.
 */
public class ZendeskFragment extends SupportFragment {

    public static final String TAG = ZendeskFragment.class.getSimpleName();
    /**
     * Request code of the file chooser, matched in onActivityResult.
     */
    private static final int PICK_ATTACHMENT = 1;
    /**
     * Ids of the desk's custom fields that take the firmware files of a failed update.
     */
    private static final int FIELD_MC_FILE = 1;
    private static final int FIELD_RADIO_FILE = 2;
    /**
     * Keys for the two firmware addresses in the shared argument Bundle, read by send for the
     * custom fields.
     */
    private static final String MC_URI = TAG + ".args.mc_uri";
    private static final String RADIO_URI = TAG + ".args.radio_uri";

    /**
     * Picked files in the order of their rows in attachmentsContainer; only touched on the main
     * thread.
     */
    private final List<Uri> attachments = new ArrayList<>();

    /**
     * SupportFragment's own form, never shown: its message field feeds the report.
     */
    private View supportView;
    private EditText nameText;
    private EditText emailText;
    private EditText messageText;
    private LinearLayout attachmentsContainer;

    /**
     * Empty arguments: send sees an empty Bundle and uses the typed message alone as the body.
     */
    public static ZendeskFragment newInstance() {
        Bundle args = new Bundle();
        ZendeskFragment fragment = new ZendeskFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static ZendeskFragment newInstance(Trainer trainerModel,
                                              String mcUri,
                                              String radioUri,
                                              String jsonUri,
                                              String mcVersion,
                                              String mcStartVersion,
                                              String radioVersion,
                                              String radioStartVersion,
                                              BluetoothDevice device,
                                              String info) {
        // Only the Bundle of the SupportFragment built here is kept, so both fragments read the
        // same argument keys.
        Bundle args = SupportFragment.newInstance(trainerModel, mcUri, radioUri, jsonUri, mcVersion,
                mcStartVersion, radioVersion, radioStartVersion, device, info).getArguments();
        // Stored even when null, which still leaves the Bundle non-empty and selects the report in
        // send.
        args.putString(MC_URI, mcUri);
        args.putString(RADIO_URI, radioUri);
        ZendeskFragment fragment = new ZendeskFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // SupportFragment reads the update details from the arguments here.
        supportView = super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_zendesk, container, false);
        nameText = v.findViewById(R.id.nameText);
        emailText = v.findViewById(R.id.emailText);
        messageText = v.findViewById(R.id.message);
        attachmentsContainer = v.findViewById(R.id.attachmentsContainer);

        // Prefills name and email from the first stored user; with none the fields stay empty.
        UserEntity userEntity = Realm.getDefaultInstance().where(UserEntity.class).findFirst();
        if (userEntity != null) {
            nameText.setText(userEntity.getDisplayName());
            emailText.setText(userEntity.getEmail());
        }

        // Back leaves the form without sending.
        v.findViewById(R.id.backIcon).setOnClickListener(view -> getParentFragmentManager().popBackStack());

        v.findViewById(R.id.buttonAttach).setOnClickListener(view -> {
            Intent intent = new Intent();
            // Any content type may be attached; the chooser lets the user pick the source app.
            intent.setType("*/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, getString(R.string.zendesk_attach)), PICK_ATTACHMENT);
        });

        v.findViewById(R.id.buttonSend).setOnClickListener(view -> send());

        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled chooser, or a result without a URI, adds nothing.
        if (requestCode == PICK_ATTACHMENT && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            final Uri uri = data.getData();
            attachments.add(uri);
            final ZendeskAttachmentView row = new ZendeskAttachmentView(getContext());
            row.setAttachment(uri);
            // remove drops the first equal URI, so a file picked twice loses one entry per removed
            // row.
            row.setAttachmentListener(removed -> {
                attachments.remove(removed);
                attachmentsContainer.removeView(row);
            });
            attachmentsContainer.addView(row);
        }
    }

    private void send() {
        String email = emailText.getText().toString().trim();
        String text = messageText.getText().toString();
        // Checks run email, message, connection; the first to fail shows its toast and nothing is
        // sent.
        if (!Support.isValidEmail(email)) {
            Support.showToast(getContext(), getString(R.string.login_invalid_email), Toast.LENGTH_LONG);
            return;
        }
        if (text.trim().isEmpty()) {
            Support.showToast(getContext(), getString(R.string.zendesk_empty_message), Toast.LENGTH_LONG);
            return;
        }
        if (!Support.checkInternetConnection()) {
            Support.showToast(getContext(), getString(R.string.login_error_no_connection), Toast.LENGTH_LONG);
            return;
        }

        final ZendeskRequest request = new ZendeskRequest();
        request.request = new ZendeskRequestBody();
        request.request.requester = new ZendeskRequestRequester();
        request.request.requester.name = nameText.getText().toString().trim();
        request.request.requester.email = email;
        request.request.subject = getString(R.string.support_mail_subject);
        request.request.comment = new ZendeskRequestComment();
        request.request.comment.body = text;
        request.request.comment.uploads = new ArrayList<>();
        Bundle args = getArguments();
        if (args != null && !args.isEmpty()) {
            // The update details were given: the comment is SupportFragment's report, which opens
            // with the message.
            ((EditText) supportView.findViewById(R.id.message)).setText(text);
            // Must follow the copy of the typed text into supportView's field, or the report would
            // hold the old message.
            request.request.comment.body = createMessage();
            // Field 1 gets the MC firmware address and field 2 the radio one; a missing address
            // gives a null value.
            request.request.customFields = Arrays.asList(customField(FIELD_MC_FILE, args.getString(MC_URI)),
                    customField(FIELD_RADIO_FILE, args.getString(RADIO_URI)));
        }

        // A snapshot, so rows removed while the upload runs do not change the list being iterated.
        final List<Uri> files = new ArrayList<>(attachments);
        // Taken on the main thread, because getContext returns null once the fragment is detached.
        final ContentResolver resolver = getContext().getContentResolver();
        new Thread() {
            @Override
            public void run() {
                // Toasts and back-stack changes must run on the main thread.
                Handler mainHandler = new Handler(Looper.getMainLooper());
                try {
                    // Every file is uploaded before the request that names their tokens.
                    for (Uri uri : files) {
                        InputStream is = resolver.openInputStream(uri);
                        try {
                            // Each token is appended in file order; the file is named by the URI's
                            // last path segment.
                            request.request.comment.uploads.add(ZendeskSupport.postUpload(uri.getLastPathSegment(), IOUtils.toByteArray(is)));
                        } finally {
                            is.close();
                        }
                    }
                    // Any failure before this point, a non-201 answer included, lands in the catch
                    // and leaves the form open for another try.
                    final int id = ZendeskSupport.postRequest(request);
                    Log.d(TAG, "Request " + id + " created");
                    mainHandler.post(() -> {
                        // The fragment may have left its activity while the request ran; then
                        // nothing is shown.
                        if (!isAdded())
                            return;
                        // The message is formatted with the number of the new request.
                        Support.showToast(getContext(), getString(R.string.zendesk_request_sent, id), Toast.LENGTH_LONG);
                        getParentFragmentManager().popBackStack();
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    mainHandler.post(() -> {
                        if (isAdded())
                            Support.showToast(getContext(), getString(R.string.zendesk_request_error), Toast.LENGTH_LONG);
                    });
                }
            }
        }.start();
    }

    /**
     * Builds one custom field entry from a desk field id and its value.
     */
    private static ZendeskRequestCustomField customField(int id, String value) {
        ZendeskRequestCustomField field = new ZendeskRequestCustomField();
        field.id = id;
        field.value = value;
        return field;
    }
}
