// Stand-in for the psp Bluetooth library's Bluetooth class (the library is served by no registry): the local
// adapter's state and its paired devices.
package com.psp.bluetoothlibrary;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import java.util.Collections;
import java.util.Set;

public class Bluetooth {

    private final BluetoothAdapter adapter;

    public Bluetooth(Context context) {
        adapter = context.getSystemService(BluetoothManager.class).getAdapter();
    }

    public boolean isOn() {
        return adapter.isEnabled();
    }

    public Set<BluetoothDevice> getPairedDevices() {
        Set<BluetoothDevice> devices = adapter.getBondedDevices();
        return devices != null ? devices : Collections.emptySet();
    }

    public void onStop() {
        // Nothing to release: this class registers no receiver and holds no connection.
    }
}
