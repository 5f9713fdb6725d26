/*
 * Runs up to three firmware steps through the host MainActivity (radio, then microcontroller, then
 * EEPROM from a JSON URI), one at a time, and shows progress and the result. onCreateView reads
 * the arguments and calls initUpdate, which resets state and enters continueUpdate. Each step's
 * Callback clears updateInProgress, sets its completion flag and calls continueUpdate again, so
 * the chain advances until every step with a non-null URI is done and processSuccess runs.
 * Failures go to processFailure, which counts them, and the continue button then retries, opens
 * support or, after success, goes back. The methods expect the host to be a MainActivity.
 */
package com.torritix.android.fota.fragments;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.torritix.android.fota.R;
import com.torritix.android.fota.activity.MainActivity;
import com.torritix.android.fota.models.Trainer;
import com.torritix.android.fota.utils.Callback;

import java.util.Locale;

/**
 * The UpdateFragment is shown while the firmware update runs.<br>
 * <br>
 * It handles the MC, Radio and EEPROM updates and orchestrates the logic
 * if the user has to update more than one of them.
 */
public class UpdateFragment extends Fragment {

    public static final String TAG = "com.torritix.android.fota.fragments.UpdateFragment";
    /**
     * Keys are prefixed with TAG so they cannot collide with other entries in the fragment's
     * argument bundle.
     */
    private static class Arguments {
        static final String TRAINER = TAG + ".args.trainer";
        static final String MICROCONTROLLER_URI = TAG + ".args.mc_uri";
        static final String RADIO_URI = TAG + ".args.radio_uri";
        static final String MICROCONTROLLER_VERSION = TAG + ".args.mc_version";
        static final String MICROCONTROLLER_START_VERSION = TAG + ".args.mc_start_version";
        static final String RADIO_VERSION = TAG + ".args.radio_version";
        static final String RADIO_START_VERSION = TAG + ".args.radio_start_version";
        static final String DEVICE = TAG + ".args.device";
        static final String HARDWARE_REVISION = TAG + ".args.hardware_revision";
        static final String JSON_URI = TAG + ".args.json_uri";
        static final String LONG_WRITE = TAG + ".args.long_write";
    }

    private MainActivity activity;

    private TextView percentage;
    private RelativeLayout percentageContainer;
    private TextView additionalInfo;
    private TextView statusLabel;
    private ImageView resultImage;
    private Button continueButton;

    private Trainer trainerModel;
    private BluetoothDevice device;

    private String mcUri;
    private String radioUri;
    private String jsonUri;
    private String mcVersion;
    private String radioVersion;
    private String hardwareRevision;
    private boolean longWrite;

    /**
     * Per-step completion flags. continueUpdate skips a step whose flag is set, so a retry resumes
     * at the first unfinished step instead of repeating finished ones.
     */
    private boolean mcUpdateComplete;
    private boolean radioUpdateComplete;
    private boolean jsonUpdatedCompleted;

    /**
     * True while a step's callback is pending. While it is true, continueUpdate starts no other
     * step.
     */
    private boolean updateInProgress;
    /**
     * Set by processSuccess. After that, continueUpdate returns at once and the continue button
     * navigates back instead of retrying.
     */
    private boolean completed;

    /**
     * Failures counted so far. processFailure reads it before incrementing, so the first two
     * failures offer retry and the third shows the support text.
     */
    private int errors;
    /**
     * Text of the most recent failure, passed to onZendeskPressed when the support button is used.
     */
    private String errorInfo;

