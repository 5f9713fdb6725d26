/*
 * Stand-in for the trainers in radio range of the phone (trainer hardware that this machine lacks),
 * for running and testing here: the simulated trainers, the delivery of their advertisements to the
 * app's LE scan, and the DFU transfer that the app's DfuService would run with a trainer's
 * bootloader. The host calls deliverAdvertisements() and serviceDfu() between idles of the main
 * looper.
 */
package stubs.trainer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.torritix.android.fota.utils.BluetoothUtil;
import com.torritix.android.fota.utils.DfuService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

public final class Trainers {

    private static final int RSSI = -60;

    private static final List<SimulatedTrainer> trainers = new ArrayList<>();
    /** Links started with autoConnect whose trainer is not there yet. */
    static final List<TrainerGatt> waiting = new ArrayList<>();
    private static final Set<Intent> served = Collections.newSetFromMap(new IdentityHashMap<Intent, Boolean>());

    private Trainers() {
    }

    /**
     * Three trainers of the web service stand-in's catalogue: a SimBike (hardware revision 2, which
     * has transition versions) that reports its revision in the revision string, a Turno
     * (revision 4) that reports it only in its EEPROM, and a SimBike of revision 3, whose update
     * the catalogue gives over Wi-Fi (the long-write notice).
     */
    public static void reset() {
        trainers.clear();
        waiting.clear();
        served.clear();
        trainers.add(new SimulatedTrainer("SimBike", "C4:7F:51:00:10:01", "2", "28", "9", "SB2-0001001",
                BluetoothUtil.SERVICE_CYCLING_POWER, true, SimulatedTrainer.DFU_LEGACY));
        trainers.add(new SimulatedTrainer("Turno", "C4:7F:51:00:20:01", "4", "19", "6", "TU4-0002001",
                BluetoothUtil.SERVICE_FTMS, false, SimulatedTrainer.DFU_BUTTONLESS));
        trainers.add(new SimulatedTrainer("SimBike", "C4:7F:51:00:10:03", "3", "38", "9", "SB3-0001003",
                BluetoothUtil.SERVICE_CYCLING_POWER, true, SimulatedTrainer.DFU_LEGACY));
    }

    /** The trainers in range; a test may add its own or change them. */
    public static List<SimulatedTrainer> all() {
        return trainers;
    }

    public static SimulatedTrainer named(String name) {
        for (SimulatedTrainer trainer : trainers) {
            if (trainer.name.equals(name)) {
                return trainer;
            }
        }
        return null;
    }

    /** The powered trainer that advertises at this address now. */
    static SimulatedTrainer at(String address) {
        for (SimulatedTrainer trainer : trainers) {
            if (trainer.isPowered() && trainer.currentAddress().equalsIgnoreCase(address)) {
                return trainer;
            }
        }
        return null;
    }

    /**
     * Every powered trainer advertises once to each LE scan running on the default adapter; links
     * waiting to auto-connect reach the trainers that are there now.
     */
    public static void deliverAdvertisements() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            for (SimulatedTrainer trainer : new ArrayList<>(trainers)) {
                if (trainer.isPowered() && shadowOf(adapter).getLeScanCallbacks().contains(callback)) {
                    BluetoothDevice device = adapter.getRemoteDevice(trainer.currentAddress());
                    shadowOf(device).setName(trainer.currentName());
                    callback.onLeScan(device, RSSI, trainer.scanRecord());
                }
            }
        }
        for (TrainerGatt gatt : new ArrayList<>(waiting)) {
            gatt.tryConnect();
        }
    }

    /** Runs the DFU transfer of each DfuService start that the app made since the last call. */
    public static void serviceDfu(Application app) {
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            if (served.add(intent) && intent.getComponent() != null
                    && intent.getComponent().getClassName().equals(DfuService.class.getName())) {
                DfuTransfer.start(app, intent);
            }
        }
    }
}
