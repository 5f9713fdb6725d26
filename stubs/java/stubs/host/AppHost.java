/*
 * Stand-in for the phone that hosts the app (Robolectric plays Android here). It does only what the
 * system and the user do around the app's own code: it starts this machine's stand-in servers and
 * points the app's settings at them, grants the permissions that a user grants, switches Bluetooth
 * and location on, mounts the shared storage (Robolectric starts with it removed), hands the app's
 * own services to bindService (Robolectric does not create bound services by itself), starts the
 * activities that the app starts, and lets time pass on the main looper while the simulated
 * trainers advertise.
 */
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;

import com.torritix.android.fota.rest.S3RepositorySpiceService;
import com.torritix.android.fota.rest.SpiceDownloadService;
import com.torritix.android.fota.rest.SpiceService;
import com.torritix.android.fota.utils.BluetoothService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.trainer.Trainers;
import stubs.webservice.WebServiceStub;
import stubs.zendesk.SupportDeskStub;

public final class AppHost {

    /** Main-looper time let pass in one step; each step also waits half as long in real time for the servers. */
    private static final long STEP_MILLIS = 50;

    public static WebServiceStub webService;
    public static SupportDeskStub supportDesk;

    private static final List<ActivityController<? extends Activity>> activities = new ArrayList<>();

    private AppHost() {
    }

    /** Starts the stand-in servers once for this process and points the app's settings at them. */
    public static synchronized void startServers() throws Exception {
        if (webService == null) {
            webService = new WebServiceStub(0);
            webService.start();
            supportDesk = new SupportDeskStub(0);
            supportDesk.start();
        }
        System.setProperty("fota.ws.prod", webService.baseUrl());
        System.setProperty("fota.ws.test", webService.baseUrl() + "test/");
        System.setProperty("fota.zendesk", supportDesk.baseUrl());
    }

    /** Readies this run's application as a phone would be before the user opens the app. */
    public static void prepare() throws Exception {
        startServers();
        activities.clear();
        clearLibraryState();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.CAMERA);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        bind(app, SpiceService.class);
        bind(app, SpiceDownloadService.class);
        bind(app, S3RepositorySpiceService.class);
        bind(app, BluetoothService.class);
        Trainers.reset();
    }

    /**
     * A phone gives each start a new process. Robolectric resets Android's own static state between
     * runs in one JVM, not that of the libraries and the app's services, so this clears it here.
     */
    private static void clearLibraryState() throws ReflectiveOperationException {
        String[][] fields = {{"androidx.localbroadcastmanager.content.LocalBroadcastManager", "mInstance"},
                {"no.nordicsemi.android.dfu.DfuServiceListenerHelper", "mProgressBroadcastReceiver"},
                {"no.nordicsemi.android.dfu.DfuServiceListenerHelper", "mLogBroadcastReceiver"},
                {"com.squareup.picasso.Picasso", "singleton"},
                {BluetoothService.class.getName(), "bluetoothGatt"}};
        for (String[] field : fields) {
            Field declared = Class.forName(field[0]).getDeclaredField(field[1]);
            declared.setAccessible(true);
            declared.set(null, null);
        }
    }

    private static void bind(Application app, Class<? extends Service> type) {
        Intent intent = new Intent(app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                Robolectric.setupService(type).onBind(intent));
    }

    /** Opens the app as its launcher icon does and lets it run for the given time. */
    public static Activity launch(Class<? extends Activity> launcher, long millis) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), launcher);
        activities.add(Robolectric.buildActivity(launcher, intent).setup());
        run(millis);
        return current();
    }

    /** Closes the app's screens, as when the user leaves the app and the phone ends it. */
    public static void close() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            activities.remove(i).pause().stop().destroy();
        }
    }

    /** The activity on top, or null when the app has closed. */
    public static Activity current() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
    }

    /** Lets the given time pass on the main looper, in step with real time for the servers. */
    public static void run(long millis) {
        runUntil(() -> false, millis);
    }

    /** Lets time pass until the condition holds or the given time is over; returns the condition. */
    public static boolean runUntil(BooleanSupplier condition, long millis) {
        long end = SystemClock.uptimeMillis() + millis;
        while (true) {
            // Checked before the round, so that the time's last round comes after all of it passed,
            // also when the looper's tasks moved the clock on (animation frames)
            boolean over = SystemClock.uptimeMillis() >= end;
            followActivities();
            Trainers.deliverAdvertisements();
            Trainers.serviceDfu(RuntimeEnvironment.getApplication());
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (over) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MILLIS));
            try {
                Thread.sleep(STEP_MILLIS / 2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** Starts the activities that the app asked for and closes the ones that it finished. */
    private static void followActivities() {
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            ComponentName component = next.getComponent();
            if (component == null || !component.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                System.out.println("[host] the app asked the system for: " + next);
                continue;
            }
            try {
                Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
                activities.add(Robolectric.buildActivity(type, next).setup());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (activities.get(i).get().isFinishing()) {
                activities.remove(i).pause().stop().destroy();
            }
        }
    }
}
