package com.torritix.android.fota.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits EEPROM blocks into pages that each fit one 20-byte write, and serves them one per
 * extractHex call. A page is the write opcode, the address and the data length (both 16-bit,
 * least significant byte first, as in the EEPROM read request), then the data.
 */
public class Eeprom {

    private static final byte WRITE_COMMAND = 0x03;
    private static final int HEADER_SIZE = 5;
    private static final int MAX_PAGE_DATA = 20 - HEADER_SIZE;

    private final List<List<Byte>> pages = new ArrayList<>();
    private int index = 0;

    /**
     * Adds the pages of a block, each one MAX_PAGE_DATA bytes further on than the one before.
     */
    public void addBlock(int address, List<Byte> data) {
        for (int start = 0; start < data.size(); start += MAX_PAGE_DATA) {
            List<Byte> pageData = data.subList(start, Math.min(data.size(), start + MAX_PAGE_DATA));
            int pageAddress = address + start;
            List<Byte> page = new ArrayList<>();
            page.add(WRITE_COMMAND);
            page.add((byte) (pageAddress & 0xff));
            page.add((byte) ((pageAddress >> 8) & 0xff));
            page.add((byte) (pageData.size() & 0xff));
            page.add((byte) ((pageData.size() >> 8) & 0xff));
            page.addAll(pageData);
            pages.add(page);
        }
    }

    public int getPageCount() {
        return pages.size();
    }

    /**
     * @return the next page to write, or null when every page was extracted
     */
    public List<Byte> extractHex() {
        return index < pages.size() ? pages.get(index++) : null;
    }
}
