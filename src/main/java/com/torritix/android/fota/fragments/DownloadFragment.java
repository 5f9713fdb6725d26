/*
 * Downloads the firmware files a trainer needs for one hardware revision, in sequence, then
 * enables a continue button that hands the saved files to the update screen. onCreateView reads
 * the trainer, device and revision from the arguments, asks the trainer whether long writes are
 * supported, fills a queue through checkDownloads and calls next(). next() takes the head of the
 * queue and asks the activity to download it; each success updates the percentage and calls next()
 * again, an empty queue calls processSuccess, and a failure opens a retry or cancel dialog. The
 * canceled flag, set by the cancel button and by onDestroyView, stops new downloads and makes late
 * callbacks do nothing.
 */
package com.torritix.android.fota.fragments;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.torritix.android.fota.R;
import com.torritix.android.fota.activity.MainActivity;
import com.torritix.android.fota.models.Trainer;
import com.torritix.android.fota.models.TrainerFirmware;
import com.torritix.android.fota.utils.Callback;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.collections4.Predicate;

public class DownloadFragment extends Fragment {
    public static final String TAG = DownloadFragment.class.getName();

    private BluetoothDevice device;
    private Trainer trainerModel;

    private TextView percentage;
    private TextView status;
    private ImageView backButton;
    private Button cancelButton;
    private Button continueButton;

    /**
     * Queue of files still to fetch; next() removes from the head, so it shrinks as downloads
     * start.
     */
    private List<DownloadElement> downloadList;
    /**
     * Count of finished downloads, the numerator of the percentage shown.
     */
    private int currentDownload = 0;
    /**
     * Queue size when it was built, kept as the denominator because the list itself shrinks.
     */
    private int totalDownloads = 0;

    private MainActivity activity;

    /**
     * Local file names, not full paths; the MC and radio names get the activity's base path
     * prepended on continue, the JSON name is passed as is.
     */
    private String jsonUri;
    private String radioUri;
    private String radioVersion;
    private String mcUri;
    private String mcVersion;
    /**
     * Taken from the trainer for the chosen revision and passed unchanged to the update screen.
     */
    private boolean longWrite;
    private boolean canceled;

    /**
     * Bundle keys are prefixed with the class name so they stay distinct from other fragments'
     * keys.
     */
    private static class Arguments {
        final static String TRAINER = TAG + ".args.trainer";
        final static String DEVICE = TAG + ".args.device";
        final static String HARDWARE_REVISION = TAG + ".args.hardwareRevision";

        public final static String USING_TRANSITION_VERSION = TAG + ".args.usingTransitionVersion";
    }

    /**
     * Creates a new DownloadFragment with indicated arguments
     *
     * @param trainer         Trainer model
     * @param hardwareRevision hardwareRevision used for downloading firmware
     * @param device          Selected BluetoothDevice
     * @return new DownloadFragment instance
     */
    public static DownloadFragment newInstance(final Trainer trainer, final String hardwareRevision, final BluetoothDevice device, boolean usingTransitionFirmware) {
        final Bundle args = new Bundle();
        args.putParcelable(Arguments.TRAINER, trainer);
        args.putParcelable(Arguments.DEVICE, device);
        args.putString(Arguments.HARDWARE_REVISION, hardwareRevision);
        args.putBoolean(Arguments.USING_TRANSITION_VERSION, usingTransitionFirmware);
        DownloadFragment dFragment = new DownloadFragment();
        dFragment.setArguments(args);
        return dFragment;
    }

