/*
 * Fragment dialog that shows one message with an OK button and tells an optional listener when OK
 * is pressed. The message travels in the fragment arguments set by newInstance, so it is rebuilt
 * after re-creation. The listener is a plain field and must be set again on a re-created instance.
 */
package com.torritix.android.fota.gui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.torritix.android.fota.R;

public class MessageDialog extends DialogFragment {
    public static final String TAG = "TrainerPickerDialog";
    /**
     * Not saved with the fragment; while null, OK only dismisses the dialog.
     */
    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public static MessageDialog newInstance(String message)
    {
        Bundle args = new Bundle();
        args.putString(Arguments.MESSAGE, message);

        MessageDialog instance = new MessageDialog();
        instance.setArguments(args);
        return instance;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), android.R.style.Theme_Material_Dialog_Alert);

        Bundle arguments = getArguments();
        // Arguments are absent when the fragment was built with its constructor instead of
        // newInstance, and the dialog then shows no message text.
        if (arguments != null) {
            String message = arguments.getString(Arguments.MESSAGE);
            if (message != null) {
                builder.setMessage(message);
            }
        }

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the OK button is registered with this listener. onClose is not called when
                // the dialog is dismissed another way, such as a back press.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    if (listener != null) {
                        listener.onClose();
                    }
                }
            }
        });

        return builder.create();
    }

    private static class Arguments {
        /**
         * The key is prefixed with TAG to namespace it among the fragment's argument keys.
         */
        static final String MESSAGE = TAG + ".args.message";
    }

    public interface Listener {
        void onClose();
    }
}
