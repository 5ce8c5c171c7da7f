/*
 * Covers the launcher's choice between the login and main screens, and the login form's checks and
 * the session it saves. It also covers the main screen's session check, which either sends the
 * messaging token or clears the saved token and returns to login. The backend holds driver 7 with
 * username driver and password secret, and tests refuse a session by clearing backend.sessions.
 */
package com.jalretia.easecode.d4udriver;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 to 3: the launcher, login, and the session check with the messaging token. */
public class LoginTest extends AppTest {

    /**
     * This only fills the fields and clicks, so callers wait for the result themselves.
     */
    private static void login(Activity login, String user, String password) {
        ((EditText) login.findViewById(R.id.txtUser)).setText(user);
        ((EditText) login.findViewById(R.id.txtPass)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
    }

    @Test
    public void launcherOpensLoginWithoutTokenAndMainWithOne() throws Exception {
        serve();
        // No token is saved yet, so the launcher opens login.
        assertTrue(launch() instanceof LoginActivity);
        savedSession();
        // A second launcher is built after saving the session; its started intent is read but not
        // opened.
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent next = nextActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("session7", next.getStringExtra("token"));
    }

    @Test
    public void loginStoresTheSessionAndOpensMain() throws Exception {
        serve();
        Activity login = launch();
        // The login screen asks for fine location permission; nextActivity skips that request's
        // intent.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(login).getLastRequestedPermission().requestedPermissions[0]);
        login(login, "driver", "secret");
        MainActivity main = follow();
        SharedPreferences saved = SplashActivity.SharedPref;
        String token = saved.getString("token", "");
        // The saved token is a backend session for driver 7.
        assertEquals("7", backend.sessions.get(token));
        assertEquals(token, main.getIntent().getStringExtra("token"));
        assertEquals("Test Driver", saved.getString("full_name", ""));
        assertEquals("0800000000", saved.getString("tel_num", ""));
        assertEquals("1", saved.getString("update_location_interval", ""));
        // location_update is stored as the int 1, while the interval is the string "1".
        assertEquals(1, saved.getInt("location_update", 0));
        assertTrue(login.isFinishing());
    }

    @Test
    public void loginRefusesEmptyFieldsAndWrongCredentials() throws Exception {
        serve();
        Activity login = launch();
        // An empty user name is caught before any request, with its own message.
        login(login, "", "secret");
        assertEquals("กรุณากรอกชื่อผู้ใช้", toast());
        login(login, "driver", "");
        settle();
        assertEquals("กรุณากรอกรหัสผ่าน", toast());
        login(login, "driver", "wrong");
        // Wrong credentials bring the backend's refusal message, which is compared as it stands.
        waitFor(() -> "ชื่อผู้ใช้หรือรหัสผ่านผิด x".equals(toast()));
        // No session is created, and login stays open.
        assertTrue(backend.sessions.isEmpty());
        assertFalse(login.isFinishing());
    }

    @Test
    public void acceptedSessionSendsTheMessagingToken() throws Exception {
        serve();
        savedSession();
        assertTrue(launch() instanceof MainActivity);
        waitFor(() -> FirebaseInstanceId.getInstance().getToken().equals(backend.fcmTokens.get("7")));
    }

    @Test
    public void refusedSessionIsClearedAndLoginOpens() throws Exception {
        serve();
        savedSession();
        // The session is removed before launch, so the main screen's check is refused.
        backend.sessions.clear();
        Activity main = launch();
        assertEquals(LoginActivity.class.getName(), nextActivity().getComponent().getClassName());
        // The token is reset to an empty string rather than removed; a removed key would give the
        // null default.
        assertEquals("", SplashActivity.SharedPref.getString("token", null));
        assertTrue(main.isFinishing());
        // A refused session sends no messaging token.
        assertTrue(backend.fcmTokens.isEmpty());
    }
}
