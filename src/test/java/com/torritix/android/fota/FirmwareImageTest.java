package com.torritix.android.fota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torritix.android.fota.utils.Firmware;
import com.torritix.android.fota.utils.Rotate;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The block layout of an MC image above 64K, which the simulated trainer takes at any address in its
 * flash and so cannot tell apart (the flows check the blocks' CRC, size and the gap below 64K).
 */
public class FirmwareImageTest {

    @Test
    public void blocksAfterTheSecondExtendedAddressGoWithCommand0x13AndAnAddressFrom64K() throws Exception {
        List<String> lines = FileUtils.readLines(new File("stubs/data/files/simbike_hw3_mc_40.hex"), StandardCharsets.US_ASCII);
        Firmware firmware = new Firmware(false);
        for (String line : lines) {
            firmware.addHex(line);
        }
        assertTrue(firmware.isRequireNewFotaCommand());
        assertEquals(512, (int) firmware.totalByte());

        // Records 1-16 hold 0x00000-0x000FF, records 18-33 hold 0x10000-0x100FF, 16 bytes each
        int[][] blocks = {{0x12, 0x00, 1}, {0x12, 0x80, 9}, {0x13, 0x00, 18}, {0x13, 0x80, 26}};
        ArrayList<Byte> block = new ArrayList<>();
        for (int[] expected : blocks) {
            assertEquals(7 + 128, (int) firmware.extractHex(block));
            assertEquals(expected[0], block.get(0) & 0xFF);
            assertEquals(expected[1], block.get(1) & 0xFF);
            assertEquals(0, (int) block.get(2));
            assertEquals(128, (block.get(3) & 0xFF) | (block.get(4) & 0xFF) << 8);
            for (int i = 0; i < 128; i++) {
                String line = lines.get(expected[2] + i / 16);
                assertEquals((byte) Integer.parseInt(line.substring(9 + 2 * (i % 16), 11 + 2 * (i % 16)), 16), (byte) block.get(7 + i));
            }
        }
        assertEquals(0, (int) firmware.extractHex(block));
    }

    /** The CRC loops rotate by one bit: the low bit comes back at the top, at each width. */
    @Test
    public void rightRotationsCarryTheLowBitsToTheTop() {
        assertEquals(0x80000000, Rotate.rotr(1, 1));
        assertEquals((short) 0x8001, Rotate.rotr((short) 0x0003, 1));
        assertEquals((byte) 0xF0, Rotate.rotr((byte) 0xC3, 2));
    }
}
