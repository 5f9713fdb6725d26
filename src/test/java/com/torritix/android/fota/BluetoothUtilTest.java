package com.torritix.android.fota;

import static org.junit.Assert.assertEquals;

import com.torritix.android.fota.utils.BluetoothUtil;

import org.junit.Test;

import java.util.Arrays;

public class BluetoothUtilTest {

    @Test
    public void parseUuidsReadsEveryServiceListUpToTheZeroLength() {
        int[] record = {
                0x02, 0x01, 0x06,                          // flags
                0x03, 0x02, 0x18, 0x18,                    // incomplete 16-bit list: cycling power
                0x05, 0x03, 0x26, 0x18, 0x16, 0x18,        // complete 16-bit list: FTMS, speed and cadence
                0x11, 0x06, 0x80, 0x4c, 0x1f, 0x6a, 0x2b, 0x7d, 0x3e, 0x9c,
                0x0b, 0x4f, 0x2c, 0x5a, 0x01, 0x00, 0x17, 0xe1,   // incomplete 128-bit list: the trainer service
                0x11, 0x07, 0x23, 0xd1, 0xbc, 0xea, 0x5f, 0x78, 0x23, 0x15,
                0xde, 0xef, 0x12, 0x12, 0x30, 0x15, 0x00, 0x00,   // complete 128-bit list: legacy DFU
                0x04, 0x09, 'S', 'i', 'm',                 // complete local name
                0x00, 0x03, 0x03, 0x0d, 0x18};             // the zero length ends it: the rest is padding
        byte[] bytes = new byte[record.length];
        for (int i = 0; i < record.length; i++) {
            bytes[i] = (byte) record[i];
        }
        assertEquals(Arrays.asList(BluetoothUtil.SERVICE_CYCLING_POWER, BluetoothUtil.SERVICE_FTMS,
                BluetoothUtil.SERVICE_CYCLING_SPEED_AND_CADENCE, BluetoothUtil.SERVICE_ELITE_REAL,
                BluetoothUtil.DFU_SERVICE_UUID), BluetoothUtil.parseUuids(bytes));
    }
}
