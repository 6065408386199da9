package com.garbelix.myride.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A TPMS cap read from its BLE advertisement: pressure in kPa, temperature in °C, battery in %.
 */
public class TpmsBLE implements Parcelable {

    public String address;
    public int pressure, tempC, battery;

    public TpmsBLE(String address) {
        this.address = address;
    }

    /**
     * Reads the manufacturer-specific AD structure (type 0xFF) of a raw advertisement: company id
     * (2 bytes), sensor address (6), pressure in Pa (uint32 LE), temperature in 1/100 °C (int32
     * LE), battery %, alarm flag. Without it the values stay 0.
     */
    public static TpmsBLE parseTpmsData(String address, byte[] scanRecord) {
        TpmsBLE tpms = new TpmsBLE(address);
        int i = 0;
        while (i < scanRecord.length - 1 && scanRecord[i] != 0) {
            int len = scanRecord[i] & 0xFF;
            if ((scanRecord[i + 1] & 0xFF) == 0xFF && len >= 18 && i + len < scanRecord.length) {
                ByteBuffer data = ByteBuffer.wrap(scanRecord, i + 10, 9).order(ByteOrder.LITTLE_ENDIAN);
                tpms.pressure = Math.round((data.getInt() & 0xFFFFFFFFL) / 1000f);
                tpms.tempC = Math.round(data.getInt() / 100f);
                tpms.battery = data.get() & 0xFF;
                break;
            }
            i += len + 1;
        }
        return tpms;
    }

    protected TpmsBLE(Parcel in) {
        address = in.readString();
        pressure = in.readInt();
        tempC = in.readInt();
        battery = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(address);
        dest.writeInt(pressure);
        dest.writeInt(tempC);
        dest.writeInt(battery);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TpmsBLE> CREATOR = new Creator<TpmsBLE>() {
        @Override
        public TpmsBLE createFromParcel(Parcel in) {
            return new TpmsBLE(in);
        }

        @Override
        public TpmsBLE[] newArray(int size) {
            return new TpmsBLE[size];
        }
    };
}
