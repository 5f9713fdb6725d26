/*
 * Hosts every screen of the app as fragments swapped in one container, and drives three
 * over-the-air update flows for a trainer connected over Bluetooth LE: microcontroller firmware
 * sent packet by packet through custom FOTA characteristics, radio firmware handed to the Nordic
 * DFU library after the device reboots into its bootloader, and EEPROM pages parsed from a JSON
 * file. GATT events come back as local broadcasts to BluetoothServiceReceiver, which uses the
 * updatingX and waitingForX flags to resume the right flow after each connection and service
 * discovery. IntallTimeoutHandler holds delayed failure messages that progress events cancel.
 * RoboSpice requests and Realm storage handle the account, the trainer catalogue and event
 * reporting.
 */
package com.torritix.android.fota.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.arch.core.util.Function;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torritix.android.fota.R;
import com.torritix.android.fota.entities.TrainerEntity;
import com.torritix.android.fota.entities.UserEntity;
import com.torritix.android.fota.fragments.DownloadFragment;
import com.torritix.android.fota.fragments.LocalFilesFragment;
import com.torritix.android.fota.fragments.LongWriteMessageFragment;
import com.torritix.android.fota.fragments.ProfileFragment;
import com.torritix.android.fota.fragments.RebootDialogFragment;
import com.torritix.android.fota.fragments.TrainerDetailsFragment;
import com.torritix.android.fota.fragments.TrainerDetailsFragment.UpdateState;
import com.torritix.android.fota.fragments.TrainerScanFragment;
import com.torritix.android.fota.fragments.TrainerSelectionFragment;
import com.torritix.android.fota.fragments.UpdateFragment;
import com.torritix.android.fota.fragments.ZendeskFragment;
import com.torritix.android.fota.managers.SensorManager;
import com.torritix.android.fota.models.EepromModel;
import com.torritix.android.fota.models.FirmwareEvent;
import com.torritix.android.fota.models.METTrainersList;
import com.torritix.android.fota.models.Page;
import com.torritix.android.fota.models.SupportEvent;
import com.torritix.android.fota.models.Trainer;
import com.torritix.android.fota.models.TrainerFirmware;
import com.torritix.android.fota.models.UserBasicInfo;
import com.torritix.android.fota.models.UserPassword;
import com.torritix.android.fota.rest.SpiceDownloadService;
import com.torritix.android.fota.rest.SpiceService;
import com.torritix.android.fota.rest.request.FirmwareEventRequest;
import com.torritix.android.fota.rest.request.GetFirmwareRequest;
import com.torritix.android.fota.rest.request.GetMETTrainersRequest;
import com.torritix.android.fota.rest.request.GetTrainersRequest;
import com.torritix.android.fota.rest.request.NetworkSupport;
import com.torritix.android.fota.rest.request.SupportEventRequest;
import com.torritix.android.fota.rest.request.UpdatePasswordRequest;
import com.torritix.android.fota.rest.request.UpdateUserDataRequest;
import com.torritix.android.fota.utils.BluetoothService;
import com.torritix.android.fota.utils.BluetoothUtil;
import com.torritix.android.fota.utils.Callback;
import com.torritix.android.fota.utils.DfuService;
import com.torritix.android.fota.utils.Eeprom;
import com.torritix.android.fota.utils.Firmware;
import com.torritix.android.fota.utils.LocaleHelper;
import com.torritix.android.fota.utils.Support;
import com.torritix.android.fota.utils.TransactionLogger;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceController;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import org.apache.commons.io.IOUtils;

import retrofit.client.Response;
import retrofit.mime.TypedInput;

/**
 * Navigation methods replace the fragment in R.id.container, and most add the change to the back
 * stack; onBackPressed and goBack unwind that stack to the scan fragment.
 */
public class MainActivity extends AppCompatActivity {

	private static final String TAG = MainActivity.class.getSimpleName();
	private static final int REQUEST_ENABLE_BT = 1;
	/**
	 * Delay before a microcontroller or EEPROM update is failed by IntallTimeoutHandler if the
	 * first result notification has not arrived. The radio flow uses its own 50 s and 25 s delays
	 * instead.
	 */
	private static final long CONNECTION_TIMEOUT = 20 * 1000; // 20 seconds
	private static final int MAX_UPDATE_RETRY = 3;

	/**
	 * Request codes passed to requestPermissions and told apart in onRequestPermissionsResult; the
	 * photo code resumes ProfileFragment.takePhoto once granted.
	 */
	private static final int PERMISSION_REQUEST_PHOTO = 1002;
	private static final int PERMISSION_REQUEST_FINE_LOCATION = 1003;
	private static final int PERMISSION_REQUEST_BLUETOOTH = 1007;

	/**
	 * Started in onStart and asked to stop in onStop, so REST requests in this activity are meant
	 * to run only while it is visible.
	 */
	private SpiceManager spiceManager = new SpiceManager(SpiceService.class);

	/**
	 * Set by updateMcFirmware and cleared by the first FOTA acknowledgement. While it is set,
	 * startConnection marks the service as updating and onDisconnected does not report a failure.
	 * Being static, it is shared by every instance of this activity in the process and survives
	 * recreate().
	 */
	private static boolean waitingForMcUpdate;
	private boolean isConnected, isScanning, dfuTargDiscovered, usingTransitionVersion,
        buttonlessDfuServicePresent;
	/**
	 * The updatingX flags mark a flow that is under way; the waitingForX flags mark a flow that
	 * still needs a connection or service discovery before it can go on. onServicesDiscovered and
	 * onDisconnected read them to choose what to do next.
	 */
	private boolean updatingMc, disconnectFirmwareUpdated,
        disconnectManual, updatingRadio, waitingForRadioUpdate, updateInProgress, updatingJson,
        waitingForJsonUpdate;
	private Handler mHandler;
	private BluetoothAdapter mBluetoothAdapter;
    private BluetoothDevice currentRadioDevice;
    /**
     * Stored so that the continueUpdate methods, which run later from GATT callbacks, know which
     * file to send.
     */
    private String currentMcFirmwareUri, currentRadioFirmwareUri, currentEepromUri;
    /**
     * currentLongWrite is passed to the Firmware constructor on every microcontroller update.
     * radioFirmwareUpdateStarted stops continueUpdateRadioFirmware from starting a second DFU run
     * after another service discovery; the DFU listener clears it when the run ends.
     */
    private boolean currentLongWrite, radioFirmwareUpdateStarted;
	private File fileWrite;
	private Callback firmwareUpdateCallback, radioUpdateCallback, eepromUpdateCallback;
	/**
	 * Kept so the DFU listener's onError can abort the running DFU service.
	 */
	private DfuServiceController currentDfuController;
	/**
	 * Headless fragment found or added by setup(); it stays null until setup runs, and many
	 * callbacks test it for null.
	 */
	private SensorManager sensorManager;

	private ProgressDialog progressDialog; // just to show downloads

	/**
	 * 0 means not known yet (the default), -1 means the trainer has neither DFU characteristic and
	 * cannot be updated, and 1 means an update is possible. onServicesDiscovered sets it and
	 * updateButton reads it.
	 */
	private int trainerUpdateSupport;
    /**
     * Target and transition versions chosen in onHardwareRevisionDetermined from the catalogue
     * entries that match the hardware revision, compared in updateButton against
     * trainerCurrentVersion.
     */
    private String trainerNewVersion;
    private String trainerTransitionVersion;
    private String trainerCurrentVersion;
    private String trainerCurrentHardwareRevision;
    private String trainerCurrentRadioVersion;

    private int currentUpdateTry = 0;

    /**
     * Used for the EEPROM progress percentage: after page 3 of 12 the callback receives 25.
     */
    private int totalEepromPages;
	private int sentEepromPages;

    /**
     * Replaced by a new Firmware(currentLongWrite) at the start of each microcontroller update, so
     * blocks left from an earlier attempt are not reused.
     */
    private Firmware firmware = new Firmware(false);

    private int progress = 0;

    /**
     * Phase of the microcontroller transfer, read by onFotaResult to interpret each
     * acknowledgement: packOpening waits for the start command to be accepted, packOpen sends one
     * block per acknowledgement, and packClosing waits for the end command to be accepted.
     */
    private enum FotaPacketStatus {
        packOpening,
        packOpen,
        packClosing;
    }

    private FotaPacketStatus packState = FotaPacketStatus.packOpening;

    /**
     * Refilled by firmware.extractHex with the next block before each write; it is shared between
     * the extraction and the delayed write runnable.
     */
    private ArrayList<Byte> packToSend = new ArrayList<>();

    /**
     * Created fresh for each EEPROM update by continueUpdateEeprom; onEEPROMResult pulls the
     * following page from it.
     */
    private Eeprom eeprom;

    /**
     * Shows a progress dialog, fetches a firmware body with GetFirmwareRequest through a separate
     * SpiceManager, copies it to a fixed file in the app's external Downloads folder, and reports
     * the percentage as it goes. onPostExecute shows one toast when exception is null and another
     * otherwise.
     */
    private class Download extends AsyncTask<TypedInput, String, Void> {

        private Exception exception = null;
        private TypedInput array = null;
        private boolean flag = true;

