package com.torritix.android.fota.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.torritix.android.fota.R;

/**
 * Asks the user to switch the trainer off and on when a radio update has not started in time;
 * MainActivity dismisses it once the DFU progresses.
 */
public class RebootDialogFragment extends DialogFragment {

    public static final String TAG = RebootDialogFragment.class.getSimpleName();

    public static RebootDialogFragment newInstance() {
        return new RebootDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getContext(), android.R.style.Theme_Material_Dialog_Alert)
                .setTitle(R.string.reboot_title)
                .setMessage(R.string.reboot_message)
                .setPositiveButton(R.string.ok, null)
                .create();
    }
}
