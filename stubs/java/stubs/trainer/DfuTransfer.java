/*
 * Stand-in for the DFU transfer (Nordic's protocol between the DFU library's DfuService and a
 * trainer's bootloader, which needs the Bluetooth hardware that this machine lacks), for running and
 * testing here. It reads what the app's DfuServiceInitiator asked for (device address, zip file),
 * opens the zip as the library does (manifest, firmware, init packet), waits for the DfuTarg at that
 * address as a connection attempt does, "sends" the firmware in packets and reports it with the
 * library's own local broadcasts (progress, completion or error), which the app's
 * DfuProgressListener receives. Afterwards the trainer restarts into its application, with the
 * version of the init packet when it has a valid one.
 */
package stubs.trainer;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import no.nordicsemi.android.dfu.DfuBaseService;

final class DfuTransfer implements Runnable {

    private static final String TAG = DfuTransfer.class.getSimpleName();
    private static final long STEP = 100;
    private static final int PACKET = 20;
    /** How long a connection attempt waits for the device, as the Bluetooth stack does. */
    private static final long CONNECT_TIMEOUT = 30000;

    private final LocalBroadcastManager manager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String address;
    private final byte[] bin, dat;
    private long waited;

    private DfuTransfer(LocalBroadcastManager manager, String address, byte[] bin, byte[] dat) {
        this.manager = manager;
        this.address = address;
        this.bin = bin;
        this.dat = dat;
    }

    static void start(Application app, Intent request) {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(app);
        String address = request.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS);
        String path = request.getStringExtra(DfuBaseService.EXTRA_FILE_PATH);
        Log.d(TAG, "DFU of " + path + " to " + address);

        Map<String, byte[]> zip = new HashMap<>();
        byte[] bin = null, dat = null;
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(path))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                zip.put(entry.getName(), IOUtils.toByteArray(in));
            }
            JSONObject manifest = new JSONObject(new String(zip.get("manifest.json"), StandardCharsets.UTF_8))
                    .getJSONObject("manifest");
            for (Iterator<String> parts = manifest.keys(); parts.hasNext() && bin == null; ) {
                JSONObject part = manifest.getJSONObject(parts.next());
                bin = zip.get(part.getString("bin_file"));
                dat = zip.get(part.optString("dat_file"));
            }
        } catch (Exception e) {
            Log.d(TAG, "Firmware file: " + e);
        }
        DfuTransfer transfer = new DfuTransfer(manager, address, bin, dat);
        if (bin == null) {
            // The library opens the file before it connects
            transfer.error(path == null || !new File(path).isFile() ? DfuBaseService.ERROR_FILE_NOT_FOUND
                    : DfuBaseService.ERROR_FILE_INVALID, DfuBaseService.ERROR_TYPE_OTHER);
            SimulatedTrainer trainer = Trainers.at(address);
            if (trainer != null && trainer.isInDfuMode()) {
                // Nothing comes, so the bootloader times out and starts the application again
                trainer.restart(false);
            }
            return;
        }
        transfer.send(0, progress(address, DfuBaseService.PROGRESS_CONNECTING));
        transfer.run();
    }

    /** Connects to the bootloader at the address once it is there, or gives up after the timeout. */
    @Override
    public void run() {
        SimulatedTrainer trainer = Trainers.at(address);
        if (trainer != null && trainer.isInDfuMode()) {
            transfer(trainer);
        } else if (waited >= CONNECT_TIMEOUT) {
            // GATT error 133, as a connection that never came up reports
            error(DfuBaseService.ERROR_CONNECTION_STATE_MASK | 0x85, DfuBaseService.ERROR_TYPE_COMMUNICATION_STATE);
        } else {
            waited += STEP;
            handler.postDelayed(this, STEP);
        }
    }

    /** Sends the firmware in packets, reporting progress as the library does, then restarts the trainer. */
    private void transfer(final SimulatedTrainer trainer) {
        long time = STEP;
        send(time, progress(address, DfuBaseService.PROGRESS_STARTING));
        int lastPercent = -1;
        for (int sent = 0; sent <= bin.length; sent += PACKET) {
            int percent = Math.min(sent, bin.length) * 100 / bin.length;
            if (percent != lastPercent) {
                time += STEP;
                send(time, progress(address, percent));
                lastPercent = percent;
            }
        }
        if (lastPercent != 100) {
            time += STEP;
            send(time, progress(address, 100));
        }
        time += STEP;
        send(time, progress(address, DfuBaseService.PROGRESS_DISCONNECTING));
        final String version = initPacketVersion(dat, bin);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (version != null) {
                    trainer.softwareRevision = version;
                }
                trainer.restart(false);
            }
        }, time);
        send(time + 1000, progress(address, DfuBaseService.PROGRESS_COMPLETED));
    }

    private void error(int error, int type) {
        Intent intent = new Intent(DfuBaseService.BROADCAST_ERROR);
        intent.putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, address);
        intent.putExtra(DfuBaseService.EXTRA_DATA, error);
        intent.putExtra(DfuBaseService.EXTRA_ERROR_TYPE, type);
        send(0, intent);
    }

    private static Intent progress(String address, int progress) {
        Intent intent = new Intent(DfuBaseService.BROADCAST_PROGRESS);
        intent.putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, address);
        intent.putExtra(DfuBaseService.EXTRA_DATA, progress);
        intent.putExtra(DfuBaseService.EXTRA_PART_CURRENT, 1);
        intent.putExtra(DfuBaseService.EXTRA_PARTS_TOTAL, 1);
        return intent;
    }

    private void send(long delay, final Intent intent) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                manager.sendBroadcast(intent);
            }
        }, delay);
    }

    /**
     * The application version of a legacy init packet (device type, device revision, application
     * version, soft device list, CRC-16 of the firmware), or null when the packet is not one for
     * this firmware.
     */
    static String initPacketVersion(byte[] dat, byte[] bin) {
        if (dat == null || dat.length < 12) {
            return null;
        }
        ByteBuffer packet = ByteBuffer.wrap(dat).order(ByteOrder.LITTLE_ENDIAN);
        int softDevices = packet.getShort(8) & 0xFFFF;
        if (dat.length != 12 + 2 * softDevices || (packet.getShort(10 + 2 * softDevices) & 0xFFFF) != crc16(bin)) {
            return null;
        }
        return Long.toString(packet.getInt(4) & 0xFFFFFFFFL);
    }

    /** CRC-16-CCITT (initial 0xFFFF), as Nordic's bootloader checks the firmware. */
    private static int crc16(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) & 0xFFFF : (crc << 1) & 0xFFFF;
            }
        }
        return crc;
    }
}
