/*
 * Shows a support form for a trainer device. On continue, it sends a support event and an email
 * through the hosting MainActivity, then navigates back. newInstance packs the trainer, device,
 * firmware file URIs, versions and error info into the argument bundle under keys from Arguments.
 * onCreateView unpacks them into fields, which the continue handler and createMessage read. The
 * email body combines those fields with the typed message and with app and device details.
 */
package com.torritix.android.fota.fragments;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.torritix.android.fota.R;
import com.torritix.android.fota.activity.MainActivity;
import com.torritix.android.fota.models.Trainer;

public class SupportFragment extends Fragment {

    /**
     * The canonical class name prefixes every argument key in Arguments.
     */
    private static final String TAG = SupportFragment.class.getCanonicalName();

    /**
     * Set only when the host is a MainActivity; the back and continue handlers both call through
     * it.
     */
    private MainActivity activity;
    private BluetoothDevice device;
    private Trainer trainerModel;
    /**
     * The support event receives the two firmware URIs only as file names through
     * activity.getFilename. jsonUri appears only in the email body.
     */
    private String mcUri;
    private String radioUri;
    private String jsonUri;
    private String mcVersion;
    private String mcStartVersion;
    private String radioVersion;
    private String radioStartVersion;
    private String info;

    private ImageView backButton;
    private EditText message;
    private Button continueButton;

    public SupportFragment() {

    }

