/*
 * Stand-in for the Bluetooth stack's GATT client link to the trainer hardware, for running and
 * testing here: a Robolectric shadow of BluetoothGatt (register it with
 * @Config(shadows = TrainerGatt.class) or "shadows=stubs.trainer.TrainerGatt" in
 * robolectric.properties). BluetoothDevice.connectGatt links it to the SimulatedTrainer that
 * advertises at the device's address (or, as autoConnect does, to the one that appears there
 * later); its calls reach that trainer and the callbacks come back on the main looper, later, as a
 * real stack delivers them.
 */
package stubs.trainer;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.os.Handler;
import android.os.Looper;

import com.torritix.android.fota.utils.BluetoothUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

@Implements(BluetoothGatt.class)
public class TrainerGatt extends ShadowBluetoothGatt {

    /** Status of a link that the remote device ended (HCI remote user terminated connection). */
    private static final int REMOTE_TERMINATED = 0x13;

    @RealObject
    private BluetoothGatt gatt;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private SimulatedTrainer trainer;
    private boolean closed;
    private List<BluetoothGattService> services = new ArrayList<>();
    /** The characteristics whose notifications this client switched on at the trainer. */
    private final Set<UUID> subscribed = new HashSet<>();

    /** BluetoothDevice.connectGatt hands over the callback: the connection attempt starts. */
    @Override
    public void setGattCallback(BluetoothGattCallback callback) {
        super.setGattCallback(callback);
        connect();
    }

    @Implementation
    @Override
    protected boolean connect() {
        if (closed || getGattCallback() == null) {
            return false;
        }
        if (trainer == null && !tryConnect() && !Trainers.waiting.contains(this)) {
            Trainers.waiting.add(this);
        }
        return true;
    }

    /** Links to the powered trainer advertising at the device's address, if there is one. */
    boolean tryConnect() {
        SimulatedTrainer found = Trainers.at(gatt.getDevice().getAddress());
        if (closed || trainer != null || found == null) {
            return false;
        }
        trainer = found;
        trainer.connections.add(this);
        Trainers.waiting.remove(this);
        subscribed.clear();
        post(new Runnable() {
            @Override
            public void run() {
                getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
            }
        });
        return true;
    }

    @Implementation
    @Override
    protected void disconnect() {
        Trainers.waiting.remove(this);
        if (trainer != null) {
            unlink(BluetoothGatt.GATT_SUCCESS);
        }
    }

    @Override
    public boolean isConnected() {
        return trainer != null;
    }

    /** The trainer restarted or was switched off. */
    void linkLost() {
        unlink(REMOTE_TERMINATED);
    }

    private void unlink(final int status) {
        trainer.connections.remove(this);
        trainer = null;
        post(new Runnable() {
            @Override
            public void run() {
                getGattCallback().onConnectionStateChange(gatt, status, BluetoothProfile.STATE_DISCONNECTED);
            }
        });
    }

    @Implementation
    @Override
    protected void close() {
        closed = true;
        Trainers.waiting.remove(this);
        if (trainer != null) {
            trainer.connections.remove(this);
            trainer = null;
        }
        super.close();
    }

    @Implementation
    @Override
    protected boolean discoverServices() {
        if (trainer == null) {
            return false;
        }
        final List<BluetoothGattService> found = trainer.services();
        post(new Runnable() {
            @Override
            public void run() {
                services = found;
                getGattCallback().onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
            }
        });
        return true;
    }

    @Implementation
    @Override
    protected List<BluetoothGattService> getServices() {
        return new ArrayList<>(services);
    }

    @Implementation
    @Override
    protected BluetoothGattService getService(UUID uuid) {
        for (BluetoothGattService service : services) {
            if (service.getUuid().equals(uuid)) {
                return service;
            }
        }
        return null;
    }

    @Implementation
    @Override
    protected boolean readCharacteristic(final BluetoothGattCharacteristic characteristic) {
        if (!isOurs(characteristic)) {
            return false;
        }
        final byte[] value = trainer.read(characteristic.getUuid());
        post(new Runnable() {
            @Override
            public void run() {
                int status = value != null ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_READ_NOT_PERMITTED;
                if (value != null) {
                    characteristic.setValue(value);
                }
                getGattCallback().onCharacteristicRead(gatt, characteristic, value != null ? value : new byte[0], status);
            }
        });
        return true;
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue();
        return value != null && writeCharacteristic(characteristic, value, characteristic.getWriteType())
                == BluetoothStatusCodes.SUCCESS;
    }

