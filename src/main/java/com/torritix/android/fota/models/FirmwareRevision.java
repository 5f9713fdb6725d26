/*
 * Describes the firmware assets published for one hardware revision, plus the en240 flag that
 * Trainer.supportLongWrite returns for that revision. The Parcel constructor must read exactly
 * what writeToParcel writes, in the same order: the hardware revision string, the typed asset
 * list, then a one-element boolean array.
 */
package com.torritix.android.fota.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class FirmwareRevision implements Parcelable {

    public static final Creator<FirmwareRevision> CREATOR = new Creator<FirmwareRevision>() {

        @Override
        public FirmwareRevision createFromParcel(Parcel source) {
            return new FirmwareRevision(source);
        }

        @Override
        public FirmwareRevision[] newArray(int size) {
            return new FirmwareRevision[size];
        }
    };

    private String hardwareRevision;

    private boolean en240;

    /**
     * Starts empty for the no-argument constructor, but setAssets and the Parcel constructor can
     * replace it with null, which Trainer.getFirmwares skips.
     */
    private List<TrainerFirmware> assets = new ArrayList<>();

    public FirmwareRevision() {
    }


    protected FirmwareRevision(Parcel in) {
        hardwareRevision = in.readString();
        assets = in.createTypedArrayList(TrainerFirmware.CREATOR);
        // readBooleanArray throws unless the parcel holds an array of exactly this length, so this
        // size must match the one-element array in writeToParcel.
        final boolean[] array = new boolean[1];
        in.readBooleanArray(array);
        en240 = array[0];
    }

    public String getHardwareRevision() {
        return hardwareRevision;
    }

    public void setHardwareRevision(String hardwareRevision) {
        this.hardwareRevision = hardwareRevision;
    }

    public boolean isEn240() {
        return en240;
    }

    public void setEn240(boolean en240) {
        this.en240 = en240;
    }

    public List<TrainerFirmware> getAssets() {
        return assets;
    }

    public void setAssets(List<TrainerFirmware> assets) {
        this.assets = assets;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(hardwareRevision);
        dest.writeTypedList(assets);
        final boolean[] array = {en240};
        dest.writeBooleanArray(array);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
