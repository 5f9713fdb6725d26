/*
 * Lets the user pick a microcontroller (.hex), radio (.zip) and JSON file from the device, copies
 * each into the activity's external directory and passes the copies' absolute paths to the update
 * screen. Each selection button toggles: with no file chosen it opens a system chooser tagged with
 * its request code, and with one chosen it clears that slot. onActivityResult reads the display
 * name, checks the extension, copies the content and then records the path and relabels the
 * button. Continue is enabled while at least one slot is filled, and the hidden long-write
 * switch's state is sent along with the paths.
 */
package com.torritix.android.fota.fragments;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.torritix.android.fota.R;
import com.torritix.android.fota.activity.MainActivity;
import com.torritix.android.fota.models.Trainer;
import com.torritix.android.fota.utils.Support;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class LocalFilesFragment extends Fragment {
    public static final String TAG = LocalFilesFragment.class.getName();

    // request codes for the file choosers
    private static final int FILE_MICRO = 1004;
    private static final int FILE_RADIO = 1005;
    private static final int FILE_JSON = 1006;

    private Button mcFileSelection;
    private Button radioFileSelection;
    private Button jsonFileSelection;
    private TextView mcFilename;
    private TextView radioFilename;
    private TextView jsonFilename;
    private Button continueButton;
    private ImageView backButton;
    private LinearLayout longWriteLayout;
    private Switch longWriteSwitch;

    /**
     * Absolute paths of the copied files, or null when the slot is empty; a null in all three
     * disables continue.
     */
    private String mcUri;
    private String radioUri;
    private String jsonUri;

    private MainActivity activity;

    /**
     * Keys are prefixed with the class name so they differ from other fragments' keys.
     */
    private static class Arguments {
        final static String TRAINER = TAG + ".args.trainer";
        final static String DEVICE = TAG + ".args.device";
    }

    /**
     * Creates a new LocalFilesFragment with indicated arguments
     *
     * @param trainer Trainer model
     * @param device  Selected BluetoothDevice
     * @return new LocalFilesFragment instance
     */
    public static LocalFilesFragment newInstance(final Trainer trainer, final BluetoothDevice device) {
        final Bundle args = new Bundle();
        args.putParcelable(Arguments.TRAINER, trainer);
        args.putParcelable(Arguments.DEVICE, device);
        LocalFilesFragment mfFragment = new LocalFilesFragment();
        mfFragment.setArguments(args);
        return mfFragment;
    }

    /**
     * active true means a file is chosen: grey background and a remove label; false restores the
     * main style and the select label.
     */
    private void setButtonStatus(Button button, boolean active) {

        if (active) {
            Drawable button_back = ResourcesCompat.getDrawable(getResources(), R.drawable.grey_button, null);
            button.setBackground(button_back);
            button.setText(R.string.localfile_remove_file);
        } else {
            Drawable button_back = ResourcesCompat.getDrawable(getResources(), R.drawable.main_button, null);
            button.setBackground(button_back);
            button.setText(R.string.localfile_select_file);
        }
    }

    private void updateContinueButtonStatus() {
        // Continue is disabled only when all three slots are empty; any single file enables it.
        if (mcUri == null && radioUri == null && jsonUri == null) {
            Drawable button = ResourcesCompat.getDrawable(getResources(), R.drawable.grey_button, null);
            continueButton.setBackground(button);
            continueButton.setEnabled(false);
        } else {
            Drawable button = ResourcesCompat.getDrawable(getResources(), R.drawable.main_button, null);
            continueButton.setBackground(button);
            continueButton.setEnabled(true);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MainActivity) {
            activity = (MainActivity) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_local_files, container, false);

        backButton = view.findViewById(R.id.backButton);
        mcFilename = view.findViewById(R.id.mcFilename);
        radioFilename = view.findViewById(R.id.radioFilename);
        jsonFilename = view.findViewById(R.id.jsonFilename);
        mcFileSelection = view.findViewById(R.id.mcSelection);
        radioFileSelection = view.findViewById(R.id.radioSelection);
        jsonFileSelection = view.findViewById(R.id.jsonSelection);
        continueButton = view.findViewById(R.id.buttonContinue);
        longWriteSwitch = view.findViewById(R.id.longWriteSwitch);
        longWriteLayout = view.findViewById(R.id.longWriteLayout);

        // The layout is hidden, but the continue handler still reads longWriteSwitch, so whatever
        // state the switch holds is passed on.
        if( longWriteLayout != null ){
            longWriteLayout.setVisibility(View.GONE);
        }

        mcFileSelection.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // A second press on a filled slot clears it; only the stored path is dropped, the
                // copied file is left where it is.
                if (mcUri != null) {
                    setButtonStatus(mcFileSelection, false);
                    mcUri = null;
                    mcFilename.setText(R.string.localfile_no_file);
                    updateContinueButtonStatus();
                } else {
                    Intent intent = new Intent();
                    // Any type is accepted by the chooser; the extension is checked only when the
                    // result comes back.
                    intent.setType("*/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    // The request code tells onActivityResult which of the three slots the chosen
                    // file fills.
                    startActivityForResult(Intent.createChooser(intent, getString(R.string.localfile_micro_label)), FILE_MICRO);
                }
            }
        });


        radioFileSelection.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (radioUri != null) {
                    setButtonStatus(radioFileSelection, false);
                    radioUri = null;
                    radioFilename.setText(R.string.localfile_no_file);
                    updateContinueButtonStatus();
                } else {
                    Intent intent = new Intent();
                    intent.setType("*/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(Intent.createChooser(intent, getString(R.string.localfile_radio_label)), FILE_RADIO);
                }
            }
        });


        jsonFileSelection.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (jsonUri != null) {
                    setButtonStatus(jsonFileSelection, false);
                    jsonUri = null;
                    jsonFilename.setText(R.string.localfile_no_file);
                    updateContinueButtonStatus();
                } else {
                    Intent intent = new Intent();
                    intent.setType("*/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(Intent.createChooser(intent, getString(R.string.localfile_json_label)), FILE_JSON);
                }
            }
        });


        final LocalFilesFragment fr = this;

        backButton.setOnClickListener(v -> {
            FragmentManager fragmentManager = fr.getFragmentManager();
            // getFragmentManager can return null once the fragment is detached, so popping is
            // skipped then.
            if (null != fragmentManager) {
                fragmentManager.popBackStack();
            }
        });

        continueButton.setOnClickListener(v -> {
            Bundle args = getArguments();
            if (args != null) {
                Trainer trainer = args.getParcelable(Arguments.TRAINER);
                BluetoothDevice device = args.getParcelable(Arguments.DEVICE);
                // Version arguments are null for local files; nothing happens if the fragment has
                // no arguments.
                activity.goToUpdate(trainer, device, mcUri, radioUri, null, null,  jsonUri, longWriteSwitch.isChecked());
            }
        });

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled chooser or any other result code leaves every slot as it was.
        if (resultCode == Activity.RESULT_OK) {

            String filename;
            String extension;
            Uri uri = data.getData();

            switch (requestCode) {
                case FILE_MICRO:
                    // The display name from the activity is reduced to its last path segment, so
                    // "dir/fw.hex" becomes "fw.hex" and the copy cannot land in a subdirectory.
                    filename = baseName(activity.getFileName(uri));
                    extension = getFileExtension(filename);
                    // The comparison is case-sensitive, so "FW.HEX" is rejected, and a name
                    // without a dot gives null and is rejected too.
                    if (!"hex".equals(extension)) {
                        Support.showToast(getContext(), getString(R.string.localfile_mc_file_wrong), Toast.LENGTH_LONG);
                        // Returning skips updateContinueButtonStatus; the slot was already empty,
                        // since the chooser only opens for an empty slot.
                        return;
                    } else {
                        // The copy is named after the chosen file, so picking a file with the same
                        // name again overwrites the earlier copy.
                        File copyFile = new File(activity.getExternalPath(), filename);
                        try {
                            copyFileStream(copyFile, uri, getContext());
                            // The path is stored only after the copy completes, so a failed copy
                            // leaves the slot empty.
                            mcUri = copyFile.getAbsolutePath();
                            mcFilename.setText(filename);
                            setButtonStatus(mcFileSelection, true);
                        } catch (IOException e) {
                            Support.showToast(getContext(), getString(R.string.localfile_file_error), Toast.LENGTH_LONG);
                            e.printStackTrace();
                        }
                    }
                    break;

                case FILE_RADIO:
                    filename = baseName(activity.getFileName(uri));
                    extension = getFileExtension(filename);

                    if (!"zip".equals(extension)) {
                        Support.showToast(getContext(), getString(R.string.localfile_radio_file_wrong), Toast.LENGTH_LONG);
                        return;
                    } else {

                        File copyFile = new File(activity.getExternalPath(), filename);
                        try {
                            copyFileStream(copyFile, uri, getContext());
                            radioUri = copyFile.getAbsolutePath();
                            radioFilename.setText(filename);
                            setButtonStatus(radioFileSelection, true);
                        } catch (IOException e) {
                            Support.showToast(getContext(), getString(R.string.localfile_file_error), Toast.LENGTH_LONG);
                            e.printStackTrace();
                        }
                    }
                    break;

                case FILE_JSON:
                    filename = baseName(activity.getFileName(uri));
                    extension = getFileExtension(filename);

                    if (!"json".equals(extension)) {
                        Support.showToast(getContext(), getString(R.string.localfile_json_file_wrong), Toast.LENGTH_LONG);
                        return;
                    } else {

                        File copyFile = new File(activity.getExternalPath(), filename);
                        try {
                            copyFileStream(copyFile, uri, getContext());
                            jsonUri = copyFile.getAbsolutePath();
                            jsonFilename.setText(filename);
                            setButtonStatus(jsonFileSelection, true);
                        } catch (IOException e) {
                            Support.showToast(getContext(), getString(R.string.localfile_file_error), Toast.LENGTH_LONG);
                            e.printStackTrace();
                        }
                    }
                    break;
            }
            updateContinueButtonStatus();
        }
    }

    private String baseName(String name) {
        // A null name passes through as null.
        if (name == null)
            return null;
        return new File(name).getName();
    }

    private String getFileExtension(String filename) {

        // Splits on a literal dot and keeps the last piece: "fw.v2.hex" gives "hex", ".hex" gives
        // ["", "hex"] and so "hex", while "fw." drops the trailing empty piece, leaves one element
        // and returns null.
        String[] array = filename.split("\\.");
        if( array.length < 2 )
            return null;

        return array[array.length - 1];
    }

    /**
     * Copies the content URI into dest in 1 KB chunks. The loop stops on a read that returns 0 or
     * less, which includes end of stream at -1. A file that cannot be opened, read or written
     * throws, so the caller keeps no path to an empty or partial copy.
     */
    private void copyFileStream(File dest, Uri uri, Context context) throws IOException {

        // Both start as null so the finally block closes only the streams that were actually
        // opened.
        InputStream is = null;
        OutputStream os = null;
        try {
            is = context.getContentResolver().openInputStream(uri);
            os = new FileOutputStream(dest);
            byte[] buffer = new byte[1024];
            int length;
            while ((length = is.read(buffer)) > 0) {
                os.write(buffer, 0, length);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The exception is logged and rethrown so the caller can show its error toast.
            throw e;
        } finally {
            if (is != null)
                is.close();
            if (os != null)
                os.close();
        }
    }
}