    @Implementation
    @Override
    protected int writeCharacteristic(final BluetoothGattCharacteristic characteristic, byte[] value, int writeType) {
        if (!isOurs(characteristic)) {
            return BluetoothStatusCodes.ERROR_DEVICE_NOT_CONNECTED;
        }
        final SimulatedTrainer target = trainer;
        final byte[] sent = value.clone();
        post(new Runnable() {
            @Override
            public void run() {
                // The writeType argument is ignored in this stub, and acceptance depends only on
                // the characteristic's write properties; on Android the write type chooses a write
                // with or without response.
                int writable = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
                boolean accepted = (characteristic.getProperties() & writable) != 0;
                getGattCallback().onCharacteristicWrite(gatt, characteristic,
                        accepted ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_WRITE_NOT_PERMITTED);
                if (accepted && target == trainer) {
                    target.write(characteristic.getUuid(), sent);
                }
            }
        });
        return BluetoothStatusCodes.SUCCESS;
    }

    @Implementation
    @Override
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        byte[] value = descriptor.getValue();
        return value != null && writeDescriptor(descriptor, value) == BluetoothStatusCodes.SUCCESS;
    }

    /** A client configuration write switches the trainer's notifications (or indications) on or off. */
    @Implementation
    @Override
    protected int writeDescriptor(final BluetoothGattDescriptor descriptor, byte[] value) {
        if (descriptor.getCharacteristic() == null || !isOurs(descriptor.getCharacteristic())) {
            return BluetoothStatusCodes.ERROR_DEVICE_NOT_CONNECTED;
        }
        if (descriptor.getUuid().equals(BluetoothUtil.DESCRIPTOR_CLIENT_CHARACTERISTIC_CONFIG) && value.length > 0) {
            UUID uuid = descriptor.getCharacteristic().getUuid();
            if ((value[0] & 0x03) != 0) {
                subscribed.add(uuid);
            } else {
                subscribed.remove(uuid);
            }
        }
        descriptor.setValue(value.clone());
        post(new Runnable() {
            @Override
            public void run() {
                // In this stub every descriptor write on a discovered characteristic reports
                // success, whatever its permissions; on Android the status is the one the remote
                // device returns.
                getGattCallback().onDescriptorWrite(gatt, descriptor, BluetoothGatt.GATT_SUCCESS);
            }
        });
        return BluetoothStatusCodes.SUCCESS;
    }

    @Implementation
    @Override
    protected boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        // In this stub the call only reports whether the characteristic belongs to this link and
        // changes nothing, so notifications depend only on the client configuration descriptor
        // write; on Android this call is also needed before notifications reach the callback.
        return isOurs(characteristic);
    }

    @Implementation
    @Override
    protected boolean requestMtu(final int mtu) {
        if (trainer == null) {
            return false;
        }
        post(new Runnable() {
            @Override
            public void run() {
                // In this stub the granted MTU is simply the smaller of the request and 247; on
                // Android it is the value agreed with the remote device.
                getGattCallback().onMtuChanged(gatt, Math.min(mtu, 247), BluetoothGatt.GATT_SUCCESS);
            }
        });
        return true;
    }

    /** The trainer notifies a new value; it reaches the client when it subscribed to it. */
    void notifyChanged(UUID uuid, final byte[] value) {
        if (!subscribed.contains(uuid)) {
            return;
        }
        for (BluetoothGattService service : services) {
            for (final BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                if (characteristic.getUuid().equals(uuid)) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            characteristic.setValue(value);
                            getGattCallback().onCharacteristicChanged(gatt, characteristic, value);
                        }
                    });
                    return;
                }
            }
        }
    }

    /** Whether the characteristic belongs to what this link discovered on a connected trainer. */
    private boolean isOurs(BluetoothGattCharacteristic characteristic) {
        return trainer != null && characteristic != null && services.contains(characteristic.getService());
    }

    /** Callbacks come later on the main looper, and none after close. */
    private void post(final Runnable callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!closed) {
                    callback.run();
                }
            }
        });
    }
}
