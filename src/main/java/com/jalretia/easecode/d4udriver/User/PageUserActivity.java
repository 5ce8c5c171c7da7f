/*
 * Shows the signed-in driver's stored name and phone number, and handles logout. onCreate reads
 * full_name, tel_num and token from SplashActivity.SharedPref, binds the views and fills them.
 * Logout asks for confirmation in a dialog. It then clears the stored token, finishes MainActivity
 * through its static reference and opens LoginActivity.
 */
package com.jalretia.easecode.d4udriver.User;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jalretia.easecode.d4udriver.LoginActivity;
import com.jalretia.easecode.d4udriver.MainActivity;
import com.jalretia.easecode.d4udriver.R;
import com.jalretia.easecode.d4udriver.SplashActivity;

import org.json.JSONObject;

public class PageUserActivity extends AppCompatActivity {
    TextView txtTitle,txtFullname,txtTel,inputFullname,inputTel;
    Button btnLogout;
    String update_location_interval,token,full_name,tel_num,txt_logoutTitle,txt_logoutDesc,txt_logoutBtnYes,txt_logoutBtnNo;
    JSONObject userInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_page_user);

        // Missing keys fall back to empty strings, so the fields show blank rather than failing
        // when no profile was saved.
        token = SplashActivity.SharedPref.getString("token","");
        full_name = SplashActivity.SharedPref.getString("full_name","");
        tel_num = SplashActivity.SharedPref.getString("tel_num","");

        txtTitle = findViewById(R.id.txtTitle);
        txtFullname = findViewById(R.id.txtFullname);
        txtTel = findViewById(R.id.txtPhone);
        btnLogout = findViewById(R.id.btnLogout);
        inputFullname = findViewById(R.id.inputFullname);
        inputTel = findViewById(R.id.inputPhone);

        // Label text comes from Unicode-escaped literals here rather than string resources, so
        // changing wording means editing these lines.
        txtTitle.setText("\u0e02\u0e49\u0e2d\u0e21\u0e39\u0e25\u0e2a\u0e48\u0e27\u0e19\u0e15\u0e31\u0e27");
        txtFullname.setText("\u0e0a\u0e37\u0e48\u0e2d-\u0e19\u0e32\u0e21\u0e2a\u0e01\u0e38\u0e25");
        txtTel.setText("\u0e2b\u0e21\u0e32\u0e22\u0e40\u0e25\u0e02\u0e42\u0e17\u0e23\u0e28\u0e31\u0e1e\u0e17\u0e4c\u0e21\u0e37\u0e2d\u0e16\u0e37\u0e2d");
        btnLogout.setText("\u0e2d\u0e2d\u0e01\u0e08\u0e32\u0e01\u0e23\u0e30\u0e1a\u0e1a");

        txt_logoutTitle = "\u0e22\u0e37\u0e19\u0e22\u0e31\u0e19\u0e01\u0e32\u0e23\u0e2d\u0e2d\u0e01\u0e08\u0e32\u0e01\u0e23\u0e30\u0e1a\u0e1a";
        txt_logoutDesc = "\u0e01\u0e14\u0e22\u0e37\u0e19\u0e22\u0e31\u0e19\u0e40\u0e1e\u0e37\u0e48\u0e2d\u0e2d\u0e2d\u0e01\u0e08\u0e32\u0e01\u0e23\u0e30\u0e1a\u0e1a";
        txt_logoutBtnYes = "\u0e22\u0e37\u0e19\u0e22\u0e31\u0e19";
        txt_logoutBtnNo = "\u0e22\u0e01\u0e40\u0e25\u0e34\u0e01";

        inputFullname.setText(full_name);
        inputTel.setText(tel_num);
    }
    /**
     * Closes only this screen, returning to whatever activity sits beneath it in the back stack.
     */
    public void btn_back(View v) {
        finish();
    }
    public void btn_logout(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // setCancelable(false) means the back key and outside taps do not dismiss the dialog; only
        // the two buttons close it.
        builder.setMessage(txt_logoutDesc).setCancelable(false)
                .setPositiveButton(txt_logoutBtnYes,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        SharedPreferences.Editor editor = SplashActivity.SharedPref.edit();
                        // Overwriting with an empty string keeps the key, and readers that use an
                        // empty default, such as the token lookups here, see the same value as if
                        // it were removed.
                        editor.putString("token", "");
                        editor.apply();
                        // thisActivity is a static field; if it is null, this call throws before
                        // LoginActivity starts.
                        MainActivity.thisActivity.finish();
                        Intent intent = new Intent(PageUserActivity.this,LoginActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        // Finishing this page too keeps the user from navigating back into the
                        // profile after logout.
                        finish();
                    }
                })
                .setNegativeButton(txt_logoutBtnNo, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.setTitle(txt_logoutTitle);
        alert.show();
    }
}
