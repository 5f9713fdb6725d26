/*
 * Describes a trainer model with a numeric code, a qr code, a name and a list of serial letter
 * strings. Gson maps the snake_case keys qr_code and serial_letters onto the camelCase fields, and
 * the other fields use their own names. Parcelling writes and reads the fields in one fixed order.
 */
package com.torritix.android.fota.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class METTrainer implements Parcelable {

    public static final Creator<METTrainer> CREATOR = new Creator<METTrainer>() {

        @Override
        public METTrainer createFromParcel(Parcel source) {
            return new METTrainer(source);
        }

        @Override
        public METTrainer[] newArray(int size) {
            return new METTrainer[size];
        }
    };
    @SerializedName("qr_code")
    public int qrCode;
    @SerializedName("serial_letters")
    public List<String> serialLetters;
    public int code;
    public String name;

    public METTrainer() {
    }

    /**
     * Reads in write order: code, qrCode, name, serialLetters; swapping the two int reads would
     * silently exchange their values.
     */
    protected METTrainer(Parcel in) {
        this.code = in.readInt();
        this.qrCode = in.readInt();
        this.name = in.readString();
        this.serialLetters = in.createStringArrayList();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.code);
        dest.writeInt(this.qrCode);
        dest.writeString(this.name);
        dest.writeStringList(this.serialLetters);
    }
}
