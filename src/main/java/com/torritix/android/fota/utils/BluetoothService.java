/*
 * Wraps one Android BLE GATT connection in a bound service. Clients get the instance through
 * LocalBinder, call its read and write methods, and receive results as local broadcasts that use
 * the ACTION_ constants and EXTRA_DATA. The GATT handle is a static field shared by all instances.
 * Multi-step operations (DFU and buttonless DFU start, FOTA start, hardware revision via EEPROM,
 * first EEPROM page) first write a notification descriptor and set a flag; onDescriptorWrite then
 * clears the flag and sends the follow-up command, sometimes after a delay on the main looper. The
 * block-write and FOTA-end methods need an adapter that only the DFU, buttonless DFU, FOTA-start
 * and EEPROM page paths fetch.
 */
package com.torritix.android.fota.utils;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Most read and write methods below call bluetoothGatt.getService without a null check, so they
 * are meant to run only after a connection exists and ACTION_GATT_SERVICES_DISCOVERED has been
 * broadcast.
 */
public class BluetoothService extends Service{
    /**
     * Returned from onBind, so bound clients reach this very instance through
     * LocalBinder.getService.
     */
    private final IBinder mBinder = new LocalBinder();
    /**
     * Assigned in onCreate and used for every broadcast this service sends; LocalBroadcastManager
     * delivers them only inside the app process.
     */
    private LocalBroadcastManager manager;
    public boolean updating = false;

    private static final String TAG = BluetoothService.class.getSimpleName();

    public final static String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_CONNECTING = "com.example.bluetooth.le.ACTION_GATT_CONNECTING";
    public final static String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_FIRMWARE_VERSION = "com.example.bluetooth.le.ACTION_FIRMWARE_VERSION";
    public final static String ACTION_SERIAL_NUMBER = "com.example.bluetooth.le.ACTION_SERIAL_NUMBER";
    public final static String ACTION_HARDWARE_REVISION = "com.example.bluetooth.le.ACTION_HARDWARE_REVISION";
    public final static String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    public final static String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";
    public final static String ACTION_NOTIFY_FOTA_RESULT = "com.example.bluetooth.le.ACTION_NOTIFY_FOTA_RESULT";
    public final static String ACTION_NOTIFY_EEPROM_RESULT = "com.example.bluetooth.le.ACTION_NOTIFY_EEPROM_RESULT";


    /**
     * Static, so one GATT handle is shared by all instances of the service. The connection
     * callback fills it on first connect when it is null, setBluetoothGatt replaces it, and
     * onDestroy closes it.
     */
    private static BluetoothGatt bluetoothGatt = null;
    /**
     * Fetched from the system BluetoothManager by the DFU, buttonless DFU, EEPROM page and FOTA
     * start paths. WriteCharacteristicFOTAEnd and WriteCharacteristicBlockFirmware only read it
     * and return early while it is still null.
     */
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Pending-step flags: each is set by the method that writes a notification descriptor and
     * cleared by onDescriptorWrite when it sends the matching follow-up command. onDescriptorWrite
     * checks them in a fixed order (DFU, buttonless DFU, hardware revision, FOTA, EEPROM page) and
     * acts only on the first one set.
     */
    private boolean dfuUpdateStarted;
    private boolean buttonlessDfuUpdateStarted;
    private boolean fotaUpdateStarted;
    /**
     * Chooses between the five-byte and the three-byte FOTA start command; it is copied from
     * WriteCharacteristicFOTAStart's argument and reset once the command has been written.
     */
    private boolean fotaUpdateStartedNewCommand;
    private boolean hardwareRevisionReadStarted;
    /**
     * Image length carried in the FOTA start command. It is zeroed once that command has been
     * written and left unchanged when WriteCharacteristicFOTAStart receives a null size.
     */
    private int firmwareSize;
    /**
     * The page handed to the first writeEepromPage call, kept as a reference to the caller's list
     * until onDescriptorWrite copies it into a byte array. Any change the caller makes to that
     * list before then is what gets sent.
     */
    private List<Byte> eepromPageData;
    /**
     * True until the first writeEepromPage call. While it is true, the next call enables EEPROM
     * result notifications instead of writing directly; clearFirstEepromPageRequest sets it back
     * to true.
     */
    private boolean firstEepromPageRequest = true;
    private boolean eepromPageWriteStarted = false;

    public BluetoothGatt getBluetoothGatt() {return bluetoothGatt;}

    /**
     * Writes the static field through this, so the new handle is seen by every instance and by the
     * callback.
     */
    public void setBluetoothGatt(BluetoothGatt gatt) {
        this.bluetoothGatt = gatt;
    }

