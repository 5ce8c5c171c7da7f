/*
 * Shows one booking's details to a driver, with pickup and delivery markers on two embedded maps,
 * and moves the job through start and end. The booking is read from MainActivity.listBooking's
 * adapter at the position passed in the intent. Its status, together with the shared working_count
 * preference, decides whether Start, End or a disabled message appears. Start posts to
 * booking/driver/start_working and points ServiceLocation at the booking; if the reply cannot be
 * parsed as JSON, the buttons are reset and the service is pointed back at booking 0. End posts to
 * booking/calulate_charge and then hands over to SignatureActivity with the same token and
 * position, whatever the reply.
 */
package com.jalretia.easecode.d4udriver;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import com.jalretia.easecode.d4udriver.ClassHelper.Api;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Scanner;

import org.json.JSONObject;

public class MapsActivity extends FragmentActivity implements OnMapReadyCallback {



    private GoogleMap pickupMap;
    private GoogleMap deliverMap;
    Button btnPickupOpenMap;
    Button btnDeliverOpenMap;
    TextView btnStart, btnEnd, btnDisabled;
    /**
     * Session token from the launching intent; it is sent with each request here and passed on to
     * ServiceLocation and SignatureActivity.
     */
    String token;
    /**
     * Fetched from MainActivity's list adapter in onCreate; every listener, map callback and task
     * below reads it.
     */
    BookingItem bookingItem;
    /**
     * Set by ChargeAsyncTask from result.charge.out_of_worktime_charge; optInt gives 0 when that
     * key is absent.
     */
    int out_of_worktime_charge;