    /**
     * Builds the list of firmware files that should be downloaded
     *
     * @param firmware firmware list of the trainer
     */
    private void checkDownloads(List<TrainerFirmware> firmware) {
        // A new list on every call, so a retry starts from a full queue; the order of the three
        // lookups below (MC, radio, JSON) is the download order.
        downloadList = new ArrayList<>();

        TrainerFirmware jsonFw;
        // IterableUtils.find returns the first element the predicate accepts, or null when none
        // does, which the null check below handles.
        TrainerFirmware mcFw = IterableUtils.find(firmware, new Predicate<TrainerFirmware>() {
            private String type;

            @Override
            public boolean evaluate(TrainerFirmware object) {

                // The transition flag from the arguments picks which firmware type counts as the
                // MC image.
                if (usingTransitionFirmware()) {
                    type = "TRANSITION_MC";
                } else {
                    type = "MC";
                }
                return type.equals(object.getType());
            }
        });

        if( mcFw != null ){
            mcUri = getMcFileName(mcFw.getUrl());
            mcVersion = mcFw.getVersion();
            // The entry pairs the remote URL with the local name it is saved under.
            downloadList.add(new DownloadElement(mcFw.getUrl(), mcUri));
        }

        TrainerFirmware radioFw = IterableUtils.find(firmware, new Predicate<TrainerFirmware>() {
            private String type;

            @Override
            public boolean evaluate(TrainerFirmware object) {

                if (usingTransitionFirmware()) {
                    type = "TRANSITION_RADIO";
                } else {
                    type = "RADIO";
                }

                return type.equals(object.getType());
            }
        });

        if( radioFw != null ){
            radioUri = getRadioFileName(radioFw.getUrl());
            radioVersion = radioFw.getVersion();
            downloadList.add(new DownloadElement(radioFw.getUrl(), radioUri));
        }

        // Unlike MC and radio, the JSON type does not depend on the transition flag.
        jsonFw = IterableUtils.find(firmware, new Predicate<TrainerFirmware>() {
            private String type = "JSON_EPROM";

            @Override
            public boolean evaluate(TrainerFirmware object) {
                return type.equals(object.getType());
            }
        });

        if( jsonFw != null ){
            jsonUri = getJsonFileName(jsonFw.getUrl());
            downloadList.add(new DownloadElement(jsonFw.getUrl(), jsonUri));
        }

        // For example, with MC and JSON found but no radio entry, this is 2, and each success
        // moves the percentage by 50.
        totalDownloads = downloadList.size();
    }

    private boolean usingTransitionFirmware() {
        Bundle args = getArguments();
        // Missing arguments count as not using transition firmware.
        return args != null ? args.getBoolean(Arguments.USING_TRANSITION_VERSION, false) : false;
    }

    private String getMcFileName(String url) {
        // Keeps the text after the last slash and adds an extension, so "a/b/mc1" becomes
        // "mc1.hex"; with no slash lastIndexOf gives -1, so the whole string is kept.
        return url.substring(url.lastIndexOf("/") + 1) + ".hex";
    }

    private String getRadioFileName(String url) {
        return url.substring(url.lastIndexOf("/") + 1) + ".zip";
    }

    private String getJsonFileName(String url) {
        return url.substring(url.lastIndexOf("/") + 1) + ".json";
    }

    private void next() {

        // Once cancel is pressed or the view is gone (e.g. after back), no new download starts and
        // late callbacks are ignored, so nothing touches views of a popped fragment.
        if( canceled)
            return;

        // When nothing matched, the queue is empty from the start and success is shown at once, so
        // the division by totalDownloads is never reached with zero.
        if (downloadList.size() > 0) {

            DownloadElement fileElement = downloadList.remove(0);
            activity.downloadFirmware(fileElement.url, fileElement.name, new Callback() {
                @Override
                public void onSuccess() {
                    if( canceled )
                        return;

                    currentDownload++;
                    // Float division keeps the ratio from collapsing to 0; 2 of 3 gives 66.67,
                    // truncated to 66.
                    int porcentage = (int) ((currentDownload / (float) totalDownloads) * 100);
                    percentage.setText("" + porcentage);
                    next();
                }

                @Override
                public void onFailure(String error) {
                    if( canceled )
                        return;

                    processError();
                }
            });
        } else {
            processSuccess();
        }
    }

