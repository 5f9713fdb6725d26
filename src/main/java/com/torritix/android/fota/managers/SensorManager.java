/*
 * Retained fragment that holds a binding to BluetoothService and forwards GATT operations to it.
 * onCreate binds through the application context, and the ServiceConnection fills or clears
 * bluetoothService as the service connects or disconnects. onDestroy unbinds. Query and read
 * methods do nothing, or return false, while no service is bound. The write methods call the
 * service directly, so they need a connected service.
 */
package com.torritix.android.fota.managers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.torritix.android.fota.utils.BluetoothService;
import com.torritix.android.fota.utils.BluetoothUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SensorManager extends Fragment {

    public static final String TAG = "com.torritix.android.fota.managers.SensorManager";

    private BluetoothService bluetoothService;

    /**
     * Callbacks arrive after bindService returns, so bluetoothService is still null for a while
     * after onCreate.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG,"onServiceConnected");
            bluetoothService = ((BluetoothService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bluetoothService = null;
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        // Retaining keeps this instance, its service field and its binding across configuration
        // changes, so onCreate and onDestroy run once per instance, not once per host activity.
        setRetainInstance(true);

        // Binds on every creation: a retained instance is not created again, so saved state here
        // means a new instance (the process was restarted) that needs its own binding.
        Log.d(TAG, "SAVED INSTANCE STATE " + (savedInstanceState == null ? "NULL" : "PRESENT"));

        // Binding through the application context ties the binding to the app rather than to a
        // host activity that is destroyed on rotation.
        Context applicationContext = getContext().getApplicationContext();
        Intent intent = new Intent(applicationContext, BluetoothService.class);
        applicationContext.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onPause() {
        Log.e(TAG,"onPause()");
        super.onPause();
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "SensorManager onDestroy()");
        // unbindService throws IllegalArgumentException when the connection is not bound; this is
        // caught and only logged.
        try {
            getContext().getApplicationContext().unbindService(connection);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    public SensorManager() {
        super();
    }

    public static SensorManager newInstance() {
        Bundle args = new Bundle();

        SensorManager instance = new SensorManager();
        instance.setArguments(args);
        return instance;
    }

    /**
     * Returns null until onServiceConnected and again after onServiceDisconnected.
     */
    public BluetoothService getBluetoothService() {
        return this.bluetoothService;
    }

    public void disconnect() {
        Log.d(TAG,"disconnectSensorManager");
        // Keeps the service's GATT reference, whereas closeGatt releases it.
        if (bluetoothService != null && bluetoothService.getBluetoothGatt() != null) {
            bluetoothService.getBluetoothGatt().disconnect();
        }
    }

    public void closeGatt() {
        Log.d(TAG,"closeGatt");
        if (bluetoothService != null && bluetoothService.getBluetoothGatt() != null) {
            bluetoothService.getBluetoothGatt().close();
            // Clearing the reference after close makes later disconnect and closeGatt calls skip
            // the closed object.
            bluetoothService.setBluetoothGatt(null);
        }
    }

    public void discoverServices() {
        if (bluetoothService != null) {
            bluetoothService.discover();
        }
    }

    public void readCharacteristicFirmware() {
        if (bluetoothService != null) {
            bluetoothService.readCharacteristicFirmware();
        }
    }

    public void readCharacteristicSerialNumber()
    {
        if (bluetoothService != null) {
            bluetoothService.readCharacteristicSerialNumber();
        }
    }

    public void readCharacteristicSoftwareRevision()
    {
        if (bluetoothService != null) {
            bluetoothService.readCharacteristicSoftwareRevision();
        }
    }

    /**
     * Returns false both when the characteristic is absent and when no service is bound, so
     * callers cannot tell the two cases apart.
     */
    public boolean hasCharacteristic(UUID uuid) {
        boolean result = false;
        if (bluetoothService != null) {
            result = bluetoothService.hasCharacteristic(uuid);
        }
        return result;
    }

    public boolean hasCharacteristicServiceELITE(UUID uuid) {
        boolean result = false;
        if (bluetoothService != null) {
            result = bluetoothService.hasCharacteristicServiceELITE(uuid);
        }
        return result;
    }

    public void checkRizer() {
        // Stores the result in BluetoothUtil's shared flag instead of returning it; with no bound
        // service the flag is set to false.
        BluetoothUtil.setRizer( this.bluetoothService != null ? bluetoothService.isRizer() : false);
    }

    public boolean hasCharacteristicServiceDFU(UUID uuid) {
        boolean result = false;
        if (bluetoothService != null) {
            result = bluetoothService.hasCharacteristicSeviceDFU(uuid);
        }
        return result;
    }

    public boolean hasCharacteristicServiceButtonlessDFU() {
        boolean result = false;
        if (bluetoothService != null) {
            result = bluetoothService.hasCharacteristicSeviceButtonlessDFU();
        }
        return result;
    }

    /**
     * This and the following write methods do not check bluetoothService, so they throw
     * NullPointerException unless the service is connected.
     */
    public void writeFotaStart(Integer size, boolean newFotaCommand) {
        bluetoothService.WriteCharacteristicFOTAStart(size, newFotaCommand);
    }

    public void WriteCharacteristicBlockFirmware(ArrayList<Byte> firmwareBlock) {
        bluetoothService.WriteCharacteristicBlockFirmware(firmwareBlock);
    }

    public void writeFotaEnd() {
        bluetoothService.WriteCharacteristicFOTAEnd();
    }

    public void writeDfuStart() {
        bluetoothService.WriteCharacteristicDFUStart();
    }

    public void writeButtonlessDfuStart() {
        bluetoothService.WriteCharacteristicButtonlessDFUStart();
    }

    public void writeEepromPage(List<Byte> buffer) {
        bluetoothService.writeEepromPage(buffer);
    }
}
