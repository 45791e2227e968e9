package com.brabedor.brabedor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import gateserver.GateServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

// Plays the host for the tests and the start: the gate server stand-in on 127.0.0.1, the app's https hosts pointed
// at it (once per JVM), the launcher, and a bounded wait for the app's AsyncTasks.
final class Harness {
    static final GateServer server;
    static volatile int port;

    static {
        try {
            server = new GateServer(Paths.get("stubs/server/gates.txt"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        port = server.port();
        // https://host/path -> http://127.0.0.1:port/path, telling the server which host the app addressed
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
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
        return follow(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()), null);
    }

    static Activity follow(Intent intent, Activity top) {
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

    // runs the main looper until done holds, for at most 10 seconds
    static void until(BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 10000; ; ) {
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
        for (int i = 0; i < idsAndTexts.length; i += 2) {
            int id = activity.getResources().getIdentifier(idsAndTexts[i], "id", activity.getPackageName());
            text(activity, id).setText(idsAndTexts[i + 1]);
        }
    }

    // signs in through the sign-in screen, returns the main screen
    static Activity signIn(String email, String password) {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, "input_email", email, "input_password", password, "input_fname", "Ann", "input_lname", "Lee");
        login.findViewById(R.id.btn_login).performClick();
        until(() -> login.isFinishing());
        return follow(shadowOf(app()).getNextStartedActivity(), login);
    }
}
