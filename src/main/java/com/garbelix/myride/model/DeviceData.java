/*
 * Bundles the live readings, trip counters, timer fields and unit settings into one Parcelable
 * that is sent whole with each data broadcast. The no-argument constructor runs resetData, so a
 * new object starts with the -40 "no value" markers in ect and tempC. setFuelRange gets its -9999
 * marker from its field initialiser instead. The Parcel reader and writer list all twenty fields
 * in one order: six ints, five floats, an int, a byte, three longs and four ints. Both must be
 * edited together.
 */
package com.garbelix.myride.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Live readings of the BLE/OBD device, trips and display units, shared through intents.
 * -40 in ect/tempC means "no value"; -9999 in setFuelRange means "not set".
 */
public class DeviceData implements Parcelable {

    public int speed, gear, rpm, ect, engineFaults, tempC;
    public float voltage;
    /**
     * setFuelRange is set only here and not in resetData, so a reset of the live readings keeps a
     * fuel range that was set. The status bar tests send -9999 and expect the fuel reserve icon to
     * be hidden.
     */
    public float trip1, trip2, tripFuelRange, setFuelRange = -9999;
    public int adjustVoltage;
    public boolean checkMillis;
    public long currentMillis, startMillis, timeElapsedMillis;
    public int unitsDistance, unitsTemperature, unitsPressure, selectedTrip;

    public DeviceData() {
        resetData();
    }

    /** Resets the live readings only: trips, fuel range and settings stay. */
    public void resetData() {
        speed = 0;
        gear = 0;
        rpm = 0;
        // The marker is -40 rather than 0 because 0 °C is a real reading. The UI test sends tempC
        // -40 and expects the temperature text to be hidden.
        ect = -40;
        tempC = -40;
        voltage = 0;
        engineFaults = 0;
    }

    protected DeviceData(Parcel in) {
        speed = in.readInt();
        gear = in.readInt();
        rpm = in.readInt();
        ect = in.readInt();
        engineFaults = in.readInt();
        tempC = in.readInt();
        voltage = in.readFloat();
        trip1 = in.readFloat();
        trip2 = in.readFloat();
        tripFuelRange = in.readFloat();
        setFuelRange = in.readFloat();
        adjustVoltage = in.readInt();
        // writeToParcel stores the flag as 1 or 0, and any non-zero byte reads back as true.
        checkMillis = in.readByte() != 0;
        currentMillis = in.readLong();
        startMillis = in.readLong();
        timeElapsedMillis = in.readLong();
        unitsDistance = in.readInt();
        unitsTemperature = in.readInt();
        unitsPressure = in.readInt();
        selectedTrip = in.readInt();
    }

    /**
     * Same field order as the Parcel constructor. Moving one line here without moving it there
     * shifts every later value, and the mismatch shows up at run time, not at compile time.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(speed);
        dest.writeInt(gear);
        dest.writeInt(rpm);
        dest.writeInt(ect);
        dest.writeInt(engineFaults);
        dest.writeInt(tempC);
        dest.writeFloat(voltage);
        dest.writeFloat(trip1);
        dest.writeFloat(trip2);
        dest.writeFloat(tripFuelRange);
        dest.writeFloat(setFuelRange);
        dest.writeInt(adjustVoltage);
        dest.writeByte((byte) (checkMillis ? 1 : 0));
        dest.writeLong(currentMillis);
        dest.writeLong(startMillis);
        dest.writeLong(timeElapsedMillis);
        dest.writeInt(unitsDistance);
        dest.writeInt(unitsTemperature);
        dest.writeInt(unitsPressure);
        dest.writeInt(selectedTrip);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DeviceData> CREATOR = new Creator<DeviceData>() {
        @Override
        public DeviceData createFromParcel(Parcel in) {
            return new DeviceData(in);
        }

        @Override
        public DeviceData[] newArray(int size) {
            return new DeviceData[size];
        }
    };
}
