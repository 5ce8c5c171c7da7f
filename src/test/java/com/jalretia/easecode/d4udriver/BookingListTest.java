/*
 * Checks the main screen's two booking lists: not-complete (listBooking) and complete
 * (listBooking1). It covers their three counters, the tabs that switch between them, reloads by
 * pull gesture and by timer, a load that fails as a whole, and a running booking handed to
 * ServiceLocation. The backend record's status and driver_id decide where a booking lands. Tests
 * change backend records directly, and the app sees a change only after a reload.
 */
package com.jalretia.easecode.d4udriver;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Job 4: the booking lists, their counts, tabs and reloads. */
public class BookingListTest extends AppTest {

    /**
     * This builds a fresh row view with no parent from the adapter and reads one TextView in it.
     */
    private static String row(ListAdapter adapter, int position, int id) {
        return ((TextView) adapter.getView(position, null, null).findViewById(id)).getText().toString();
    }

    /**
     * Down at y 10, a move to y 300, then up: a 290-pixel downward drag meant to start the
     * layout's pull-to-refresh.
     */
    private static void pull(View layout) {
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 300, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, 300, 0));
    }

    @Test
    public void bookingsSplitByStatusIntoTheTwoListsWithCounts() throws Exception {
        // Statuses 102 and 103 go to not-complete, and 300 and 202 go to complete. Status 999 and
        // driver 8's booking are counted nowhere, giving 2 + 2 = 4 in all.
        serve(booking(1, 102, TODAY), booking(2, 300, TODAY), booking(3, 103, TODAY), booking(4, 202, TODAY),
                booking(5, 999, TODAY), booking(6, 102, TODAY, "driver_id=8"));
        MainActivity main = main();
        assertEquals("4", text(main, R.id.input_AllBooking));
        assertEquals("2", text(main, R.id.input_NotComplete));
        assertEquals("2", text(main, R.id.input_Complete));
        ListAdapter notComplete = MainActivity.listBooking.getAdapter();
        assertEquals(2, notComplete.getCount());
        assertEquals("Pickup 1", row(notComplete, 0, R.id.txtPickup));
        // Row 1 is booking 3, so rows keep the served order within each list.
        assertEquals("Deliver 3", row(notComplete, 1, R.id.txtDestination));
        ListAdapter complete = MainActivity.listBooking1.getAdapter();
        assertEquals(2, complete.getCount());
        // The date column shows start_date_time in full.
        assertEquals(TODAY + " 09:00:00", row(complete, 0, R.id.txtDate));
        assertEquals("Pickup 4", row(complete, 1, R.id.txtPickup));
    }

    @Test
    public void bookingWithoutCoordinatesFailsTheLoad() throws Exception {
        // This record lacks coordinates and most other fields, which makes the whole load fail.
        serve(booking(1, 102, TODAY), "booking\tdriver_id=7\tid=2\tstatus=300\tstart_date_time=" + TODAY + " 09:00:00");
        savedSession();
        launch();
        waitFor(() -> "load failed".equals(toast()));
        // Not even the valid booking 1 is listed; no adapter is set.
        assertNull(MainActivity.listBooking.getAdapter());
    }

    @Test
    public void tabsSwitchTheVisibleList() throws Exception {
        serve();
        MainActivity main = main();
        main.findViewById(R.id.layoutComplete).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutListCompleteBooking).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.layoutListNotCompleteBooking).getVisibility());
        main.findViewById(R.id.layoutNotComplete).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.layoutListCompleteBooking).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutListNotCompleteBooking).getVisibility());
    }

    @Test
    public void pullingEitherListAndTheTimerReload() throws Exception {
        serve(booking(1, 102, TODAY));
        MainActivity main = main();
        // The change reaches the app only on the next reload.
        backend.bookings.get(0).put("status", "300");
        pull(main.findViewById(R.id.swipeRefreshLayout));
        // Both lists' pull layouts trigger a reload.
        pull(main.findViewById(R.id.swipeRefreshLayout2));
        waitFor(() -> "1".equals(text(main, R.id.input_Complete)));
        // Lets the second pull's reload finish before the total is read.
        settle();
        assertEquals("1", text(main, R.id.input_AllBooking));
        backend.bookings.get(0).put("status", "102");
        pull(main.findViewById(R.id.swipeRefreshLayout2));
        waitFor(() -> "1".equals(text(main, R.id.input_NotComplete)));
        assertEquals("0", text(main, R.id.input_Complete));
        backend.bookings.get(0).put("status", "202");
        // Advancing the clock 40 s with no pull shows a timed reload happens within that span; the
        // exact period is not checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        waitFor(() -> "1".equals(text(main, R.id.input_Complete)));
        assertEquals("0", text(main, R.id.input_NotComplete));
        assertEquals("1", text(main, R.id.input_AllBooking));
        // With the session refused the reload fails, and the counters keep their last values.
        backend.sessions.clear();
        pull(main.findViewById(R.id.swipeRefreshLayout));
        waitFor(() -> "load failed".equals(toast()));
        assertEquals("1", text(main, R.id.input_Complete));
    }

    @Test
    public void runningRowHandsItsBookingToTheLocationService() throws Exception {
        serve(booking(5, 103, TODAY));
        main();
        // Gives the main looper 100 ms so scheduled service starts run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent started;
        // Other service starts are skipped until the one that sends a booking id.
        do {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!"yes".equals(started.getStringExtra("send_booking_id")));
        assertEquals(ServiceLocation.class.getName(), started.getComponent().getClassName());
        assertEquals(5, started.getIntExtra("booking_id", 0));
        assertEquals("session7", started.getStringExtra("token"));
        // The one running booking sets working_count to "1".
        assertEquals("1", SplashActivity.SharedPref.getString("working_count", ""));
    }
}
