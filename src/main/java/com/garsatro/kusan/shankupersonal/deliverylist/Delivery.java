/*
 * Holds one delivery row parsed from a server JSON object; the list adapter reads it, and the list
 * screen passes its id to the detail screen. The JSON constructor copies each known key into a
 * field through its setter. The empty constructor leaves every field at the Java defaults of 0 and
 * null.
 */
package com.garsatro.kusan.shankupersonal.deliverylist;

import org.json.JSONException;
import org.json.JSONObject;

public class Delivery {

    private int id;
    private String logoUrl;
    private String name;
    private String phone;
    private String address;
    private String cabinetId;
    private String gridBoxId;
    private String number;
    private String senderPhone;
    private String cabinetAddress;

    public Delivery() {
    }

    /**
     * Every key is optional: a missing id becomes 0; missing number, cabinet, grid box, logo and
     * receiver phone become empty strings; a missing receiver name, address, sender phone or
     * cabinet address gets a fixed placeholder text. A key that is present but can't be read as
     * the requested type still throws JSONException.
     */
    public Delivery(JSONObject item) throws JSONException {
        setId(item.has("id") ? item.getInt("id") : 0);
        setNumber(item.has("number") ? item.getString("number") : "");
        // Server keys differ from the field names here: cabinet_number fills cabinetId and
        // grid_box_number fills gridBoxId.
        setCabinetId(item.has("cabinet_number") ? item.getString("cabinet_number") : "");
        setGridBoxId(item.has("grid_box_number") ? item.getString("grid_box_number") : "");

        setLogoUrl(item.has("logo") ? item.getString("logo") : "");
        setName(item.has("receiver_name") ? item.getString("receiver_name") : "未知");
        setPhone(item.has("receiver_phone") ? item.getString("receiver_phone") : "");
        setAddress(item.has("receiver_address") ? item.getString("receiver_address") : "未知");
        setSenderPhone(item.has("sender_phone") ? item.getString("sender_phone") : "未知");
        setCabinetAddress(item.has("cabinetaddress") ? item.getString("cabinetaddress") : "未知");
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCabinetId() {
        return cabinetId;
    }

    public void setCabinetId(String cabinetId) {
        this.cabinetId = cabinetId;
    }

    public String getGridBoxId() {
        return gridBoxId;
    }

    public void setGridBoxId(String gridBoxId) {
        this.gridBoxId = gridBoxId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getSenderPhone() {
        return senderPhone;
    }

    public void setSenderPhone(String senderPhone) {
        this.senderPhone = senderPhone;
    }

    public String getCabinetAddress() {
        return cabinetAddress;
    }

    public void setCabinetAddress(String cabinetAddress) {
        this.cabinetAddress = cabinetAddress;
    }
}
