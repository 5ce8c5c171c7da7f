package com.jalretia.easecode.d4udriver;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

/**
 * Launcher. Sets up the preferences every screen and service reads, then opens the main screen
 * when a session token is saved, else the login screen.
 */
public class SplashActivity extends AppCompatActivity {
    public static SharedPreferences SharedPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String token = SharedPref.getString("token", "");
        Intent intent;
        if (token.equals("")) {
            intent = new Intent(this, LoginActivity.class);
        } else {
            intent = new Intent(this, MainActivity.class);
            intent.putExtra("token", token);
        }
        startActivity(intent);
        finish();
    }
}
