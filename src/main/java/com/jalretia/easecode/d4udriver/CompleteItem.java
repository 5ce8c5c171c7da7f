/*
 * Plain holder for a finished booking's five strings, set in the constructor and replaceable
 * through setters. Unlike BookingItem, it keeps each date-time whole and does no splitting, so any
 * string, including null, is accepted. CompleteAdapter shows four of the fields; final_price is
 * only stored and returned.
 */
package com.jalretia.easecode.d4udriver;

public class CompleteItem {

    private String start_date_time;
    private String end_date_time;
    private String pickup_location_name;
    private String deliver_location_name;
    private String final_price;

    /**
     * Argument order: start, end, pickup name, destination name, price.
     */
    public CompleteItem(String sdt, String edt, String pclnm, String dlnm, String prc) {
        this.start_date_time = sdt;
        this.end_date_time = edt;
        this.pickup_location_name = pclnm;
        this.deliver_location_name = dlnm;
        this.final_price = prc;
    }

    public String getEnd_date_time() {
        return end_date_time;
    }

    public void setEnd_date_time(String end_date_time) {
        this.end_date_time = end_date_time;
    }

    public String getStart_date_time() {
        return start_date_time;
    }

    public void setStart_date_time(String start_date_time) {
        this.start_date_time = start_date_time;
    }

    public String getPickup_location_name() {
        return pickup_location_name;
    }

    public void setPickup_location_name(String pickup_location_name) {
        this.pickup_location_name = pickup_location_name;
    }

    public String getDeliver_location_name() {
        return deliver_location_name;
    }

    public void setDeliver_location_name(String deliver_location_name) {
        this.deliver_location_name = deliver_location_name;
    }

    public String getFinal_price() {
        return final_price;
    }

    public void setFinal_price(String final_price) {
        this.final_price = final_price;
    }
}
