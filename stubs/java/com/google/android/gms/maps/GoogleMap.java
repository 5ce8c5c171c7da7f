// Stand-in for Google Maps' GoogleMap, whose renderer needs Google's servers: it lists its markers
// and camera centre as text in its fragment's view.
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {
    private final StringBuilder text = new StringBuilder();
    private TextView view;

    void attach(TextView view) {
        this.view = view;
        view.setText(text);
    }

    private void show(String line) {
        text.append(text.length() == 0 ? "" : "\n").append(line);
        if (view != null) {
            view.setText(text);
        }
    }

    public void addMarker(MarkerOptions options) {
        show(options.getTitle() + " " + options.getPosition());
    }

    public void moveCamera(LatLng centre) {
        show("centre " + centre);
    }
}
