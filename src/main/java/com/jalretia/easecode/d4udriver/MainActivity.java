/*
 * Shows a driver's bookings split into a not-complete list and a complete list, with counts for
 * each. On start it checks the session token passed in the intent, returning to login if the
 * server rejects it, then registers the messaging token and starts ServiceLocation.
 * GetListBookingAsyncTask posts the token, parses the reply off the main thread into the shared
 * A-prefixed arrays and two item lists, then builds fresh adapters in onPostExecute. A load runs
 * on every resume, on either pull-to-refresh, and from a handler loop every 30 to 39 seconds.
 * Tapping a not-complete booking opens MapsActivity with its list position.
 */
package com.jalretia.easecode.d4udriver;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baoyz.widget.PullRefreshLayout;
import com.jalretia.easecode.d4udriver.ClassHelper.Api;
import com.jalretia.easecode.d4udriver.ClassHelper.OnEventListener;
import com.jalretia.easecode.d4udriver.User.PageUserActivity;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Random;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    String token;

    /**
     * These are zeroed before each load but never counted into, because the task's own fields of
     * the same names shadow them. Of the three, only total is written from a load's results.
     */
    int success;
    int unsuccessful;
    int total;
    /**
     * Delay in milliseconds between automatic loads, picked once in autoReloadBookingList; for
     * example, nextInt returning 4 gives 34000.
     */
    int reloadInterval;
    private Runnable mRunnable;
    private Handler mHandler;

    RelativeLayout loader;
    PullRefreshLayout layout;
    PullRefreshLayout layout2;

    LinearLayout layoutComplete;
    LinearLayout layoutNotComplete;
    LinearLayout layoutListNotCompleteBooking;
    LinearLayout layoutListCompleteBooking;
    TextView txtComplete;
    TextView txtNotComplete;
    TextView input_Complete;
    TextView input_NotComplete;
    TextView input_AllBooking;
    /**
     * Public and static, so any class can reach them; each onCreate replaces them with the new
     * instance's views.
     */
    public static ListView listBooking;
    public static ListView listBooking1;
    BookingAdapter bookingAdapter;
    CompleteAdapter completeAdapter;
    private CountDownTimer timer;

    /**
     * Parallel arrays with one slot per booking in the last parsed reply, where index i of each
     * describes the same booking. Every parse replaces them, and they are written from the
     * background thread.
     */
    int[] Aid;
    String[] Astart_date_time, Aend_date_time, Apickup_location_name, Adeliver_location_name, Afinal_price;
    String[] Apickup_location_lat, Apickup_location_long, Adeliver_location_lat, Adeliver_location_long;
    String[] Acustomer_name, Acustomer_tel, Acustomer_payment_type, Acar_info, Abooking_id;
    int[] Astatus;

    /**
     * Scratch values for the booking being parsed; each loop pass overwrites them before they are
     * copied into the arrays.
     */
    int id;
    String start_date_time, end_date_time, pickup_location_name, pickup_location_lat;
    String pickup_location_long, deliver_location_name, deliver_location_lat, deliver_location_long;
    String final_price;

    String customer_name, customer_tel;
    int customer_payment_type;
    int status;
    String car_info, booking_id;

    /**
     * Holds the most recently created instance, set in onCreate.
     */
    public static Activity thisActivity;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        thisActivity = this;
        Intent q = getIntent();
        token = q.getStringExtra("token");
        // The token check is asynchronous, so the rest of onCreate runs without waiting for the
        // server's answer.
        tokenCheck();
        // Resets the stored working_count to an empty string every time the activity is created.
        SharedPreferences.Editor editor = SplashActivity.SharedPref.edit();
        editor.putString("working_count", "");
        editor.apply();
        // The stored location_update setting is forwarded to ServiceLocation, or 0 if it was never
        // stored. It goes with the session token and fixed extras: send_booking_id and
        // clear_timeout set to no, and booking_id 0.
        int location_update = SplashActivity.SharedPref.getInt("location_update", 0);
        Intent intent = new Intent(getApplicationContext(), ServiceLocation.class);
        intent.putExtra("token", token);
        intent.putExtra("send_booking_id", "no");
        intent.putExtra("clear_timeout", "no");
        intent.putExtra("location_update", location_update);
        intent.putExtra("booking_id", 0);
        startService(intent);
        // This can come before the view lookups because the first reload fires only after
        // reloadInterval, by which time onCreate has finished.
        autoReloadBookingList();
        loader = findViewById(R.id.loader);
        layoutComplete = findViewById(R.id.layoutComplete);
        layoutNotComplete = findViewById(R.id.layoutNotComplete);
        layoutListCompleteBooking = findViewById(R.id.layoutListCompleteBooking);
        layoutListNotCompleteBooking = findViewById(R.id.layoutListNotCompleteBooking);
        txtComplete = findViewById(R.id.txtComplete);
        txtNotComplete = findViewById(R.id.txtNotComplete);
        input_Complete = findViewById(R.id.input_Complete);
        input_NotComplete = findViewById(R.id.input_NotComplete);
        input_AllBooking = findViewById(R.id.input_AllBooking);
        listBooking = findViewById(R.id.listBooking);
        listBooking1 = findViewById(R.id.listBooking1);
        layout = findViewById(R.id.swipeRefreshLayout);
        layout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clears the last tallies. Each load counts into its own task, so one still running
                // cannot add to the next load's counts.
                success = 0;
                unsuccessful = 0;
                reloadBooking();
            }
        });
        layout2 = findViewById(R.id.swipeRefreshLayout2);
        layout2.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                success = 0;
                unsuccessful = 0;
                reloadBooking();
            }
        });

        listBooking.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        // The spinner shown here is hidden again by onResume once the user returns
                        // from MapsActivity.
                        loader.setVisibility(View.VISIBLE);
                    }
                });
                Intent intent = new Intent(getApplicationContext(), MapsActivity.class);
                intent.putExtra("token", token);
                // Passes the row position within the not-complete list as extra i.
                intent.putExtra("i", position);
                startActivity(intent);
            }
        });
        // Sets the initial tab look: both tabs get the rounded background, then the complete tab
        // is painted black. This matches the state after tapping the not-complete tab.
        layoutNotComplete.setBackground(ContextCompat.getDrawable(MainActivity.this, R.drawable.rounded_corner_top));
        layoutComplete.setBackground(ContextCompat.getDrawable(MainActivity.this, R.drawable.rounded_corner_top));
        layoutComplete.setBackgroundColor(Color.BLACK);

        layoutNotComplete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The selected tab gets the rounded background and black text, and the other tab a
                // black background and white text. Only the chosen list stays visible.
                layoutNotComplete.setBackground(ContextCompat.getDrawable(MainActivity.this, R.drawable.rounded_corner_top));
                txtNotComplete.setTextColor(Color.BLACK);
                input_NotComplete.setTextColor(Color.BLACK);
                layoutComplete.setBackgroundColor(Color.BLACK);
                txtComplete.setTextColor(Color.WHITE);
                input_Complete.setTextColor(Color.WHITE);
                layoutListCompleteBooking.setVisibility(View.GONE);
                layoutListNotCompleteBooking.setVisibility(View.VISIBLE);
            }
        });

        layoutComplete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mirror of the not-complete handler, with the roles of the two tabs and lists
                // swapped.
                layoutComplete.setBackground(ContextCompat.getDrawable(MainActivity.this, R.drawable.rounded_corner_top));
                txtComplete.setTextColor(Color.BLACK);
                input_Complete.setTextColor(Color.BLACK);
                layoutNotComplete.setBackgroundColor(Color.BLACK);
                txtNotComplete.setTextColor(Color.WHITE);
                input_NotComplete.setTextColor(Color.WHITE);
                layoutListCompleteBooking.setVisibility(View.VISIBLE);
                layoutListNotCompleteBooking.setVisibility(View.GONE);
            }
        });


    }

    @Override
    protected void onResume() {
        super.onResume();
        // Hides the spinner left on by a row tap.
        loader.setVisibility(View.GONE);
        success = 0;
        unsuccessful = 0;
        // Because onResume follows onCreate, this also performs the first load of the screen.
        try {
            String dataApi = "token=" + token;
            GetListBookingAsyncTask getJsonTask = new GetListBookingAsyncTask();
            getJsonTask.execute(Api.webservice_path + "booking/driver/get", dataApi, "parse");
        } catch (Exception ignored) {
        }
    }

    public void tokenCheck() {
        String api_Get = "token=" + token;
        Api.Post ser = new Api.Post(getApplicationContext(), new OnEventListener() {
            @Override
            public void onSuccess(Object object) {
                // The messaging token is registered only after the session token has been
                // accepted. Before it exists, FBInstanceIDService sends it once it is made.
                String fcm_token = FirebaseInstanceId.getInstance().getToken();
                if (fcm_token != null) updateFirebaseToken(fcm_token);
            }

            @Override
            public void onFailure(Exception e, Object object) {
                SharedPreferences.Editor editor = SplashActivity.SharedPref.edit();
                // Clearing the stored token before finishing makes the next start go through login
                // instead of reusing the rejected token.
                editor.putString("token", "");
                editor.apply();
                Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                startActivity(intent);
                finish();
            }
        });
        ser.execute("staff_user/get_by_token", api_Get, "parse");
    }

    public void updateFirebaseToken(String fcm_token) {
        // Sends both tokens as a form body. The outcome is only logged and never retried.
        String api_Get = "token=" + token + "&fcm_token=" + fcm_token;
        Api.Post ser = new Api.Post(getApplicationContext(), new OnEventListener() {
            @Override
            public void onSuccess(Object object) {
                Log.d("MainActivity", "Update token: Success");
            }

            @Override
            public void onFailure(Exception e, Object object) {
                Log.d("MainActivity", "Update token: Failed");
            }
        });
        ser.execute("staff_user/driver/update_fcm_token", api_Get, "parse");
    }


    /**
     * An AsyncTask runs only once, so every load creates a new instance.
     */
    class GetListBookingAsyncTask extends AsyncTask<String, Void, String> {
        /**
         * Filled by this load alone and handed to new adapters in onPostExecute.
         */
        ArrayList<BookingItem> arrayList = new ArrayList<BookingItem>();
        ArrayList<CompleteItem> arrayListC = new ArrayList<CompleteItem>();
        JSONObject jsObject;
        /**
         * This load's own tallies, so a load still running cannot add to another's counts.
         */
        int success, unsuccessful;
        /**
         * Set when the list could not be fetched or read; the screen then keeps the last lists.
         */
        boolean failed;

        @Override
        protected String doInBackground(String... arg0) {
            InputStream inputStream = null;
            String readingData = "";
            // Any network or I/O error is swallowed, leaving readingData empty for the parse step
            // to reject.
            try {
                URL url = new URL(arg0[0]);
                HttpURLConnection connection = (HttpURLConnection) url
                        .openConnection();
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.connect();
                DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                wr.writeBytes(arg0[1]);
                wr.flush();
                wr.close();
                inputStream = connection.getInputStream();
                // With \\A as the delimiter the whole stream becomes one token, so next() returns
                // the full body decoded as Windows-874; an empty body yields "".
                Scanner s = new Scanner(inputStream, "Windows-874").useDelimiter("\\A");
                readingData = s.hasNext() ? s.next() : "";
                s.close();
                connection.disconnect();
            } catch (Exception ex) {
            }

            if (arg0[2].equals("parse")) {
                try {
                    // The refresh spinners are stopped before parsing, so they stop on failure
                    // too.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            layout.setRefreshing(false);
                            layout2.setRefreshing(false);
                        }
                    });
                    // When the request failed, readingData is still "", so this throws and the
                    // catch below marks the load as failed.
                    jsObject = new JSONObject(readingData);
                    // If "booking" is absent, optJSONArray returns null and length() throws. The
                    // catch below then marks the load as failed.
                    JSONArray jsArray = jsObject.getJSONObject("result").optJSONArray("booking");

                    // The arrays are sized to the reply and replaced outright. An empty booking
                    // array gives zero-length arrays, empty lists and counts of 0.
                    Astart_date_time = new String[jsArray.length()];
                    Aend_date_time = new String[jsArray.length()];
                    Apickup_location_name = new String[jsArray.length()];
                    Adeliver_location_name = new String[jsArray.length()];
                    Afinal_price = new String[jsArray.length()];
                    Astatus = new int[jsArray.length()];
                    Apickup_location_lat = new String[jsArray.length()];
                    Apickup_location_long = new String[jsArray.length()];
                    Adeliver_location_lat = new String[jsArray.length()];
                    Adeliver_location_long = new String[jsArray.length()];
                    Aid = new int[jsArray.length()];
                    Acustomer_name = new String[jsArray.length()];
                    Acustomer_tel = new String[jsArray.length()];
                    Acustomer_payment_type = new String[jsArray.length()];
                    Acar_info = new String[jsArray.length()];
                    Abooking_id = new String[jsArray.length()];
                    for (int i = 0; i < jsArray.length(); i++) {
                        JSONObject data = jsArray.optJSONObject(i);
                        car_info = data.optString("car_info");
                        Acar_info[i] = car_info;

                        booking_id = data.optString("booking_id");
                        Abooking_id[i] = booking_id;

                        start_date_time = data.optString("start_date_time");
                        Astart_date_time[i] = start_date_time;

                        end_date_time = data.optString("end_date_time");
                        Aend_date_time[i] = end_date_time;

                        pickup_location_name = data.optString("pickup_location_name");
                        Apickup_location_name[i] = pickup_location_name;

                        deliver_location_name = data.optString("deliver_location_name");
                        Adeliver_location_name[i] = deliver_location_name;

                        final_price = data.optString("final_price");
                        Afinal_price[i] = final_price;

                        // getString throws when a key is missing, unlike the optString calls
                        // above. One booking without these keys fails the whole load.
                        pickup_location_lat = data.getString("pickup_location_lat");
                        Apickup_location_lat[i] = pickup_location_lat;

                        pickup_location_long = data.getString("pickup_location_long");
                        Apickup_location_long[i] = pickup_location_long;

                        deliver_location_lat = data.getString("deliver_location_lat");
                        Adeliver_location_lat[i] = deliver_location_lat;

                        deliver_location_long = data.getString("deliver_location_long");
                        Adeliver_location_long[i] = deliver_location_long;

                        customer_name = data.getString("customer_user_full_name");
                        
                        // org.json's getString returns the text null for a JSON null, so a null,
                        // empty or "null" name is shown as -.
                        if (customer_name != null && !customer_name.equals("") && !customer_name.equals("null")) {
                            Acustomer_name[i] = customer_name;
                        } else {
                            Acustomer_name[i] = "-";
                        }

                        customer_tel = data.getString("customer_user_tel_number");
                        Acustomer_tel[i] = customer_tel;

                        // optInt gives 0 when the key is absent, and any type other than 1, 2 or 3
                        // leaves that slot null.
                        customer_payment_type = data.optInt("payment_method_type");
                        if (customer_payment_type == 1) {
                            Acustomer_payment_type[i] = "Credit/Debit Card";
                        } else if (customer_payment_type == 2) {
                            Acustomer_payment_type[i] = "Account";
                        } else if (customer_payment_type == 3) {
                            Acustomer_payment_type[i] = "Package";
                        }

                        id = data.optInt("id");
                        Aid[i] = id;
                        status = data.optInt("status");
                        Astatus[i] = status;
                    }
                    // Statuses 102 and 103 go to the not-complete list and 300 and 202 to the
                    // complete list. Any other status is parsed but counted in neither. For
                    // example, statuses 102, 300 and 500 give unsuccessful 1, success 1 and total
                    // 2.
                    for (int i = 0; i < jsArray.length(); i++) {
                        if (Astatus[i] == 102 || Astatus[i] == 103) {  // 102-103 Not Complete
                            unsuccessful++;
                            arrayList.add(new BookingItem(
                                    Astart_date_time[i],
                                    Aend_date_time[i],
                                    Apickup_location_name[i],
                                    Adeliver_location_name[i],
                                    Afinal_price[i],
                                    Apickup_location_lat[i],
                                    Apickup_location_long[i],
                                    Adeliver_location_lat[i],
                                    Adeliver_location_long[i],
                                    Aid[i],
                                    Astatus[i],
                                    Acustomer_name[i],
                                    Acustomer_tel[i],
                                    Acustomer_payment_type[i],
                                    Acar_info[i],
                                    Abooking_id[i]
                            ));
                        }
                        if (Astatus[i] == 300 || Astatus[i] == 202) { // 300-202 Complete
                            success++;
                            // Complete rows keep only the times, the two location names and the
                            // price.
                            arrayListC.add(new CompleteItem(
                                    Astart_date_time[i],
                                    Aend_date_time[i],
                                    Apickup_location_name[i],
                                    Adeliver_location_name[i],
                                    Afinal_price[i]
                            ));
                        }
                    }
                } catch (Exception ex) {
                    failed = true;
                }
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            // A failed load only shows a toast; counts and adapters keep their previous values.
            if (failed) {
                Toast.makeText(MainActivity.this, "load failed", Toast.LENGTH_LONG).show();
                return;
            }
            // These are the task's own tallies, not the activity fields of the same names.
            total = unsuccessful + success;
            input_AllBooking.setText(String.valueOf(total));
            input_Complete.setText(String.valueOf(success));
            input_NotComplete.setText(String.valueOf(unsuccessful));
            // Fresh adapters are built on every successful load, replacing the lists from the
            // previous load.
            bookingAdapter = new BookingAdapter(getBaseContext(), R.layout.booking_list_layout, arrayList);
            listBooking.setAdapter(bookingAdapter);
            completeAdapter = new CompleteAdapter(getBaseContext(), R.layout.complete_list_layout, arrayListC);
            listBooking1.setAdapter(completeAdapter);
        }
    }

    public void autoReloadBookingList() { // reloads the booking list in background every 30 to 39 seconds
        reloadInterval = 30000 + (new Random().nextInt(10) * 1000);
        mHandler = new Handler();

        mRunnable = new Runnable() {
            @Override
            public void run() {
                Log.d("mainactivity", "xxxxxx");
                success = 0;
                unsuccessful = 0;
                try {
                    String dataApi = "token=" + token;
                    GetListBookingAsyncTask getJsonTask = new GetListBookingAsyncTask();
                    getJsonTask.execute(Api.webservice_path + "booking/driver/get", dataApi, "parse");
                } catch (Exception ignored) {
                }
                // Re-posting from inside run keeps the loop going at the same interval. The next
                // load is scheduled whether or not this one succeeded.
                mHandler.postDelayed(mRunnable, reloadInterval);
            }
        };

        // The first automatic run is delayed by a full interval, not immediate; the screen's first
        // list comes from onResume.
        mHandler.postDelayed(mRunnable, reloadInterval);
    }

    /**
     * Unlike the timer and onResume, this does not zero the counters itself; the pull-to-refresh
     * handlers do that before calling it.
     */
    public void reloadBooking() {
        try {
            String dataApi = "token=" + token;
            GetListBookingAsyncTask getJsonTask = new GetListBookingAsyncTask();
            getJsonTask.execute(Api.webservice_path + "booking/driver/get", dataApi, "parse");
        } catch (Exception ex) {
        }
    }

    public void btn_setting(View view) {
        // Opens PageUserActivity without finishing this one, so going back returns here and
        // onResume reloads the list.
        Intent intent = new Intent(MainActivity.this, PageUserActivity.class);
        startActivity(intent);
    }

    /**
     * Public with a single View parameter, the form layout onClick attributes require; it does
     * nothing.
     */
    public void doNothing(View view) {

    }
}
