package com.brabedor.brabedor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import gateserver.GateServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

// Plays the host for the tests and the start: the gate server stand-in on 127.0.0.1, the app's https hosts pointed
// at it (once per JVM), the launcher, and a bounded wait for the app's AsyncTasks.
final class Harness {
    /**
     * One server for every test in the JVM.
     */
    static final GateServer server;
    /**
     * Read on the app's connection threads and written by the test thread, hence volatile.
     */
    static volatile int port;

    static {
        try {
            // Relative to the working directory, as under mvn test.
            server = new GateServer(Paths.get("stubs/server/gates.txt"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        port = server.port();
        // https://host/path -> http://127.0.0.1:port/path, telling the server which host the app addressed
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                // getFile keeps both the path and the query.
                URLConnection connection = new URL("http", "127.0.0.1", port, url.getFile()).openConnection();
                connection.setRequestProperty("X-Forwarded-Host", url.getHost());
                return connection;
            }
        });
    }

    private Harness() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    // the launcher's launch intent, then every activity it starts in turn; returns the one on top
    static Activity launch() {
        // Returns null when the launch intent starts nothing.
        return follow(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()), null);
    }

    static Activity follow(Intent intent, Activity top) {
        // Robolectric only records started activities; each one is built in turn. An intent
        // without a component, such as a browser view, ends the chain.
        for (; intent != null && intent.getComponent() != null; intent = shadowOf(app()).getNextStartedActivity()) {
            try {
                top = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Activity.class), intent).setup().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return top;
    }

    // the gate server cannot be reached until the test's end (or until port = server.port())
    static void serverDown() throws IOException {
        // Takes a free port and closes it again, so connections to it are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
    }

    // runs the main looper until done holds, for at most 10 seconds
    static void until(BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 10000; ; ) {
            // Idles before each check, so queued results are delivered. The 10 ms sleep gives the
            // server's and app's threads time.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    // the requests the server received with this Action (or command)
    static List<Map<String, String>> sent(String action) {
        List<Map<String, String>> found = new ArrayList<>();
        // The server's threads add requests while this reads them; the copy is returned.
        synchronized (server.requests) {
            for (Map<String, String> request : server.requests) {
                if (action.equals(request.get("Action")) || action.equals(request.get("command"))) found.add(request);
            }
        }
        return found;
    }

    static TextView text(Activity activity, int id) {
        return activity.findViewById(id);
    }

    static void type(Activity activity, String... idsAndTexts) {
        // Id and text in pairs; an odd count throws.
        for (int i = 0; i < idsAndTexts.length; i += 2) {
            int id = activity.getResources().getIdentifier(idsAndTexts[i], "id", activity.getPackageName());
            text(activity, id).setText(idsAndTexts[i + 1]);
        }
    }

    // signs in through the sign-in screen, returns the main screen
    static Activity signIn(String email, String password) {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The names are always Ann and Lee, so the name checks pass.
        type(login, "input_email", email, "input_password", password, "input_fname", "Ann", "input_lname", "Lee");
        login.findViewById(R.id.btn_login).performClick();
        // The sign-in screen finishes only on success; otherwise this times out after 10 s.
        until(() -> login.isFinishing());
        return follow(shadowOf(app()).getNextStartedActivity(), login);
    }

    // the device: Bluetooth LE present and on, location granted
    static void device() {
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    // each test is a new process: forget the beacon library's singleton, which holds the last test's application,
    // and the gates that the notification receiver saw; the server forgets the test's requests and is reached again
    static void endProcess() throws ReflectiveOperationException {
        server.requests.clear();
        port = server.port();
        // Private field names are looked up by name, so renaming them breaks this at run time.
        Field instance = BeaconManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        for (String seen : new String[] {"LastOpen", "AlreadySeenNearby"}) {
            Field gates = NotificationReceiver.class.getDeclaredField(seen);
            gates.setAccessible(true);
            ((Map<?, ?>) gates.get(null)).clear();
        }
    }

    static BeaconManager beacons() {
        return BeaconManager.getInstanceForApplication(app());
    }

    // one ranging pass of the beacon library over these gate beacons
    static void range(Beacon... found) {
        for (RangeNotifier notifier : beacons().getRangingNotifiers()) {
            // Every ranging notifier gets the same list, for the first ranged region only.
            notifier.didRangeBeaconsInRegion(Arrays.asList(found), beacons().getRangedRegions().iterator().next());
        }
        until(() -> true);
    }

    static Beacon beacon(int propertyId, int equipmentId, String name) {
        return new Beacon.Builder().setId1("582495e7-650a-4719-99d5-99e715e08dc3").setId2("" + propertyId)
                .setId3("" + equipmentId).setBluetoothName(name).build();
    }

    static void swipe(View view) {
        long now = SystemClock.uptimeMillis();
        // Down at the left edge and up at the full width, 300 ms later, at height 5.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 300, MotionEvent.ACTION_UP, view.getWidth(), 5, 0));
    }

    // the title of the dialog on screen, or null
    static String dialogTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no dialog was shown or the latest one was dismissed.
        return dialog != null && dialog.isShowing() ? String.valueOf(shadowOf(dialog).getTitle()) : null;
    }
}
