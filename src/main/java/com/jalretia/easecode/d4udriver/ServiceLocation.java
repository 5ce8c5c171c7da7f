/*
 * Runs a repeating timer that, every update_location_interval seconds, reads the device's last
 * known location through Google Play services and posts it to location_log/add, adding booking_id
 * when one is set. Each start command replaces the token and booking id and creates a fresh
 * CountDownTimer. onFinish connects a new GoogleApiClient, onConnected fetches the location, and
 * startLocationUpdate posts it and restarts the same timer, which closes the loop. When GPS is
 * off, the location settings screen opens instead and no timer is restarted, so logging stops
 * until the next start command.
 */
package com.jalretia.easecode.d4udriver;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;

import com.jalretia.easecode.d4udriver.ClassHelper.Api;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;

public class ServiceLocation extends Service implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private String token;
    /**
     * Seconds between updates, read again from SplashActivity.SharedPref on every start command.
     */
    private String update_location_interval;

    private GoogleApiClient googleApiClient;
    private LocationListener locationListener;
    public static final int REQUEST_LOCATION_PER = 103;
    LatLng latLng; //ใช้เก็บ lat, lng ล่าสุด
    private String lat, lng;
    private CountDownTimer timer;
    private LocationManager locationManager;
    int countTime;
    int location_update;
    /**
     * 0 means no booking, and startLocationUpdate then leaves booking_id out of the request.
     */
    int booking_id;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; it does not support binding.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {

            token = (String) intent.getExtras().get("token");
            // Unboxes an Integer extra; if the extra is missing, this throws, the exception is
            // caught below, and the rest of the setup is skipped.
            location_update = (int) intent.getExtras().get("location_update");
            String send_booking_id = (String) intent.getExtras().get("send_booking_id");
            String clear_timeout = (String) intent.getExtras().get("clear_timeout");

            update_location_interval = SplashActivity.SharedPref.getString("update_location_interval", "");

            // A missing send_booking_id throws here; both calls in MapsActivity send "yes".
            if (send_booking_id.equals("yes")) {
                booking_id = (int) intent.getExtras().get("booking_id");
            } else {
                booking_id = 0;
            }

            // Without clear_timeout, the old timer keeps running next to the new one, because the
            // field is overwritten below.
            if (clear_timeout.equals("yes") && timer != null) {
                timer.cancel();
            }

            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            // Example: an interval of "30" gives 30000 ms. A non-numeric value throws and is
            // caught, so no new timer is created.
            countTime = Integer.parseInt(update_location_interval) * 1000;

            // The tick interval equals the total duration, so only onFinish does any work.
            timer = new CountDownTimer(countTime, countTime) {
                public void onTick(long millisUntilFinished) {

                }

                public void onFinish() {
                    if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

                        Log.d("ServiceLocation", "update location!!!!!!! ---   " + countTime);
                        buildGoogleApiClient();

                    } else {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a
                        // Service context.
                        startActivity(intent);
                    }

                }
            }.start();
        } catch (Exception ex) {
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A new client is built on every timer cycle, so any previous one is disconnected first;
     * connect() is asynchronous and reports through onConnected or onConnectionFailed.
     */
    protected synchronized void buildGoogleApiClient() {
        //ต่อ google api
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }
        googleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        googleApiClient.connect();
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Location location = null;
        try { //จบ api แล้ว request location
            // Without location permission this throws SecurityException, and location stays null.
            location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
        } catch (SecurityException se) {
        }
        startLocationUpdate(location);
    }

    private void startLocationUpdate(Location location) {
        // A null location posts nothing, but the timer below is still restarted.
        if (location != null) {
            latLng = new LatLng(location.getLatitude(), location.getLongitude());
            lat = String.valueOf(latLng.latitude);
            lng = String.valueOf(latLng.longitude);

            if (booking_id == 0) {

                String url = Api.webservice_path + "location_log/add";
                String urlParameters = "";
                try {
                    urlParameters = "token=" + token;
                    urlParameters += "&lat=" + lat;
                    urlParameters += "&long=" + lng;
                } catch (Exception e) {

                }
                new UpdateLocationAsyncTask().execute(url, urlParameters, "parse");
            } else {

                String url = Api.webservice_path + "location_log/add";
                String urlParameters = "";
                try {
                    urlParameters = "token=" + token;
                    urlParameters += "&booking_id=" + booking_id;
                    urlParameters += "&lat=" + lat;
                    urlParameters += "&long=" + lng;
                } catch (Exception e) {

                }
                new UpdateLocationAsyncTask().execute(url, urlParameters, "parse");
            }

        }

         // Restarting the CountDownTimer created in onStartCommand schedules the next cycle; a
         // failed connection never reaches this point, so it also ends the loop.
         timer.start();

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    }


    /**
     * Posts one location record with the same request and decoding steps as the tasks in
     * MapsActivity, and parses result.location_log.id into id.
     */
    class UpdateLocationAsyncTask extends AsyncTask<String, Void, String> {
        String response = "";
        JSONObject jsObject;
        int id;


        @Override
        protected String doInBackground(String... urls) {

            try {
                URL obj = new URL(urls[0]);
                HttpURLConnection conn = (HttpURLConnection) obj.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.connect();

                DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                wr.writeBytes(urls[1]);
                wr.flush();
                wr.close();

                InputStream in = conn.getInputStream();
                Scanner sc = new Scanner(in, "Windows-874");
                response = sc.useDelimiter("\\A").next();
                sc.close();
                conn.disconnect();

            } catch (Exception ex) {

            }

            if (urls[2].equals("parse")) {
                try {
                    jsObject = new JSONObject(response);
                    id = jsObject.getJSONObject("result").getJSONObject("location_log").getInt("id");
                } catch (Exception e) {

                }
            }

            return "";
        }

        @Override
        protected void onPostExecute(String data) {

        }
    }
}
