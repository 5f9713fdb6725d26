package com.torritix.android.fota.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * UUIDs of the services, characteristics and descriptors the app talks to, and the parsing of the
 * service UUIDs that a trainer advertises.
 */
public class BluetoothUtil {

    // Bluetooth SIG numbers
    public static final UUID DEVICE_INFORMATION_SERVICE = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static final UUID SERIAL_NUMBER_STRING_CHARACTERISTIC = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");
    public static final UUID FIRMWARE_REVISION_STRING_CHARACTERISTIC = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    public static final UUID HARDWARE_REVISION_STRING_CHARACTERISTIC = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");
    public static final UUID SOFTWARE_REVISION_STRING_CHARACTERISTIC = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");
    public static final UUID DESCRIPTOR_CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final UUID SERVICE_CYCLING_SPEED_AND_CADENCE = UUID.fromString("00001816-0000-1000-8000-00805f9b34fb");
    public static final UUID SERVICE_CYCLING_POWER = UUID.fromString("00001818-0000-1000-8000-00805f9b34fb");
    public static final UUID SERVICE_FTMS = UUID.fromString("00001826-0000-1000-8000-00805f9b34fb");

    // Trainer service: FOTA (MC firmware) and EEPROM characteristics
    public static final UUID SERVICE_ELITE_REAL = UUID.fromString("e1170001-5a2c-4f0b-9c3e-7d2b6a1f4c80");
    public static final UUID ELITE_FOTA_WRITE = UUID.fromString("e1170002-5a2c-4f0b-9c3e-7d2b6a1f4c80");
    public static final UUID ELITE_FOTA_RESULT = UUID.fromString("e1170003-5a2c-4f0b-9c3e-7d2b6a1f4c80");
    public static final UUID ELITE_EEPROM_WRITE = UUID.fromString("e1170004-5a2c-4f0b-9c3e-7d2b6a1f4c80");
    public static final UUID ELITE_EEPROM_READ = UUID.fromString("e1170005-5a2c-4f0b-9c3e-7d2b6a1f4c80");
    public static final UUID ELITE_EEPROM_RESULT = UUID.fromString("e1170006-5a2c-4f0b-9c3e-7d2b6a1f4c80");

    // Nordic legacy DFU service and its control point, where 0x01 0x04 starts the bootloader
    public static final UUID DFU_SERVICE_UUID = UUID.fromString("00001530-1212-efde-1523-785feabcd123");
    public static final UUID DFU_WRITE_CHARACTERISTIC = UUID.fromString("00001531-1212-efde-1523-785feabcd123");

    // Nordic buttonless DFU: Secure DFU (SDK 13+) on most trainers, the experimental one (SDK 12) on a rizer
    private static final UUID BUTTONLESS_DFU_SERVICE = UUID.fromString("0000fe59-0000-1000-8000-00805f9b34fb");
    private static final UUID BUTTONLESS_DFU_CHARACTERISTIC = UUID.fromString("8ec90003-f315-4f60-9fb8-838830daea50");
    public static final UUID RIZER_BUTTONLESS_DFU_SERVICE = UUID.fromString("8e400001-f315-4f60-9fb8-838830daea50");
    private static final UUID RIZER_BUTTONLESS_DFU_CHARACTERISTIC = UUID.fromString("8e400001-f315-4f60-9fb8-838830daea50");

    private static boolean rizer = false;

    /**
     * Set after service discovery, from the presence of RIZER_BUTTONLESS_DFU_SERVICE.
     */
    public static void setRizer(boolean isRizer) {
        rizer = isRizer;
    }

    public static UUID getButtonlessDfuService() {
        return rizer ? RIZER_BUTTONLESS_DFU_SERVICE : BUTTONLESS_DFU_SERVICE;
    }

    public static UUID getButtonlessDfuCharacteristic() {
        return rizer ? RIZER_BUTTONLESS_DFU_CHARACTERISTIC : BUTTONLESS_DFU_CHARACTERISTIC;
    }

    /**
     * Reads the AD structures (length, type, data) of an advertisement up to the first zero length
     * and returns the service UUIDs of its 16-bit (types 0x02, 0x03) and 128-bit (types 0x06, 0x07)
     * lists. Both are little endian; 16-bit values are expanded with the Bluetooth base UUID.
     */
    public static List<UUID> parseUuids(byte[] scanRecord) {
        List<UUID> uuids = new ArrayList<>();
        ByteBuffer buffer = ByteBuffer.wrap(scanRecord).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.remaining() > 1) {
            int length = buffer.get() & 0xFF;
            if (length == 0) {
                break;
            }
            int type = buffer.get() & 0xFF;
            length--;
            if (type == 0x02 || type == 0x03) {
                for (; length >= 2; length -= 2) {
                    long value = buffer.getShort() & 0xFFFF;
                    uuids.add(new UUID((value << 32) | 0x1000L, 0x800000805f9b34fbL));
                }
            } else if (type == 0x06 || type == 0x07) {
                for (; length >= 16; length -= 16) {
                    long leastSignificantBits = buffer.getLong();
                    uuids.add(new UUID(buffer.getLong(), leastSignificantBits));
                }
            }
            buffer.position(Math.min(buffer.limit(), buffer.position() + length));
        }
        return uuids;
    }
}
