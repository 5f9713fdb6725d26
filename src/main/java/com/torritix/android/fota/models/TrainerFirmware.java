/*
 * Holds one firmware file's download address, type and version, and passes it between Android
 * components as a Parcelable. The three strings go into the Parcel and come back out in one fixed
 * order, and CREATOR rebuilds instances through the protected constructor.
 */
package com.torritix.android.fota.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One firmware file of a FirmwareRevision: where to download it, its type (MC, RADIO, JSON_EPROM,
 * TRANSITION_MC, TRANSITION_RADIO) and its version.
 */
public class TrainerFirmware implements Parcelable {

    public static final Creator<TrainerFirmware> CREATOR = new Creator<TrainerFirmware>() {

        @Override
        public TrainerFirmware createFromParcel(Parcel source) {
            return new TrainerFirmware(source);
        }

        @Override
        public TrainerFirmware[] newArray(int size) {
            return new TrainerFirmware[size];
        }
    };

    private String url;

    private String type;

    private String version;

    public TrainerFirmware() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected TrainerFirmware(Parcel in) {
        url = in.readString();
        type = in.readString();
        version = in.readString();
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * A new field must be written here and read in the Parcel constructor at the same position, or
     * every later string is read into the wrong field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(type);
        dest.writeString(version);
    }

    @Override
    public int describeContents() {
        // No file descriptors are held, so there are no special contents.
        return 0;
    }
}
