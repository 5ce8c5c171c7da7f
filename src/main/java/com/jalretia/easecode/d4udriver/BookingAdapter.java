/*
 * Fills one list row per BookingItem from the given layout, showing start and end date-time,
 * pickup and destination, and switching two status labels by the item's numeric status. When a row
 * with status 103 is drawn, it also writes a "working_count" preference and starts
 * ServiceLocation, passing the stored token, the stored location interval and the item's id. The
 * list view calls getView each time a row is bound, so these side effects repeat whenever that row
 * scrolls back into view, not once per booking.
 */
package com.jalretia.easecode.d4udriver;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class BookingAdapter  extends ArrayAdapter {

    private Context mcontext;
    private int mLayout;
    private ArrayList<BookingItem> marrayList;
    /**
     * Re-read from SplashActivity.SharedPref on every getView call; it is the empty string when no
     * token has been stored.
     */
    String token;

    public BookingAdapter(@NonNull Context context, int resource, @NonNull ArrayList<BookingItem> objects) {
        super(context, resource,objects);
        mcontext = context;
        mLayout = resource;
        marrayList = objects;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater)mcontext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A recycled row is reused as is; only when none is offered is a new one inflated, with
        // attachToRoot false so the parent supplies layout params but the list adds the view
        // itself.
        if(convertView == null) {
            convertView = inflater.inflate(mLayout,parent,false);
        }

        token = SplashActivity.SharedPref.getString("token","");

        BookingItem currentItem = marrayList.get(position);



        TextView txtStartDate = convertView.findViewById(R.id.txtDate);

        TextView txtApproved = convertView.findViewById(R.id.txtStatusApproved);
        TextView txtLive = convertView.findViewById(R.id.txtStatusStart);

        // For any status other than 102 or 103, neither label's visibility is changed here, so the
        // row keeps whatever the layout or a reused view already had.
        if(currentItem.getStatus() == 102){
            txtApproved.setVisibility(View.VISIBLE);
            txtLive.setVisibility(View.GONE);
        }
        if(currentItem.getStatus() == 103) {
            txtLive.setVisibility(View.VISIBLE);
            txtApproved.setVisibility(View.GONE);

            // apply() writes in the background; the value is stored as the string "1", not as an
            // int.
            SharedPreferences.Editor editor = SplashActivity.SharedPref.edit();
            editor.putString("working_count","1");
            editor.apply();

            // hand the running booking to the location service
            int location_interval = SplashActivity.SharedPref.getInt("location_update",0);
            // Each startService call delivers a new intent to the already running service, so
            // repeated binds of the same row send the same booking id again. The interval is the
            // int that LoginActivity stored, or 0 if none was stored.
            Intent iSetBookingId = new Intent(getContext(),ServiceLocation.class);
            iSetBookingId.putExtra("token",token);
            iSetBookingId.putExtra("location_update",location_interval);
            iSetBookingId.putExtra("booking_id",currentItem.getId());
            iSetBookingId.putExtra("send_booking_id","yes");
            iSetBookingId.putExtra("clear_timeout","yes");
            mcontext.startService(iSetBookingId);
        }
        txtStartDate.setText(currentItem.getStart_date_time());

        TextView txtEndDate = convertView.findViewById(R.id.txtDateEnd);
        txtEndDate.setText(currentItem.getEnd_date_time());

        TextView txtPickupLocation = convertView.findViewById(R.id.txtPickup);
        txtPickupLocation.setText(currentItem.getPickup_location_name());

        TextView txtDestination = convertView.findViewById(R.id.txtDestination);
        txtDestination.setText(currentItem.getDeliver_location_name());

        return convertView;
    }
}