        @Override
        protected void onPreExecute() {
            // Created in onPreExecute, which runs on the main thread, and made non-cancelable so
            // the dialog stays until onPostExecute dismisses it.
            progressDialog = new ProgressDialog(MainActivity.this);
            progressDialog.setProgress(0);
            progressDialog.setMax(100);
            progressDialog.setMessage("Downloading file");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(TypedInput... params) {
            logger.d(TAG, "doInBackground");
            // A second SpiceManager bound to SpiceDownloadService, separate from the activity's
            // own manager.
            SpiceManager spiceManager = new SpiceManager(SpiceDownloadService.class);
            spiceManager.start(MainActivity.this);

            // The listener records the outcome in flag (false on failure) and array (the response
            // body on success); the block below reads both to decide whether to write the file.
            spiceManager.execute(new GetFirmwareRequest(), new RequestListener<Response>() {

                @Override
                public void onRequestFailure (SpiceException error){
                    logger.d(TAG, "onFailure");
                    flag = false;
                    Toast.makeText(MainActivity.this, "Error download", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onRequestSuccess (Response response){
                    logger.e(TAG, "onSuccess");
				    logger.e(TAG, "RESPONSE : " + response.getBody());
                    array = response.getBody();
				    logger.d(TAG, "DIM : " + array.length());
                }
            });

            // Goes on only when a body is present and no failure was recorded; otherwise a plain
            // Exception is stored so onPostExecute shows the error toast.
            if (array != null && flag) {
                InputStream in = null;
                OutputStream out = null;

                try {
					logger.e(TAG, "NOT CATCH");

					// getExternalFilesDir returns null when shared storage is not available; that
					// case is only skipped by the logging check here.
					File directory = getApplicationContext().
							getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
				    if(directory != null){
					    if(directory.exists()){
						    logger.d(TAG, "folder exists");
					    }else{
						    logger.d(TAG, "folder don't exists");
					    }
				    }

					// Fixed file name, the same one download() checks for before starting this
					// task.
					fileWrite = new File(directory, "firmware_e07ergo_30.hex");
					out = new FileOutputStream(fileWrite);

                    long fileSize = array.length();
                    byte[] buffer = new byte[4096];
                    int bytesRead;
                    long totalBytesRead = 0;
					in = array.in();

                    // Copies in 4096-byte chunks and publishes a percentage after each chunk.
                    while ((bytesRead = in.read(buffer)) != -1) {
                        out.write(buffer, 0, bytesRead);
                        totalBytesRead += bytesRead;
                        logger.d(TAG, "File downloaded " + totalBytesRead + " of " + fileSize);
						// Multiplying by 100 before dividing, in long arithmetic, keeps the
						// fraction: 8192 of 32768 bytes gives 819200 / 32768 = 25, whereas
						// dividing first would give 0.
						int percd = (int) ((totalBytesRead * 100) / fileSize);
						logger.e(TAG, "% = " + percd);
                        publishProgress("" + (int) ((totalBytesRead * 100) / fileSize));
                    }
                    out.flush();

                } catch (IOException ioe) {
					Log.e(TAG, "CATCH IOEXCEPTION");
                    ioe.printStackTrace();
                    exception = ioe;
                } catch (Exception e) {
					Log.e(TAG, "CATCH EXCEPTION");
                    exception = e;
                } finally {
                    // Both streams are closed even after a failed copy, and a failed close is also
                    // recorded as the task's exception.
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                            exception = e;
                        }
                    }
                    if (out != null) {
                        try {
                            out.close();
							Log.e(TAG, "CLOSE - LENGTH : " + fileWrite.length());
                            // The written length is compared with the body length, but the outcome
                            // is only logged.
                            if (array.length() == fileWrite.length()) {
								Log.e(TAG, "EQUALS");
							} else {
								Log.e(TAG, "NOT EQUALS");
							}
                        } catch (IOException e) {
                            e.printStackTrace();
                            exception = e;
                        }
                    }

                }
            } else {
				Log.e(TAG, "Error Download ELSE");
                exception = new Exception();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
			Log.d(TAG, "OnPostExecute");
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (exception == null) {
				Toast.makeText(getApplicationContext(), "Download complete", Toast.LENGTH_SHORT).show();
            } else {
				Toast.makeText(getApplicationContext(), "Error Download", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
			logger.d(TAG, "onProgressUpdate = " + values[0]);
            // The percentage travels as a String because of the task's progress type and is parsed
            // back to an int for the dialog.
            progressDialog.setProgress(Integer.parseInt(values[0]));
        }
    }

	/**
	 * Shows a scanned device only if its advertisement lists one of four known services and its
	 * name starts with a trainer type stored in Realm. Each device is added to the scan fragment
	 * once.
	 */
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, final byte[] scanRecord) {

            // Reads every stored trainer type from Realm on each call. A null device name never
            // matches, and empty types are skipped because startsWith("") would match every name.
            Function<String, Boolean> mustShowTrainer = new Function<String, Boolean>() {
                @Override
                public Boolean apply (String deviceName){
                    Realm realm = Realm.getDefaultInstance();

                    List<String> allTrainerTypes = new ArrayList<>();
                    RealmResults<TrainerEntity> trainers = realm.where(TrainerEntity.class).findAll();

                    for (TrainerEntity trainer : trainers) {
                        if (!TextUtils.isEmpty(trainer.getType())) {
                            allTrainerTypes.add(trainer.getType());
                        }
                    }
                    // The types are copied into a plain list before the Realm is closed, because
                    // managed results cannot be read once their Realm instance is closed.
                    realm.close();

                    for (String trainerType : allTrainerTypes) {
                        if (deviceName != null && deviceName.startsWith(trainerType)) {
                            return true;
                        }
                    }

                    return false;
                }
            };

			// The filtering and fragment update are posted to the main thread, where fragment
			// access has to happen.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Pulls the advertised service UUIDs out of the raw scan record so the device
					// can be matched by service as well as by name.
					List<UUID> uuids = BluetoothUtil.parseUuids(scanRecord);
                    boolean hasKnownService = uuids.contains(BluetoothUtil.SERVICE_CYCLING_POWER) ||
                        uuids.contains(BluetoothUtil.SERVICE_FTMS) ||
                        uuids.contains(BluetoothUtil.SERVICE_CYCLING_SPEED_AND_CADENCE) ||
                        uuids.contains(BluetoothUtil.SERVICE_ELITE_REAL);
					if (hasKnownService) {
                        String deviceName = device.getName();
                        if (mustShowTrainer.apply(deviceName)) {
                            TrainerScanFragment scanFragment = getContent(TrainerScanFragment.TAG, TrainerScanFragment.class);
                            // The same device is reported again on every advertisement, so the
                            // contains check keeps the list free of duplicates.
                            if (scanFragment != null && !scanFragment.getTrainerList().contains(device)) {
                                logger.d(TAG, "Device discovered");
                                scanFragment.onTrainerDiscovered(device);
                            }
                        }
                    }
				}
			});
		}
	};

    /**
     * Registered through LocalBroadcastManager in onResume and unregistered in onPause, so GATT
     * broadcasts sent while the activity is paused are not handled.
     */
    private final BluetoothServiceReceiver gattReceiver = new BluetoothServiceReceiver();

    /**
     * Turns the Bluetooth service's local broadcasts into calls on this activity. Connection,
     * discovery, version, FOTA and EEPROM events each lead to a handler that moves the current
     * flow one step.
     */
    private class BluetoothServiceReceiver extends BroadcastReceiver {

        /**
         * Last microcontroller version received; onHardwareRevisionDetermined refreshes the update
         * button only once this is non-empty.
         */
        private String currentFirmware;

        @Override
        public void onReceive (Context context, Intent intent){
            String action = intent.getAction();
            logger.d(TAG, "------> ACTION : " + action);
            Bundle bundle;
            // ACTION_DATA_AVAILABLE is in the intent filter but has no case, so those broadcasts
            // are dropped here.
            switch (action) {
                case ACTION_GATT_DISCONNECTED:

                    logger.d(TAG, "Disconnected");
                    onDisconnected();
                    break;

                case ACTION_GATT_SERVICES_DISCOVERED:

                    onServicesDiscovered();
                    break;

                case ACTION_FIRMWARE_VERSION:
                    onFwVersionDetermined(intent);
                    break;

                // The serial number is only logged; nothing else reads it.
                case ACTION_SERIAL_NUMBER:

                    bundle = intent.getExtras();
                    String serialNumber = bundle.getString(EXTRA_DATA);
                    logger.d(TAG, "VALORE SERIAL NUMBER: " + serialNumber);
                    break;

                case ACTION_HARDWARE_REVISION:
                    onHardwareRevisionDetermined(intent);
                    break;

                case ACTION_GATT_CONNECTED:

                    onConnectionEstablished();
                    break;

                case ACTION_GATT_CONNECTING:

                    logger.d(TAG, "Connecting…");
                    break;

                case ACTION_NOTIFY_FOTA_RESULT:

                    onFotaResult(intent);
                    break;

                case ACTION_NOTIFY_EEPROM_RESULT:

                    onEEPROMResult(intent);
                    break;
            }
        }

        /**
         * Steps the FOTA state machine on each result notification. Result 0 moves the current
         * phase on, 255 fails the update, and any other value is ignored.
         */
        private void onFotaResult (Intent intent){
            Bundle bundle_process;
            bundle_process = intent.getExtras();
            int fota_result = bundle_process.getInt(EXTRA_DATA);
            int num;

            logger.e(TAG, "VALORE FOTA RESULT = " + fota_result);

            // Acknowledgement of the start command: the connection wait is over, so the timeout is
            // cancelled, the phase moves to packOpen, and the first block is extracted and
            // written.
            if (fota_result == 0) {
                switch (packState) {
                    case packOpening:
                        waitingForMcUpdate = false;

                        if (installTimeoutHandler != null){
                            installTimeoutHandler.removeMessages(IntallTimeoutHandler.INTALL_MC_TIMEOUT);
                        }

                        updateFirmwareUpdateStatus(getString(R.string.update_status_micro_installing));
                        packState = FotaPacketStatus.packOpen;
                        firmware.extractHex(packToSend);
                        logger.e(TAG, "Pack = " + (firmware.getIndexBlock() - 1));
                        // Percentage of blocks sent: the number of blocks is totalByte / MAX_BYTE,
                        // and getIndexBlock() - 1 is the count already extracted. For example, if
                        // 20000 bytes are split into 200-byte blocks (100 blocks), index 26 gives
                        // 25 * 100 / 100 = 25.
                        progress = ((firmware.getIndexBlock()-1)*100)/(((firmware.totalByte()) / firmware.getMAX_BYTE()));
                        updateFirmwareUpdateProgress(progress);

                        // Each write is posted 100 ms after the acknowledgement instead of being
                        // made inside the broadcast callback.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                sensorManager.WriteCharacteristicBlockFirmware(packToSend);
                            }
                        }, 100);

                        break;

                    // Each acknowledgement of a block asks for the next one. extractHex returns
                    // how many bytes it put into packToSend; 0 means the whole file has been sent.
                    case packOpen:
                        num = firmware.extractHex(packToSend);
                        if (num != 0) {
                            logger.e(TAG, "NUM = " + num);
                            logger.e(TAG, "Pack = " + (firmware.getIndexBlock() - 1));
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    sensorManager.WriteCharacteristicBlockFirmware(packToSend);
                                }
                            }, 100);
                        } else {
                            // The phase changes before the end command is written, so the
                            // acknowledgement of that command lands in the packClosing case.
                            packState = FotaPacketStatus.packClosing;
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    sensorManager.writeFotaEnd();
                                }
                            }, 1500);

                            // Fallback in case the trainer stays connected 5 s after the end
                            // command. disconnect() sets disconnectManual, but onDisconnected
                            // checks disconnectFirmwareUpdated first, so an end command that was
                            // acknowledged is still reported as a success.
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (isConnected && !disconnectedAfterMcUpdate){
                                        disconnect();
                                    }
                                }
                            }, 5000);
                            logger.e(TAG, "CLOSING");
                        }
                        progress = ((firmware.getIndexBlock() - 1) * 100) / (((firmware.totalByte()) / firmware.getMAX_BYTE()));
                        updateFirmwareUpdateProgress(progress);

                        break;

                    // Acknowledgement of the end command: the next onDisconnected reports success
                    // instead of treating the disconnection as an error.
                    case packClosing:
                        logger.e(TAG, "CLOSED");
                        disconnectFirmwareUpdated = true;
                        break;
                }

            } else if (fota_result == 255) {

                logger.e(TAG, "ELSE " + fota_result);
                updatingMc = false;

                if (installTimeoutHandler != null){
                    installTimeoutHandler.removeMessages(IntallTimeoutHandler.INTALL_MC_TIMEOUT);
                }

                if (firmwareUpdateCallback != null){
                    firmwareUpdateCallback.onFailure("Error during MC update, returned 255");
                }

                // The phase only picks the log message; the callback has already received the
                // failure.
                switch (packState) {

                    case packOpening:
                        logger.e(TAG, "Comando Start fallito");
                        break;
                    case packOpen:
                        logger.e(TAG, "Errore invio pacchetto");
                        break;
                    case packClosing:
                        logger.e(TAG, "Comando End fallito");
                        break;
                }
            }
        }

        /**
         * Handles EEPROM result notifications. 2 triggers a read-back, 3 acknowledges a page so
         * the next one is sent or the update ends, and any other value is treated as a failure.
         */
        private void onEEPROMResult (Intent intent){
            Bundle bundle = intent.getExtras();
            int eepromResult = bundle.getInt(EXTRA_DATA);
            logger.d(TAG, "------> VALORE EEPROM RESULT = " + eepromResult);
            BluetoothService service = sensorManager.getBluetoothService();

            switch (eepromResult) {

                // Read back from the EEPROM read characteristic
                case 2:
                    if (service != null){
                        service.readCharacteristicEEPROMRead();
                    } else {
                        Log.w(TAG, "---> Service is null!");
                    }
                    break;

                // Page accepted, send the next one or finish
                case 3:
                    if (eepromUpdateCallback != null){
                        eepromUpdateCallback.onUpdate(getString(R.string.update_status_eeprom_installing));
                    }
                    // Each acknowledged page cancels the pending EEPROM timeout.
                    installTimeoutHandler.removeMessages(IntallTimeoutHandler.UPDATE_EEPROM_TIMEOUT);
                    final List<Byte> pageBytes = eeprom.extractHex();
                    sentEepromPages++;
                    if (pageBytes != null) {
                        // The 1.0f makes the division floating point so it is not truncated: 3 of
                        // 12 pages gives round(25.0) = 25, while integer division would give 0 for
                        // every page before the last.
                        int percoProgress = Math.round(1.0f * sentEepromPages / totalEepromPages * 100);
                        eepromUpdateCallback.onUpdate(percoProgress);
                        // Pages are spaced 3 s apart; the acknowledgement of this page returns
                        // here to send the next one.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                logger.d(TAG, "------> Sending EEPROM page " + sentEepromPages);
                                sensorManager.writeEepromPage(pageBytes);
                            }
                        }, 3000);
                    } else {
                        MainActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        if (eepromUpdateCallback != null){
                            eepromUpdateCallback.onSuccess();
                        }
                    }
                    break;

                default:
                    installTimeoutHandler.removeMessages(IntallTimeoutHandler.UPDATE_EEPROM_TIMEOUT);
                    // Without an update callback, the failed operation was a plain read for the
                    // details screen, so its spinner is hidden and a toast is shown; during an
                    // update the callback receives the failure instead.
                    if (eepromUpdateCallback == null){
                        TrainerDetailsFragment details = getContent(TrainerDetailsFragment.TAG, TrainerDetailsFragment.class);

                        if (details != null) {
                            details.hideProgress();
                        }

                        try {
                            Toast.makeText(MainActivity.this,"Unable to read from EEPROM", Toast.LENGTH_LONG).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        eepromUpdateCallback.onFailure("Unable to read from EEPROM");
                    }
                    break;
            }
        }

        /**
         * Stores the reported version and chains the next read. The "MC" extra defaults to true. A
         * non-MC value is also taken as the trainer's version when the firmware-revision
         * characteristic is missing, because it is then the only version available. After a
         * microcontroller version the software revision is read; after the other one the hardware
         * revision is read. Both reads are skipped while the service is flagged as updating.
         */
        private void onFwVersionDetermined (Intent intent){
            Bundle bundle = intent.getExtras();
            boolean isMc = intent.getBooleanExtra("MC", true);
            boolean hasFirmwareCharacteristic =
                (sensorManager != null ?
                    sensorManager.hasCharacteristic(BluetoothUtil.FIRMWARE_REVISION_STRING_CHARACTERISTIC) : false
                );

            if (isMc || !hasFirmwareCharacteristic) {
                currentFirmware = bundle.getString(EXTRA_DATA);
                trainerCurrentVersion = currentFirmware;
                trainerCurrentRadioVersion = currentFirmware;
                logger.d(TAG, "VALORE FIRMWARE: " + currentFirmware);
                TrainerDetailsFragment details = getContent(TrainerDetailsFragment.TAG,
                    TrainerDetailsFragment.class);

                if (details != null) {
                    details.setFirmwareVersion(currentFirmware);
                }
            }

            // A non-MC value also replaces trainerCurrentRadioVersion, which the block above had
            // set to the microcontroller version.
            if (!isMc) {
                trainerCurrentRadioVersion = bundle.getString(EXTRA_DATA);
            }

            if (sensorManager != null) {
                BluetoothService service = sensorManager.getBluetoothService();

                if (isMc) {

                    if (service != null && !service.updating) {
                        logger.d(TAG, "---> Start reading software revision");
                        service.readCharacteristicSoftwareRevision();
                    }
                } else {

                    if (service != null && !service.updating) {
                        logger.d(TAG, "---> Start reading HW revision");
                        service.startReadHardwareRevision();
                    }
                }
            }
        }

        /**
         * Uses the hardware revision to pick target versions from the stored catalogue entry for
         * this trainer type. Microcontroller entries win; radio entries are used only when there
         * are none. For entries {MC 30, TRANSITION_MC 25, RADIO 12} the target is 30 and the
         * transition is 25; for {RADIO 12} alone the target is 12. When a type appears twice, the
         * later entry wins.
         */
        private void onHardwareRevisionDetermined (Intent intent){
            trainerCurrentHardwareRevision = intent.getStringExtra(EXTRA_DATA);
            logger.d(TAG, "HW revision value: " + trainerCurrentHardwareRevision);
            TrainerDetailsFragment details = getContent(TrainerDetailsFragment.TAG,
                TrainerDetailsFragment.class);

            if (details != null) {
                details.setHardwareRevision(trainerCurrentHardwareRevision);
                details.hideProgress();

                if (!TextUtils.isEmpty(currentFirmware)) {
                    Trainer trainer = details.getTrainer();
                    if (trainer != null) {
                        String trainerType = trainer.getType();
                        Realm realm = Realm.getDefaultInstance();

                        TrainerEntity currentTrainer = realm.where(TrainerEntity.class).equalTo("type", trainerType).findFirst();

                        Trainer trainerCurrent = currentTrainer.toModel();

                        String firstMicro = null, transitionMicro = null, firstRadio = null, transitionRadio = null;

                        List<TrainerFirmware> firmwares = trainerCurrent.getFirmwares(trainerCurrentHardwareRevision);

                        for (TrainerFirmware firmware : firmwares) {
                            if (firmware.getType().equals("MC")) {
                                firstMicro = firmware.getVersion();
                            } else if (firmware.getType().equals("TRANSITION_MC")) {
                                transitionMicro = firmware.getVersion();
                            }
                        }

                        if (firstMicro == null && transitionMicro == null) {
                           for (TrainerFirmware firmware : firmwares) {
                                if (firmware.getType().equals("RADIO")) {
                                    firstRadio = firmware.getVersion();
                                } else if (firmware.getType().equals("TRANSITION_RADIO")) {
                                    transitionRadio = firmware.getVersion();
                                }
                            }
                        }

                        trainerNewVersion = (firstMicro != null ? firstMicro : firstRadio);
                        trainerTransitionVersion = (transitionMicro != null ? transitionMicro : transitionRadio);
                        updateButton(details);
                    }
                }
            }
        }

        /**
         * Runs after every service discovery, and the order of the checks matters. A radio update
         * waiting for a connection sends the DFU start command. A radio update already under way
         * (reconnected to the bootloader) hands over to the DFU library. Otherwise the
         * characteristics are probed, version reads start, and a microcontroller or EEPROM update
         * resumes. The radio and EEPROM branches also require updateInProgress, which callers set
         * with setUpdateInProgress.
         */
        private void onServicesDiscovered (){
            if (sensorManager == null) {
                return;
            }

            if (waitingForRadioUpdate && updateInProgress) {
                waitingForRadioUpdate = false;
                setRadioUpdateStatus();
                return;
            }

            if (updatingRadio && updateInProgress) {
                continueUpdateRadioFirmware();
                return;
            }

            TrainerDetailsFragment details = getContent(TrainerDetailsFragment.TAG,
                TrainerDetailsFragment.class);
            boolean fotaResultPresent = false, fotaWritePresent = false,
                dfuWritePresent = false, buttonlessDfuPresent = false;
            // Reset on every discovery, because the reconnected device may expose a different set
            // of services, for example after rebooting into its bootloader.
            buttonlessDfuServicePresent = false;
            sensorManager.checkRizer();

            // The two FOTA presence flags only affect logging; the DFU checks below decide
            // trainerUpdateSupport.
            if (sensorManager.hasCharacteristicServiceELITE(BluetoothUtil.ELITE_FOTA_RESULT)) {
                fotaResultPresent = true;
                logger.d(TAG, "Caratteristica ELITE_FOTA_RESULT presente");
            } else {
                logger.d(TAG, "Caratteristica ELITE_FOTA_RESULT non presente");
            }

            if (sensorManager.hasCharacteristicServiceELITE(BluetoothUtil.ELITE_FOTA_WRITE)) {
                fotaWritePresent = true;
                logger.d(TAG, "Caratteristica ELITE_FOTA_RESULT presente");
            } else {
                logger.d(TAG, "Caratteristica ELITE_FOTA_RESULT non presente");
            }

            if (sensorManager.hasCharacteristicServiceDFU(BluetoothUtil.DFU_WRITE_CHARACTERISTIC)) {
                dfuWritePresent = true;
                logger.d(TAG, "DFU service available");
            } else {
                logger.d(TAG, "DFU service not available");
            }

            if (sensorManager.hasCharacteristicServiceButtonlessDFU()) {
                buttonlessDfuPresent = true;
                logger.d(TAG, "Buttonless DFU service available");
                buttonlessDfuServicePresent = true;
            } else {
                logger.d(TAG, "Buttonless DFU service not available");
                buttonlessDfuServicePresent = false;
            }

            if (details != null) {
                if (fotaResultPresent && fotaWritePresent) {
                    logger.d(TAG, "Caratteristiche presenti, posso scrivere");
                } else {
                    logger.d(TAG, "Impossibile aggiornare il FW, caratteristica non presente");
                }
            }

            // Starts the chain of version reads; their broadcasts end in
            // onHardwareRevisionDetermined, which refreshes the update button.
            if (sensorManager.hasCharacteristic(BluetoothUtil.FIRMWARE_REVISION_STRING_CHARACTERISTIC)) {
                logger.d(TAG, "Caratteristica firmware presente");
                sensorManager.readCharacteristicFirmware();
            } else {
                logger.d(TAG, "Caratteristica firmware non presente");
                if (sensorManager.hasCharacteristic(BluetoothUtil.SOFTWARE_REVISION_STRING_CHARACTERISTIC)) {
                    logger.d(TAG, "Caratteristica software revision presente");
                    sensorManager.readCharacteristicSoftwareRevision();
                } else {
                    logger.d(TAG, "Caratteristica software revision non presente");
                }
            }

            // Resumes a microcontroller update after the version read has been requested.
            // Returning here skips the update-support and button refresh.
            if (updatingMc) {
                continueUpdateMcFirmware();
                return;
            }

            // Update support depends only on the DFU characteristics: with neither present the
            // details screen shows updates as not available.
            if (!dfuWritePresent && !buttonlessDfuPresent) {
                trainerUpdateSupport = -1;
            } else {
                trainerUpdateSupport = 1;
            }

            // Update only if we have enough information
            TrainerDetailsFragment fragment = getContent(TrainerDetailsFragment.TAG, TrainerDetailsFragment.class);

            // The hardware revision is required because the target versions come from it; on a
            // first connection it is still empty, and onHardwareRevisionDetermined refreshes the
            // button later.
            if (fragment != null && !TextUtils.isEmpty(trainerCurrentHardwareRevision)) {
                updateButton(fragment);
            }

            // Second half of updateEeprom, which disconnected and reconnected on purpose before
            // the pages are sent.
            if (updatingJson && updateInProgress) {
                waitingForJsonUpdate = false;
                continueUpdateEeprom();
            }
        }

        /**
         * Decides what a disconnection means. During a radio update it is expected (the device
         * reboots for DFU), so nothing is reported. After an acknowledged FOTA end it is a
         * success. A manual disconnect is only logged. Otherwise, if a microcontroller update is
         * past its first acknowledgement, it is a failure.
         */
        private void onDisconnected (){
            TrainerDetailsFragment details = getContent(TrainerDetailsFragment.TAG,
                TrainerDetailsFragment.class);

            if (details != null) {
                details.hideProgress();
            }

            isConnected = false;

            if (sensorManager != null) {
                currentUpdateTry = 0;

                progress = 0;

                if (!updatingRadio) {
                    if (disconnectFirmwareUpdated) {
                        disconnectFirmwareUpdated = false;
                        // disconnectedAfterMcUpdate stops the 5 s fallback disconnect posted in
                        // onFotaResult from acting on a later connection.
                        disconnectedAfterMcUpdate = true;
                        MainActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                        if (firmwareUpdateCallback != null) {
                            firmwareUpdateCallback.onSuccess();
                        }
                    } else {
                        if (disconnectManual) {
                            logger.e(TAG, "Disconnesso manualmente");
                        } else {
                            if (updatingMc && !waitingForMcUpdate) {
                                if (firmwareUpdateCallback != null) {
                                    firmwareUpdateCallback.onFailure("Error during MC update, unexpected disconnection");
                                }
                            }

                            logger.e(TAG, "Disconnessione improvvisa");
                        }
                    }

                    showMessageDisconnect();
                }

                // updatingMc and disconnectManual are cleared and the GATT closed after every
                // disconnection handled here, so the next connection starts clean.
                updatingMc = false;
                disconnectManual = false;
                sensorManager.closeGatt();
                logger.d(TAG, "------> GATT closed");
            }
        }

        /**
         * Discovery is asked for as soon as the link is up; its broadcast leads to
         * onServicesDiscovered, which drives the rest.
         */
        private void onConnectionEstablished (){
            isConnected = true;
            logger.d(TAG, "Connected, discovering services…");
            sensorManager.discoverServices();
        }

        /**
         * The broadcasts this receiver listens for; the actions must be the strings the Bluetooth
         * service broadcasts.
         */
        private IntentFilter makeGattUpdateIntentFilter (){
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ACTION_GATT_CONNECTING);
            intentFilter.addAction(ACTION_GATT_CONNECTED);
            intentFilter.addAction(ACTION_GATT_DISCONNECTED);
            intentFilter.addAction(ACTION_GATT_SERVICES_DISCOVERED);
            intentFilter.addAction(ACTION_DATA_AVAILABLE);
            intentFilter.addAction(ACTION_SERIAL_NUMBER);
            intentFilter.addAction(ACTION_FIRMWARE_VERSION);
            intentFilter.addAction(ACTION_NOTIFY_FOTA_RESULT);
            intentFilter.addAction(ACTION_NOTIFY_EEPROM_RESULT);
            intentFilter.addAction(ACTION_HARDWARE_REVISION);
            return intentFilter;
        }
    }

	/**
	 * Looks for the bootloader the trainer exposes under the name "DfuTarg" after the DFU start
	 * command. dfuTargDiscovered ignores further reports that arrive before the scan stops. The
	 * device is kept for the DFU initiator and connected to; its discovery, with updatingRadio
	 * set, starts the DFU transfer.
	 */
	private BluetoothAdapter.LeScanCallback mLeScanDfuCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan ( final BluetoothDevice device, int rssi, final byte[] scanRecord){
            if ("DfuTarg".equals(device.getName()) && !dfuTargDiscovered) {
                dfuTargDiscovered = true;
                mBluetoothAdapter.stopLeScan(mLeScanDfuCallback);
                currentRadioDevice = device;
                startConnection(device);
            }
        }
    };

    /**
     * Static with a WeakReference, so delayed messages waiting in the main looper do not keep a
     * destroyed activity alive. Each message code fails one flow; the flow's progress paths remove
     * the message by code before it fires.
     */
    private static class IntallTimeoutHandler extends Handler {

        private static final int INTALL_MC_TIMEOUT = 0;
        private static final int INSTALL_RADIO_TIMEOUT = 1;
        private static final int SHOW_REBOOT_TIMEOUT = 2;
        private static final int UPDATE_EEPROM_TIMEOUT = 3;

        private final WeakReference<MainActivity> ref;

        public IntallTimeoutHandler(MainActivity activity, Looper looper) {
            super(looper);
            this.ref = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // The activity is gone, so the timeout has nothing left to fail.
            MainActivity activity = ref.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case INTALL_MC_TIMEOUT:
                    activity.updatingMc = false;
                    if (activity.firmwareUpdateCallback != null){
                        activity.firmwareUpdateCallback.onFailure("Error during MC update, connection timeout");
                    }
                    break;
                // The link is dropped and the failure reported only when a radio callback is set;
                // updatingRadio is cleared in either case.
                case INSTALL_RADIO_TIMEOUT:
                    activity.updatingRadio = false;
                    if (activity.radioUpdateCallback != null) {
                        activity.disconnect();
                        activity.isConnected = false;
                        activity.radioUpdateCallback.onFailure("Error during Radio update, connection timeout");
                    }
                    break;
                // Fires 25 s into a radio update unless DFU has started first, showing the dialog
                // that asks the user to reboot the trainer.
                case SHOW_REBOOT_TIMEOUT:
                    activity.showRebootDialog();
                    break;
                case UPDATE_EEPROM_TIMEOUT:
                    activity.updatingJson = false;
                    if (activity.eepromUpdateCallback != null) {
                        activity.eepromUpdateCallback.onFailure("Error during EEPROM update, connection timeout");
                    }
                    break;
            }
        }
    }

    /**
     * Registered in onResume and unregistered in onPause; it turns DFU library events into
     * radio-update callbacks and clears the radio flags when a run ends.
     */
    private final DfuProgressListener mDfuProgressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onDeviceConnecting(final String deviceAddress) {
        }

        // The DFU transfer has begun, so neither the radio timeout nor the reboot prompt should
        // fire.
        @Override
        public void onDfuProcessStarting(final String deviceAddress) {
            if (installTimeoutHandler != null) {
                installTimeoutHandler.removeMessages(IntallTimeoutHandler.INSTALL_RADIO_TIMEOUT);
                installTimeoutHandler.removeMessages(IntallTimeoutHandler.SHOW_REBOOT_TIMEOUT);
            }

            logger.d(TAG, "startedDfuProcess");
        }

        @Override
        public void onProgressChanged(final String deviceAddress, final int percent, final float speed, final float avgSpeed, final int currentPart, final int partsTotal) {
            if (radioUpdateCallback != null) {
                radioUpdateCallback.onUpdate(percent);
            }

            // Progress above zero means the trainer is answering, so any reboot prompt already
            // shown is removed.
            if (percent > 0) {
                hideRebootDialog();
            }

            logger.d(TAG, "onProgressChanged, percent: " + percent);
        }

        // Reports failure, aborts the DFU service and clears the flags so that a retry scans for
        // the bootloader again and may start a new DFU run.
        @Override
        public void onError(String deviceAddress, int error, int errorType, String message) {

            if (radioUpdateCallback != null) {
                disconnect();
                isConnected = false;
                radioUpdateCallback.onFailure("Error while updating radio");
            }

            if (currentDfuController != null) {
                currentDfuController.abort();
            }

            hideRebootDialog();
            SensorManager sensorManager = getSensorManager();

            if (sensorManager != null) {
                BluetoothService bts = sensorManager.getBluetoothService();

                if (bts != null) {
                    bts.setDfuUpdateStarted(false);
                }
            }

            logger.d(TAG, "DFU failed");
            logger.e(TAG, message);

            dfuTargDiscovered = false;
            updatingRadio = false;
            radioFirmwareUpdateStarted = false;
        }

        // Clears the same flags as onError, so a later radio update starts from a clean state.
        @Override
        public void onDfuCompleted(String deviceAddress) {
            SensorManager sensorManager = getSensorManager();

            if (sensorManager != null) {
                BluetoothService bts = sensorManager.getBluetoothService();

                if (bts != null) {
                    bts.setDfuUpdateStarted(false);
                }
            }

            logger.d(TAG, "DFU completed");
            dfuTargDiscovered = false;
            updatingRadio = false;
            radioFirmwareUpdateStarted = false;

            if (radioUpdateCallback != null) {
                radioUpdateCallback.onSuccess();
            }
        }
    };

	/**
	 * Bound to the main looper, so timeout handling runs on the UI thread even when the message is
	 * sent from a worker thread, as in continueUpdateEeprom.
	 */
	private final Handler installTimeoutHandler = new IntallTimeoutHandler(this, Looper.getMainLooper());

    /**
     * Private preferences file that holds the login token; logout removes the token entry.
     */
    private final static String PREFS_FILE = "com.torritix.android.fota";
	private final static String PREFS_TOKEN = "com.torritix.android.fota.keys.token";

    /**
     * Matched against the actions of the local broadcasts sent by the Bluetooth service;
     * EXTRA_DATA is the key of each broadcast's value.
     */
    private final static String ACTION_GATT_CONNECTING = "com.example.bluetooth.le.ACTION_GATT_CONNECTING";
	private final static String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
	private final static String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
	private final static String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
	private final static String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
	private final static String ACTION_SERIAL_NUMBER = "com.example.bluetooth.le.ACTION_SERIAL_NUMBER";
	private final static String ACTION_FIRMWARE_VERSION = "com.example.bluetooth.le.ACTION_FIRMWARE_VERSION";
    private final static String ACTION_HARDWARE_REVISION = "com.example.bluetooth.le.ACTION_HARDWARE_REVISION";
	private final static String ACTION_NOTIFY_FOTA_RESULT = "com.example.bluetooth.le.ACTION_NOTIFY_FOTA_RESULT";
	private final static String ACTION_NOTIFY_EEPROM_RESULT = "com.example.bluetooth.le.ACTION_NOTIFY_EEPROM_RESULT";
	private final static String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";
	/**
	 * Set by onDisconnected after a successful microcontroller update, read by the delayed
	 * fallback disconnect, and reset by updateMcFirmware.
	 */
	private boolean disconnectedAfterMcUpdate = false;

    @Override
    protected void attachBaseContext(Context newBase){
        // set recovered locale attached to base activity context
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

	/**
	 * A language change recreates the activity so resources reload in the new locale;
	 * onSaveInstanceState carries the hardware revision across.
	 */
	private BroadcastReceiver languageChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			recreate();
		}
	};

	/**
	 * Opened in onResume and closed in onPause.
	 */
	private final TransactionLogger logger = new TransactionLogger();

    /**
     * The result of the Bluetooth-enable request is only logged; scanning is started elsewhere.
     */
    @Override
    protected void onActivityResult ( int requestCode, int resultCode, Intent data){
        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == RESULT_OK) {
                logger.d(TAG, "Bluetooth on");
            } else {
                logger.d(TAG, "Bluetooth off");
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets up the adapter and permissions, then startBle. On Android 6 and later, missing location
     * permission causes a request and an early return; onRequestPermissionsResult calls startBle
     * once it is granted. With location turned off a prompt offers the settings screen, but
     * startup goes on.
     */
    @Override
    public void onCreate (Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trainer_scan);
        Log.v(TAG, "onCreate()");

        // Created on the main thread and bound to its looper. Used for the delayed bootloader
        // scans, and cleared of every pending task by startConnection.
        mHandler = new Handler();

        // Values written by onSaveInstanceState, restored so that a recreated activity still knows
        // the trainer's hardware revision and transition choice.
        if (savedInstanceState != null) {
            trainerCurrentHardwareRevision = savedInstanceState.getString("hardwareRevision");
            usingTransitionVersion = savedInstanceState.getBoolean("usingTransitionVersion");
        }

        final BluetoothManager bluetoothManager
            = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED ||
                checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
                requestPermissions(
                    new String[] {
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    },
                    PERMISSION_REQUEST_FINE_LOCATION
                );
                return;
            }
        }

        LocationManager locationManager
            = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if (!gpsEnabled && !networkEnabled) {
            AlertDialog.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder = new AlertDialog.Builder(MainActivity.this,
                    android.R.style.Theme_Material_Dialog_Alert);
            } else {
                builder = new AlertDialog.Builder(MainActivity.this);
            }

            builder.setMessage(R.string.message_location_may_be_needed)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
        }

        startBle();
    }

    /**
     * Keeps the hardware revision and transition choice across recreation, such as the language
     * change handled above.
     */
    @Override
    public void onSaveInstanceState (Bundle outState){
        super.onSaveInstanceState(outState);
        outState.putString("hardwareRevision", trainerCurrentHardwareRevision);
        outState.putBoolean("usingTransitionVersion", usingTransitionVersion);
    }

    @Override
    protected void onStart () {
        super.onStart();
        spiceManager.start(this);
    }

    /**
     * Registers both receivers and the DFU listener each time the activity returns, and clears
     * keep-screen-on, which the update flows set again when needed.
     */
    @Override
    protected void onResume () {
        super.onResume();
        Log.d(TAG, "-------------onResume------------");
        LocalBroadcastManager.getInstance(this).registerReceiver(gattReceiver, gattReceiver.makeGattUpdateIntentFilter());
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		DfuServiceListenerHelper.registerProgressListener(this, mDfuProgressListener);
		LocalBroadcastManager.getInstance(this).registerReceiver(languageChangedReceiver,
			new IntentFilter("com.torritix.android.fota.actions.LANGUAGE_CHANGED"));
		logger.open();
    }

    /**
     * Undoes the registrations of onResume. Each unregister has its own try so a failure in one
     * does not skip the others.
     */
    @Override
    protected void onPause () {
		try {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(gattReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
        super.onPause();
        Log.d(TAG, "-------------onPause------------");
        try {
			DfuServiceListenerHelper.unregisterProgressListener(this, mDfuProgressListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(languageChangedReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		logger.close();
    }

    @Override
    protected void onStop () {
		spiceManager.shouldStop();
        super.onStop();
        Log.d(TAG, "-------------onStop------------");
    }

	/**
	 * Opens a GATT connection to the device when Bluetooth is on. A running scan is stopped first,
	 * and every pending task on mHandler is cancelled, including bootloader scans posted by
	 * setRadioUpdateStatus.
	 */
	public void startConnection(BluetoothDevice device){
        if (!checkBluetoothEnable()) {
            Toast.makeText(this, "Turn on Bluetooth", Toast.LENGTH_SHORT).show();
            return;
        } else {
            try {
                Toast.makeText(this, "Trying to connect...", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (isScanning()) {
            scanLeDevice(false);
            getmHandler().removeCallbacksAndMessages(null);
        }

        if (getSensorManager() != null) {
            BluetoothService bleService = getSensorManager().getBluetoothService();
            if (bleService != null) {
                // Flags the service as updating when any flow is waiting for this connection, so
                // onFwVersionDetermined skips its follow-up reads.
                bleService.updating = (waitingForMcUpdate || waitingForRadioUpdate || waitingForJsonUpdate) ? true : false;
				logger.e(TAG, "Invio connect");
				// autoConnect is true, so Android keeps trying in the background until the device
				// is in range instead of giving up after one attempt.
				bleService.setBluetoothGatt(device.connectGatt(this,true, bleService.gattCallback));
            } else {
                Log.w(TAG, "Impossibile connettersi perché bleServiceBinder == null");
                Toast.makeText(this, "Impossible to connect...", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onDestroy () {
        Log.d(TAG, "onDestroy()");

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        super.onDestroy();
    }

	/**
	 * disconnectManual is set before the request so the following onDisconnected treats the drop
	 * as intentional. Does nothing while sensorManager is null.
	 */
	private void disconnect(){
		if(getSensorManager() != null){
			isConnected = false;
			disconnectManual = true;
			getSensorManager().disconnect();
		}
	}

    public boolean checkBluetoothEnable () {
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            return true;
        } else {
            return false;
        }
    }

    public void showMessageDisconnect () {
        logger.d(TAG,"showMessageDisconnect");
        Toast.makeText(this, "Disconnected", Toast.LENGTH_SHORT).show();
    }

    public boolean isScanning () {
        return isScanning;
    }

    public Handler getmHandler () {
        return mHandler;
    }

    /**
     * Starts or stops the trainer scan and the scan fragment's pulsing animation together, keeping
     * isScanning in step for startConnection.
     */
    public void scanLeDevice ( final boolean enable){
		logger.d(TAG, "SCAN LE DEVICE() : " + enable);
        if (enable) {
            isScanning = true;
            mBluetoothAdapter.startLeScan(mLeScanCallback);
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(TrainerScanFragment.TAG);
            if (fragment instanceof TrainerScanFragment) {
                ( (TrainerScanFragment) fragment).startPulsing();
            }
        } else {
            isScanning = false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(TrainerScanFragment.TAG);
            if (fragment instanceof TrainerScanFragment) {
                ( (TrainerScanFragment) fragment).stopPulsing();
            }
        }
    }

    /**
     * Going back from any screen above the scan list clears the whole back stack, shows the scan
     * fragment and disconnects the trainer. It does not disconnect when the GATT is already null.
     * If the scan fragment is on screen, the default back behaviour runs without disconnecting;
     * with an empty stack the default runs and then disconnect is called.
     */
    @Override
    public void onBackPressed () {
		Log.d(TAG,"onBackPressed");
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
			Log.d(TAG, "BACK BUTTON - Stack not empty = " + fragmentManager.getBackStackEntryCount());
            TrainerScanFragment scanFragment
                = (TrainerScanFragment) fragmentManager.findFragmentByTag(TrainerScanFragment.TAG);
            FragmentTransaction ft = fragmentManager.beginTransaction();
            if (scanFragment != null) {
                if (!scanFragment.isVisible()) {
					Log.e(TAG, "Found");
					// A null name with POP_BACK_STACK_INCLUSIVE pops every entry on the stack.
					fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    ft.replace(R.id.container, scanFragment, TrainerScanFragment.TAG).commit();
                    if (getSensorManager() != null && getSensorManager().getBluetoothService() != null) {
                        if (getSensorManager().getBluetoothService().getBluetoothGatt() == null) {
                            Log.e(TAG, "Già disconnesso");
                            return;
                        }
                    }
                } else {
                    super.onBackPressed();
                    return;
                }
            } else {
				Log.e(TAG, "Not found");
				ft.replace(R.id.container, TrainerScanFragment.newInstance(), TrainerScanFragment.TAG).commit();
            }

			// Cleared so the next trainer's details screen does not reuse this trainer's hardware
			// revision.
			trainerCurrentHardwareRevision = null;
        } else {
			Log.d(TAG, "BACK BUTTON - Nothing found in the stack");
            super.onBackPressed();
        }

		Log.e(TAG, "Prima disconnect() onBack");
		disconnect();
    }

    /**
     * Opens the support screen with no trainer context and adds it to the back stack.
     */
    public void onZendeskPressed () {
        try {
			ZendeskFragment fragment = ZendeskFragment.newInstance();
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.replace(R.id.container, fragment, ZendeskFragment.TAG);
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    /**
     * Opens the support screen with the trainer, files and versions of an update attempt, so they
     * can be included in the request.
     */
    public void onZendeskPressed ( Trainer trainer, BluetoothDevice device, String mcUri,
                                   String radioUri, String mcVersion, String mcStartVersion,
                                   String radioVersion, String radioStartVersion, String jsonUri,
                                   String info){
        try {
			ZendeskFragment fragment = ZendeskFragment.newInstance(trainer, mcUri, radioUri,
				jsonUri, mcVersion, mcStartVersion, radioVersion, radioStartVersion,
				device, info);
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.replace(R.id.container, fragment, ZendeskFragment.TAG);
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    // Initiate long write procedure
    public void goToLongWriteMessage(String trainerNewVersion){
        // The version is handed to the message screen shown instead of the download screen when
        // long write is supported.
        try {
            LongWriteMessageFragment fragment = LongWriteMessageFragment.newInstance(trainerNewVersion);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.container, fragment, LongWriteMessageFragment.TAG);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resumes startup after a permission prompt. Location: granted starts BLE after 1.5 s, a
     * denial that can still be explained shows a dialog that asks again, and a denial with no
     * rationale sends the user to the app settings and closes the activity. Bluetooth: startBle is
     * always called again, and it asks again if still denied.
     */
    @Override
    public void onRequestPermissionsResult ( int requestCode, @NonNull String[] permissions,
                                @NonNull int[] grantResults){
        if (requestCode == PERMISSION_REQUEST_PHOTO) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(ProfileFragment.TAG);
                if (fragment instanceof ProfileFragment) {
                    ((ProfileFragment)fragment).takePhoto();
                }
            }
        } else if (requestCode == PERMISSION_REQUEST_FINE_LOCATION) {
            // The map is seeded with fine location as granted, so an empty result (a cancelled
            // prompt) counts as granted: no entries overwrite the seed, the check passes and
            // startBle runs.
            Map<String, Integer> permMap = new HashMap<>();
            permMap.put(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);

            for (int i = 0; i < permissions.length; i ++) {
                permMap.put(permissions[i], grantResults[i]);
            }

            if (permMap.get(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "Location permissions granted");
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startBle();
                    }
                }, 1500);
            } else {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                    || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    String[] permissionsList = new String[] {
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    };
                    AlertDialog.Builder builder;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        builder = new AlertDialog.Builder(MainActivity.this, android.R.style.Theme_Material_Dialog_Alert);
                    } else {
                        builder = new AlertDialog.Builder(MainActivity.this);
                    }
                    builder.setTitle(R.string.scanner_permission_title);
                    builder.setMessage(R.string.scanner_permission_message);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                requestPermissions(permissionsList, PERMISSION_REQUEST_FINE_LOCATION);
                            }
                        }
                    });
                    builder.show();
                } else {
                    AlertDialog.Builder builder;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        builder = new AlertDialog.Builder(MainActivity.this, android.R.style.Theme_Material_Dialog_Alert);
                    } else {
                        builder = new AlertDialog.Builder(MainActivity.this);
                    }

                    builder.setTitle(R.string.scanner_permission_title);
                    builder.setMessage(R.string.scanner_permission_denied_message);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            startActivity(intent);
                            finish();
                        }
                    });
                    builder.show();
                }
            }
        } else if (requestCode == PERMISSION_REQUEST_BLUETOOTH) {
            startBle();
        }
    }

	/**
	 * Returns the last segment of a slash-separated path. Null and "" are returned unchanged,
	 * "a/b.hex" gives "b.hex", "/x" splits to ["", "x"] and gives "x", and "a/" splits to ["a"],
	 * so the input "a/" is returned as it was.
	 */
	public String getFilename(String dir) {
    	if (dir == null || "".equals(dir)) return dir;
    	
    	String[] split = dir.split("/");
    	
    	if (split.length < 2) {
    		return dir;
    	} else {
    		return split[split.length - 1];
    	}
	}

	public File getBasePath() {
    	return getFilesDir();
	}

    public File getExternalPath() {
        return getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
    }

    /**
     * Returns null when no one is logged in; logout removes the entry.
     */
    public String getUserToken() {
        SharedPreferences preferences = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        return preferences.getString(PREFS_TOKEN, null);
    }

	/**
	 * Sends the new names to the server; only after success does it copy them into the stored user
	 * and call callback.onSuccess. Failure shows a toast and passes null to onFailure.
	 */
	public void updateUserData(final UserBasicInfo user, final Callback callback) {
        String token = getUserToken();
        UpdateUserDataRequest request = new UpdateUserDataRequest(token, user);

		spiceManager.execute(request, new RequestListener<Response>() {
			@Override
			public void onRequestFailure(SpiceException spiceException) {
				// Update failed
				spiceException.printStackTrace();
                Support.showToast(getApplicationContext(), getString(R.string.profile_update_data_error), Toast.LENGTH_LONG);
				callback.onFailure(null);
			}

			@Override
			public void onRequestSuccess(Response result) {
				// Update done

				// Update Realm user
                updateSavedUser(user);
                Support.showToast(getApplicationContext(), getString(R.string.profile_update_ok_data), Toast.LENGTH_LONG);
				callback.onSuccess();
			}
		});
	}

    /**
     * Updates the first stored UserEntity inside a transaction; logout deletes all user rows, so
     * at most the logged-in user is expected here.
     */
    private void updateSavedUser(UserBasicInfo user) {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        UserEntity savedUser = realm.where(UserEntity.class).findFirst();
        savedUser.setFirstName(user.firstName);
        savedUser.setLastName(user.lastName);
        realm.commitTransaction();
    }

    /**
     * Sends the password change and reports the outcome by toast and callback; nothing is stored
     * locally.
     */
    public void updateUserPassword(UserPassword password, final Callback callback) {
        String token = getUserToken();
        UpdatePasswordRequest request = new UpdatePasswordRequest(token, password);

        spiceManager.execute(request, new RequestListener<Response>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                // Update failed
                spiceException.printStackTrace();
			Support.showToast(getApplicationContext(), getString(R.string.profile_update_password_error), Toast.LENGTH_LONG);
                callback.onFailure(null);
            }

            @Override
            public void onRequestSuccess(Response result) {
                // Update done
			Support.showToast(getApplicationContext(), getString(R.string.profile_update_ok_password), Toast.LENGTH_LONG);
                callback.onSuccess();
            }
        });
    }

    /**
     * Builds a support event with the firmware details, app version, Android API level, model and
     * manufacturer, and sends it without telling the caller the outcome. additionalInfo is
     * appended to the message on its own line; the app version stays unset if the package lookup
     * fails.
     */
    public void sendSupportEvent(String trainerId, String eventUuid, String message, String mcFilename,
		String mcVersion, String mcStartVersion, String radioFilename, String radioVersion, String radioStartVersion, String additionalInfo) {
    	String token = getUserToken();
    	SupportEvent event = new SupportEvent();
    	event.uuid = eventUuid;
		event.firmwareFilename1 = mcFilename;
		event.firmwareVersion1 = mcVersion;
		event.firmwareStartVersion1 = mcStartVersion;
		event.firmwareFilename2 = radioFilename;
		event.firmwareVersion2 = radioVersion;
		event.firmwareStartVersion2 = radioStartVersion;
    	event.message = message;

    	if (additionalInfo != null) {
    	    event.message += "\nAdditional info: " + additionalInfo;
        }

    	event.platform = "Android";
    	try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			event.applicationVersion = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		event.osVersion = "" + Build.VERSION.SDK_INT;
    	event.model = Build.MODEL;
    	event.manufacturer = Build.MANUFACTURER;
    	SupportEventRequest request = new SupportEventRequest(token, trainerId, event);

    	spiceManager.execute(request, new RequestListener<Response>() {
			@Override
			public void onRequestFailure(SpiceException spiceException) {
				logger.e(TAG, "Support event error");
			}

			@Override
			public void onRequestSuccess(Response result) {
				logger.d(TAG, "Support event sent");
			}
		});
    }

    /**
     * Reports an update attempt with up to three files and their versions; success is sent as
     * "SUCCEED" or "FAILED". The outcome of the request is only logged.
     */
    public void sendFirmwareUpdateEvent(String trainerId, String eventUuid, String firmwareFilename1, String firmwareVersion1, String firmwareStartVersion1, String firmwareFilename2, String firmwareVersion2, String firmwareStartVersion2, String hardwareRevision,
		String firmwareFilename3, boolean success) {
        String token = getUserToken();
    	FirmwareEvent event = new FirmwareEvent();
		event.uuid = eventUuid;
		event.firmwareFilename1 = firmwareFilename1;
		event.firmwareVersion1 = firmwareVersion1;
		event.firmwareFilename2 = firmwareFilename2;
		event.firmwareVersion2 = firmwareVersion2;
		event.hardwareRevision = hardwareRevision;
		event.firmwareFilename3 = firmwareFilename3;
		event.firmwareStartVersion1 = firmwareStartVersion1;
		event.firmwareStartVersion2 = firmwareStartVersion2;

		event.result = (success ? "SUCCEED" : "FAILED");
		FirmwareEventRequest request = new FirmwareEventRequest(token, trainerId, event);

		spiceManager.execute(request, new RequestListener<Response>() {
			@Override
			public void onRequestFailure(SpiceException spiceException) {
				logger.e(TAG, "Firmware event error");
			}

			@Override
			public void onRequestSuccess(Response result) {
				logger.d(TAG, "Firmware event sent");
			}
		});
	}

    /**
     * Compresses the image to JPEG at quality 100 and uploads it on a worker thread, so the
     * network call stays off the main thread; the toasts are posted back to the main looper.
     */
    public void changeImage(final Bitmap image) {
        final String token = getUserToken();
        if (Support.checkInternetConnection()) {
            logger.e(TAG, "Internet Ok");
            new Thread() {
                @Override
                public void run() {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    image.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    byte[] byteArray = stream.toByteArray();
                    try {
                        NetworkSupport.postUserImage(token, byteArray);
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Support.showToast(getApplicationContext(), getString(R.string.profile_update_ok_photo), Toast.LENGTH_LONG);
                            }
                        });
                    } catch (IOException e) {
                        e.printStackTrace();
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Support.showToast(getApplicationContext(), getString(R.string.profile_update_img_error), Toast.LENGTH_LONG);
                            }
                        });
                    }
                }
            }.start();
        } else {
			logger.e(TAG, "Internet spento, SignUp Ok");
            Toast.makeText(this, "Turn on Internet", Toast.LENGTH_SHORT).show();
        }
    }


	/**
	 * Downloads a file into the app's internal files directory on a worker thread and calls back
	 * on the main thread. Only spaces are escaped, so "my file.hex" becomes "my%20file.hex" and
	 * other characters pass unchanged. The whole body is held in memory before an existing file is
	 * overwritten.
	 */
	public void downloadFirmware(String url, final String destinationPath, final Callback callback) {
		final File destFile = new File(getFilesDir(), destinationPath);
		final String urlString = url.replace(" ", "%20");

		final Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					URL url = new URL(urlString);
					byte[] data;
					try (DataInputStream dis = new DataInputStream(url.openStream())) {
						data = IOUtils.toByteArray(dis);
					}
					try (OutputStream os = new FileOutputStream(destFile, false)) {
						os.write(data);
						os.flush();
					}
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							callback.onSuccess();
						}
					});
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							callback.onFailure(null);
						}
					});
				} catch (IOException e) {
					e.printStackTrace();
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							callback.onFailure(null);
						}
					});
				}
			}
		});
		thread.start();
	}

	/**
	 * Clears every flow flag so the receiver resumes nothing on the next discovery; callbacks,
	 * file paths and the DFU controller are left as they are.
	 */
	public void resetUpdateStatus() {
		updatingMc = false;
		waitingForMcUpdate = false;
		waitingForRadioUpdate = false;
        updatingRadio = false;
		disconnectFirmwareUpdated = false;
		disconnectManual = false;
		updateInProgress = false;
		updatingJson = false;
		waitingForJsonUpdate = false;
	}

	/**
	 * Starts a microcontroller update. When connected, the transfer begins now; otherwise it
	 * connects after 1.5 s, and onServicesDiscovered calls continueUpdateMcFirmware because
	 * updatingMc is set.
	 */
	public void updateMcFirmware(String assetName, boolean useLongWrite, final Callback callback, BluetoothDevice radioDevice) {
		firmwareUpdateCallback = callback;
        currentMcFirmwareUri = assetName;
        currentLongWrite = useLongWrite;
		waitingForMcUpdate = true;
		updatingMc = true;
		disconnectedAfterMcUpdate = false;
		callback.onUpdate(0);

		callback.onUpdate(getString(R.string.update_status_connecting));

		if (isConnected) {
			continueUpdateMcFirmware();
		} else {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run () {
                    startConnection(radioDevice);
                }
            }, 1500);
		}
	}

	/**
	 * Starts an EEPROM update by dropping the link and reconnecting 10 s later.
	 * onServicesDiscovered then calls continueUpdateEeprom, but only while updateInProgress is
	 * true. sensorManager must already exist.
	 */
	public void updateEeprom(String assetName, final Callback callback, BluetoothDevice radioDevice) {
		logger.d(TAG, "------> updateEeprom");
		eepromUpdateCallback = callback;
		currentEepromUri = assetName;
		waitingForJsonUpdate = true;
		updatingJson = true;
		callback.onUpdate(0);

		BluetoothService service = sensorManager.getBluetoothService();

		if (service != null){
			// Lets the service treat the first EEPROM page request of the new connection as new.
			service.clearFirstEepromPageRequest();
		}

		disconnect();

		callback.onUpdate(getString(R.string.update_status_connecting));

		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				logger.d(TAG, "------> Starting connection in updateEeprom");
				startConnection(radioDevice);
			}
		}, 10000);
 	}

    /**
     * Parses the EEPROM JSON on a worker thread, splits it into pages and sends the first one;
     * onEEPROMResult sends the rest. The file is an array of objects with a hex "address" and a
     * "data" array of hex strings. {"address":"0x0010","data":["0x01","0xFF"]} becomes address 16
     * with bytes 1 and -1, since 255 cast to byte is -1. Other keys and non-string data items are
     * skipped.
     */
    private void continueUpdateEeprom() {
        logger.d(TAG, "------> continueUpdateEeprom");
        final Callback callback = eepromUpdateCallback;

        if (callback != null){
            callback.onUpdate(getString(R.string.update_status_eeprom_installing));
        }

        MainActivity.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        progress = 0;
        eeprom = new Eeprom();
        callback.onUpdate(getString(R.string.update_status_setup));

 		new Thread() {
            @Override
            public void run() {
                try {
					// The path is tried as given first, then relative to the internal files
					// directory where downloadFirmware stores its files.
					File local = new File(currentEepromUri);
					if (!local.exists()) {
						local = new File(getFilesDir(), currentEepromUri);
					}

                    BufferedReader bufferedReader = new BufferedReader(new FileReader(local));
                    List<EepromModel> eepromModels = new ArrayList<>();

					JsonReader reader = new JsonReader(bufferedReader);
					try {
						reader.beginArray();

						while(reader.hasNext()) {
							EepromModel eepromModel = new EepromModel();
							reader.beginObject();

							while (reader.hasNext()) {
								String name = reader.nextName();

								if ("address".equals(name)) {
									eepromModel.setAddress(Integer.parseInt(reader.nextString().replace("0x", ""), 16));
								} else if ("data".equals(name)) {
									reader.beginArray();

									while (reader.hasNext()){
										if (reader.peek() == JsonToken.STRING) {
											byte d = (byte) Integer.parseInt(reader.nextString().replace("0x",""), 16);
											eepromModel.getData().add(d);
										} else {
											reader.skipValue();
										}
									}

									reader.endArray();
								} else {
									reader.skipValue();
								}
							}

							reader.endObject();

							eepromModels.add(eepromModel);
						}

						reader.endArray();
					} catch (Exception e) {
						e.printStackTrace();
						throw e;
					} finally {
						try {
							reader.close();
						} catch (Exception e) {} // Ignore close exception
					}

					for (EepromModel model : eepromModels) {
						eeprom.addBlock(model.getAddress(), model.getData());
					}

					// Counted only after every block is added, so percentages use the final page
					// total.
					totalEepromPages = eeprom.getPageCount();
					sentEepromPages = 0;

					// If the file yields no pages, the update succeeds at once and no page is
					// written.
					new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
						@Override
						public void run() {
							callback.onUpdate(getString(R.string.update_status_eeprom_installing));
							final List<Byte> pageBytes = eeprom.extractHex();
							if (pageBytes != null){
								logger.d(TAG, "------> Sending EEPROM page " + sentEepromPages);
								sensorManager.writeEepromPage(pageBytes);
							} else {
								installTimeoutHandler.removeMessages(IntallTimeoutHandler.UPDATE_EEPROM_TIMEOUT);
								MainActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
								if (eepromUpdateCallback != null) {
									eepromUpdateCallback.onSuccess();
								}
							}
						}
					}, 3000);

					// Sent from the worker thread but handled on the main looper; the first EEPROM
					// result, or the failure path, removes it.
					Message message = installTimeoutHandler.obtainMessage(IntallTimeoutHandler.UPDATE_EEPROM_TIMEOUT);
					installTimeoutHandler.sendMessageDelayed(message, CONNECTION_TIMEOUT);

                } catch (Exception e) {
					e.printStackTrace();
					new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
						@Override
						public void run() {
							updatingJson = false;
							callback.onFailure("Error while reading JSON file");
						}
					}, 1500);
                }
            }
        }.start();
	}

	/**
	 * Loads the hex file line by line on a worker thread into a new Firmware, then writes the
	 * start command with the total byte count. Each later step comes from onFotaResult. The path
	 * is used as given, with no fallback to the files directory. A read error fails the update
	 * after 1 s.
	 */
	public void continueUpdateMcFirmware() {
		final String filename = currentMcFirmwareUri;
		final Callback callback = firmwareUpdateCallback;

		if (callback != null) {
			callback.onUpdate(getString(R.string.update_status_micro_installing));
		}

		MainActivity.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		progress = 0;
		firmware = new Firmware(currentLongWrite);
		callback.onUpdate(getString(R.string.update_status_setup));

		new Thread() {
			@Override
			public void run() {
				try (BufferedReader bufferedReader = new BufferedReader(new FileReader(new File(filename)))) {
					firmware.buffer.clear();
					String line = bufferedReader.readLine();

					while (line != null) {
						firmware.addHex(line);
						line = bufferedReader.readLine();
					}

					// Reset before the start command, so its acknowledgement is handled as the
					// opening phase even after an earlier attempt stopped in another phase.
					packState = FotaPacketStatus.packOpening;

					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							callback.onUpdate(getString(R.string.update_status_connecting));
							sensorManager.writeFotaStart(firmware.totalByte(), firmware.isRequireNewFotaCommand());
						}
					});
					// The timeout is armed when the start command is posted; the first
					// acknowledgement or a 255 result removes it.
					if (installTimeoutHandler != null) {
						Message message = installTimeoutHandler.obtainMessage(IntallTimeoutHandler.INTALL_MC_TIMEOUT);
						installTimeoutHandler.sendMessageDelayed(message, CONNECTION_TIMEOUT);
					}
				} catch (Exception e){
					e.printStackTrace();
					new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
						@Override
						public void run() {
							updatingMc = false;
							callback.onFailure("Error while reading hex file");
						}
					}, 1000);
				}

			}
		}.start();
	}

    /**
     * Starts a radio update. The screen is kept on, a failure is armed for 50 s and a reboot
     * prompt for 25 s, and onDfuProcessStarting cancels both. When connected, the DFU start
     * command is sent now; otherwise the next service discovery sends it because
     * waitingForRadioUpdate is set.
     */
    public void updateRadioFirmware ( String filename, final Callback callback, BluetoothDevice radioDevice){


        MainActivity.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        currentRadioFirmwareUri = filename;
        radioUpdateCallback = callback;

        radioUpdateCallback.onUpdate(0);
        radioUpdateCallback.onUpdate(getString(R.string.update_status_connecting));

        if (installTimeoutHandler != null) {
            Message message = installTimeoutHandler.obtainMessage(IntallTimeoutHandler.INSTALL_RADIO_TIMEOUT);
            installTimeoutHandler.sendMessageDelayed(message, 50 * 1000);
            Message n = installTimeoutHandler.obtainMessage(IntallTimeoutHandler.SHOW_REBOOT_TIMEOUT);
            installTimeoutHandler.sendMessageDelayed(n, 25000);
        }

        if (!isConnected) {
            waitingForRadioUpdate = true;
            startConnection(radioDevice);
        } else {
            setRadioUpdateStatus();
        }
    }

    /* In questo punto siamo sicuri che siamo connessi */
	public void setRadioUpdateStatus() {
        // Resets the bootloader search and stops any scan left from an earlier attempt. It then
        // sends the DFU start command the trainer supports and scans for the bootloader 1.5 s
        // later, after the trainer has had time to restart.
        dfuTargDiscovered = false;
        mBluetoothAdapter.stopLeScan(mLeScanDfuCallback);

        updatingRadio = true;
        radioUpdateCallback.onUpdate(getString(R.string.update_status_radio_installing));

        if (!buttonlessDfuServicePresent) {
            sensorManager.writeDfuStart();

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mBluetoothAdapter.startLeScan(mLeScanDfuCallback);
                }
            }, 1500);
        } else {
            sensorManager.writeButtonlessDfuStart();

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mBluetoothAdapter.startLeScan(mLeScanDfuCallback);
                }
            }, 1500);
        }
    }

    /**
     * Hands the zip file and the bootloader device to the DFU library after 250 ms. The started
     * flag is set inside the runnable, and the controller is kept so onError can abort the run.
     * Nothing starts while either the file path or the device is null.
     */
    public void continueUpdateRadioFirmware() {
        if (radioFirmwareUpdateStarted) {
            return;
        }

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                radioFirmwareUpdateStarted = true;

                if (currentRadioFirmwareUri != null && currentRadioDevice != null) {
                    File file = new File(currentRadioFirmwareUri);
                    final DfuServiceInitiator starter = new DfuServiceInitiator(currentRadioDevice.getAddress())
                            .setDeviceName(currentRadioDevice.getName())
                            .setKeepBond(false)
                            .setDisableNotification(true)
                            .setForeground(false)
                            .setZip(file.getAbsolutePath());

                    // Android 8 and later need a notification channel before the DFU service is
                    // started.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        DfuServiceInitiator.createDfuNotificationChannel(MainActivity.this.getApplicationContext());
                    }

                    currentDfuController = starter.start(MainActivity.this, DfuService.class);
                    logger.d(TAG, "continueUpdateRadioFirmware");
                }
            }
        }, 250);
    }

	/**
	 * Opens a chooser for an email to support with the given text as body; the user picks the mail
	 * app.
	 */
	public void sendEmailToSupport(String intentData) {
    	Intent emailIntent = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:support@vendor.example"));
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@vendor.example"});
		emailIntent.setType("*/*");
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.support_mail_subject));
		emailIntent.putExtra(Intent.EXTRA_TEXT, intentData);
		startActivity(Intent.createChooser(emailIntent, getString(R.string.support_select_email_app)));
	}

	/**
	 * Prefers the display name from the content resolver for content URIs and otherwise uses the
	 * last path segment: a path ending in "/fw.zip" gives "fw.zip".
	 */
	public String getFileName(Uri selectedFileUri) {
		String result = null;

		if (selectedFileUri.getScheme().equals("content")) {
			Cursor cursor = getContentResolver().query(selectedFileUri, null, null, null, null);
			try {
				if (cursor != null && cursor.moveToFirst()) {
					result = cursor.getString(cursor.getColumnIndex("_display_name"));
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		if (result == null) {
			result = selectedFileUri.getPath();
			int cut = result.lastIndexOf('/');

			if (cut != -1) {
				result = result.substring(cut + 1);
			}
		}

		return result;
	}

	/**
	 * Clears the back stack and shows the scan fragment again, forgetting the hardware revision of
	 * the trainer just left.
	 */
	public void goBack() {
    	FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

		TrainerScanFragment mainFragment = (TrainerScanFragment) fragmentManager.findFragmentByTag(TrainerScanFragment.TAG);

		fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		fragmentTransaction.replace(R.id.container, mainFragment, TrainerScanFragment.TAG).commit();

		trainerCurrentHardwareRevision = null;
	}

	public SensorManager getSensorManager() {
		return sensorManager;
	}

	/**
	 * Downloads the trainer catalogue for the network's country and replaces every stored
	 * TrainerEntity with it. A failure is logged with its stack trace and shows a retry dialog.
	 */
	public void alignTrainers() {
		String token = getUserToken();
		String countryCode = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE)).getNetworkCountryIso();
		GetTrainersRequest request = new GetTrainersRequest(token, countryCode);

		spiceManager.execute(request, new RequestListener<Page>() {
			@Override
			public void onRequestFailure(SpiceException spiceException) {
				spiceException.printStackTrace();
				// The stack trace is captured as a string so the transaction logger can record it.
				String traceString;
				StringWriter writer = null;

				try {
					writer = new StringWriter();
					spiceException.printStackTrace(new PrintWriter(writer));
					traceString = writer.toString();
				} catch (Exception e) {
					traceString = "";
				} finally {
					if (writer != null) {
						try {
							writer.close();
						} catch (Exception e) {}
					}
				}

				logger.log(traceString);

				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						onTrainersDownloaded(null);
					}
				});
			}

			@Override
			public void onRequestSuccess(final Page result) {
				final List<Trainer> trainers = result.getRecords();
				if (trainers != null) {
					String message = "Got " + trainers.size() + " trainers";
					logger.d(TAG, message);
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							onTrainersDownloaded(trainers);
						}
					});
				} else {
					onTrainersDownloaded(null);
				}
			}

			// The delete and the inserts share one transaction, so the old catalogue and the new
			// one are committed together. A null list shows the retry dialog instead.
			private void onTrainersDownloaded(List<Trainer> trainers) {
				if (trainers == null) {
					showAlignRetryPopup();
				} else {
					Realm realm = Realm.getDefaultInstance();
					realm.beginTransaction();
					realm.where(TrainerEntity.class).findAll().deleteAllFromRealm();
					for (Trainer t : trainers) {
						TrainerEntity.fromModel(t, realm);
					}
					realm.commitTransaction();
					long count = realm.where(TrainerEntity.class).count();
                    logger.d(TAG, "Trainers aligned: " + count + " entities");
					realm.close();
				}
			}
		});
	}

	/**
	 * Requests the list of trainer models; the outcome is only logged.
	 */
	public void getMETTrainers() {
		GetMETTrainersRequest request = new GetMETTrainersRequest();

		spiceManager.execute(request, new RequestListener<METTrainersList>() {
			@Override
			public void onRequestFailure(SpiceException spiceException) {
				Log.e(TAG,"failure");


			}

			@Override
			public void onRequestSuccess(final METTrainersList trainers) {
				Log.e(TAG, "success");


			}
		});
	}

	public void goToProfile() {
    	Log.d(TAG, "Opening profile");
		try {
			ProfileFragment profileFragment = ProfileFragment.newInstance();
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.replace(R.id.container, profileFragment, ProfileFragment.TAG).addToBackStack("profile");
			fragmentTransaction.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void goToTrainerSelection(String trainerSn, BluetoothDevice device) {
    	try {
			TrainerSelectionFragment fragment = TrainerSelectionFragment.newInstance(trainerSn, device);
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.replace(R.id.container, fragment, TrainerSelectionFragment.TAG).addToBackStack("trainerSelection");
			fragmentTransaction.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void goToTrainerDetails(Trainer trainer, BluetoothDevice device) {
		TrainerDetailsFragment fragment = TrainerDetailsFragment.newInstance(trainer, device);
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.container, fragment, TrainerDetailsFragment.TAG).addToBackStack("details");
		fragmentTransaction.commit();
	}

	/**
	 * Trainers that support long write for this hardware revision go to the long-write message
	 * instead of the download screen.
	 */
	public void goToDownload(Trainer trainer, BluetoothDevice device) {

        if (trainer.supportLongWrite(trainerCurrentHardwareRevision)){
            goToLongWriteMessage(trainerNewVersion);
            return;
        }

        try {
            DownloadFragment fragment = DownloadFragment.newInstance(trainer,
                trainerCurrentHardwareRevision, device, usingTransitionVersion);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.container, fragment, DownloadFragment.TAG).addToBackStack("download");
            fragmentTransaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

	/**
	 * The local files fragment is registered under DownloadFragment.TAG, so a lookup by that tag
	 * finds whichever of the two is showing.
	 */
	public void goToLocalSelection(Trainer trainer, BluetoothDevice device) {
		try {
			LocalFilesFragment localFilesFragment = LocalFilesFragment.newInstance(trainer, device);
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.replace(R.id.container, localFilesFragment, DownloadFragment.TAG).addToBackStack("local");
			fragmentTransaction.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Passes the current versions read from the trainer next to the targets, so the update screen
	 * has both.
	 */
	public void goToUpdate(Trainer trainer, BluetoothDevice device, String mcUri,
		String radioUri, String mcVersion, String radioVersion, String jsonUri,
        boolean longWrite) {
		try {
			UpdateFragment updateFragment = UpdateFragment.newInstance(trainer, device,
                mcUri, radioUri,
                mcVersion, trainerCurrentVersion,
                radioVersion, trainerCurrentRadioVersion,
                trainerCurrentHardwareRevision, jsonUri
            , longWrite);
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.replace(R.id.container, updateFragment, UpdateFragment.TAG).addToBackStack("update");
			fragmentTransaction.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Must be true for onServicesDiscovered to resume a radio or EEPROM update after reconnecting.
	 */
	public void setUpdateInProgress(boolean updateInProgress) {
		this.updateInProgress = updateInProgress;
	}

	/**
	 * Removes the token, all stored users and all trainers, then opens the login screen and closes
	 * this activity.
	 */
	public void logout() {
		SharedPreferences.Editor editor = getSharedPreferences(PREFS_FILE, MODE_PRIVATE).edit();
		editor.remove(PREFS_TOKEN);
		editor.apply();

		Realm realm = Realm.getDefaultInstance();
		realm.beginTransaction();
		realm.where(UserEntity.class).findAll().deleteAllFromRealm();
		RealmResults<TrainerEntity> allTrainers = realm.where(TrainerEntity.class).findAll();

		for (TrainerEntity trainer : allTrainers) {
			trainer.delete();
		}
		allTrainers.deleteAllFromRealm();
		realm.commitTransaction();

		Intent intent = new Intent(this, LoginSignUpActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Typed lookup by tag that returns null when the fragment is missing or of another type;
	 * isInstance(null) is false, so a missing fragment never reaches the cast.
	 */
	private <T> T getContent(String tag, Class<T> type) {
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);

		if (type.isInstance(fragment)) {
			return type.cast(fragment);
		}

		return null;
	}

	/**
	 * Adds the scan fragment and the headless SensorManager only when the fragment manager does
	 * not already hold them. After recreation the restored instances are reused instead of
	 * duplicated.
	 */
	private void setup() {
		TrainerScanFragment scan
			= getContent(TrainerScanFragment.TAG, TrainerScanFragment.class);
		sensorManager = (SensorManager) getSupportFragmentManager().findFragmentByTag(SensorManager.TAG);

		if (scan == null) {
			Log.d(TAG, "SETUP : FRAGMENT NULLO");
			Log.d(TAG, "SETUP : SENSOR MANAGER NULLO");
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.add(R.id.container, TrainerScanFragment.newInstance(), TrainerScanFragment.TAG);
			ft.commit();
			trainerCurrentHardwareRevision = null;
		}

		if (sensorManager == null) {
			sensorManager = SensorManager.newInstance();
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.add(sensorManager, SensorManager.TAG);
			ft.commit();
		}
	}

	private void showAlignRetryPopup() {
		AlertDialog.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			builder = new AlertDialog.Builder(MainActivity.this, android.R.style.Theme_Material_Dialog_Alert);
		} else {
			builder = new AlertDialog.Builder(MainActivity.this);
		}
		builder.setTitle(R.string.generic_error)
			   .setMessage(R.string.scanner_trainers_api_error);
		builder.setNeutralButton(R.string.scanner_trainers_api_error_retry, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				alignTrainers();
			}
		}).setPositiveButton(R.string.scanner_trainers_api_error_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Log.d(TAG, "Ignoring download error");
			}
		});
		// Create and show the AlertDialog
		try {
			builder.create().show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * On Android 12 and later BLE needs the scan and connect permissions; without them it asks and
	 * returns, and onRequestPermissionsResult calls this again. If Bluetooth is off it asks the
	 * user to turn it on, but setup runs anyway.
	 */
	private void startBle() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			if (checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) !=
				PackageManager.PERMISSION_GRANTED ||
				checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) !=
				PackageManager.PERMISSION_GRANTED) {
				String[] permList = new String[] {
					Manifest.permission.BLUETOOTH_SCAN,
					Manifest.permission.BLUETOOTH_CONNECT
				};
				requestPermissions(permList, PERMISSION_REQUEST_BLUETOOTH);
				return;
			}
		}

		if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
			startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
		}

		setup();
	}

	/**
	 * Sets the details screen's update state from the versions, which are compared as integers.
	 * With current 25, transition 28 and target 30, the transition version is offered (25 < 28);
	 * with current 29, 30 is offered; with current 30 it shows up to date. An empty target also
	 * shows up to date. Nothing happens until the current version and update support are known.
	 */
	private void updateButton(TrainerDetailsFragment fragment) {
		if (trainerCurrentVersion == null || trainerUpdateSupport == 0) {
			// No information obtained
			return;
		} else if (trainerUpdateSupport == -1) {
			// Trainer does not support updates
			fragment.setUpdateState(UpdateState.NOT_AVAILABLE, null);
			return;
		}

		boolean updateAvailable = false;
		String newVersion = trainerNewVersion;
		String transitionVersion = trainerTransitionVersion;

		if (!TextUtils.isEmpty(newVersion)) {
            // usingTransitionVersion is reset before the comparison so an earlier trainer's choice
            // does not carry over; goToDownload passes it on.
            usingTransitionVersion = false;
            if (trainerUpdateSupport == 1) {
                if (!TextUtils.isEmpty(transitionVersion) &&
                    Integer.parseInt(trainerCurrentVersion) < Integer.parseInt(transitionVersion)) {
                    usingTransitionVersion = true;
                    updateAvailable = true;
                    newVersion = transitionVersion;
                } else if (Integer.parseInt(trainerCurrentVersion) < Integer.parseInt(newVersion)) {
                    updateAvailable = true;
                    newVersion = trainerNewVersion;
                }
                fragment.setUpdateState((updateAvailable ? UpdateState.AVAILABLE : UpdateState.UPDATED), (updateAvailable ? newVersion : null));
            }
        } else {
			// Nothing to update, final user sees a message
            fragment.setUpdateState(UpdateState.UPDATED, null);
        }
	}

	/**
	 * Starts the Download task only when the fixed firmware file is missing and the device is
	 * online; an existing file is kept and reported with a toast.
	 */
	private void download() {
        File directory = getApplicationContext().
                getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        fileWrite = new File(directory + "/firmware_e07ergo_30.hex");

        if (fileWrite.exists()) {
            Log.d(TAG, "File esiste, non serve scaricarlo");
            TrainerDetailsFragment fragment = getContent(TrainerDetailsFragment.TAG, TrainerDetailsFragment.class);
            if (fragment != null) {
                Toast.makeText(MainActivity.this, "File already present", Toast.LENGTH_SHORT).show();
            }
        } else {
            Log.d(TAG, "File non esiste, bisogna scaricarlo");
            boolean network = Support.checkInternetConnection();
            if (network) {
                new Download().execute();
            } else {
                logger.e(TAG, "internet spento");
                Toast.makeText(MainActivity.this, "Turn on Internet", Toast.LENGTH_SHORT).show();
            }
        }
    }

	/**
	 * Both helpers do nothing without a microcontroller callback, so late FOTA events after a
	 * reset do not throw.
	 */
	private void updateFirmwareUpdateProgress (int progress){
        if (firmwareUpdateCallback != null) {
            firmwareUpdateCallback.onUpdate(progress);
        }
    }

	private void updateFirmwareUpdateStatus (String status){
        if (firmwareUpdateCallback != null) {
            firmwareUpdateCallback.onUpdate(status);
        }
    }

	private void showRebootDialog() {
		RebootDialogFragment.newInstance().show(getSupportFragmentManager(), RebootDialogFragment.TAG);
	}

	/**
	 * Dismisses the reboot prompt if it is showing; a failed dismiss is only printed.
	 */
	private void hideRebootDialog() {
		Fragment currentDialog = getSupportFragmentManager().findFragmentByTag(RebootDialogFragment.TAG);

		if (currentDialog instanceof DialogFragment) {
			try {
				((DialogFragment)currentDialog).dismiss();
			} catch (Exception e) { e.printStackTrace(); }
		}
	}
}
