/*
 * Drives the booking detail screen (MapsActivity) that opens when a row of the not-complete list
 * is tapped. The tests check its labels and map previews, the view intents sent by the map
 * buttons, and Start. Start moves the booking from status 102 to 103 and hands the booking to
 * ServiceLocation; if the backend refuses, it takes the booking back. End opens SignatureActivity,
 * and Start is hidden on the wrong day or while another job runs. Positions in open follow the
 * order in which bookings were served, and each open follows the activity the tap started.
 */
package com.jalretia.easecode.d4udriver;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 5: the booking detail, its maps and the Start and End buttons. */
public class BookingDetailTest extends AppTest {
    /**
     * This is an ISO date string like TODAY, used for a booking whose day has not yet come.
     */
    static final String TOMORROW = LocalDate.now().plusDays(1).toString();

    /** Taps the not-complete row and opens the detail screen. */
    static MapsActivity open(int position) {
        // This taps the given position of the not-complete list with no row view and an id of 0.
        MainActivity.listBooking.performItemClick(null, position, 0);
        // The return type decides the cast, so callers get the MapsActivity the tap started.
        return follow();
    }

    @Test
    public void detailShowsTheBookingAndOpensPickupAndDelivery() throws Exception {
        // Status 102 puts this booking in the not-complete list, at row 0.
        serve(booking(1, 102, TODAY));
        main();
        MapsActivity maps = open(0);
        assertEquals("เลขที่การจอง: BK1", text(maps, R.id.textBookingNumber));
        assertEquals("ชื่อลูกค้า: Customer 1", text(maps, R.id.textViewCustomerName));
        // payment_method_type 1 is shown as Credit/Debit Card; 2 and 3 are checked in the last
        // test.
        assertEquals("การชำระเงิน: Credit/Debit Card", text(maps, R.id.textViewPaymentType));
        assertEquals(TODAY, text(maps, R.id.textViewStartDate));
        // Only the time part of end_date_time "<day> 17:00:00" is shown.
        assertEquals("17:00:00", text(maps, R.id.textViewEndTime));
        assertEquals("รถ: Car 1", text(maps, R.id.textViewCarDetail));
        assertTrue(text(maps, R.id.pickupMap).contains("Pickup 13.5,100.25"));
        assertTrue(text(maps, R.id.deliverMap).contains("14.5,101.75"));
        maps.findViewById(R.id.btnPickupOpenMap).performClick();
        // The map button sends an ACTION_VIEW intent whose data ends in query=<lat>,<long>.
        Intent view = nextActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getDataString().endsWith("query=13.5,100.25"));
        maps.findViewById(R.id.btnDeliverOpenMap).performClick();
        assertTrue(nextActivity().getDataString().endsWith("query=14.5,101.75"));
    }

    @Test
    public void startBeginsTheJobAndHandsItToTheLocationService() throws Exception {
        serve(booking(1, 102, TODAY));
        main();
        MapsActivity maps = open(0);
        // Earlier service starts are cleared, so the next one read is the one Start sends.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        maps.findViewById(R.id.btnStart).performClick();
        waitFor(() -> "start".equals(toast()));
        // The backend record moved from 102 to 103.
        assertEquals("103", backend.bookings.get(0).get("status"));
        assertEquals(View.VISIBLE, maps.findViewById(R.id.btnEnd).getVisibility());
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(1, service.getIntExtra("booking_id", 0));
        assertEquals("yes", service.getStringExtra("send_booking_id"));
    }

    @Test
    public void refusedStartIsShownAndTheBookingTakenBack() throws Exception {
        serve(booking(1, 102, TODAY));
        main();
        MapsActivity maps = open(0);
        // With no sessions the backend refuses session7, so the start request fails.
        backend.sessions.clear();
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        maps.findViewById(R.id.btnStart).performClick();
        waitFor(() -> "start failed".equals(toast()));
        assertEquals(View.VISIBLE, maps.findViewById(R.id.btnStart).getVisibility());
        assertEquals(View.GONE, maps.findViewById(R.id.btnEnd).getVisibility());
        // The first service start after the click is discarded. The second one carries booking_id
        // 0, which hands no booking to the service.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(0, service.getIntExtra("booking_id", -1));
        assertEquals("yes", service.getStringExtra("send_booking_id"));
    }

    @Test
    public void endOpensTheSignatureScreen() throws Exception {
        // Status 103 is a running booking, so only End is offered.
        serve(booking(1, 103, TODAY));
        main();
        MapsActivity maps = open(0);
        assertEquals(View.GONE, maps.findViewById(R.id.btnStart).getVisibility());
        maps.findViewById(R.id.btnEnd).performClick();
        Intent next = nextActivity();
        assertEquals(SignatureActivity.class.getName(), next.getComponent().getClassName());
        // Extra "i" is the row position, here 0.
        assertEquals(0, next.getIntExtra("i", -1));
        assertTrue(maps.isFinishing());
    }

    @Test
    public void startOnlyOnTheStartDayWithNoOtherJobRunning() throws Exception {
        // Tomorrow's booking is row 0 and today's is row 1.
        serve(booking(1, 102, TOMORROW), booking(2, 102, TODAY));
        main();
        MapsActivity maps = open(0);
        assertEquals(View.GONE, maps.findViewById(R.id.btnStart).getVisibility());
        // The disabled label's ending is the not-yet-the-day message.
        assertTrue(text(maps, R.id.btnDisabled).endsWith("เนื่องจากยังไม่ถึงวันที่กำหนด"));
        maps = open(1);
        assertEquals(View.VISIBLE, maps.findViewById(R.id.btnStart).getVisibility());
        assertEquals(View.GONE, maps.findViewById(R.id.btnDisabled).getVisibility());
        // A working_count of "1" stands for a job already running. The screen is reopened because
        // the value is read when the screen opens.
        SplashActivity.SharedPref.edit().putString("working_count", "1").commit();
        maps = open(1);
        assertEquals(View.GONE, maps.findViewById(R.id.btnStart).getVisibility());
        assertTrue(text(maps, R.id.btnDisabled).endsWith("กรุณาปิดงานเก่าก่อน"));
    }

    @Test
    public void longPlacesAreCutAndMissingCustomerShowsDash() throws Exception {
        // place38 is 38 characters long.
        String place38 = "12345678901234567890123456789012345678";
        // Booking 1's pickup name is 39 characters and its delivery name 38, to test the cut at
        // 38. Its customer is the text "null", and booking 2's customer is empty.
        serve(booking(1, 102, TODAY, "customer_user_full_name=null", "payment_method_type=2",
                        "pickup_location_name=" + place38 + "9", "deliver_location_name=" + place38),
                booking(2, 102, TODAY, "customer_user_full_name=", "payment_method_type=3"));
        main();
        MapsActivity maps = open(0);
        // A 39-character name becomes its first 38 characters plus "...", while the 38-character
        // delivery name stays whole.
        assertEquals("จุดรับ: " + place38 + "...", text(maps, R.id.textViewPickupPlace));
        assertEquals("จุดส่ง: " + place38, text(maps, R.id.textViewDeliverPlace));
        assertEquals("ชื่อลูกค้า: -", text(maps, R.id.textViewCustomerName));
        assertEquals("การชำระเงิน: Account", text(maps, R.id.textViewPaymentType));
        maps = open(1);
        assertEquals("ชื่อลูกค้า: -", text(maps, R.id.textViewCustomerName));
        assertEquals("การชำระเงิน: Package", text(maps, R.id.textViewPaymentType));
    }
}
