/*
 * Shows a full-screen login form and, on Android 6.0 and later, asks for fine location permission.
 * A tap on the button URL-encodes the username and password and posts them to the
 * "staff_user/login" web service on a background AsyncTask. The task parses the reply into the
 * activity's fields. onPostExecute judges success only by whether the token is non-null; on
 * success it saves the user and setting values to SplashActivity.SharedPref, opens MainActivity
 * with the token and closes this screen. AsyncTask runs onPostExecute on the UI thread after
 * doInBackground returns, so the fields written in the background are already set when they are
 * read there.
 */
package com.jalretia.easecode.d4udriver;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.jalretia.easecode.d4udriver.ClassHelper.Api;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Scanner;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    EditText txtpass,txtuser;
    Button login;
    String username,password;
    String token;
    String driver_id;
    String full_name;
    String tel_num;
    String update_location_interval;
    int location_update;
    /**
     * Request code passed with the permission request; it identifies this request in the
     * activity's permission result callback.
     */
    public final static int REQUEST_LOCATION_PER = 103;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this must come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_login);

        //request permission for location
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {    //Android 6.0 runtime permissions
            // The boolean result is not used; the login form is set up whether or not permission
            // is granted.
            checkLocationPermission();
        }

        txtpass = findViewById(R.id.txtPass);
        txtuser = findViewById(R.id.txtUser);
        login = findViewById(R.id.btnLogin);

        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                username = txtuser.getText().toString();
                password = txtpass.getText().toString();

                // Only truly empty fields are rejected; a field holding only spaces passes and is
                // sent.
                if(username.equals(""))
                    Toast.makeText(LoginActivity.this, "กรุณากรอกชื่อผู้ใช้", Toast.LENGTH_LONG).show();
                else if(password.equals(""))
                    Toast.makeText(LoginActivity.this, "กรุณากรอกรหัสผ่าน", Toast.LENGTH_LONG).show();
                else {
                    String method = "login";
                    String data = "";
                    // UTF-8 is always supported, so the catch is not expected to run.
                    try {
                        data = "username=" + URLEncoder.encode(username, "UTF-8");
                        data += "&password=" + URLEncoder.encode(password, "UTF-8");
                    } catch (Exception e) {

                    }
                    String url = Api.webservice_path +
                                 "staff_user/"+method;

                    // Stays off while the request runs, so a second tap starts no second login.
                    login.setEnabled(false);
                    // On Honeycomb and later, execute() runs tasks one after another; the thread
                    // pool lets this task run alongside other AsyncTasks. The third argument
                    // "parse" turns on JSON parsing in doInBackground.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                        new LoginAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, data, "parse");
                    else
                        new LoginAsyncTask().execute(url, data, "parse");
                }
            }
        });
    }

    class LoginAsyncTask extends AsyncTask<String, Void, String> {

        /**
         * Starts empty, so a failed request leaves "" for the parser, which rejects it.
         */
        String response = "";
        JSONObject jsObject;

        @Override
        protected String doInBackground(String... params) {

            try {
                URL url = new URL(params[0]);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                // The body is written after connect(); it is the form string built in onClick.
                urlConnection.connect();
                DataOutputStream outputStream = new DataOutputStream(urlConnection.getOutputStream());
                outputStream.writeBytes(params[1]);
                outputStream.flush();
                outputStream.close();

                InputStream inputStream = urlConnection.getInputStream();
                // The "\\A" delimiter makes next() return the whole stream as one token, decoded
                // as Windows-874. An empty body makes next() throw, which is caught, leaving
                // response as "".
                response = new Scanner(inputStream, "Windows-874").useDelimiter("\\A").next();
                inputStream.close();
                urlConnection.disconnect();

            } catch (Exception e) {

            }
            if (params[2].equals("parse")) {
                try {
                    jsObject = new JSONObject(response);
                    // getJSONObject throws if "result" or "staff_user" is missing, which leaves
                    // token null. optString instead returns "" when a key is absent, so a
                    // staff_user object without "token" sets token to "", not null.
                    token = jsObject.getJSONObject("result").getJSONObject("staff_user").optString("token");
                    driver_id = jsObject.getJSONObject("result").getJSONObject("staff_user").optString("id");
                    full_name = jsObject.getJSONObject("result").getJSONObject("staff_user").optString("full_name");
                    tel_num = jsObject.getJSONObject("result").getJSONObject("staff_user").optString("tel_number");
                    update_location_interval = jsObject.getJSONObject("result").getJSONObject("setting").optString("driver_location_update_interval_second");
                    // The same key is also read as an int; optInt gives 0 if it is missing or not
                    // numeric.
                    location_update = jsObject.getJSONObject("result").getJSONObject("setting").optInt("driver_location_update_interval_second");
                } catch (Exception e) {
                }
            }
            return "";
        }

        @Override
        protected void onPostExecute(String json) {
            // Only this branch re-enables the button, so the user can try again after a failed
            // login.
            if (token == null) {
                login.setEnabled(true);
                Toast.makeText(LoginActivity.this, "ชื่อผู้ใช้หรือรหัสผ่านผิด x", Toast.LENGTH_LONG).show();
            } else {
                // The day of the month (1 to 31) is saved as "DAY" next to the session values.
                int d = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);

                // BookingAdapter later reads "token" as a string and "location_update" as an int
                // from these same preferences.
                SharedPreferences.Editor editor = SplashActivity.SharedPref.edit();
                editor.putInt("DAY", d);
                editor.putInt("location_update",location_update);
                editor.putString("token", token);
                editor.putString("driver_id",driver_id);
                editor.putString("full_name",full_name);
                editor.putString("tel_num",tel_num);
                editor.putString("update_location_interval",update_location_interval);
                editor.apply();

                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.putExtra("token", token);
                startActivity(intent);
                // finish() removes the login screen from the back stack, and
                // overridePendingTransition(0, 0) turns off the transition animation.
                finish();
                overridePendingTransition(0, 0);
            }
        }
    }

    /**
     * Returns true only if the permission is already granted. Otherwise it asks for it and returns
     * false at once, since the user's answer arrives later through the permission callback. Both
     * branches send the same request, so the rationale check changes nothing.
     */
    public boolean checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        REQUEST_LOCATION_PER);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        REQUEST_LOCATION_PER);
            }
            return false;
        } else {
            return true;
        }
    }
}
