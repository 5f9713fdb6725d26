/*
 * Stand-in for the trainer hardware (a Bluetooth LE indoor trainer that this machine lacks), for
 * running and testing the app here. It advertises, keeps its versions, EEPROM and flash, and
 * answers the app's GATT requests from that state: the device information strings, the trainer
 * service's FOTA and EEPROM commands, and the (buttonless) DFU start after which it restarts as
 * "DfuTarg". After an update it reports the version of the image that it received. TrainerGatt
 * carries the app's BluetoothGatt calls here; DfuTransfer plays its bootloader's side of the radio
 * update.
 */
package stubs.trainer;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.torritix.android.fota.utils.BluetoothUtil;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class SimulatedTrainer {

    private static final String TAG = SimulatedTrainer.class.getSimpleName();

    public static final int DFU_NONE = 0;
    public static final int DFU_LEGACY = 1;
    public static final int DFU_BUTTONLESS = 2;

    // Nordic Secure DFU: the buttonless characteristic in the application, the bootloader's service
    static final UUID SECURE_DFU_SERVICE = UUID.fromString("0000fe59-0000-1000-8000-00805f9b34fb");
    private static final UUID SECURE_DFU_CONTROL_POINT = UUID.fromString("8ec90001-f315-4f60-9fb8-838830daea50");
    private static final UUID SECURE_DFU_PACKET = UUID.fromString("8ec90002-f315-4f60-9fb8-838830daea50");
    private static final UUID SECURE_DFU_BUTTONLESS = UUID.fromString("8ec90003-f315-4f60-9fb8-838830daea50");
    private static final UUID LEGACY_DFU_PACKET = UUID.fromString("00001532-1212-efde-1523-785feabcd123");

    private static final long RESTART_DELAY = 500;

    public final String name;
    public final String address;
    public final String hardwareRevision;
    public final String serialNumber;
    public String firmwareRevision;
    public String softwareRevision;
    /** Whether the device information service has the hardware revision string. */
    public final boolean hasHardwareRevisionString;
    public final int dfu;
    /** The services that the advertisement lists. */
    public final List<UUID> advertised = new ArrayList<>();
    public byte[] eeprom = new byte[2048];
    public int flashSize = 0x20000;
    /** Off: neither advertises nor connects. */
    private boolean powered = true;
    /** False makes the trainer take writes but send no result (a hung firmware). */
    public boolean answering = true;
    boolean inDfuMode;

    final List<TrainerGatt> connections = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private byte[] flash;
    private int fotaSize, fotaReceived;
    private byte fotaResult;
    private byte[] eepromRead = new byte[0];

    public SimulatedTrainer(String name, String address, String hardwareRevision, String firmwareRevision,
                            String softwareRevision, String serialNumber, UUID standardService,
                            boolean hasHardwareRevisionString, int dfu) {
        this.name = name;
        this.address = address;
        this.hardwareRevision = hardwareRevision;
        this.firmwareRevision = firmwareRevision;
        this.softwareRevision = softwareRevision;
        this.serialNumber = serialNumber;
        this.hasHardwareRevisionString = hasHardwareRevisionString;
        this.dfu = dfu;
        advertised.add(BluetoothUtil.SERVICE_ELITE_REAL);
        advertised.add(standardService);
        // The hardware revision byte sits where this family keeps it in EEPROM
        int revisionAddress = name.toLowerCase(Locale.ROOT).startsWith("turno") ? 0x0327 : 0x0021;
        eeprom[revisionAddress] = (byte) Integer.parseInt(hardwareRevision);
    }

    public String currentName() {
        return inDfuMode ? "DfuTarg" : name;
    }

    /** The bootloader advertises one address above the application's, as Nordic's does. */
    public String currentAddress() {
        return inDfuMode ? String.format("%s%02X", address.substring(0, 15),
                (Integer.parseInt(address.substring(15), 16) + 1) & 0xFF) : address;
    }

    public boolean isPowered() {
        return powered;
    }

    public void setPowered(boolean on) {
        powered = on;
        if (!on) {
            dropLinks();
        }
    }

    public boolean isInDfuMode() {
        return inDfuMode;
    }

    /** Flags, the service UUID lists (16-bit and 128-bit) and the complete local name. */
    public byte[] scanRecord() {
        List<UUID> services = inDfuMode ? Arrays.asList(dfuService()) : advertised;
        ByteArrayOutputStream shorts = new ByteArrayOutputStream();
        ByteBuffer longs = ByteBuffer.allocate(16 * services.size()).order(ByteOrder.LITTLE_ENDIAN);
        for (UUID uuid : services) {
            long msb = uuid.getMostSignificantBits();
            if (uuid.getLeastSignificantBits() == 0x800000805f9b34fbL && (msb & 0xFFFF0000FFFFFFFFL) == 0x1000L) {
                shorts.write((int) (msb >>> 32));
                shorts.write((int) (msb >>> 40));
            } else {
                longs.putLong(uuid.getLeastSignificantBits()).putLong(msb);
            }
        }
        byte[] nameBytes = currentName().getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(2);
        record.write(0x01);
        record.write(0x06);
        if (shorts.size() > 0) {
            record.write(shorts.size() + 1);
            record.write(0x03);
            record.write(shorts.toByteArray(), 0, shorts.size());
        }
        if (longs.position() > 0) {
            record.write(longs.position() + 1);
            record.write(0x07);
            record.write(longs.array(), 0, longs.position());
        }
        record.write(nameBytes.length + 1);
        record.write(0x09);
        record.write(nameBytes, 0, nameBytes.length);
        return record.toByteArray();
    }

    private UUID dfuService() {
        return dfu == DFU_BUTTONLESS ? SECURE_DFU_SERVICE : BluetoothUtil.DFU_SERVICE_UUID;
    }

    /** A fresh copy of the GATT database of the running firmware, as one discovery finds it. */
    List<BluetoothGattService> services() {
        List<BluetoothGattService> services = new ArrayList<>();
        if (inDfuMode) {
            boolean secure = dfu == DFU_BUTTONLESS;
            services.add(service(dfuService(),
                    characteristic(secure ? SECURE_DFU_CONTROL_POINT : BluetoothUtil.DFU_WRITE_CHARACTERISTIC,
                            BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY),
                    characteristic(secure ? SECURE_DFU_PACKET : LEGACY_DFU_PACKET,
                            BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)));
            return services;
        }
        int read = BluetoothGattCharacteristic.PROPERTY_READ;
        int write = BluetoothGattCharacteristic.PROPERTY_WRITE;
        int notify = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        BluetoothGattService info = service(BluetoothUtil.DEVICE_INFORMATION_SERVICE,
                characteristic(BluetoothUtil.SERIAL_NUMBER_STRING_CHARACTERISTIC, read),
                characteristic(BluetoothUtil.FIRMWARE_REVISION_STRING_CHARACTERISTIC, read),
                characteristic(BluetoothUtil.SOFTWARE_REVISION_STRING_CHARACTERISTIC, read));
        if (hasHardwareRevisionString) {
            info.addCharacteristic(characteristic(BluetoothUtil.HARDWARE_REVISION_STRING_CHARACTERISTIC, read));
        }
        services.add(info);
        services.add(service(advertised.get(1)));
        services.add(service(BluetoothUtil.SERVICE_ELITE_REAL,
                characteristic(BluetoothUtil.ELITE_FOTA_WRITE, write),
                characteristic(BluetoothUtil.ELITE_FOTA_RESULT, read | notify),
                characteristic(BluetoothUtil.ELITE_EEPROM_WRITE, write),
                characteristic(BluetoothUtil.ELITE_EEPROM_READ, read),
                characteristic(BluetoothUtil.ELITE_EEPROM_RESULT, notify)));
        if (dfu == DFU_LEGACY) {
            services.add(service(BluetoothUtil.DFU_SERVICE_UUID,
                    characteristic(BluetoothUtil.DFU_WRITE_CHARACTERISTIC, write | notify),
                    characteristic(LEGACY_DFU_PACKET, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)));
        } else if (dfu == DFU_BUTTONLESS) {
            services.add(service(SECURE_DFU_SERVICE, characteristic(SECURE_DFU_BUTTONLESS,
                    write | BluetoothGattCharacteristic.PROPERTY_INDICATE)));
        }
        return services;
    }

    private static BluetoothGattService service(UUID uuid, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic characteristic : characteristics) {
            service.addCharacteristic(characteristic);
        }
        return service;
    }

    /** Notifying and indicating characteristics get their client configuration descriptor. */
    private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(BluetoothUtil.DESCRIPTOR_CLIENT_CHARACTERISTIC_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        return characteristic;
    }

    /** The value a read of the characteristic returns, or null when it cannot be read. */
    byte[] read(UUID uuid) {
        if (uuid.equals(BluetoothUtil.SERIAL_NUMBER_STRING_CHARACTERISTIC)) {
            return serialNumber.getBytes(StandardCharsets.UTF_8);
        } else if (uuid.equals(BluetoothUtil.FIRMWARE_REVISION_STRING_CHARACTERISTIC)) {
            return firmwareRevision.getBytes(StandardCharsets.UTF_8);
        } else if (uuid.equals(BluetoothUtil.SOFTWARE_REVISION_STRING_CHARACTERISTIC)) {
            return softwareRevision.getBytes(StandardCharsets.UTF_8);
        } else if (uuid.equals(BluetoothUtil.HARDWARE_REVISION_STRING_CHARACTERISTIC)) {
            return hardwareRevision.getBytes(StandardCharsets.UTF_8);
        } else if (uuid.equals(BluetoothUtil.ELITE_FOTA_RESULT)) {
            return new byte[]{fotaResult};
        } else if (uuid.equals(BluetoothUtil.ELITE_EEPROM_READ)) {
            return eepromRead.clone();
        }
        return null;
    }

    /** Acts on a value written to one of its characteristics. */
    void write(UUID uuid, byte[] value) {
        Log.d(TAG, currentName() + " got " + Arrays.toString(value) + " on " + uuid);
        if (inDfuMode || value.length == 0) {
            return;
        }
        if (uuid.equals(BluetoothUtil.ELITE_FOTA_WRITE)) {
            fota(value);
        } else if (uuid.equals(BluetoothUtil.ELITE_EEPROM_WRITE)) {
            eeprom(value);
        } else if ((uuid.equals(BluetoothUtil.DFU_WRITE_CHARACTERISTIC) || uuid.equals(SECURE_DFU_BUTTONLESS))
                && value[0] == 0x01) {
            // Start DFU: the application hands over to the bootloader
            restart(true);
        }
    }

    /**
     * FOTA: start 0x10 (16-bit size) or 0x11 (32-bit size); block 0x12 (address) or 0x13 (address
     * above 64K), then length, CRC and data; end 0x14. Each is answered with 0, or 255 when refused.
     */
    private void fota(byte[] value) {
        int command = value[0] & 0xFF;
        boolean accepted;
        if (command == 0x10 || command == 0x11) {
            accepted = value.length == (command == 0x10 ? 3 : 5);
            if (accepted) {
                fotaSize = command == 0x10 ? u16(value, 1) : u16(value, 1) | u16(value, 3) << 16;
                fotaReceived = 0;
                flash = new byte[flashSize];
                Arrays.fill(flash, (byte) 0xFF);
                accepted = fotaSize > 0 && fotaSize <= flashSize;
            }
        } else if ((command == 0x12 || command == 0x13) && flash != null && value.length > 7) {
            int blockAddress = u16(value, 1) + (command == 0x13 ? 0x10000 : 0);
            int length = u16(value, 3);
            accepted = length == value.length - 7 && blockAddress + length <= flashSize
                    && fotaReceived + length <= fotaSize && u16(value, 5) == blockCrc(value, 7, length);
            if (accepted) {
                System.arraycopy(value, 7, flash, blockAddress, length);
                fotaReceived += length;
            }
        } else if (command == 0x14 && flash != null) {
            accepted = fotaReceived == fotaSize;
            if (accepted) {
                // The image keeps its version at flash address 0 (16 bits, least significant byte first)
                int version = u16(flash, 0);
                if (version != 0xFFFF) {
                    firmwareRevision = Integer.toString(version);
                }
                restart(false);
            }
            flash = null;
        } else {
            accepted = false;
        }
        fotaResult = (byte) (accepted ? 0 : 255);
        notifyResult(BluetoothUtil.ELITE_FOTA_RESULT, fotaResult);
    }

    /**
     * The block CRC that the app's Firmware sends: polynomial 0x6c49, least significant bit first,
     * each step a 16-bit right rotation (the low bit comes back at the top).
     */
    static int blockCrc(byte[] data, int offset, int length) {
        int crc = 0;
        for (int i = offset; i < offset + length; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1 | 0x8000) ^ 0x6C49 : crc >>> 1;
            }
        }
        return crc;
    }

    /**
     * EEPROM: read 0x02 and write 0x03, each with 16-bit address and length; a write carries its
     * data. A read answers 2 and leaves the request and the data in EEPROM read, a write answers 3;
     * anything malformed or out of range answers 255.
     */
    private void eeprom(byte[] value) {
        int command = value[0] & 0xFF;
        int start = value.length >= 5 ? u16(value, 1) : -1;
        int length = value.length >= 5 ? u16(value, 3) : -1;
        int result = 255;
        if (start >= 0 && length > 0 && start + length <= eeprom.length) {
            if (command == 0x02 && value.length == 5) {
                eepromRead = Arrays.copyOf(value, 5 + length);
                System.arraycopy(eeprom, start, eepromRead, 5, length);
                result = 2;
            } else if (command == 0x03 && value.length == 5 + length) {
                System.arraycopy(value, 5, eeprom, start, length);
                result = 3;
            }
        }
        notifyResult(BluetoothUtil.ELITE_EEPROM_RESULT, (byte) result);
    }

    private void notifyResult(UUID uuid, byte result) {
        if (answering) {
            for (TrainerGatt gatt : new ArrayList<>(connections)) {
                gatt.notifyChanged(uuid, new byte[]{result});
            }
        }
    }

    /** Resets into the bootloader (DfuTarg) or the application: the links drop, it advertises again. */
    void restart(final boolean bootloader) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dropLinks();
                inDfuMode = bootloader;
                Log.d(TAG, name + " restarted as " + currentName() + " at " + currentAddress());
            }
        }, RESTART_DELAY);
    }

    private void dropLinks() {
        for (TrainerGatt gatt : new ArrayList<>(connections)) {
            gatt.linkLost();
        }
    }

    private static int u16(byte[] value, int offset) {
        return (value[offset] & 0xFF) | (value[offset + 1] & 0xFF) << 8;
    }
}
