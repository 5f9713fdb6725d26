/*
 * Describes a trainer with identity, display text, an availability flag and a list of
 * FirmwareRevision entries. Both lookups parse the caller's hardware revision and each entry's
 * revision as decimal ints, treat any null or unparseable value as 0, and compare the numbers.
 * getFirmwares(String) gathers assets from every matching entry, while supportLongWrite takes the
 * en240 flag from the first match only. Parcelling writes the fields in declaration order, and the
 * Parcel constructor reads them back in that same order, nesting FirmwareRevision parcels for the
 * list.
 */
package com.torritix.android.fota.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * ELITE Trainer object
 */
public class Trainer implements Parcelable {

    public static final Parcelable.Creator<Trainer> CREATOR = new Parcelable.Creator<Trainer>() {

        @Override
        public Trainer createFromParcel(Parcel source) {
            return new Trainer(source);
        }

        @Override
        public Trainer[] newArray(int size) {
            return new Trainer[size];
        }
    };

    private String id;

    private String eliteTrainerCode;

    private String type;

    private boolean available;

    private String name;

    private String description;

    private String imageUrl;

    /**
     * Both lookups iterate this list directly, so it must be set to a non-null list before they
     * are called.
     */
    private List<FirmwareRevision> firmwares;

    public Trainer() {
    }

    protected Trainer(Parcel in) {
        id = in.readString();
        eliteTrainerCode = in.readString();
        type = in.readString();
        // available travels as a single byte, 1 for true and 0 for false, matching writeToParcel.
        available = in.readByte() != 0;
        name = in.readString();
        description = in.readString();
        imageUrl = in.readString();
        firmwares = in.createTypedArrayList(FirmwareRevision.CREATOR);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEliteTrainerCode() {
        return eliteTrainerCode;
    }

    public void setEliteTrainerCode(String eliteTrainerCode) {
        this.eliteTrainerCode = eliteTrainerCode;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public List<FirmwareRevision> getFirmwares() {
        return firmwares;
    }

    public void setFirmwares(List<FirmwareRevision> firmwares) {
        this.firmwares = firmwares;
    }

    /**
     * Collects, in list order, the assets of every FirmwareRevision whose hardware revision is
     * numerically equal to the argument into a new list. Entries with null assets are skipped, and
     * an empty list comes back when nothing matches.
     */
    public List<TrainerFirmware> getFirmwares(String hardwareRevision) {
        final List<TrainerFirmware> filteredFirmwares = new ArrayList<>();
        for (final FirmwareRevision firmwareRevision : firmwares) {
            int radioHardwareVersion = 0;
            int currentRadioHardwareVersion = 0;
            try {
                radioHardwareVersion = Integer.parseInt(hardwareRevision);
            } catch (final Exception e) {
                // not a number: keep 0
            }
            try {
                currentRadioHardwareVersion = Integer.parseInt(firmwareRevision.getHardwareRevision());
            } catch (final Exception e) {
                // not a number: keep 0
            }
            // Comparison is numeric, so "03" matches "3"; a non-numeric argument such as "A"
            // becomes 0 and matches entries whose revision is "0", null or non-numeric.
            if (radioHardwareVersion == currentRadioHardwareVersion) {
                final List<TrainerFirmware> assets = firmwareRevision.getAssets();
                if (assets != null) {
                    filteredFirmwares.addAll(assets);
                }
            }
        }
        return filteredFirmwares;
    }

    /**
     * Returns the en240 flag of the first FirmwareRevision whose hardware revision parses to the
     * same number as the argument, or false when none matches. For example, with entries "2"
     * (en240 false) followed by "02" (true), the argument "2" gives false.
     */
    public boolean supportLongWrite(String hardwareRevision) {
        int radioHardwareVersion = 0;
        try {
            radioHardwareVersion = Integer.parseInt(hardwareRevision);
        } catch (final Exception e) {
            // not a number: keep 0
        }
        for (final FirmwareRevision firmwareRevision : firmwares) {
            int currentRadioHardwareVersion = 0;
            try {
                currentRadioHardwareVersion = Integer.parseInt(firmwareRevision.getHardwareRevision());
            } catch (final Exception e) {
                // not a number: keep 0
            }
            if (radioHardwareVersion == currentRadioHardwareVersion) {
                return firmwareRevision.isEn240();
            }
        }
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(eliteTrainerCode);
        dest.writeString(type);
        dest.writeByte((byte) (available ? 1 : 0));
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(imageUrl);
        // Last field written, so it must also be the last one read in the Parcel constructor.
        dest.writeTypedList(firmwares);
    }
}