    /**
     * Stores every value in the argument bundle so it survives fragment recreation. The start
     * versions are not kept in fields; they are read back from the bundle by the click listener
     * and sendEvent.
     */
    public static UpdateFragment newInstance(Trainer trainer, BluetoothDevice device,
                                      String mcUri, String radioUri, String mcVersion,
                                      String mcStartVersion, String radioVersion, String radioStartVersion,
                                      String hardwardRevision, String jsonUri,
                                      boolean longWrite) {
        Bundle args = new Bundle();
        args.putParcelable(Arguments.TRAINER, trainer);
        args.putString(Arguments.MICROCONTROLLER_URI, mcUri);
        args.putString(Arguments.RADIO_URI, radioUri);
        args.putString(Arguments.MICROCONTROLLER_VERSION, mcVersion);
        args.putString(Arguments.MICROCONTROLLER_START_VERSION, mcStartVersion);
        args.putString(Arguments.RADIO_VERSION, radioVersion);
        args.putString(Arguments.RADIO_START_VERSION, radioStartVersion);
        args.putParcelable(Arguments.DEVICE, device);
        args.putString(Arguments.HARDWARE_REVISION, hardwardRevision);
        args.putString(Arguments.JSON_URI, jsonUri);
        args.putBoolean(Arguments.LONG_WRITE, longWrite);
        UpdateFragment fragment = new UpdateFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // activity is assigned only for a MainActivity host; for any other host it stays null.
        if(context instanceof MainActivity)
            this.activity = (MainActivity) context;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Marks the update as in progress on the host while this fragment is resumed; onPause
        // clears it again.
        activity.setUpdateInProgress(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        activity.setUpdateInProgress(false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_update, container, false);

        percentage = v.findViewById(R.id.progressNumber);
        percentageContainer = v.findViewById(R.id.percentageContainer);
        statusLabel = v.findViewById(R.id.status);
        additionalInfo = v.findViewById(R.id.additionalInfo);
        continueButton = v.findViewById(R.id.buttonContinue);
        resultImage = v.findViewById(R.id.resultImage);

        // The result image and button stay hidden until a step finishes with success or failure.
        resultImage.setVisibility(View.INVISIBLE);
        continueButton.setVisibility(View.INVISIBLE);

        String startMcVersion = null, startRadioVersion = null;

        Bundle args = getArguments();
        if(args != null) {
            device = args.getParcelable(Arguments.DEVICE);
            trainerModel = args.getParcelable(Arguments.TRAINER);
            mcUri = args.getString(Arguments.MICROCONTROLLER_URI);
            radioUri = args.getString(Arguments.RADIO_URI);
            mcVersion = args.getString(Arguments.MICROCONTROLLER_VERSION);
            radioVersion = args.getString(Arguments.RADIO_VERSION);
            hardwareRevision = args.getString(Arguments.HARDWARE_REVISION);
            jsonUri = args.getString(Arguments.JSON_URI);
            longWrite = args.getBoolean(Arguments.LONG_WRITE);
            startMcVersion = args.getString(Arguments.MICROCONTROLLER_START_VERSION);
            startRadioVersion = args.getString(Arguments.RADIO_START_VERSION);

        }

        // Final copies let the anonymous click listener capture the start versions.
        final String finalStartMcVersion = startMcVersion;
        final String finalStartRadioVersion = startRadioVersion;

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After success, the button leaves through the host's back handling; the isAdded
                // guard skips this when the fragment is detached.
                if(completed) {
                    if(!isAdded())
                        return;
                    FragmentActivity hostActivity = getActivity();
                    if(hostActivity != null)
                        hostActivity.onBackPressed();
                }
                else {
                    // errors > 2 holds after three counted failures, the same point at which
                    // processFailure switched the label to support. Otherwise the click retries
                    // from the first unfinished step.
                    if(errors > 2)
                        activity.onZendeskPressed(trainerModel, device, mcUri, radioUri, mcVersion,
                                finalStartMcVersion, radioVersion, finalStartRadioVersion, jsonUri,
                                errorInfo);
                    else
                        startUpdate();
                }
            }
        });

        // Runs each time the view is created, so a recreated view starts the step chain again.
        initUpdate();

        return v;
    }

    private void initUpdate() {
        // Host state is reset before the first step; the mc and radio flags are cleared here,
        // while startUpdate alone (used for retry) keeps them.
        activity.resetUpdateStatus();
        mcUpdateComplete = false;
        radioUpdateComplete = false;
        startUpdate();
    }

    /**
     * Shared by the first start and by retries: it restores the progress UI to 0 and clears
     * updateInProgress so continueUpdate may start the next pending step.
     */
    private void startUpdate() {
        resultImage.setVisibility(View.INVISIBLE);
        continueButton.setVisibility(View.INVISIBLE);
        percentageContainer.setVisibility(View.VISIBLE);
        percentage.setText("0");
        additionalInfo.setText("");

        updateInProgress = false;

        continueUpdate();
    }

    private void continueUpdate() {
        if(completed)
            return;
        Log.d(TAG, "------> continueUpdate");
        // Order is radio, MC, EEPROM, and each branch starts one step and returns. Example: radio
        // and JSON URIs set, MC null; the first call starts radio, the call after its success
        // skips MC and starts EEPROM, and the third call reaches the success check.
        if(radioUri != null && !radioUpdateComplete && !updateInProgress) {
            Log.d(TAG, "------> continueUpdate starting radio update");
            updateRadio();
            return;
        }
        else if(mcUri != null && !mcUpdateComplete && !updateInProgress) {
            Log.d(TAG, "------> continueUpdate starting MC update");
            updateMc();
            return;
        }
        else if(jsonUri != null && !jsonUpdatedCompleted && !updateInProgress) {
            Log.d(TAG, "------> continueUpdate starting EEPROM update");
            updateEeprom();
            return;
        }
        // Success requires every non-null URI to have its flag set. If a step is still running, no
        // branch above matches and this check fails, so the call does nothing.
        if((mcUri == null || mcUpdateComplete) &&
           (radioUri == null || radioUpdateComplete) &&
           (jsonUri == null || jsonUpdatedCompleted)) {
            // All applicable update steps completed
            processSuccess();
        }
    }

    private void updateMc() {
        updateInProgress = true;
        activity.updateMcFirmware(mcUri, longWrite, new Callback() {
            @Override
            public void onSuccess() {
            // MC success moves on immediately, unlike radio and EEPROM, which wait before the next
            // step.
            updateInProgress = false;
            mcUpdateComplete = true;
            continueUpdate();
            }

            @Override
            public void onFailure(final String errorInfo) {
                updateInProgress = false;
                processFailure(errorInfo);
            }

            @Override
            public void onUpdate(final int progress) {
                // Progress is shown as the raw integer from the callback.
                percentage.setText(progress+"");
            }

            @Override
            public void onUpdate(final String info) {
                statusLabel.setText(info);
            }
        }, device);
    }

    private void updateRadio() {
        updateInProgress = true;
        activity.updateRadioFirmware(radioUri, new Callback() {

            @Override
            public void onSuccess() {
                updateInProgress = false;
                radioUpdateComplete = true;
                // new Handler() binds to the calling thread's Looper; the next step starts 1500 ms
                // after radio success.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        continueUpdate();
                    }
                }, 1500);
            }

            @Override
            public void onFailure(final String errorInfo) {
                updateInProgress = false;
                processFailure(errorInfo);
            }

            @Override
            public void onUpdate(final int progress) {
                percentage.setText(progress+"");
            }

            @Override
            public void onUpdate(final String info) {
                statusLabel.setText(info);
            }

        }, device);
    }

    private void updateEeprom()
    {
        Log.d(TAG, "------> updateEeprom in UpdateFragment");
        updateInProgress = true;
        activity.updateEeprom(jsonUri, new Callback() {
            @Override
            public void onSuccess() {
                updateInProgress = false;
                jsonUpdatedCompleted = true;
                // Same 1500 ms pause as after the radio step before continueUpdate checks for the
                // next step or success.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        continueUpdate();
                    }
                }, 1500);
            }

            @Override
            public void onUpdate(final int progress) {
                // Formats the number with the device's default locale.
                percentage.setText(String.format(Locale.getDefault(), "%d", progress));
            }

            @Override
            public void onUpdate(final String info) {
                statusLabel.setText(info);
            }

            @Override
            public void onFailure(final String errorInfo) {
                updateInProgress = false;
                processFailure(errorInfo);
            }
        }, device);
    }

    private void processSuccess() {
        // The event is sent even when the fragment is detached; completed is set in either case,
        // so later continueUpdate calls return at once.
        sendEvent(true);
        if(isAdded()) {
            percentageContainer.setVisibility(View.INVISIBLE);
            resultImage.setImageResource(R.drawable.completed_state);
            resultImage.setVisibility(View.VISIBLE);
            statusLabel.setText(R.string.update_status_completed);
            continueButton.setText(R.string.update_button_continue);
            final Drawable mButtonDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.main_button, null);
            continueButton.setBackground(mButtonDrawable);
            continueButton.setTextColor(Color.WHITE);
            continueButton.setEnabled(true);
            continueButton.setVisibility(View.VISIBLE);
        }
        completed = true;
    }

    /**
     * Records the error and reports a failed event first. If the fragment is detached it returns
     * before errors++, so that failure is not counted.
     */
    private void processFailure(final String errorInfo) {
        this.errorInfo = errorInfo;
        sendEvent(false);
        if(!isAdded())
            return;
        // Checked before the increment at the end: with errors at 0 or 1 the user sees retry, and
        // with 2 (third failure) sees support.
        if(errors > 1) {
            continueButton.setText(R.string.update_button_support);
            additionalInfo.setText(R.string.update_info_error_2);
        }
        else {
            continueButton.setText(R.string.update_button_retry);
            additionalInfo.setText(R.string.update_info_error_1);
        }
        statusLabel.setText(getString(R.string.update_status_error));
        percentageContainer.setVisibility(View.INVISIBLE);
        resultImage.setImageResource(R.drawable.error_state);
        resultImage.setVisibility(View.VISIBLE);
        final Drawable mButtonDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.main_button, null);
        continueButton.setBackground(mButtonDrawable);
        continueButton.setTextColor(Color.WHITE);
        continueButton.setEnabled(true);
        continueButton.setVisibility(View.VISIBLE);
        errors++;
    }

    /**
     * Start versions come from the arguments again. For MC and radio the file name of the URI is
     * sent only when no version was given, otherwise the version; the JSON file name is always
     * sent. trainerModel and device are dereferenced, so both must be set.
     */
    private void sendEvent(boolean success) {
        String startMcVersion = null, startRadioVersion = null;
        Bundle args = getArguments();
        if(args != null) {
            startMcVersion = args.getString(Arguments.MICROCONTROLLER_START_VERSION);
            startRadioVersion = args.getString(Arguments.RADIO_START_VERSION);
        }
        activity.sendFirmwareUpdateEvent(trainerModel.getId(), device.getAddress(),
                mcVersion == null ? activity.getFilename(mcUri) : null, mcVersion, startMcVersion,
                radioVersion == null ? activity.getFilename(radioUri) : null, radioVersion, startRadioVersion, hardwareRevision,
                activity.getFilename(jsonUri), success);
    }
}
