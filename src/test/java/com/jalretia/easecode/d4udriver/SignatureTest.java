/*
 * Tests the signature screen reached by ending running booking 1 (status 103). It covers the star
 * rating, a signature pad that enables Save and Clear, a confirmation dialog, and the completion
 * request with its failure. A confirmed completion should leave status 300 on the backend with the
 * rating, the upcountry flag, the completion location and the signature image, clear
 * working_count, and finish the screen. Nothing is sent without both a rating and a signature.
 */
package com.jalretia.easecode.d4udriver;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 6: rating, signature and completion of a running job. */
public class SignatureTest extends AppTest {

    /** The signature screen, reached by ending running booking 1 from its detail screen. */
    private SignatureActivity signatureScreen() throws Exception {
        // Status 103 makes End visible on the detail screen.
        serve(booking(1, 103, TODAY));
        main();
        BookingDetailTest.open(0).findViewById(R.id.btnEnd).performClick();
        return follow();
    }

    /**
     * Down, two moves and up draw a single stroke on the pad.
     */
    private static void sign(SignatureActivity screen) {
        View pad = screen.findViewById(R.id.signaturePad);
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 60, MotionEvent.ACTION_MOVE, 100, 30, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 90, MotionEvent.ACTION_UP, 120, 50, 0));
    }

    /**
     * Returns the latest dialog, or null when the click showed none.
     */
    private static AlertDialog save(SignatureActivity screen) {
        screen.findViewById(R.id.saveButton).performClick();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void signedAndRatedJobIsCompleted() throws Exception {
        SignatureActivity screen = signatureScreen();
        // This network-provider location should become the completion location.
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(13.75);
        here.setLongitude(100.5);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        // Tapping star 4 gives a rating of "4".
        screen.findViewById(R.id.imageViewStar_4).performClick();
        assertEquals("4", text(screen, R.id.textViewStarPoint));
        ((CheckBox) screen.findViewById(R.id.checkBoxUpcountry)).setChecked(true);
        sign(screen);
        AlertDialog dialog = save(screen);
        assertTrue(dialog.isShowing());
        // The signature is written to signature.jpg in the app's files directory before
        // confirmation.
        assertTrue(new File(screen.getFilesDir(), "signature.jpg").length() > 0);
        synchronized (backend.bookings) { // the backend answers only after the screen is checked
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            // The loader is shown while the completion request is pending.
            assertEquals(View.VISIBLE, screen.findViewById(R.id.loader).getVisibility());
        }
        // The screen finishes only after the backend accepts.
        waitFor(screen::isFinishing);
        assertEquals("300", backend.bookings.get(0).get("status"));
        assertEquals("4", backend.bookings.get(0).get("rating"));
        // The checked upcountry box is sent as "1".
        assertEquals("1", backend.bookings.get(0).get("upcountry"));
        assertEquals("13.75", backend.bookings.get(0).get("complete_location_lat"));
        assertTrue(backend.signatures.get("1").length > 0);
        // Completion clears working_count to an empty string.
        assertEquals("", SplashActivity.SharedPref.getString("working_count", null));
        assertEquals("complete", toast());
    }

    @Test
    public void refusedCompletionIsShownAndTheJobStaysOpen() throws Exception {
        SignatureActivity screen = signatureScreen();
        screen.findViewById(R.id.imageViewStar_5).performClick();
        sign(screen);
        // Sessions are cleared after signing, so only the completion request is refused.
        backend.sessions.clear();
        save(screen).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "complete failed".equals(toast()));
        assertEquals(View.GONE, screen.findViewById(R.id.loader).getVisibility());
        // working_count stays at the "1" the main screen set for the running booking.
        assertEquals("1", SplashActivity.SharedPref.getString("working_count", null));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void saveNeedsASignatureAndARating() throws Exception {
        SignatureActivity screen = signatureScreen();
        // Save and Clear stay disabled until the pad has a stroke.
        assertFalse(screen.findViewById(R.id.saveButton).isEnabled());
        assertFalse(screen.findViewById(R.id.clearButton).isEnabled());
        sign(screen);
        assertTrue(screen.findViewById(R.id.saveButton).isEnabled());
        assertTrue(screen.findViewById(R.id.clearButton).isEnabled());
        // Without a rating no dialog opens; a message asks for one.
        assertNull(save(screen));
        assertEquals("กรุณาให้คะแนนคนขับ", toast());
        // Clear empties the pad and disables both buttons again.
        screen.findViewById(R.id.clearButton).performClick();
        assertFalse(screen.findViewById(R.id.saveButton).isEnabled());
        assertFalse(screen.findViewById(R.id.clearButton).isEnabled());
    }

    @Test
    public void cancelInTheDialogHidesTheLoaderAndSendsNothing() throws Exception {
        SignatureActivity screen = signatureScreen();
        screen.findViewById(R.id.imageViewStar_2).performClick();
        sign(screen);
        AlertDialog dialog = save(screen);
        // The loader appears as soon as the dialog opens, before any answer.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.loader).getVisibility());
        // Cancel hides the loader, sends nothing, and leaves the booking at 103.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(View.GONE, screen.findViewById(R.id.loader).getVisibility());
        assertEquals("103", backend.bookings.get(0).get("status"));
        assertFalse(screen.isFinishing());
    }
}
