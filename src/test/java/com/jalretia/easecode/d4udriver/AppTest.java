package com.jalretia.easecode.d4udriver;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Runs the app from its launcher against the backend stand-in on 127.0.0.1, with data it writes. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String TODAY = LocalDate.now().toString();
    static final String DRIVER = "driver\tusername=driver\tpassword=secret\tid=7\tfull_name=Test Driver\ttel_number=0800000000";
    static final int PORT = port();
    BackendServer backend;

    private static int port() {
        String path = System.getProperty("webservice_path");
        if (path != null) return Integer.parseInt(path.replaceAll(".*:(\\d+)/.*", "$1"));
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("webservice_path", "http://127.0.0.1:" + socket.getLocalPort() + "/web-service/public/");
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A booking of driver 7 with every field the app reads; extra "key=value" fields override. */
    static String booking(int id, int status, String day, String... extra) {
        return "booking\tdriver_id=7\tid=" + id + "\tbooking_id=BK" + id + "\tstatus=" + status
                + "\tstart_date_time=" + day + " 09:00:00\tend_date_time=" + day + " 17:00:00"
                + "\tpickup_location_name=Pickup " + id + "\tpickup_location_lat=13.5\tpickup_location_long=100.25"
                + "\tdeliver_location_name=Deliver " + id + "\tdeliver_location_lat=14.5\tdeliver_location_long=101.75"
                + "\tcustomer_user_full_name=Customer " + id + "\tcustomer_user_tel_number=0811111111"
                + "\tpayment_method_type=1\tcar_info=Car " + id + "\tfinal_price=1000"
                + (extra.length > 0 ? "\t" + String.join("\t", extra) : "");
    }

    /** Starts the backend with the setting line, driver 7 and the given records. */
    void serve(String... records) throws IOException {
        Path data = Files.createTempFile("backend", ".tsv");
        String setting = "setting\tdriver_location_update_interval_second=1\tout_of_worktime_charge_per_hour=100\n";
        Files.write(data, (setting + DRIVER + "\n" + String.join("\n", records)).getBytes(StandardCharsets.UTF_8));
        backend = BackendServer.start(PORT, data);
    }

    @After
    public void stopBackend() {
        if (backend != null) backend.stop();
    }

    /** A session token the backend issued to driver 7, saved as login saves it. */
    String savedSession() {
        backend.sessions.put("session7", "7");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("token", "session7").putString("update_location_interval", "1")
                .putString("full_name", "Test Driver").putString("tel_num", "0800000000").commit();
        return "session7";
    }

    /** The main screen of a saved session, once its booking list has loaded. */
    MainActivity main() {
        savedSession();
        MainActivity main = (MainActivity) launch();
        waitFor(() -> MainActivity.listBooking.getAdapter() != null);
        return main;
    }

    /** Starts the launcher and opens the screen it starts. */
    Activity launch() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        return follow();
    }

    /** Opens the activity the app started, as the system would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T follow() {
        Intent next = nextActivity();
        try {
            Class<T> type = (Class<T>) Class.forName(next.getComponent().getClassName());
            T activity = Robolectric.buildActivity(type, next).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The next activity intent the app started, permission requests left out. */
    static Intent nextActivity() {
        Intent[] next = new Intent[1];
        waitFor(() -> {
            next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next[0] != null && next[0].getComponent() == null && next[0].getAction() != null
                    && next[0].getAction().contains("REQUEST_PERMISSIONS")) next[0] = null;
            return next[0] != null;
        });
        return next[0];
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while the app's requests run. */
    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        fail("timed out");
    }

    /** Waits for the app's requests to settle. */
    static void settle() {
        for (int i = 0; i < 15; i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            idle();
        }
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