    private void processError(){

        AlertDialog.Builder builder;
        // The Material alert theme is only used from API 21 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(getContext(), android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(getContext());
        }

        final DownloadFragment fr = this;
        builder.setTitle(R.string.download_error_title)
                .setMessage(R.string.download_error_message)
                .setPositiveButton(R.string.download_error_retry, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Retry rebuilds the whole queue from the arguments, so files already
                        // fetched are downloaded again.
                        restartDownloads();
                    }
                })
                .setNegativeButton(R.string.download_error_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Leaving through the back stack destroys the view, and onDestroyView then
                        // sets canceled.
                        fr.getFragmentManager().popBackStack();
                    }
                })
                .show();
    }

    private void processSuccess(){
        // continue to firmware update
        status.setText(R.string.download_complete);
        cancelButton.setVisibility(View.INVISIBLE);

        // The continue button changes from its disabled look to the main style and becomes
        // clickable only here.
        Drawable button = ResourcesCompat.getDrawable(getResources(), R.drawable.main_button, null);
        continueButton.setBackground(button);
        continueButton.setTextColor(Color.WHITE);
        continueButton.setEnabled(true);
    }

    private void restartDownloads() {
        // Resetting the counter keeps the percentage from exceeding 100 on the retry pass.
        currentDownload = 0;
        Bundle args = getArguments();
        String hardwareRevision = args.getString(Arguments.HARDWARE_REVISION);
        checkDownloads(trainerModel.getFirmwares(hardwareRevision));
        next();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // activity stays null when the host is not a MainActivity.
        if (context instanceof MainActivity) {
            activity = (MainActivity) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_download, container, false);

        // Cleared on every new view, so a view recreated from the back stack downloads again from
        // the arguments.
        canceled = false;
        backButton = view.findViewById(R.id.backButton);
        percentage = view.findViewById(R.id.progressNumber);
        status = view.findViewById(R.id.status);
        cancelButton = view.findViewById(R.id.buttonCancel);
        continueButton = view.findViewById(R.id.buttonContinue);

        final DownloadFragment fr = this;

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fr.getFragmentManager().popBackStack();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Set before popping so any callback still in flight returns early instead of
                // touching views.
                canceled = true;
                fr.getFragmentManager().popBackStack();
            }
        });

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String mcFilePath = null;
                String radioFilePath = null;

                // A path is built only for firmware that was queued; the update screen gets null
                // for a part that was absent.
                if( mcUri != null){
                    mcFilePath = activity.getBasePath() + "/" + mcUri;
                }

                if( radioUri!= null){
                    radioFilePath = activity.getBasePath() + "/" + radioUri;
                }

                activity.goToUpdate(trainerModel, device, mcFilePath, radioFilePath, mcVersion,radioVersion, jsonUri, longWrite);
            }
        });

        status.setText(R.string.download_status_downloading);


        Bundle args = getArguments();
        if (args != null) {
            BluetoothDevice device;
            Trainer trainerModel;

            // Both device and trainer must be present; if either is missing no download starts and
            // the status text keeps showing downloading.
            if ((device = args.getParcelable(Arguments.DEVICE)) != null) {
                this.device = device;
                if ((trainerModel = args.getParcelable(Arguments.TRAINER)) != null) {
                    this.trainerModel = trainerModel;
                    String hardwareRevision = args.getString(Arguments.HARDWARE_REVISION);

                    // Read before the queue is built; its value is only used when continue is
                    // pressed.
                    longWrite = trainerModel.supportLongWrite(hardwareRevision);
                    checkDownloads(trainerModel.getFirmwares(hardwareRevision));
                    next();
                }
            }
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        // Marks the fragment canceled before the views go away, so later callbacks skip their view
        // updates.
        canceled = true;
        super.onDestroyView();
    }

    /**
     * One queued download: the remote URL and the file name it is stored under.
     */
    private class DownloadElement {

         public DownloadElement( String url, String name){
             this.url = url;
             this.name = name;
         }

        public String url;
        public String name;
    }
}
