/*
 * Holds one booking's details, mostly as strings, plus an int id and an int status. The
 * constructor keeps the full start and end date-time strings and also splits each one at spaces
 * into separate date and time parts, which have getters but no setters. BookingAdapter reads the
 * date-time, location names, id and status.
 */
package com.jalretia.easecode.d4udriver;

public class BookingItem {

    private String start_date_time;
    private String start_time;
    private String start_date;
    private String end_date_time;
    private String end_time;
    private String end_date;
    private String pickup_location_name;
    private String deliver_location_name;
    private String final_price;
    private String car_info;

    public String getCar_info() {
        return car_info;
    }

    public String getStartDate() {
        return start_date;
    }

    public String getStartTime() {
        return start_time;
    }

    /**
     * Coordinates are kept as the strings given and are never parsed here.
     */
    private String pickup_location_lat;
    private String pickup_location_long;
    private String deliver_location_lat;
    private String deliver_location_long;
    /**
     * Numeric id; BookingAdapter sends it to ServiceLocation as "booking_id". The separate string
     * booking_id field is only stored and returned.
     */
    private int id;
    /**
     * BookingAdapter treats 102 and 103 as distinct states; any other value shows neither label
     * change.
     */
    private int status;

    public String getEndDate() {
        return end_date;
    }

    public String getEndTime() {
        return end_time;
    }

    public String getBooking_id() {
        return booking_id;
    }

    private String booking_id;

    public String getCustomer_tel() {
        return customer_tel;
    }

    public String getCustomer_payment_type() {
        return customer_payment_type;
    }

    public String getCustomer_name() {
        return customer_name;
    }

    private String customer_name;
    private String customer_tel;
    private String customer_payment_type;





    /**
     * The customer_payment parameter fills the customer_payment_type field. No argument is checked
     * except that sdt and edt must split as described below.
     */
    public BookingItem(String sdt, String edt, String pclnm, String dlnm, String prc, String pcllat, String pcllong,String dlat, String dlng, int id, int status,String customer_name,String customer_tel,String customer_payment,String car_info,String booking_id) {
        this.start_date_time = sdt;
        this.end_date_time = edt;
        this.final_price = prc;
        this.car_info = car_info;
        this.pickup_location_name = pclnm;
        this.pickup_location_lat = pcllat;
        this.pickup_location_long = pcllong;
        this.deliver_location_lat = dlat;
        this.deliver_location_long = dlng;
        this.deliver_location_name = dlnm;
        this.customer_name = customer_name;
        this.customer_tel = customer_tel;
        this.customer_payment_type = customer_payment;

        // Each date-time must be non-null and contain a space, or the split or the index 1 read
        // throws. For example, "A B" gives date "A" and time "B". "A  B" (two spaces) gives ["A",
        // "", "B"], so the time becomes the empty string, and any tokens after the second are
        // dropped.
        String start_time_array[] = start_date_time.split(" ");
        String end_time_array[] = end_date_time.split(" ");

        this.start_date = start_time_array[0];
        this.start_time = start_time_array[1];

        this.end_date = end_time_array[0];
        this.end_time = end_time_array[1];

        this.id = id;
        this.status = status;
        this.booking_id = booking_id;
    }

    public String getEnd_date_time() {
        return end_date_time;
    }

    /**
     * Only the full string changes; end_date and end_time keep the values split out in the
     * constructor.
     */
    public void setEnd_date_time(String end_date_time) {
        this.end_date_time = end_date_time;
    }

    public String getStart_date_time() {
        return start_date_time;
    }

    /**
     * Likewise, start_date and start_time are not recomputed from the new value.
     */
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

    public String getPickup_location_lat() {
        return pickup_location_lat;
    }

    public void setPickup_location_lat(String pickup_location_lat) {
        this.pickup_location_lat = pickup_location_lat;
    }

    public String getPickup_location_long() {
        return pickup_location_long;
    }

    public void setPickup_location_long(String pickup_location_long) {
        this.pickup_location_long = pickup_location_long;
    }

    public String getDeliver_location_lat() {
        return deliver_location_lat;
    }

    public void setDeliver_location_lat(String deliver_location_lat) {
        this.deliver_location_lat = deliver_location_lat;
    }

    public String getDeliver_location_long() {
        return deliver_location_long;
    }

    public void setDeliver_location_long(String deliver_location_long) {
        this.deliver_location_long = deliver_location_long;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getStatus() {
        return status;
    }
}
