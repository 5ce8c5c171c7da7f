/*
 * Checks the user page opened by the main screen's settings button. It shows the saved name and
 * phone, and Back finishes it. Logout asks first: the negative answer changes nothing, and the
 * positive one clears the token, finishes both screens, and opens login with
 * FLAG_ACTIVITY_CLEAR_TOP.
 */
package com.jalretia.easecode.d4udriver;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.jalretia.easecode.d4udriver.User.PageUserActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 9: the user page, opened from the main screen's settings button. */
public class UserPageTest extends AppTest {

    /**
     * Clicks the settings button and opens the screen it starts.
     */
    private PageUserActivity userPage(MainActivity main) {
        main.findViewById(R.id.btnSetting).performClick();
        return follow();
    }

    @Test
    public void userPageShowsTheDriverAndGoesBack() throws Exception {
        serve();
        PageUserActivity page = userPage(main());
        // These values come from the full_name and tel_num that savedSession stores.
        assertEquals("Test Driver", text(page, R.id.inputFullname));
        assertEquals("0800000000", text(page, R.id.inputPhone));
        page.findViewById(R.id.btnBack).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void logoutAsksFirstThenClearsTheSessionAndOpensLogin() throws Exception {
        serve();
        MainActivity main = main();
        PageUserActivity page = userPage(main);
        page.findViewById(R.id.btnLogout).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // The negative answer leaves the session and the page as they were.
        assertEquals("session7", SplashActivity.SharedPref.getString("token", ""));
        assertFalse(page.isFinishing());
        page.findViewById(R.id.btnLogout).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Logout resets the token to an empty string rather than removing it.
        assertEquals("", SplashActivity.SharedPref.getString("token", null));
        // Both the main screen and the user page finish, so only login remains.
        assertTrue(main.isFinishing());
        assertTrue(page.isFinishing());
        Intent next = nextActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}
