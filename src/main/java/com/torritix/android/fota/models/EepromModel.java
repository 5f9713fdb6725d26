package com.torritix.android.fota.models;

import java.util.ArrayList;
import java.util.List;

/**
 * One block of the EEPROM JSON file: the start address and the bytes written from there.
 */
public class EepromModel {

    private int address;

    private final List<Byte> data = new ArrayList<>();

    public int getAddress() {
        return address;
    }

    public void setAddress(int address) {
        this.address = address;
    }

    public List<Byte> getData() {
        return data;
    }
}