    /**
     * Also passed on as extra "i" to SignatureActivity, so the next screen can find the same list
     * position.
     */
    int index; //ตำแหน่ง position ที่คลิค
    int status;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);


        setContentView(R.layout.activity_map);

        Intent i = getIntent();
        token = i.getStringExtra("token");
        // Defaults to 0, so an intent without extra "i" shows the first booking in the list.
        index = i.getIntExtra("i", 0);
        // Assumes MainActivity.listBooking still holds the list the position came from; if that
        // list has changed, the position can point at a different booking.
        bookingItem =(BookingItem) MainActivity.listBooking.getAdapter().getItem(index);

        TextView bookingNumber = findViewById(R.id.textBookingNumber);
        TextView customerName = findViewById(R.id.textViewCustomerName);
        TextView customerTel = findViewById(R.id.textViewCustomerTel);
        TextView paymentType = findViewById(R.id.textViewPaymentType);
        TextView startDate = findViewById(R.id.textViewStartDate);
        TextView startTime = findViewById(R.id.textViewStartTime);
        TextView endDate = findViewById(R.id.textViewEndDate);
        TextView endTime = findViewById(R.id.textViewEndTime);
        TextView pickupPlace = findViewById(R.id.textViewPickupPlace);
        TextView deliverPlace = findViewById(R.id.textViewDeliverPlace);
        TextView carDetail = findViewById(R.id.textViewCarDetail);

        customerName.append(bookingItem.getCustomer_name());
        customerTel.append(bookingItem.getCustomer_tel());
        paymentType.append(bookingItem.getCustomer_payment_type());
        // A name over 38 characters is cut to its first 38 plus an ellipsis, 41 characters in all;
        // a name of exactly 38 characters is shown whole.
        if (bookingItem.getPickup_location_name().length() > 38) {
            pickupPlace.append(bookingItem.getPickup_location_name().substring(0, 38) + "...");
        } else {
            pickupPlace.append(bookingItem.getPickup_location_name());
        }
        if (bookingItem.getDeliver_location_name().length() > 38) {
            deliverPlace.append(bookingItem.getDeliver_location_name().substring( 0 , 38 ) + "...");
        } else {
            deliverPlace.append(bookingItem.getDeliver_location_name());
        }
        startDate.setText(bookingItem.getStartDate());
        endDate.setText(bookingItem.getEndDate());
        startTime.setText(bookingItem.getStartTime());
        endTime.setText(bookingItem.getEndTime());
        bookingNumber.append(bookingItem.getBooking_id());
        carDetail.append(bookingItem.getCar_info());

        btnPickupOpenMap = findViewById(R.id.btnPickupOpenMap);
        btnDeliverOpenMap = findViewById(R.id.btnDeliverOpenMap);
        btnStart = findViewById(R.id.btnStart);
        btnEnd = findViewById(R.id.btnEnd);
        btnDisabled = findViewById(R.id.btnDisabled);
        // Read as a string: only the exact value "1" blocks starting, and any other value,
        // including the missing-key default, lets the date check run.
        String workingCount = SplashActivity.SharedPref.getString("working_count", "");

        // Only status 102 can show Start or the disabled message, and only 103 shows End; for any
        // other status, the three buttons keep the visibility the layout gives them.
        if (bookingItem.getStatus() == 102) {

            if (workingCount.equals("1")) {
                btnDisabled.setText("\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e23\u0e34\u0e48\u0e21\u0e07\u0e32\u0e19\u0e44\u0e14\u0e49 \u0e01\u0e23\u0e38\u0e13\u0e32\u0e1b\u0e34\u0e14\u0e07\u0e32\u0e19\u0e40\u0e01\u0e48\u0e32\u0e01\u0e48\u0e2d\u0e19");
                btnDisabled.setVisibility(View.VISIBLE);
            } else {
                btnDisabled.setVisibility(View.GONE);
                Calendar cal = Calendar.getInstance();

                // Takes characters 0-3, 5-6 and 8-9 of the start date as year, month and day and
                // compares them with today; Calendar.MONTH counts from 0, hence the +1. A start
                // date that is too short or not numeric at those places throws out of onCreate.
                if (Integer.parseInt(bookingItem.getStartDate().substring(8, 10)) == cal.get(Calendar.DATE)
                        && Integer.parseInt(bookingItem.getStartDate().substring(5, 7)) == cal.get(Calendar.MONTH) + 1
                        && Integer.parseInt(bookingItem.getStartDate().substring(0, 4)) == cal.get(Calendar.YEAR)) {
                    btnStart.setVisibility(View.VISIBLE);
                } else {
                    // A start date on any other day, earlier or later, shows this fixed message
                    // instead of Start.
                    btnDisabled.setText("\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e23\u0e34\u0e48\u0e21\u0e07\u0e32\u0e19\u0e44\u0e14\u0e49 \u0e40\u0e19\u0e37\u0e48\u0e2d\u0e07\u0e08\u0e32\u0e01\u0e22\u0e31\u0e07\u0e44\u0e21\u0e48\u0e16\u0e36\u0e07\u0e27\u0e31\u0e19\u0e17\u0e35\u0e48\u0e01\u0e33\u0e2b\u0e19\u0e14");
                    btnDisabled.setVisibility(View.VISIBLE);
                }
            }

        } else if (bookingItem.getStatus() == 103) {
            btnEnd.setVisibility(View.VISIBLE);
        }


        btnDeliverOpenMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a Maps search URL with query=lat,long, so ACTION_VIEW opens whichever
                // installed app or browser handles that link.
                Uri gmmIntentUri = Uri.parse("https://www.google.com/maps/search/?api=1&query=" + bookingItem.getDeliver_location_lat() + "," + bookingItem.getDeliver_location_long());
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                startActivity(mapIntent);
            }
        });
        btnPickupOpenMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri gmmIntentUri = Uri.parse("https://www.google.com/maps/search/?api=1&query=" + bookingItem.getPickup_location_lat() + "," + bookingItem.getPickup_location_long());
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                startActivity(mapIntent);
            }
        });
        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The buttons are swapped before the request returns; StartAsyncTask.onPostExecute
                // swaps them back if the reply is not JSON.
                btnStart.setVisibility(View.GONE);
                btnEnd.setVisibility(View.VISIBLE);

                String url = Api.webservice_path + "booking/driver/start_working";
                String urlParameters = "token=" + token;
                urlParameters += "&booking_id=" + bookingItem.getId();

                // The third argument "parse" makes the task build a JSONObject from the reply, and
                // that object is its only success test.
                new StartAsyncTask().execute(url, urlParameters, "parse");

                int location_update = SplashActivity.SharedPref.getInt("location_update", 0);

                // Restarts ServiceLocation with this booking's id and clear_timeout set, which
                // cancels the running countdown so that later location logs carry booking_id.
                Intent i = new Intent(getApplicationContext(), ServiceLocation.class);
                i.putExtra("token", token);
                i.putExtra("location_update", location_update);
                i.putExtra("booking_id", bookingItem.getId());
                i.putExtra("send_booking_id", "yes");
                i.putExtra("clear_timeout", "yes");
                startService(i);
            }
        });

        btnEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    String url = Api.webservice_path + "booking/calulate_charge";
                    String urlParameters = "token=" + token;
                    urlParameters += "&booking_id=" + bookingItem.getId();

                    // ChargeAsyncTask goes on to the signature screen whatever the server replies.
                    new ChargeAsyncTask().execute(url, urlParameters, "parse");

                } catch (Exception e) {

                }



            }
        });

        SupportMapFragment pickupMapFragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.pickupMap);
        // Each fragment gets its own callback, so pickup and delivery coordinates are parsed
        // separately; newLatLng centres each map on its marker without changing the zoom.
        pickupMapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {

                LatLng pickup = new LatLng(Float.parseFloat(bookingItem.getPickup_location_lat()), Float.parseFloat(bookingItem.getPickup_location_long()));
                googleMap.addMarker(new MarkerOptions().position(pickup).title("Pickup"));
                googleMap.moveCamera(CameraUpdateFactory.newLatLng(pickup));

            }
        });

        SupportMapFragment deliverMapFragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.deliverMap);
        deliverMapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {

                LatLng deliver = new LatLng(Float.parseFloat(bookingItem.getDeliver_location_lat()), Float.parseFloat(bookingItem.getDeliver_location_long()));
                googleMap.addMarker(new MarkerOptions().position(deliver).title("Deliver"));
                googleMap.moveCamera(CameraUpdateFactory.newLatLng(deliver));

            }
        });




    }

    /**
     * Required by OnMapReadyCallback; the two fragments are given their own anonymous callbacks in
     * onCreate, so they do not call this method.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

    }


    /**
     * Posts start_working. doInBackground returns an empty string and leaves the parsed reply in
     * jsObject, which onPostExecute then reads on the UI thread.
     */
    class StartAsyncTask extends AsyncTask<String, Void, String> {
        String response = "";
        JSONObject jsObject;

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
                // writeBytes sends only the low eight bits of each char of the already-built form
                // string.
                wr.writeBytes(urls[1]);
                wr.flush();
                wr.close();

                InputStream in = conn.getInputStream();
                Scanner sc = new Scanner(in, "Windows-874");
                // The \A delimiter matches only at the start of input, so next() returns the whole
                // body, decoded as Windows-874. An empty body throws, which leaves response empty.
                response = sc.useDelimiter("\\A").next();
                sc.close();
                conn.disconnect();

            } catch (Exception ex) {

            }

            if (urls[2].equals("parse")) {
                try {
                    // Any network or parse failure above leaves jsObject null, and that is what
                    // onPostExecute tests.
                    jsObject = new JSONObject(response);
                } catch (Exception e) {

                }
            }

            return "";
        }

        @Override
        protected void onPostExecute(String data) {
            if (jsObject == null) {
                // The server did not start the job: show Start again and take the booking back
                // from the location service.
                btnStart.setVisibility(View.VISIBLE);
                btnEnd.setVisibility(View.GONE);
                Intent i = new Intent(getApplicationContext(), ServiceLocation.class);
                i.putExtra("token", token);
                i.putExtra("location_update", SplashActivity.SharedPref.getInt("location_update", 0));
                // booking_id 0 makes ServiceLocation log positions without a booking_id parameter.
                i.putExtra("booking_id", 0);
                i.putExtra("send_booking_id", "yes");
                i.putExtra("clear_timeout", "yes");
                startService(i);
                Toast.makeText(MapsActivity.this, "start failed", Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(MapsActivity.this, "start", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Posts calulate_charge for the booking and stores the out-of-hours charge in the activity's
     * field.
     */
    class ChargeAsyncTask extends AsyncTask<String, Void, String> {
        String response = "";
        JSONObject jsObject;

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
                    // Needs both a result object and result.charge; if either is missing,
                    // getJSONObject throws and the field keeps its previous value.
                    out_of_worktime_charge = jsObject.getJSONObject("result").getJSONObject("charge").optInt("out_of_worktime_charge");

                } catch (Exception e) {
                }
            }

            return "";
        }

        @Override
        protected void onPostExecute(String data) {

            // Runs even when the request failed, passing the same token and list position so
            // SignatureActivity can reach the same booking.
            Intent i = new Intent(getApplicationContext(), SignatureActivity.class);
            i.putExtra("token", token);
            i.putExtra("i", index);
            startActivity(i);
            finish();
            // Called right after startActivity and finish; the zero arguments remove the
            // transition animation.
            overridePendingTransition(0, 0);
        }
    }


}
