/*
 * Fragment dialog that lists trainer names as single-choice rows and reports the chosen row index
 * when OK is pressed. newInstance puts the trainer list and the starting index into the arguments.
 * onCreateDialog builds the names from them and seeds selectedIndex, which each tap updates and
 * onSaveInstanceState stores, so a re-created dialog keeps the current choice. Cancel only
 * dismisses. The listener is a plain field and must be set again after re-creation.
 */
package com.torritix.android.fota.gui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.torritix.android.fota.R;
import com.torritix.android.fota.models.METTrainer;
import com.torritix.android.fota.models.METTrainersList;

import java.util.ArrayList;
import java.util.List;

public class TrainerPickerDialog extends DialogFragment {
    public static final String TAG = "TrainerPickerDialog";
    /**
     * Receives only the OK result; while null, the choice is dropped.
     */
    private Listener listener;
    /**
     * Seeded from the arguments (or, after a re-creation, from the saved state) and then tracks the
     * tapped row; with neither it stays 0.
     */
    private int selectedIndex;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public static TrainerPickerDialog newInstance(METTrainersList trainers, int selectedIndex)
    {
        Bundle args = new Bundle();
        args.putParcelable(Arguments.TRAINERS, trainers);
        args.putInt(Arguments.SELECTED_INDEX, selectedIndex);

        TrainerPickerDialog instance = new TrainerPickerDialog();
        instance.setArguments(args);
        return instance;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), android.R.style.Theme_Material_Dialog_Alert);

        List<String> names = new ArrayList<>();

        Bundle args = getArguments();
        if (args != null) {
            // Saved state wins over the arguments because it holds the last tapped row. For
            // example, opened at 0, tapped 2, then rotated: the restored index is 2, not 0.
            selectedIndex = savedInstanceState != null ? savedInstanceState.getInt(Arguments.SELECTED_INDEX)
                    : args.getInt(Arguments.SELECTED_INDEX);
            METTrainersList trainers = args.getParcelable(Arguments.TRAINERS);
            // A missing list or list field leaves names empty, giving a dialog with only its
            // buttons.
            if (trainers != null && trainers.trainers != null) {
                for (METTrainer trainer : trainers.trainers) {
                    names.add(trainer.name);
                }
            }
        }

        // Names keep list order, so the reported index is the trainer's position in
        // trainers.trainers.
        builder.setSingleChoiceItems(names.toArray(new String[0]), selectedIndex, (dialog, which) -> {
            // A tap only records the row; nothing reaches the listener until OK.
            selectedIndex = which;
        });

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    if (listener != null) {
                        listener.onIndexSelected(selectedIndex);
                    }
                }
            }
        };

        builder.setPositiveButton(R.string.ok, clickListener);
        // Shares the listener, but its click arrives as BUTTON_NEGATIVE and fails the check above,
        // so Cancel only dismisses.
        builder.setNegativeButton(R.string.cancel, clickListener);

        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same key as the argument and read back in onCreateDialog.
        outState.putInt(Arguments.SELECTED_INDEX, selectedIndex);
    }

    private static class Arguments {
        static final String TRAINERS = TAG + ".args.trainers";
        static final String SELECTED_INDEX = TAG + ".args.selected_index";
    }

    public interface Listener {
        void onIndexSelected(int index);
    }
}
