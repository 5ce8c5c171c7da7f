/*
 * Final screen of a booking, where the customer rates the driver and signs to mark the job
 * complete. The booking is looked up by its list position (extra "i") in
 * MainActivity.listBooking's adapter, and the session token comes from the "token" extra. Five
 * star views set votePoint from 1 to 5, and the signature pad enables Save and Clear only while a
 * signature exists. Save needs a rating of at least 1. It writes the signature as a JPEG, shows a
 * preview dialog, and on confirm posts location, rating, booking id, signature file and upcountry
 * flag to booking/driver/complete_working. Success clears "working_count" in the shared
 * preferences and closes the screen.
 */
package com.jalretia.easecode.d4udriver;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.gcacace.signaturepad.views.SignaturePad;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import com.jalretia.easecode.d4udriver.ClassHelper.Api;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class SignatureActivity extends AppCompatActivity {
    BookingItem bookingItem;
    SignaturePad signaturePad;
    Button saveButton, clearButton;
    /**
     * Position of the booking in MainActivity.listBooking, read from the "i" extra.
     */
    int index;
    RelativeLayout loader;
    String token;
    CheckBox checkBoxUpcountry;
    /**
     * A value of 0 means no star is chosen yet; Save refuses to proceed until this is between 1
     * and 5.
     */
    Integer votePoint = 0;

    ImageView btnStar_1, btnStar_2, btnStar_3, btnStar_4, btnStar_5;
    TextView inputStarPoint;

    /**
     * Request code used for both location permission prompts.
     */
    private static final int REQUEST_LOCATION = 1;

    LocationManager locationManager;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature);

        // The permission is requested up front so it is more likely granted by the time the user
        // confirms, but nothing waits for the answer.
        ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);

        // permitAll lifts StrictMode's thread checks, so the disk write of the signature JPEG on
        // the main thread raises no violation.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD)
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());

        token = getIntent().getStringExtra("token");
        // With no "i" extra the index is 0, the first booking in the list.
        index = getIntent().getIntExtra("i", 0);

        // The index must still be valid for the adapter's current contents; an out-of-range index
        // throws here and the screen fails to open.
        bookingItem = (BookingItem) MainActivity.listBooking.getAdapter().getItem(index);

        signaturePad = findViewById(R.id.signaturePad);
        saveButton = findViewById(R.id.saveButton);
        clearButton = findViewById(R.id.clearButton);

        loader = findViewById(R.id.loader);

        checkBoxUpcountry = findViewById(R.id.checkBoxUpcountry);

        btnStar_1 = findViewById(R.id.imageViewStar_1);
        btnStar_2 = findViewById(R.id.imageViewStar_2);
        btnStar_3 = findViewById(R.id.imageViewStar_3);
        btnStar_4 = findViewById(R.id.imageViewStar_4);
        btnStar_5 = findViewById(R.id.imageViewStar_5);

        inputStarPoint = findViewById(R.id.textViewStarPoint);

        // Each star handler sets votePoint to its own number, fills stars 1 through n and blanks
        // the rest; tapping star 3 gives votePoint 3, with stars 1 to 3 filled and 4 to 5 blank.
        btnStar_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                votePoint = 1;
                inputStarPoint.setText("1");

                btnStar_1.setImageResource(R.drawable.star);
                btnStar_2.setImageResource(R.drawable.starblank);
                btnStar_3.setImageResource(R.drawable.starblank);
                btnStar_4.setImageResource(R.drawable.starblank);
                btnStar_5.setImageResource(R.drawable.starblank);
            }
        });

        btnStar_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                votePoint = 2;
                inputStarPoint.setText("2");

                btnStar_1.setImageResource(R.drawable.star);
                btnStar_2.setImageResource(R.drawable.star);
                btnStar_3.setImageResource(R.drawable.starblank);
                btnStar_4.setImageResource(R.drawable.starblank);
                btnStar_5.setImageResource(R.drawable.starblank);
            }
        });

        btnStar_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                votePoint = 3;
                inputStarPoint.setText("3");

                btnStar_1.setImageResource(R.drawable.star);
                btnStar_2.setImageResource(R.drawable.star);
                btnStar_3.setImageResource(R.drawable.star);
                btnStar_4.setImageResource(R.drawable.starblank);
                btnStar_5.setImageResource(R.drawable.starblank);
            }
        });

        btnStar_4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                votePoint = 4;
                inputStarPoint.setText("4");

                btnStar_1.setImageResource(R.drawable.star);
                btnStar_2.setImageResource(R.drawable.star);
                btnStar_3.setImageResource(R.drawable.star);
                btnStar_4.setImageResource(R.drawable.star);
                btnStar_5.setImageResource(R.drawable.starblank);
            }
        });

        btnStar_5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                votePoint = 5;
                inputStarPoint.setText("5");

                btnStar_1.setImageResource(R.drawable.star);
                btnStar_2.setImageResource(R.drawable.star);
                btnStar_3.setImageResource(R.drawable.star);
                btnStar_4.setImageResource(R.drawable.star);
                btnStar_5.setImageResource(R.drawable.star);
            }
        });

        // Both buttons stay disabled until onSigned reports a stroke, and onClear disables them
        // again, so Save never runs on an empty pad.
        saveButton.setEnabled(false);
        clearButton.setEnabled(false);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        signaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {
            @Override
            public void onStartSigning() {

            }

            @Override
            public void onSigned() {
                saveButton.setEnabled(true);
                clearButton.setEnabled(true);
            }

            @Override
            public void onClear() {
                saveButton.setEnabled(false);
                clearButton.setEnabled(false);
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no star chosen, a toast asks for a rating and nothing is saved.
                if (votePoint >= 1) {
                    // The loader stays visible while the dialog is open and is hidden by Cancel or
                    // by either response handler in postCompleteWorking.
                    loader.setVisibility(View.VISIBLE);

                    AlertDialog.Builder builder = new AlertDialog.Builder(SignatureActivity.this);
                    View dialogView = getLayoutInflater().inflate(R.layout.dialog_signature, null);
                    builder.setView(dialogView);
                    ImageView imageView = dialogView.findViewById(R.id.imgsignature);
                    Bitmap bitmap = signaturePad.getSignatureBitmap();
                    imageView.setImageBitmap(bitmap);

                    File root = getFilesDir();
                    // Every save writes to the same file name in internal storage, overwriting the
                    // previous signature.
                    final File signatureFile = new File(root.getAbsolutePath() + "/signature.jpg");

                    FileOutputStream out;
                    try {
                        out = new FileOutputStream(signatureFile);
                        // JPEG quality 90. Write errors are swallowed, so a missing file only
                        // shows up later when params.put throws FileNotFoundException.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                        out.close();
                    } catch (Exception e){
                    }

                    builder.setPositiveButton("ตกลง", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
//                            การขอ location ของ user
                                if ( ActivityCompat.checkSelfPermission(SignatureActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                                        ActivityCompat.checkSelfPermission(SignatureActivity.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ){
                                    ActivityCompat.requestPermissions(SignatureActivity.this,
                                            new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                                            REQUEST_LOCATION);
                                }
                                Location location = null;
                                try {
                                    // This returns the cached network fix, which can be null when
                                    // no fix is cached; in that case the latitude and longitude
                                    // fields are simply left out of the request.
                                    location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                                } catch (SecurityException se) {
                                }

                                RequestParams params = new RequestParams();

                                if (location != null){
                                    params.put("complete_location_lat", String.valueOf(location.getLatitude()));
                                    params.put("complete_location_long", String.valueOf(location.getLongitude()));
                                }

                                params.put("token", token);
                                params.put("rating", votePoint);
                                params.put("booking_id", bookingItem.getId());
                                // Putting a File makes RequestParams check that it exists and
                                // throw FileNotFoundException otherwise, which is why this block
                                // catches that exception; in that case nothing is posted.
                                params.put("signature_image", signatureFile);

                                // The upcountry checkbox is sent as 1 when checked and 0
                                // otherwise.
                                if (checkBoxUpcountry.isChecked()){
                                    params.put("upcountry", 1);
                                } else {
                                    params.put("upcountry", 0);
                                }

                                dialog.cancel();

                                // The request is asynchronous; the outcome is handled in the
                                // response handler inside postCompleteWorking.
                                postCompleteWorking(params);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }

                        }
                    });

                    builder.setNegativeButton("ยกเลิก", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            loader.setVisibility(View.GONE);
                        }
                    });
                    builder.show();
                }
                else
                {
                    Toast.makeText(SignatureActivity.this, "กรุณาให้คะแนนคนขับ", Toast.LENGTH_SHORT).show();
                }
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signaturePad.clear();
            }
        });
    }

    /**
     * Posts the prepared parameters with AsyncHttpClient, which sends them as multipart because a
     * file is included. Failure hides the loader and shows a toast, leaving the screen open so the
     * user can retry. Success resets the stored "working_count", confirms with a toast and
     * finishes the activity.
     */
    private void postCompleteWorking(RequestParams params) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(Api.webservice_path + "booking/driver/complete_working", params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                loader.setVisibility(View.GONE);

                Toast.makeText(SignatureActivity.this, "complete failed", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // Depends on SplashActivity.SharedPref having been set up before this screen
                // opens.
                SharedPreferences.Editor sharedPref = SplashActivity.SharedPref.edit();
                sharedPref.putString("working_count", "");
                sharedPref.apply();
                loader.setVisibility(View.GONE);

                Toast.makeText(SignatureActivity.this, "complete", Toast.LENGTH_LONG).show();
                finish();
            }
        });
    }

    /**
     * Empty handler with the View-argument signature used by layout onClick attributes; calling it
     * has no effect.
     */
    public void doNothing(View view){}
}
