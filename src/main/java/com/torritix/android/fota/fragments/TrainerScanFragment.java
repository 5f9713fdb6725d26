/*
 * Lists Bluetooth trainers found during a scan and lets the user pick one to update. onResume asks
 * MainActivity to start a scan when Bluetooth is enabled, and onTrainerDiscovered appends each
 * reported device to trainerList and refreshes the RecyclerView. onPause empties the list, stops a
 * running scan and clears the handler's pending work. Each row looks up the model names stored in
 * Realm under the device's advertised name: rows with models become clickable and send the device
 * to MainActivity's trainer selection, while the others show a status text instead.
 */
package com.torritix.android.fota.fragments;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torritix.android.fota.R;
import com.torritix.android.fota.activity.MainActivity;
import com.torritix.android.fota.entities.TrainerEntity;
import com.torritix.android.fota.utils.Support;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import pl.bclogic.pulsator4droid.library.PulsatorLayout;

public class TrainerScanFragment extends Fragment {

    public static final String TAG = TrainerScanFragment.class.getSimpleName();

    /**
     * The adapter's backing list; getTrainerList returns this same instance, not a copy, so
     * callers see later changes.
     */
    private final ArrayList<BluetoothDevice> trainerList = new ArrayList<>();

    private TrainerAdapterRecycler adapter;
    private PulsatorLayout pulsator;
    private TextView noTrainerLabel;


