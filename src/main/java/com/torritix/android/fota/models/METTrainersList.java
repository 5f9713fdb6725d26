/*
 * Wraps a list of METTrainer objects so the whole list can travel as one Parcelable, with each
 * element handled by METTrainer.CREATOR.
 */
package com.torritix.android.fota.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class METTrainersList implements Parcelable {

    public static final Creator<METTrainersList> CREATOR = new Creator<METTrainersList>() {

        @Override
        public METTrainersList createFromParcel(Parcel source) {
            return new METTrainersList(source);
        }

        @Override
        public METTrainersList[] newArray(int size) {
            return new METTrainersList[size];
        }
    };

    public List<METTrainer> trainers;

    public METTrainersList() {
    }

    protected METTrainersList(Parcel in) {
        // A null trainers list is written by writeTypedList as a null marker and comes back here
        // as null, not as an empty list.
        this.trainers = in.createTypedArrayList(METTrainer.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(this.trainers);
    }
}
