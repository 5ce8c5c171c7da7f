/*
 * Fills one list row per CompleteItem, setting start and end date-time, pickup and destination
 * into the same view ids that BookingAdapter uses. Unlike BookingAdapter, it has no status labels,
 * reads no preferences and starts no service.
 */
package com.jalretia.easecode.d4udriver;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class CompleteAdapter extends ArrayAdapter {

    private Context mcontext;
    private int mLayout;
    private ArrayList<CompleteItem> marrayList;

    public CompleteAdapter(@NonNull Context context, int resource, @NonNull ArrayList<CompleteItem> objects) {
        super(context, resource,objects);
        mcontext = context;
        mLayout = resource;
        marrayList = objects;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater)mcontext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflates only when the list offers no recycled row to reuse.
        if(convertView == null) {
            convertView = inflater.inflate(mLayout,parent,false);
        }

        // The same list was handed to the super constructor, so ArrayAdapter's count matches it
        // and positions stay within range.
        CompleteItem currentItem = marrayList.get(position);

        TextView txtStartDate = convertView.findViewById(R.id.txtDate);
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