    /**
     * Looks only in the Device Information service. It returns false when there is no handle, when
     * that service is absent, or when the characteristic is missing from it.
     */
    public boolean hasCharacteristic(UUID uiid){
        if(this.bluetoothGatt == null){
            return false;
        }
        BluetoothGattService deviceService = bluetoothGatt.getService(BluetoothUtil.DEVICE_INFORMATION_SERVICE);
        return (deviceService != null && deviceService.getCharacteristic(uiid) != null);
    }
    /**
     * True when the discovered services include RIZER_BUTTONLESS_DFU_SERVICE; no characteristic
     * inside it is checked.
     */
    public boolean isRizer(){
        if(this.bluetoothGatt == null){
            return false;
        }
        BluetoothGattService rizerService = bluetoothGatt.getService(BluetoothUtil.RIZER_BUTTONLESS_DFU_SERVICE);
        return rizerService != null;
    }
    /**
     * Same lookup as hasCharacteristic but in SERVICE_ELITE_REAL, logging which case applied. An
     * absent service and an absent characteristic both return false.
     */
    public boolean hasCharacteristicServiceELITE(UUID uiid){
        if(this.bluetoothGatt == null){
            return false;
        }
        BluetoothGattService service = bluetoothGatt.getService(BluetoothUtil.SERVICE_ELITE_REAL);
        if(service == null){
            logger.d(TAG,"Servizio ELITE Real non presente");
            return false;
        }
        else{
            if(service.getCharacteristic(uiid) != null) {
                logger.d(TAG,"Caratteristica con UUID : " + uiid + " presente");
                return true;
            }
            else {
                logger.d(TAG, "Caratteristica con UUID : " + uiid + " non presente");
                return false;
            }
        }
    }

    /**
     * Checks for the characteristic inside DFU_SERVICE_UUID. A missing service and a missing
     * characteristic produce the same log line and the same false result.
     */
    public boolean hasCharacteristicSeviceDFU(UUID uiid){
        if(this.bluetoothGatt == null){
            return false;
        }
        BluetoothGattService service = bluetoothGatt.getService(BluetoothUtil.DFU_SERVICE_UUID);
        if(service != null && service.getCharacteristic(uiid) != null) {
            logger.d(TAG,"Caratteristica con UUID : " + uiid + " presente");
            return true;
        }
        else {
            logger.d(TAG, "Caratteristica con UUID : " + uiid + " non presente");
            return false;
        }
    }
    /**
     * The service and characteristic UUIDs are taken from BluetoothUtil's getters on each call.
     * This is the same pair that WriteCharacteristicButtonlessDFUStart and
     * sendStartButtonlessDFUCommand use.
     */
    public boolean hasCharacteristicSeviceButtonlessDFU(){
        if(this.bluetoothGatt == null){
            return false;
        }
        UUID characteristicUUID = BluetoothUtil.getButtonlessDfuCharacteristic();
        BluetoothGattService service = bluetoothGatt.getService(BluetoothUtil.getButtonlessDfuService());
        if(service != null && service.getCharacteristic(characteristicUUID) != null) {
            logger.d(TAG,"Caratteristica con UUID : " + characteristicUUID + " presente");
            return true;
        }
        else {
            logger.d(TAG, "Caratteristica con UUID : " + characteristicUUID + " non presente");
            return false;
        }
    }

    /**
     * Although declared after the methods above, it is initialised with the instance before any
     * method runs and before gattCallback, which uses it. onCreate opens it and onDestroy closes
     * it.
     */
    private final TransactionLogger logger = new TransactionLogger();

