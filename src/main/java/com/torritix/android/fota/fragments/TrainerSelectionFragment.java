/*
 * Lists the trainer models stored in Realm whose type matches the name given to newInstance, and
 * opens the details screen for the one tapped. onCreateView creates the RecyclerView and its
 * adapter, then onActivityCreated fills trainers from Realm and notifies that adapter. The order
 * matters because the adapter must exist before notifyDataSetChanged is called. A tapped row
 * passes its Trainer, together with the BluetoothDevice from the arguments, to
 * MainActivity.goToTrainerDetails.
 */
package com.torritix.android.fota.fragments;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torritix.android.fota.R;
import com.torritix.android.fota.activity.MainActivity;
import com.torritix.android.fota.entities.TrainerEntity;
import com.torritix.android.fota.models.Trainer;
import com.squareup.picasso.Picasso;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

public class TrainerSelectionFragment extends Fragment {

    /**
     * getName gives the fully qualified class name, so the argument keys below include the
     * package.
     */
    public static final String TAG = TrainerSelectionFragment.class.getName();

    /**
     * Filled by onActivityCreated with models built through toModel, and read by the adapter for
     * both binding and clicks.
     */
    private final List<Trainer> trainers = new ArrayList<>();
    private TrainerAdapter adapter;

    public static TrainerSelectionFragment newInstance(String name, BluetoothDevice device) {
        Bundle args = new Bundle();
        args.putString(Arguments.TYPE, name);
        args.putParcelable(Arguments.DEVICE, device);

        TrainerSelectionFragment fragment = new TrainerSelectionFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        String type = getArguments().getString(Arguments.TYPE);

        // An empty or null type leaves the list empty, so no rows are shown.
        if (!TextUtils.isEmpty(type)) {
            Realm realm = Realm.getDefaultInstance();
            RealmResults<TrainerEntity> realmResults = realm.where(TrainerEntity.class).equalTo("type", type).findAll();
            // Cleared before refilling, so a second onActivityCreated on the same instance does
            // not append duplicates.
            trainers.clear();
            for (TrainerEntity trainerEntity : realmResults) {
                Trainer trainer = trainerEntity.toModel();
                trainers.add(trainer);
            }
            realm.close();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_trainer_selection, container, false);

        view.findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isAdded()) {
                    return;
                }
                getActivity().onBackPressed();
            }
        });

        RecyclerView recycler = view.findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new TrainerAdapter();
        recycler.setAdapter(adapter);

        return view;
    }

    private void onTrainerSelected(Trainer trainer) {
        FragmentActivity activity = getActivity();
        if (activity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity)activity;
            Bundle args = getArguments();
            if (args != null) {
                // The device comes from the arguments rather than from the Trainer, and both
                // travel together to the details screen.
                mainActivity.goToTrainerDetails(
                        trainer
        , args.getParcelable(Arguments.DEVICE)
                );
            }
        }
    }

    private static class TrainerHolder extends RecyclerView.ViewHolder {

        private ImageView trainerImageView;
        private TextView trainerNameLabel;

        public TrainerHolder(View itemView) {
            super(itemView);

            trainerImageView = itemView.findViewById(R.id.trainerImageView);
            trainerNameLabel = itemView.findViewById(R.id.trainerNameLabel);
        }

        void setTrainer(Trainer trainer, Context context) {
            trainerNameLabel.setText(trainer.getName());
            // Picasso loads the image into the row's view asynchronously, after the name is
            // already shown.
            Picasso.with(context).load(Uri.parse(trainer.getImageUrl())).into(trainerImageView);
        }

    }

    private class TrainerAdapter extends RecyclerView.Adapter<TrainerHolder> {

        @NonNull
        @Override
        public TrainerHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.tile_trainer_selection_row, parent, false);
            return new TrainerHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull TrainerHolder holder, int position) {
            // The position is captured at bind time and reused later by the click listener to pick
            // the trainer.
            final int adapterPosition = holder.getAdapterPosition();
            holder.setTrainer(trainers.get(adapterPosition), getContext());

            final TrainerSelectionFragment fragment = TrainerSelectionFragment.this;
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks that arrive after the fragment is detached are ignored.
                    if (fragment.isAdded()) {
                        Trainer trainer = trainers.get(adapterPosition);
                        onTrainerSelected(trainer);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return trainers.size();
        }

    }

    private static class Arguments {
        static final String TYPE = TAG + ".args.type";
        static final String DEVICE = TAG + ".args.device";
    }

}