    /**
     * No arguments are needed, so the bundle stays empty.
     */
    public static TrainerScanFragment newInstance() {
        Bundle args = new Bundle();

        TrainerScanFragment fragment = new TrainerScanFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public ArrayList<BluetoothDevice> getTrainerList() {
        return trainerList;
    }

    /**
     * Devices reported while the fragment is detached are dropped, not queued.
     */
    public void onTrainerDiscovered(BluetoothDevice device) {
        if (!isAdded()) {
            return;
        }
        trainerList.add(device);
        adapter.notifyDataSetChanged();
        // The label is hidden here; emptying the list in onPause brings it back.
        if (!trainerList.isEmpty()) {
            noTrainerLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Needs onCreateView to have run first, because pulsator is assigned there.
     */
    public void startPulsing() {
        pulsator.start();
    }

    public void stopPulsing() {
        pulsator.stop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "-------------onCreate------------");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d(TAG, "onCreateView");

        View view = inflater.inflate(R.layout.fragment_trainer_scan_list, container, false);

        pulsator = view.findViewById(R.id.pulsator);
        noTrainerLabel = view.findViewById(R.id.noTrainerLabel);

        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new TrainerAdapterRecycler();
        recyclerView.setAdapter(adapter);

        View profileButton = view.findViewById(R.id.profileIcon);
        // Allows for a layout that has no profile icon.
        if (profileButton != null) {
            profileButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isAdded()) {
                        return;
                    }
                    FragmentActivity activity = getActivity();
                    if (activity instanceof MainActivity) {
                        ((MainActivity)activity).goToProfile();
                    }
                }
            });
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity instanceof MainActivity) {
            MainActivity activity = (MainActivity)fragmentActivity;
            // Scanning starts only if MainActivity reports Bluetooth as enabled; otherwise the
            // list stays empty until the next resume.
            if (activity.checkBluetoothEnable() )
                activity.scanLeDevice(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The rows go with the list, and the label shows again until the next discovery.
        trainerList.clear();
        adapter.notifyDataSetChanged();
        noTrainerLabel.setVisibility(View.VISIBLE);

        FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity instanceof MainActivity) {
            MainActivity activity = (MainActivity)fragmentActivity;
            // Only an active scan is stopped; removeCallbacksAndMessages(null) also drops
            // everything else still posted to that handler.
            if (activity.isScanning()) {
                activity.scanLeDevice(false);
                activity.getmHandler().removeCallbacksAndMessages(null);
            }
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // By this point the host activity exists, so the MainActivity check can pass.
        FragmentActivity activity = getActivity();
        if (activity instanceof MainActivity) {
            ((MainActivity)activity).alignTrainers();
        }
    }

    /**
     * A device without a name is passed on as an empty string, so the selection screen never gets
     * a null type.
     */
    private void deviceClicked(BluetoothDevice device) {

        FragmentActivity activity = getActivity();
        if (activity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity)activity;
            String name = device.getName();
            mainActivity.goToTrainerSelection(TextUtils.isEmpty(name) ? "" : name, device);
        }
    }

    /**
     * Returns the name of every TrainerEntity whose type equals the advertised name. An empty name
     * gives an empty list without opening Realm. The names are copied into plain strings before
     * realm.close.
     */
    private List<String> getModels(String gattServerName) {
        List<String> result = new ArrayList<>();
        if (!TextUtils.isEmpty(gattServerName)) {
            Realm realm = Realm.getDefaultInstance();
            RealmResults<TrainerEntity> realmResults = realm.where(TrainerEntity.class).equalTo("type", gattServerName).findAll();
            for (TrainerEntity trainer : realmResults) {
                result.add(trainer.getName());
            }
            realm.close();
        }
        return result;
    }

    private static class TrainerViewHolder extends RecyclerView.ViewHolder {

        private TextView uuidField;
        private TextView namesField;
        /**
         * setModels overwrites this on every bind, and onBindViewHolder reads it straight
         * afterwards to decide whether the row is clickable.
         */
        private boolean availableForUpadates = true;

        TrainerViewHolder(View itemView) {
            super(itemView);
            uuidField = itemView.findViewById(R.id.uuidField);
            namesField = itemView.findViewById(R.id.namesField);
        }

        void setDevice(BluetoothDevice device) {
            String uuid = device.getAddress();
            String deviceName = device.getName();
            // The name and address are separated by a space and a tab.
            uuidField.setText(String.format(Locale.getDefault(), "%s \t%s", deviceName, uuid));
        }

        /**
         * Models are joined one per line; for example, ["A", "B"] becomes "A\nB" with no trailing
         * newline.
         */
        void setModels(String gattServerName, String... models) {
            if (models != null && models.length > 0) {
                StringBuilder allModels = new StringBuilder();
                for (int i = 0 ; i < models.length; i++) {
                    allModels.append(models[i]);
                    if (i < models.length - 1) {
                        allModels.append("\n");
                    }
                }
                namesField.setText(allModels.toString());
                availableForUpadates = true;
            } else {
                availableForUpadates = false;
                // With no models, the text depends on Support.isAvailableForUpdates for the name:
                // true shows the already-updated message, false shows the no-updates message.
                boolean triatainerWasFlashedOnlyOnce = Support.isAvailableForUpdates(gattServerName);
                if (triatainerWasFlashedOnlyOnce) {
                    namesField.setText(R.string.scanner_trainer_already_updated);
                } else {
                    namesField.setText(R.string.scanner_no_updates_available);
                }
            }
        }

    }


    /**
     * An inner class so it can read trainerList and call the fragment's getModels and
     * deviceClicked.
     */
    private class TrainerAdapterRecycler extends RecyclerView.Adapter<TrainerViewHolder> {


        @Override
        public TrainerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.tile_trainer_scan_row, parent,false);
            return new TrainerViewHolder(view);
        }

        @Override
        public void onBindViewHolder(TrainerViewHolder holder, int position) {
            BluetoothDevice myBluetoothDevice = null;

            // The bounds check skips a position outside the list, for example after onPause has
            // cleared it; such a row keeps its old content.
            if(position >= 0 && position < trainerList.size()) {
                myBluetoothDevice = trainerList.get(position);
            }

            if(myBluetoothDevice != null) {
                holder.setDevice(myBluetoothDevice);
                String deviceName = myBluetoothDevice.getName();
                deviceName = TextUtils.isEmpty(deviceName) ? "" : deviceName;
                // Queries Realm on every bind, so scrolling back to a row repeats the lookup.
                List<String> models = getModels(deviceName);
                holder.setModels(deviceName, models.toArray(new String[models.size()]));
                if (holder.availableForUpadates) {
                    final BluetoothDevice trainer = myBluetoothDevice;
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            deviceClicked(trainer);
                        }
                    });
                } else {
                    // Clearing the listener matters because holders are recycled and may still
                    // carry one from an earlier clickable device.
                    holder.itemView.setOnClickListener(null);
                }
                // Asks the whole fragment view for a new layout after each bind.
                View view = getView();
                if (view != null) {
                    view.requestLayout();
                }
            }
        }

        @Override
        public int getItemCount() {
            return trainerList.size();
        }
    }

}
