/*
 * Holds the BLE ECU device's state in public fields and passes it between components as a
 * Parcelable. The Parcel constructor reads fields in the order writeToParcel writes them: six
 * strings, then four ints. A new field must go at the same position in both, or every later field
 * is read from the wrong bytes. resetData clears everything but the address, so a device object
 * can be reused for the same peer.
 */
package com.garbelix.myride.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The BLE ECU device. status: 0 idle, 1 connecting, 2 connected, 3 connection failed.
 * statusWifi: 0 off, 1 requested, 2 connected.
 */
public class DeviceBLE implements Parcelable {

    public String address;
    /**
     * The strings start as empty strings, not null, and resetData puts back the same values. A
     * reset device therefore parcels and displays exactly like a new one.
     */
    public String name = "", verSW = "", verHW = "", serialNo = "", wifiAddressIp = "";
    public int status, ecuMode, statusWifi, rssi;

    public DeviceBLE(String address) {
        this.address = address;
    }

    /** Clears the device info; the address stays, scans are matched on it. */
    public void resetData() {
        status = 0;
        name = "";
        verSW = "";
        verHW = "";
        serialNo = "";
        wifiAddressIp = "";
        ecuMode = 0;
        statusWifi = 0;
        rssi = 0;
    }

    /**
     * Must stay in step with writeToParcel: address, name, verSW, verHW, serialNo, wifiAddressIp,
     * then status, ecuMode, statusWifi, rssi.
     */
    protected DeviceBLE(Parcel in) {
        address = in.readString();
        name = in.readString();
        verSW = in.readString();
        verHW = in.readString();
        serialNo = in.readString();
        wifiAddressIp = in.readString();
        status = in.readInt();
        ecuMode = in.readInt();
        statusWifi = in.readInt();
        rssi = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(address);
        dest.writeString(name);
        dest.writeString(verSW);
        dest.writeString(verHW);
        dest.writeString(serialNo);
        dest.writeString(wifiAddressIp);
        dest.writeInt(status);
        dest.writeInt(ecuMode);
        dest.writeInt(statusWifi);
        dest.writeInt(rssi);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this public static CREATOR field by name to rebuild the object from a
     * Parcel, so its name and modifiers must stay as they are.
     */
    public static final Creator<DeviceBLE> CREATOR = new Creator<DeviceBLE>() {
        @Override
        public DeviceBLE createFromParcel(Parcel in) {
            return new DeviceBLE(in);
        }

        @Override
        public DeviceBLE[] newArray(int size) {
            return new DeviceBLE[size];
        }
    };
}
