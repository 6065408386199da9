// Stand-in for the BLESSED library's WriteType (the library is served by no registry): a characteristic's write type.
package com.welie.blessed;

import android.bluetooth.BluetoothGattCharacteristic;

public enum WriteType {
    WITH_RESPONSE(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

    public final int value;

    WriteType(int value) {
        this.value = value;
    }
}
