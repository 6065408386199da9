/*
 * Carries the OBD2 adapter's state in public fields and passes it between components as a
 * Parcelable. The reader and writer use one order: four strings, the isEnabled flag as one byte,
 * then status. Both must change together when a field is added.
 */
package com.garbelix.myride.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The OBD2 (ELM327) Bluetooth adapter. status: 0 disconnected, 1 connecting, 2 connected.
 */
public class DeviceBT implements Parcelable {

    public String address;
    public String name = "", product = "", obdProtocol = "";
    public boolean isEnabled;
    public int status;

    public DeviceBT(String address) {
        this.address = address;
    }

    /** Clears the adapter info; address and isEnabled stay for the retry. */
    public void resetData() {
        // isEnabled is left as it is on purpose, so a reset does not undo whether the adapter is
        // switched on.
        status = 0;
        name = "";
        product = "";
        obdProtocol = "";
    }

    protected DeviceBT(Parcel in) {
        address = in.readString();
        name = in.readString();
        product = in.readString();
        obdProtocol = in.readString();
        // The boolean travels as a byte: writeToParcel writes 1 or 0, and here any non-zero byte
        // reads as true.
        isEnabled = in.readByte() != 0;
        status = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(address);
        dest.writeString(name);
        dest.writeString(product);
        dest.writeString(obdProtocol);
        dest.writeByte((byte) (isEnabled ? 1 : 0));
        dest.writeInt(status);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The Parcel framework finds this field by its name, CREATOR, to rebuild DeviceBT objects, so
     * it has to stay public, static and final.
     */
    public static final Creator<DeviceBT> CREATOR = new Creator<DeviceBT>() {
        @Override
        public DeviceBT createFromParcel(Parcel in) {
            return new DeviceBT(in);
        }

        @Override
        public DeviceBT[] newArray(int size) {
            return new DeviceBT[size];
        }
    };
}