    /**
     * Any of the strings may be null; createMessage leaves out null versions, a null JSON URI and
     * null info. The trainer and device go into the bundle as Parcelables beside the strings.
     */
    public static SupportFragment newInstance(Trainer trainerModel,
                                              String mcUri,
                                              String radioUri,
                                              String jsonUri,
                                              String mcVersion,
                                              String mcStartVersion,
                                              String radioVersion,
                                              String radioStartVersion,
                                              BluetoothDevice device,
                                              String info) {

        Bundle args = new Bundle();
        args.putParcelable(Arguments.TRAINER, trainerModel);
        args.putString(Arguments.MICROCONTROLLER_URI, mcUri);
        args.putString(Arguments.RADIO_URI, radioUri);
        args.putString(Arguments.MICROCONTROLLER_VERSION, mcVersion);
        args.putString(Arguments.MICROCONTROLLER_START_VERSION, mcStartVersion);
        args.putString(Arguments.RADIO_VERSION, radioVersion);
        args.putString(Arguments.RADIO_START_VERSION, radioStartVersion);
        args.putParcelable(Arguments.DEVICE, device);
        args.putString(Arguments.INFO, info);
        args.putString(Arguments.JSON_URI, jsonUri);
        SupportFragment fragment = new SupportFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds the plain-text email body in this order: the user's message, a dashed separator, the
     * device address, the trainer name and type when a trainer is set, each optional value that is
     * non-null, then the app version, platform, SDK level, model and manufacturer. Each entry is a
     * localized label, a space and the value on its own line.
     */
    String createMessage() {
        String body = getString(R.string.support_mail_body_description) + " " + message.getText() + "\n";
        body += "\n----------------------------\n";
        // The device address is always written, so a device must be in the arguments before this
        // runs.
        body += getString(R.string.support_mail_body_trainer_uuid) + " " + device.getAddress() + "\n";
        if(trainerModel != null) {
            body += getString(R.string.support_mail_body_trainer_selected_name) + " " + trainerModel.getName() + "\n";
            body += getString(R.string.support_mail_body_trainer_family) + " " + trainerModel.getType() + "\n";
        }
        if(mcVersion != null) {
            body += getString(R.string.support_mail_body_trainer_mc_current_version) + " " + mcVersion + "\n";
        }
        if(mcStartVersion != null) {
            body += getString(R.string.support_mail_body_trainer_mc_version) + " " + mcStartVersion + "\n";
        }
        if(radioVersion != null) {
            body += getString(R.string.support_mail_body_trainer_radio_current_version) + " " + radioVersion + "\n";
        }
        if(radioStartVersion != null) {
            body += getString(R.string.support_mail_body_trainer_radio_version) + " " + radioStartVersion + "\n";
        }
        if(jsonUri != null) {
            body += "EEPROM JSON file: " + jsonUri + "\n";
        }
        if(info != null) {
            body += getString(R.string.support_mail_error_info) + " " + info + "\n";
        }

        // If the package lookup fails, the app-version line is left out and the rest of the body
        // is still built.
        try {
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            String version = pInfo.versionName;
            body += getString(R.string.support_mail_body_app_version) + " " + version + "\n";

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        body += getString(R.string.support_mail_body_platform) + " " + "Android" + "\n";
        // Reports the integer SDK level, not the release name.
        body += getString(R.string.support_mail_body_os_version) + " " + Build.VERSION.SDK_INT + "\n";
        body += getString(R.string.support_mail_body_model) + " " + Build.MODEL + "\n";
        body += getString(R.string.support_mail_body_manufacturer) + " " + Build.MANUFACTURER + "\n";
        return body;
    }

    /**
     * Stores the host only when it is a MainActivity.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MainActivity) {
            activity = (MainActivity) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_support, container, false);

        // With no arguments, every field stays null.
        final Bundle args = getArguments();
        if(args != null) {
            device = args.getParcelable(Arguments.DEVICE);
            trainerModel = args.getParcelable(Arguments.TRAINER);
            mcUri = args.getString((Arguments.MICROCONTROLLER_URI));
            radioUri = args.getString((Arguments.RADIO_URI));
            mcVersion = args.getString((Arguments.MICROCONTROLLER_VERSION));
            radioVersion = args.getString((Arguments.RADIO_VERSION));
            info = args.getString((Arguments.INFO));
            jsonUri = args.getString(Arguments.JSON_URI);
            mcStartVersion = args.getString((Arguments.MICROCONTROLLER_START_VERSION));
            radioStartVersion = args.getString((Arguments.RADIO_START_VERSION));
        }

        message = v.findViewById(R.id.message);
        continueButton = v.findViewById(R.id.buttonContinue);
        backButton = v.findViewById(R.id.backIcon);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Navigation is left to the activity rather than the fragment manager.
                activity.goBack();
            }
        });

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Order matters: the support event is sent first, then the email, then the screen
                // goes back. The event reads the trainer's id, so a trainer must be set before
                // continuing, while createMessage alone accepts a null trainer.
                activity.sendSupportEvent(trainerModel.getId(),
                        device.getAddress(),
                        message.getText().toString(),
                        activity.getFilename(mcUri),
                        mcVersion,
                        mcStartVersion,
                        activity.getFilename(radioUri),
                        radioVersion,
                        radioStartVersion,
                        info);

                activity.sendEmailToSupport(createMessage());
                activity.goBack();
            }
        });

        return v;
    }

    /**
     * Bundle keys shared by newInstance and onCreateView. Each key is TAG plus a suffix; for
     * example, the trainer key is the canonical class name followed by ".args.trainer".
     */
    private static class Arguments {
        static final String TRAINER = TAG + ".args.trainer";
        static final String MICROCONTROLLER_URI = TAG + ".args.mc_uri";
        static final String RADIO_URI = TAG + ".args.radio_uri";
        static final String JSON_URI = TAG + ".args.json_uri";
        static final String MICROCONTROLLER_VERSION = TAG + ".args.mc_version";
        static final String MICROCONTROLLER_START_VERSION = TAG + ".args.mc_start_version";
        static final String RADIO_VERSION = TAG + ".args.radio_version";
        static final String RADIO_START_VERSION = TAG + ".args.radio_start_version";
        static final String DEVICE = TAG + ".args.device";
        static final String INFO = TAG + ".args.info";
    }
}