    /**
     * Public so that the code opening the connection can pass it as the callback; this class makes
     * no connect call itself. The callbacks turn GATT events into local broadcasts and drive the
     * second step of the descriptor-write flows.
     */
    public final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        // The three checks are independent ifs on newState. STATE_DISCONNECTING sends nothing, and
        // status is only passed to super, so listeners cannot tell a failed disconnect from a
        // clean one.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            logger.d(TAG, "--------------callback-----------------");
            super.onConnectionStateChange(gatt, status, newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                logger.d(TAG, "connected............");

                // Keep the connected gatt if none was set yet
                if(bluetoothGatt == null){
                    logger.d(TAG, "wtf? ............");
                    bluetoothGatt = gatt;
                }

                // bluetoothGatt is filled before this broadcast, so receivers that call back into
                // the service already see a non-null handle.
                Intent intent = new Intent();
                intent.setAction(ACTION_GATT_CONNECTED);
                manager.sendBroadcast(intent);
            }
            if (newState == BluetoothProfile.STATE_CONNECTING) {
                logger.d(TAG, "connecting............");
                Intent intent = new Intent();
                intent.setAction(ACTION_GATT_CONNECTING);
                manager.sendBroadcast(intent);
            }
            // Nothing is reset here: bluetoothGatt and the pending-step flags keep their values
            // after a disconnect.
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                logger.d(TAG, "disconnected............");
                Intent intent = new Intent();
                intent.setAction(ACTION_GATT_DISCONNECTED);
                manager.sendBroadcast(intent);
            }
        }

        // Only a successful discovery is broadcast. On failure the status is logged and receivers
        // get no broadcast at all.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            if (status == gatt.GATT_SUCCESS) {
                logger.d(TAG, "--------if onservicesDiscovered-----");
                Intent intent = new Intent();
                intent.setAction(ACTION_GATT_SERVICES_DISCOVERED);
                manager.sendBroadcast(intent);
            } else {
                logger.d(TAG, "--------STATUS : " + status);
            }
        }

        // Each successful read is matched by UUID and re-broadcast. Reads whose status is not
        // GATT_SUCCESS are dropped without any broadcast.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            logger.d(TAG, "---------------onCharacteristicRead--------------");
            if (status == BluetoothGatt.GATT_SUCCESS) {
                logger.d(TAG, "--------if onCharacteristicRead-----");
                logger.d(TAG, "CARATTERISTICA : " + characteristic.getUuid());
                if (characteristic.getUuid().equals(BluetoothUtil.FIRMWARE_REVISION_STRING_CHARACTERISTIC)) {
                    Intent intent = new Intent();
                    intent.setAction(ACTION_FIRMWARE_VERSION);
                    intent.putExtra(EXTRA_DATA, characteristic.getStringValue(0));
                    // MC is true for the firmware revision string and false for the software
                    // revision string below. Both arrive under ACTION_FIRMWARE_VERSION, so
                    // receivers tell them apart by this extra.
                    intent.putExtra("MC", true);
                    manager.sendBroadcast(intent);
                }
                if (characteristic.getUuid().equals(BluetoothUtil.SERIAL_NUMBER_STRING_CHARACTERISTIC)) {
                    Intent intent = new Intent();
                    intent.setAction(ACTION_SERIAL_NUMBER);
                    intent.putExtra(EXTRA_DATA, characteristic.getStringValue(0));
                    manager.sendBroadcast(intent);
                    // Reading the serial number also turns on ELITE_FOTA_RESULT notifications by
                    // writing into that characteristic's first descriptor. No pending-step flag is
                    // set, so onDescriptorWrite sends nothing afterwards.
                    BluetoothGattCharacteristic resultEliteNotify = bluetoothGatt.getService(BluetoothUtil.SERVICE_ELITE_REAL).getCharacteristic(BluetoothUtil.ELITE_FOTA_RESULT);
                    bluetoothGatt.setCharacteristicNotification(resultEliteNotify, true);
                    BluetoothGattDescriptor descriptor = resultEliteNotify.getDescriptors().get(0);
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    bluetoothGatt.writeDescriptor(descriptor);

                }
                // Only logged; nothing is broadcast for a direct read of the FOTA result.
                if (characteristic.getUuid().equals(BluetoothUtil.ELITE_FOTA_RESULT)) {
                    logger.e(TAG, "LETTURA FOTA RESULT");
                    String value = characteristic.getStringValue(0);
                    logger.e(TAG, "RESULT " + value);
                }
                if (characteristic.getUuid().equals(BluetoothUtil.ELITE_EEPROM_READ)) {
                    // Takes the single unsigned byte at offset 5. getIntValue returns null when
                    // the value is shorter than six bytes, which leads to the else branch. A byte
                    // 0x0C there is broadcast as the string "12" under ACTION_HARDWARE_REVISION.
                    Integer value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 5);
                    if (value != null) {
                        String eepromNumber = value.toString();
                        Intent intent = new Intent();
                        intent.setAction(ACTION_HARDWARE_REVISION);
                        intent.putExtra(EXTRA_DATA, eepromNumber);
                        manager.sendBroadcast(intent);
                    } else {
                        logger.w(TAG, "Value not found in EEPROM READ");
                    }
                }
                // Uses the same action as the EEPROM-read branch above, so receivers get a
                // hardware revision from either source without knowing which one produced it.
                if (characteristic.getUuid().equals(BluetoothUtil.HARDWARE_REVISION_STRING_CHARACTERISTIC)) {
                    String value = characteristic.getStringValue(0);
                    Intent intent = new Intent();
                    intent.setAction(ACTION_HARDWARE_REVISION);
                    intent.putExtra(EXTRA_DATA, value);
                    manager.sendBroadcast(intent);
                }
                if (characteristic.getUuid().equals(BluetoothUtil.SOFTWARE_REVISION_STRING_CHARACTERISTIC)) {
                    Intent intent = new Intent();
                    intent.setAction(ACTION_FIRMWARE_VERSION);
                    intent.putExtra(EXTRA_DATA, characteristic.getStringValue(0));
                    intent.putExtra("MC", false);
                    manager.sendBroadcast(intent);

                }
            }
        }

        // The first byte of each notification is read as unsigned and forwarded as an int extra,
        // not a string, under one action per characteristic. Notifications from other UUIDs are
        // ignored.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            logger.d(TAG, "onCharacteristicChanged");

            UUID characteristicUuid = characteristic.getUuid();

            if(characteristicUuid.equals(BluetoothUtil.ELITE_FOTA_RESULT)){
                // FORMAT_UINT8 keeps the byte unsigned, so 0xFF arrives as 255, not -1.
                int value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                logger.d(TAG, "FOTA RESULT VALUE: " + value);
                Intent intent = new Intent();
                intent.setAction(ACTION_NOTIFY_FOTA_RESULT);
                intent.putExtra(EXTRA_DATA, value);
                manager.sendBroadcast(intent);
            }
            if(characteristicUuid.equals(BluetoothUtil.ELITE_EEPROM_RESULT)){
                int value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                logger.d(TAG, "EEPROM RESULT VALUE : " + value);
                Intent intent = new Intent();
                intent.setAction(ACTION_NOTIFY_EEPROM_RESULT);
                intent.putExtra(EXTRA_DATA, value);
                manager.sendBroadcast(intent);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            logger.d(TAG, "onCharacteristicWrite called with status " + status);
            // Nothing is read here: the FOTA result arrives as a notification, and a read would keep
            // the link busy for the caller's next write.
        }

        // Second half of each flagged flow: the flow enables notifications with a descriptor write
        // and sets a flag, and this callback sends the command once that write has succeeded.
        // Android's GATT client runs one operation at a time, so waiting here keeps the command
        // from colliding with the descriptor write. A failed write, or a success on any descriptor
        // other than the client configuration one, leaves the flag set.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            logger.d(TAG, "------> onDescriptorWrite called with status " + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                UUID descriptorUuid = descriptor.getUuid();

                // WriteCharacteristicFOTAStart writes the characteristic's first descriptor
                // instead of looking it up by UUID, so its start command only goes out when that
                // first descriptor is the client configuration descriptor.
                if (descriptorUuid.equals(BluetoothUtil.DESCRIPTOR_CLIENT_CHARACTERISTIC_CONFIG)) {
                    // Flags are checked in this fixed order and only the first one set is handled.
                    // A second pending flag waits for another successful descriptor write.
                    if (dfuUpdateStarted) {
                        sendStartDFUCommand();
                        dfuUpdateStarted = false;
                    } else if (buttonlessDfuUpdateStarted) {
                        sendStartButtonlessDFUCommand();
                        buttonlessDfuUpdateStarted = false;
                    } else if (hardwareRevisionReadStarted) {
                        // Cleared before the delayed write is posted, so one descriptor write
                        // schedules one EEPROM request; the request runs seven seconds later on
                        // the main looper.
                        hardwareRevisionReadStarted = false;
                        //EEPROM
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            // Runs on the main thread. It looks the service up again when it runs
                            // and gives up with a warning if the service is absent.
                            @Override
                            public void run() {
                                BluetoothGattService eliteService = gatt.getService(BluetoothUtil.SERVICE_ELITE_REAL);
                                if(eliteService == null){
                                    logger.w(TAG, "Bluetooth service not found!");
                                    return;
                                }
                                BluetoothGattCharacteristic eepromCharacteristic = eliteService.getCharacteristic(BluetoothUtil.ELITE_EEPROM_WRITE);
                                BluetoothDevice device = null;
                                if(gatt != null){
                                    device = gatt.getDevice();
                                }
                                // An unknown or null device name becomes empty, which matches
                                // neither prefix below and keeps the default payload.
                                String deviceName = "";
                                if(device != null && device.getName() != null){
                                    deviceName = device.getName();
                                }
                                byte[] data = new byte[]{0x02, (byte) 0x21, 0x00, 0x01, 0x00};
                                // Names are lowercased with Locale.ROOT, so "Turno-1" and "MISURO"
                                // both select the second payload whatever the phone's language
                                // settings.
                                if(deviceName.toLowerCase(Locale.ROOT).startsWith("misuro") || deviceName.toLowerCase(Locale.ROOT).startsWith("turno")){
                                    data = new byte[]{0x02, (byte)0x27, 0x03, 0x01, 0x00};
                                }
                                eepromCharacteristic.setValue(data);
                                logger.w(TAG, "---> Write richiesta lettura EEPROM");
                                if (bluetoothGatt != null) {
                                    bluetoothGatt.writeCharacteristic(eepromCharacteristic);
                                }
                            }
                        }, 7000);
                    } else if (fotaUpdateStarted) {
                        // Runs after WriteCharacteristicFOTAStart's descriptor write. The adapter
                        // is fetched here, which is what later lets
                        // WriteCharacteristicBlockFirmware and WriteCharacteristicFOTAEnd pass
                        // their checks.
                        BluetoothGattCharacteristic fotaWriteCharacteristic = bluetoothGatt.getService(BluetoothUtil.SERVICE_ELITE_REAL).getCharacteristic(BluetoothUtil.ELITE_FOTA_WRITE);
                        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                        mBluetoothAdapter = bluetoothManager.getAdapter();

                        if (mBluetoothAdapter == null || bluetoothGatt == null) {
                            logger.w(TAG, "BluetoothAdapter not initialized");
                            return;
                        } else {
                            if (fotaUpdateStartedNewCommand) {
                                // The size is split little-endian, lowest byte first, and each
                                // cast cuts a value to 8 bits. For 70000 (0x011170): 70000 % 256 =
                                // 112 gives 0x70, 70000 / 256 = 273 gives 0x11, 70000 / 65536 = 1
                                // gives 0x01, and 70000 / 16777216 = 0 gives 0x00.
                                byte[] data = new byte[]{0x11, (byte) (firmwareSize % 256), (byte) (firmwareSize / 256), (byte) (firmwareSize / 65536), (byte) (firmwareSize / (256 * 65536))};
                                fotaWriteCharacteristic.setValue(data);
                            } else {
                                // The three-byte form sends only the two lowest bytes of the size,
                                // so it describes sizes from 0 to 65535 exactly; 1000 becomes
                                // 0x10, 0xE8, 0x03.
                                byte[] data = new byte[]{0x10, (byte) (firmwareSize % 256), (byte) (firmwareSize / 256)};
                                fotaWriteCharacteristic.setValue(data);
                            }
                            bluetoothGatt.writeCharacteristic(fotaWriteCharacteristic);
                            logger.e(TAG, "Inviato FOTA Start Command");
                            // The size and both flags are reset only after the write is queued, so
                            // a later unrelated descriptor write does not resend the start
                            // command.
                            firmwareSize = 0;
                            fotaUpdateStarted = false;
                            fotaUpdateStartedNewCommand = false;
                        }
                    } else if(eepromPageWriteStarted){
                        // Cleared first so the page is sent once. The stored Byte list is unboxed
                        // element by element into a byte array and written to ELITE_EEPROM_WRITE.
                        eepromPageWriteStarted = false;
                        logger.d(TAG, "------> Sending EEPROM write page");
                        BluetoothGattCharacteristic eepromPageWriteCharacteristic = bluetoothGatt.getService(BluetoothUtil.SERVICE_ELITE_REAL).getCharacteristic(BluetoothUtil.ELITE_EEPROM_WRITE);
                        byte[] pageData = new byte[eepromPageData.size()];
                        for(int i=0;i< eepromPageData.size();i++){
                            pageData[i] = eepromPageData.get(i);
                        }
                        eepromPageWriteCharacteristic.setValue(pageData);
                        String pageDataString = getReadableByteArray(pageData);
                        bluetoothGatt.writeCharacteristic(eepromPageWriteCharacteristic);
                        logger.w(TAG, "------> Write EEPROM page " + pageDataString);
                    }
                }
            }

        }
    };

    /**
     * The result comes back through onCharacteristicRead as ACTION_FIRMWARE_VERSION with MC set to
     * true.
     */
    public void readCharacteristicFirmware(){
        BluetoothGattCharacteristic firmwareCharacteristic = bluetoothGatt.getService(BluetoothUtil.DEVICE_INFORMATION_SERVICE).getCharacteristic(BluetoothUtil.FIRMWARE_REVISION_STRING_CHARACTERISTIC);
        bluetoothGatt.readCharacteristic(firmwareCharacteristic);
    }

    /**
     * The result comes back as ACTION_SERIAL_NUMBER, and that callback then turns on FOTA result
     * notifications.
     */
    public void readCharacteristicSerialNumber(){
        BluetoothGattCharacteristic serialNumberCharacteristic = bluetoothGatt.getService(BluetoothUtil.DEVICE_INFORMATION_SERVICE).getCharacteristic(BluetoothUtil.SERIAL_NUMBER_STRING_CHARACTERISTIC);
        bluetoothGatt.readCharacteristic(serialNumberCharacteristic);
    }

    /**
     * The response is broadcast from onCharacteristicRead as ACTION_HARDWARE_REVISION, built from
     * byte 5 of the value. Without SERVICE_ELITE_REAL only a warning is logged.
     */
    public void readCharacteristicEEPROMRead() {
        BluetoothGattService eliteService = bluetoothGatt.getService(BluetoothUtil.SERVICE_ELITE_REAL);
        if(eliteService != null) {
            BluetoothGattCharacteristic EEPromReadCharacteristic = eliteService.getCharacteristic(BluetoothUtil.ELITE_EEPROM_READ);
            bluetoothGatt.readCharacteristic(EEPromReadCharacteristic);
        } else {
            logger.w(TAG, "---> Elite service not found");
        }
    }

    /**
     * Answers with ACTION_FIRMWARE_VERSION and MC false in one of two ways: from the read callback
     * when the characteristic exists, or immediately here with an empty string when it does not. A
     * device without the characteristic therefore still gets an answer.
     */
    public void readCharacteristicSoftwareRevision(){
        BluetoothGattCharacteristic softwareRevisionCharacteristic = bluetoothGatt.getService(BluetoothUtil.DEVICE_INFORMATION_SERVICE).getCharacteristic(BluetoothUtil.SOFTWARE_REVISION_STRING_CHARACTERISTIC);
        if(softwareRevisionCharacteristic != null) {
            bluetoothGatt.readCharacteristic(softwareRevisionCharacteristic);
        }
        else{
            Intent intent = new Intent();
            intent.setAction(ACTION_FIRMWARE_VERSION);
            intent.putExtra(EXTRA_DATA, "");
            intent.putExtra("MC", false);
            manager.sendBroadcast(intent);
        }
    }

    /**
     * Chooses the source of the hardware revision. It reads the Device Information string directly
     * when that string is present, unless the device name starts with "turno" (case-insensitive).
     * Otherwise it uses the EEPROM path: it enables ELITE_EEPROM_RESULT notifications, and
     * onDescriptorWrite sends the EEPROM request seven seconds later.
     */
    public void startReadHardwareRevision(){
        BluetoothGattService deviceInformationService = bluetoothGatt.getService(BluetoothUtil.DEVICE_INFORMATION_SERVICE);
        BluetoothGattCharacteristic hardwareRevisionCharacteristic = null;
        if(deviceInformationService != null) {
            hardwareRevisionCharacteristic = deviceInformationService.getCharacteristic(BluetoothUtil.HARDWARE_REVISION_STRING_CHARACTERISTIC);
        }
        BluetoothDevice device = null;
        if(bluetoothGatt != null){
            device = bluetoothGatt.getDevice();
        }
        String deviceName = "";
        if(device != null && device.getName() != null){
            deviceName = device.getName();
        }
        boolean hpConnected = deviceName.toLowerCase(Locale.ROOT).startsWith("turno");
        if(hardwareRevisionCharacteristic != null && !hpConnected) {
            bluetoothGatt.readCharacteristic(hardwareRevisionCharacteristic);
        }
        else {
            // Request the revision through the EEPROM result notification
            BluetoothGattService eliteService = bluetoothGatt.getService(BluetoothUtil.SERVICE_ELITE_REAL);
            BluetoothGattCharacteristic eepromResultCharacteristic = null;
            if(eliteService != null){
                eepromResultCharacteristic = eliteService.getCharacteristic(BluetoothUtil.ELITE_EEPROM_RESULT);
            }
            // When neither the string nor the EEPROM result characteristic is available, nothing
            // is sent and no broadcast follows.
            if (eepromResultCharacteristic != null) {
                // setCharacteristicNotification only turns on local delivery. Writing
                // ENABLE_NOTIFICATION_VALUE into the client configuration descriptor is what asks
                // the device to send notifications.
                bluetoothGatt.setCharacteristicNotification(eepromResultCharacteristic, true);
                BluetoothGattDescriptor descriptor = eepromResultCharacteristic.getDescriptor(BluetoothUtil.DESCRIPTOR_CLIENT_CHARACTERISTIC_CONFIG);
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                bluetoothGatt.writeDescriptor(descriptor);
                hardwareRevisionReadStarted = true;

            }
        }
    }

    /**
     * Makes the next writeEepromPage call go through the notification-enable step again and park
     * its page for onDescriptorWrite.
     */
    public void clearFirstEepromPageRequest() {
        logger.d(TAG, "------> Cleared first EEPROM page request");
        firstEepromPageRequest = true;
    }

    /**
     * Results arrive in onServicesDiscovered. With no handle the call does nothing and no
     * broadcast follows.
     */
    public void discover() {
        if(bluetoothGatt != null) {
            bluetoothGatt.discoverServices();
        }
    }

    /**
     * Logs every discovered service with its characteristics and their descriptors; it changes no
     * state.
     */
    public void stampa() {
        logger.d(TAG, "-------------------------------------");
        for (int i = 0; i < bluetoothGatt.getServices().size(); i++) {
            logger.d(TAG, "-------------------------------------------------------------------");
            BluetoothGattService service = bluetoothGatt.getServices().get(i);
            logger.d(TAG, "SERVIZIO " + i + " UUID : " + service.getUuid());
            logger.d(TAG, "SERVIZIO " + i + " CHARACTERISTICS : " + service.getCharacteristics().size());
            for (int j = 0; j < service.getCharacteristics().size(); j++) {
                BluetoothGattCharacteristic characteristic = service.getCharacteristics().get(j);
                UUID charUuid = characteristic.getUuid();

                logger.d(TAG, "CARATTERISTICA " + j + " UUID : " + charUuid + " DESC : " + characteristic.getDescriptors());
                for (int k = 0; k < characteristic.getDescriptors().size(); k++) {
                    BluetoothGattDescriptor descriptor = characteristic.getDescriptors().get(k);
                    logger.d(TAG, "DESCRIPTOR " + k + " UUID : " + descriptor.getUuid());
                }
            }
        }
    }

    /**
     * Formats bytes as unsigned two-digit hex in brackets: {0x0A, (byte)0xFF} gives "{[0x0a]
     * [0xff]}". Null and empty arrays both give "{}".
     */
    private static String getReadableByteArray(byte[] data) {
        StringBuilder builder = new StringBuilder("{");
        if(data != null) {
            for (int i = 0; i < data.length; i++) {
                builder.append("[");
                int number = data[i];
                // Java bytes are signed, so -1 is lifted to 255 before formatting; this prints
                // 0xff instead of the sign-extended ffffffff.
                if(number < 0) {
                    number += 256;
                }
                builder.append(String.format("0x%02x", number));
                builder.append("]");
                if(i < data.length - 1) {
                    builder.append(" ");
                }
            }
        }
        return builder.append("}").toString();
    }

    /**
     * First step of FOTA: enables ELITE_FOTA_RESULT notifications and records the size and command
     * form. The start command itself goes out from onDescriptorWrite. A null size keeps the
     * previously stored firmwareSize.
     */
    public void WriteCharacteristicFOTAStart(Integer size, boolean newFotaCommand) {
        BluetoothGattCharacteristic notifyEliteFOTA = bluetoothGatt.getService(BluetoothUtil.SERVICE_ELITE_REAL).getCharacteristic(BluetoothUtil.ELITE_FOTA_RESULT);
        bluetoothGatt.setCharacteristicNotification(notifyEliteFOTA, true);
        // Takes the first descriptor by position, not by UUID; onDescriptorWrite only continues if
        // that descriptor carries the client configuration UUID.
        BluetoothGattDescriptor descriptor = notifyEliteFOTA.getDescriptors().get(0);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        bluetoothGatt.writeDescriptor(descriptor);
        fotaUpdateStarted = true;
        fotaUpdateStartedNewCommand = newFotaCommand;
        if(size != null) {
            firmwareSize = size;
        }
    }

    /**
     * Sends the single-byte end command. It returns early unless mBluetoothAdapter was fetched by
     * an earlier path, such as the FOTA start step in onDescriptorWrite.
     */
    public void WriteCharacteristicFOTAEnd() {
        if (mBluetoothAdapter == null || bluetoothGatt == null) {
            logger.w(TAG, "BluetoothAdapter not initialized");
            return;
        } else {
            BluetoothGattCharacteristic fotaWriteCharacteristic = bluetoothGatt.getService(BluetoothUtil.SERVICE_ELITE_REAL).getCharacteristic(BluetoothUtil.ELITE_FOTA_WRITE);
            byte[] data = new byte[]{0x14};
            fotaWriteCharacteristic.setValue(data);
            bluetoothGatt.writeCharacteristic(fotaWriteCharacteristic);
            logger.w(TAG, "Inviato FOTA End Command");
        }
    }

    /**
     * Lets a caller set or clear the DFU flag that onDescriptorWrite checks first. Clearing it
     * before the descriptor callback stops the DFU start command from being sent.
     */
    public void setDfuUpdateStarted(boolean updateStarted) {
        dfuUpdateStarted = updateStarted;
    }

    /**
     * First step of DFU: returns quietly when there is no handle or no DFU service, otherwise
     * enables notifications on DFU_WRITE_CHARACTERISTIC. onDescriptorWrite then calls
     * sendStartDFUCommand.
     */
    public void WriteCharacteristicDFUStart() {
        if (bluetoothGatt == null) {
            return;
        }

        BluetoothGattService dfuService = bluetoothGatt.getService(BluetoothUtil.DFU_SERVICE_UUID);
        if (dfuService == null) {
            return;
        }

        BluetoothGattCharacteristic dfuWriteCharacteristic = dfuService.getCharacteristic(BluetoothUtil.DFU_WRITE_CHARACTERISTIC);

        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            mBluetoothAdapter = bluetoothManager.getAdapter();
        }

        if (mBluetoothAdapter == null) {
            logger.w(TAG, "BluetoothAdapter not initialized");
            return;
        } else {
            dfuUpdateStarted = true;
            bluetoothGatt.setCharacteristicNotification(dfuWriteCharacteristic, true);
            BluetoothGattDescriptor descriptor = dfuWriteCharacteristic.getDescriptor(BluetoothUtil.DESCRIPTOR_CLIENT_CHARACTERISTIC_CONFIG);
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                bluetoothGatt.writeDescriptor(descriptor);
                logger.d(TAG, "Notification requested for DFU_WRITE_CHARACTERISTIC");
            }
        }
    }

    /**
     * Buttonless variant: prefers indications when the characteristic supports them and falls back
     * to notifications. When it supports neither, no descriptor is written, so this call never
     * leads to the start command.
     */
    public void WriteCharacteristicButtonlessDFUStart() {
        if (bluetoothGatt == null) {
            return;
        }

        UUID dfuServiceUUID = BluetoothUtil.getButtonlessDfuService();
        UUID dfuWriteCharacteristicUUID = BluetoothUtil.getButtonlessDfuCharacteristic();

        BluetoothGattService dfuService = bluetoothGatt.getService(dfuServiceUUID);
        BluetoothGattCharacteristic dfuWriteCharacteristic = dfuService.getCharacteristic(dfuWriteCharacteristicUUID);

        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        if (mBluetoothAdapter == null || bluetoothGatt == null) {
            logger.w(TAG, "BluetoothAdapter not initialized");
            return;
        } else {
            buttonlessDfuUpdateStarted = true;
            // The properties value is a bit mask. A characteristic with both PROPERTY_INDICATE and
            // PROPERTY_NOTIFY set takes the indication branch.
            int properties = dfuWriteCharacteristic.getProperties();
            boolean canNotify = (properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0;
            boolean canIndicate = (properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0;
            if (canIndicate) {
                bluetoothGatt.setCharacteristicNotification(dfuWriteCharacteristic, true);
                BluetoothGattDescriptor descriptor = dfuWriteCharacteristic.getDescriptor(BluetoothUtil.DESCRIPTOR_CLIENT_CHARACTERISTIC_CONFIG);
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                bluetoothGatt.writeDescriptor(descriptor);
                logger.d(TAG, "Indication requested for DFU_WRITE_CHARACTERISTIC");
            } else if (canNotify) {
                bluetoothGatt.setCharacteristicNotification(dfuWriteCharacteristic, true);
                BluetoothGattDescriptor descriptor = dfuWriteCharacteristic.getDescriptor(BluetoothUtil.DESCRIPTOR_CLIENT_CHARACTERISTIC_CONFIG);
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                bluetoothGatt.writeDescriptor(descriptor);
                logger.d(TAG, "Notification requested for DFU_WRITE_CHARACTERISTIC");
            }
        }
    }

    /**
     * Writes the two-byte start payload to DFU_WRITE_CHARACTERISTIC 250 ms after the descriptor
     * write, on the main looper rather than the GATT callback thread.
     */
    private void sendStartDFUCommand() {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                BluetoothGattCharacteristic dfuWriteCharacteristic = bluetoothGatt.getService(BluetoothUtil.DFU_SERVICE_UUID).getCharacteristic(BluetoothUtil.DFU_WRITE_CHARACTERISTIC);
                byte[] data = new byte[]{0x01, 0x04};
                dfuWriteCharacteristic.setValue(data);
                bluetoothGatt.writeCharacteristic(dfuWriteCharacteristic);
                logger.d(TAG, "Sent DFU Start Command");
            }
        }, 250);
    }

    /**
     * Same payload and delay as sendStartDFUCommand, but sent to the buttonless DFU service and
     * characteristic taken from BluetoothUtil.
     */
    private void sendStartButtonlessDFUCommand() {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                UUID dfuServiceUUID = BluetoothUtil.getButtonlessDfuService();
                UUID dfuWriteCharacteristicUUID = BluetoothUtil.getButtonlessDfuCharacteristic();

                BluetoothGattCharacteristic dfuWriteCharacteristic = bluetoothGatt.getService(dfuServiceUUID).getCharacteristic(dfuWriteCharacteristicUUID);
                byte[] data = new byte[]{0x01, 0x04};
                dfuWriteCharacteristic.setValue(data);
                bluetoothGatt.writeCharacteristic(dfuWriteCharacteristic);
                logger.d(TAG, "Sent Buttonless DFU Start Command");
            }
        }, 250);
    }

    /**
     * Writes one firmware block to ELITE_FOTA_WRITE after unboxing the Byte list into an array.
     * The service lookup comes before the adapter check, and that check only passes once a path
     * that fetches the adapter has run.
     */
    public void WriteCharacteristicBlockFirmware(ArrayList<Byte> blockData) {

        BluetoothGattCharacteristic dfuWriteCharacteristic = bluetoothGatt.getService(BluetoothUtil.SERVICE_ELITE_REAL).getCharacteristic(BluetoothUtil.ELITE_FOTA_WRITE);

        if (mBluetoothAdapter == null || bluetoothGatt == null) {
            logger.w(TAG, "BluetoothAdapter not initialized");
            return;
        } else {
            byte[] data= new byte[blockData.size()];
            for (int i=0;i<blockData.size();i++) {
                data[i] = blockData.get(i);
            }
            dfuWriteCharacteristic.setValue(data);
            bluetoothGatt.writeCharacteristic(dfuWriteCharacteristic);
            logger.w(TAG, "Write Blocco fw");
        }
    }

    /**
     * The first call in a series enables ELITE_EEPROM_RESULT notifications and parks the page for
     * onDescriptorWrite to send. Every later call writes its page straight away until
     * clearFirstEepromPageRequest is called. With no handle, no elite service or no adapter it
     * returns quietly and leaves the first-request state unchanged.
     */
    public void writeEepromPage(List<Byte> pageData) {
        if(bluetoothGatt == null){
            return;
        }
        BluetoothGattService eliteService = bluetoothGatt.getService(BluetoothUtil.SERVICE_ELITE_REAL);
        if(eliteService == null){
            return;
        }
        BluetoothGattCharacteristic eepromWriteCharacteristic = eliteService.getCharacteristic(BluetoothUtil.ELITE_EEPROM_WRITE);

        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if(bluetoothManager != null){
            mBluetoothAdapter = bluetoothManager.getAdapter();
        }

        if (mBluetoothAdapter == null || bluetoothGatt == null) {
            logger.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        if(firstEepromPageRequest) {
            logger.d(TAG, "------> enabling notifications for EEPROM RESULT characteristic");
            firstEepromPageRequest = false;
            eepromPageWriteStarted = true;
            this.eepromPageData = pageData;

            BluetoothGattCharacteristic notifyEEPROMResult = bluetoothGatt.getService(BluetoothUtil.SERVICE_ELITE_REAL).getCharacteristic(BluetoothUtil.ELITE_EEPROM_RESULT);
            bluetoothGatt.setCharacteristicNotification(notifyEEPROMResult, true);
            BluetoothGattDescriptor descriptor = notifyEEPROMResult.getDescriptor(BluetoothUtil.DESCRIPTOR_CLIENT_CHARACTERISTIC_CONFIG);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            bluetoothGatt.writeDescriptor(descriptor);

        } else {
            logger.d(TAG, "------> Sending EEPROM write page");
            byte[] pageDataArray = new byte[pageData.size()];
            for (int i = 0; i < pageData.size(); i++) {
                pageDataArray[i] = pageData.get(i);
            }
            eepromWriteCharacteristic.setValue(pageDataArray);
            // Formatted only for the log line that follows the write.
            String pageDataString = getReadableByteArray(pageDataArray);
            bluetoothGatt.writeCharacteristic(eepromWriteCharacteristic);
            logger.w(TAG, "------> Write EEPROM page " + pageDataString);
        }
    }

    /**
     * Bound clients receive the LocalBinder and reach this instance through getService.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here so the callbacks and readCharacteristicSoftwareRevision have a broadcast
        // manager; the system runs onCreate before any client can bind.
        manager = LocalBroadcastManager.getInstance(this);
        Log.d(TAG, "BluetoothService created");
        logger.open();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "BluetoothService destroyed");
        logger.close();
        // Closes the shared static handle, so any other instance that still uses it sees a closed
        // connection.
        if(bluetoothGatt != null) {
            bluetoothGatt.close();
        }
        super.onDestroy();
    }

    /**
     * getService returns the outer instance itself, so clients in the same process call its
     * methods directly.
     */
    public class LocalBinder extends Binder {
        public BluetoothService getService() {
            return BluetoothService.this;
        }
    }
}
