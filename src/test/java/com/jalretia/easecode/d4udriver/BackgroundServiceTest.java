/*
 * Checks that the location service sends the last known GPS position to the backend each interval,
 * adds a booking id only after a start command hands it one, and opens the location settings
 * instead when GPS is off. It also checks that a messaging token refresh sends the new token under
 * the saved session. The location tests first reach the main screen, which starts the service, and
 * then drive that service directly. The token test only builds the launcher, which fills
 * SplashActivity.SharedPref before the token service runs.
 */
package com.jalretia.easecode.d4udriver;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.google.firebase.iid.FirebaseInstanceId;
import com.jalretia.easecode.d4udriver.Service.FBInstanceIDService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 7 and 8: location reports and the messaging token refresh. */
public class BackgroundServiceTest extends AppTest {

    /** The location service as the main screen starts it. */
    private ServiceController<ServiceLocation> locationService(boolean gps) throws Exception {
        // With no records the backend holds only the setting line, whose location interval is 1
        // second, and driver 7.
        serve();
        // Reaching the main screen makes the app start ServiceLocation; that start intent is read
        // below.
        main();
        ShadowLocationManager locations = shadowOf((LocationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
        // The gps argument picks the path: enabled leads to reports, disabled leads to the
        // settings screen.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(13.5);
        fix.setLongitude(100.25);
        fix.setTime(System.currentTimeMillis());
        // These coordinates come back in each report as the strings "13.5" and "100.25".
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // The service is built from the intent the app itself started, so it gets the same extras
        // the main screen put on it.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        return Robolectric.buildService(ServiceLocation.class, started).create().startCommand(0, 1);
    }

    /**
     * 1100 ms is just past the 1-second interval from the setting line and savedSession, so one
     * scheduled report is due.
     */
    private static void tick() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    @Test
    public void locationIsReportedEachIntervalWithTheRunningBooking() throws Exception {
        ServiceController<ServiceLocation> service = locationService(true);
        tick();
        // The report request completes off the main looper, so the test polls; one tick should
        // give exactly one entry.
        waitFor(() -> backend.locationLog.size() == 1);
        Map<String, String> report = backend.locationLog.get(0);
        assertEquals("13.5", report.get("lat"));
        assertEquals("100.25", report.get("long"));
        assertEquals("7", report.get("driver_id"));
        // No booking is attached until a start command supplies one.
        assertFalse(report.containsKey("booking_id"));
        // This carries booking 4 with send_booking_id and clear_timeout set, the form the detail
        // screen's Start button is expected to send.
        Intent job = new Intent().putExtra("token", "session7").putExtra("location_update", 1)
                .putExtra("booking_id", 4).putExtra("send_booking_id", "yes").putExtra("clear_timeout", "yes");
        service.withIntent(job).startCommand(0, 2);
        tick();
        // The latest entry is read because reports keep arriving. Booking 4 is not among the
        // served records; only the reported field is checked.
        waitFor(() -> "4".equals(backend.locationLog.get(backend.locationLog.size() - 1).get("booking_id")));
    }

    @Test
    public void gpsOffOpensTheLocationSettings() throws Exception {
        locationService(false);
        tick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextActivity().getAction());
        // This is checked right after the tick, with no wait, so no report is sent while GPS is
        // off.
        assertEquals(0, backend.locationLog.size());
    }

    @Test
    public void tokenRefreshSendsTheNewTokenWithTheSession() throws Exception {
        serve();
        savedSession();
        // The launcher is built only for its preference setup; the screen it starts is not opened.
        Robolectric.buildActivity(SplashActivity.class).setup();
        Robolectric.buildService(FBInstanceIDService.class,
                new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1);
        // The backend should store, under driver 7, the same token FirebaseInstanceId reports in
        // this test run.
        waitFor(() -> FirebaseInstanceId.getInstance().getToken().equals(backend.fcmTokens.get("7")));
    }
}
