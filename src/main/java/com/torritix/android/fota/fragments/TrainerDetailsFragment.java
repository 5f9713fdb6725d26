/*
 * Shows the details of one trainer for a chosen Bluetooth device and drives its firmware-update
 * button. newInstance puts the Trainer and BluetoothDevice into the arguments bundle, and every
 * later step reads them back from there. onCreateView fills the title, image and address label.
 * onActivityCreated asks MainActivity to connect and shows the progress overlay. The buttons hand
 * both values on to MainActivity for download or local-file selection. The update state and
 * version live in fields that are saved in onSaveInstanceState and reapplied through
 * setUpdateState, so the button survives recreation; setFirmwareVersion and setHardwareRevision
 * need onCreateView to have run first, since they write to its labels.
 */
package com.torritix.android.fota.fragments;

import android.bluetooth.BluetoothDevice;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.IntDef;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.torritix.android.fota.R;
import com.torritix.android.fota.activity.MainActivity;
import com.torritix.android.fota.models.Trainer;
import com.squareup.picasso.Picasso;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class TrainerDetailsFragment extends Fragment {

    /**
     * Also used as the prefix of the argument and saved-state keys below, which keeps them
     * distinct from other fragments' keys.
     */
    public static final String TAG = TrainerDetailsFragment.class.getSimpleName();

    private Button updateButton;

    private TextView fwVersionLabel;

    private TextView hardwareRevisionLabel;

    private TextView serialNumberLabel;

    private ImageView localFilesButton;

    /**
     * Overlay shown while the connection started in onActivityCreated is pending; showProgress and
     * hideProgress check it for null, so calling them before onCreateView does nothing.
     */
    private View progressOverlay;


    /**
     * Last version passed to setUpdateState; it may be null, in which case the button label shows
     * "-".
     */
    private String updateVersion;

    /**
     * Starting at NOT_AVAILABLE means updateButtonClicked does nothing until setUpdateState
     * reports AVAILABLE.
     */
    private int updateState = UpdateState.NOT_AVAILABLE;

    /**
     * Both values go into the arguments bundle rather than into fields, so they are still there
     * when the framework recreates the fragment.
     */
    public static TrainerDetailsFragment newInstance(Trainer trainer, BluetoothDevice device) {
        Bundle args = new Bundle();
        args.putParcelable(Arguments.DEVICE, device);
        args.putParcelable(Arguments.TRAINER, trainer);

        TrainerDetailsFragment fragment = new TrainerDetailsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns null when the fragment has no arguments or no trainer in them.
     */
    public Trainer getTrainer() {
        Bundle arguments = getArguments();
        return arguments != null ? arguments.getParcelable(Arguments.TRAINER) : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_trainer_details, container, false);
        fwVersionLabel = view.findViewById(R.id.fwVersionLabel);
        hardwareRevisionLabel = view.findViewById(R.id.hwRevisionLabel);
        serialNumberLabel = view.findViewById(R.id.snLabel);
        localFilesButton = view.findViewById(R.id.localFilesButton);
        progressOverlay = view.findViewById(R.id.progress_overlay);

        // The local-files button starts invisible and appears only once setUpdateState is first
        // called.
        setLocalButtonVisible(false);

        Bundle arguments = getArguments();
        if (arguments != null) {
            BluetoothDevice device = arguments.getParcelable(Arguments.DEVICE);
            if (device != null){
                // The serial-number label shows the device's Bluetooth address.
                serialNumberLabel.setText(device.getAddress());
            }

            Trainer trainer = arguments.getParcelable(Arguments.TRAINER);
            if (trainer != null) {
                ((TextView)view.findViewById(R.id.titleLabel)).setText(trainer.getName());
                ImageView imageView = view.findViewById(R.id.trainerImageView);
                String imageUrl = trainer.getImageUrl();
                // Picasso loads the image asynchronously; with an empty or null URL the image view
                // keeps its layout default.
                if (!TextUtils.isEmpty(imageUrl)) {
                    Picasso.with(getContext()).load(Uri.parse(imageUrl)).into(imageView);
                }
            }
        }

        view.findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Ignores clicks that arrive after the fragment is detached, when getActivity
                // could be null.
                if (!isAdded()) {
                    return;
                }

                FragmentActivity activity = getActivity();
                if (activity != null) {
                    activity.onBackPressed();
                }

            }
        });

        updateButton = view.findViewById(R.id.buttonUpdate);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isAdded()) {
                    return;
                }
                updateButtonClicked();
            }
        });

        localFilesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentActivity activity = getActivity();
                // Navigation exists only on MainActivity; under any other host the click does
                // nothing.
                if (activity instanceof MainActivity) {
                    MainActivity mainActivity = (MainActivity)activity;
                    Bundle args = getArguments();
                    if (args != null) {
                        mainActivity.goToLocalSelection(
                                args.getParcelable(Arguments.TRAINER)
                                , args.getParcelable(Arguments.DEVICE)
                        );
                    }
                }
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // This runs each time the activity is created, so the connection is started again after
        // recreation, for example on rotation.
        FragmentActivity activity = getActivity();
        if (activity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity)activity;
            BluetoothDevice device = null;
            Bundle args = getArguments();
            if (args != null){
                device = args.getParcelable(Arguments.DEVICE);
            }
            if (device != null) {
                mainActivity.startConnection(device);
                // The overlay stays visible until something calls hideProgress.
                showProgress();
            }
        }

        // State is restored after the connect call, so a saved AVAILABLE state is redrawn; for
        // example, state 0 with version "2.1" relabels the button through details_button_update
        // with "2.1".
        if (savedInstanceState != null) {
            int state = savedInstanceState.getInt(Keys.UPDATE_STATE);
            String version = savedInstanceState.getString(Keys.UPDATE_VERSION);
            setUpdateState(state, version);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both fields are written even if setUpdateState was never called, so a restore then
        // yields NOT_AVAILABLE and a null version.
        outState.putInt(Keys.UPDATE_STATE, updateState);
        outState.putString(Keys.UPDATE_VERSION, updateVersion);
    }

    /**
     * Set given state of the update button
     * @param state    One of the {@link UpdateState} values
     * @param version  Available version to update
     */
    public void setUpdateState(@UpdateState.Type int state, String version) {
        // This runs before the isAdded check, so the local-files button is shown whenever a state
        // arrives.
        setLocalButtonVisible(true);

        // The fields are stored before the isAdded check, so a state set while detached is still
        // saved and applied later.
        updateState = state;
        updateVersion = version;

        if (!isAdded()) {
            return;
        }

        if (state == UpdateState.AVAILABLE) {
            String shownVersion = updateVersion != null ? updateVersion : "-";
            Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.main_button, null);
            updateButton.setBackground(drawable);
            updateButton.setText(getString(R.string.details_button_update, shownVersion));
            updateButton.setEnabled(true);
        } else if (state == UpdateState.UPDATED) {
            Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.grey_button, null);
            updateButton.setBackground(drawable);
            updateButton.setText(R.string.details_button_updated);
            updateButton.setEnabled(true);
        } else {
            Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.grey_button, null);
            updateButton.setBackground(drawable);
            updateButton.setText(R.string.details_update_not_available);
            updateButton.setEnabled(false);
        }
    }

    public void setFirmwareVersion(String verion) {
        fwVersionLabel.setText(verion);
    }

    public void setHardwareRevision(String revision) {
        hardwareRevisionLabel.setText(revision);
    }

    public void showProgress() {
        if (progressOverlay != null) {
            progressOverlay.setVisibility(View.VISIBLE);
        }
    }

    public void hideProgress() {
        if (progressOverlay != null) {
            progressOverlay.setVisibility(View.GONE);
        }
    }

    private void setLocalButtonVisible(boolean visible) {
        // INVISIBLE rather than GONE keeps the button's space in the layout, so nothing shifts
        // when it appears.
        localFilesButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Only AVAILABLE leads to the download screen; other states are ignored even while the button
     * is enabled.
     */
    private void updateButtonClicked() {
        if (updateState == UpdateState.AVAILABLE) {
            FragmentActivity activity = getActivity();
            if (activity instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity)activity;
                Bundle args = getArguments();
                if (args != null) {
                    mainActivity.goToDownload(
                            args.getParcelable(Arguments.TRAINER)
                            , args.getParcelable(Arguments.DEVICE)
                    );
                }
            }
        }
    }

    /**
     * Keys for the arguments bundle written by newInstance.
     */
    private static class Arguments {
        static final String TRAINER = TAG + ".args.trainer";
        static final String DEVICE = TAG + ".args.device";
    }

    /**
     * Integer constants for the update button state; the Type annotation lets lint check that
     * setUpdateState receives one of them.
     */
    public static class UpdateState {

        /**
         * The constructor is private because only the constants are used.
         */
        private UpdateState() {}

        public static final int AVAILABLE = 0;

        public static final int UPDATED = 1;

        public static final int NOT_AVAILABLE = -1;

        @IntDef({AVAILABLE, UPDATED, NOT_AVAILABLE})
        @Retention(RetentionPolicy.SOURCE)
        public @interface Type {}

    }

    /**
     * Keys for the bundle written in onSaveInstanceState and read in onActivityCreated.
     */
    private static class Keys {
        static final String UPDATE_STATE = TAG + ".key.update_state";
        static final String UPDATE_VERSION = TAG + ".key.update_version";
    }

}
