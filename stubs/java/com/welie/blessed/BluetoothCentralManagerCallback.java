// Stand-in for the BLESSED library's BluetoothCentralManagerCallback (the library is served by no registry).
package com.welie.blessed;

import android.bluetooth.le.ScanResult;

public abstract class BluetoothCentralManagerCallback {
    public void onDiscoveredPeripheral(BluetoothPeripheral peripheral, ScanResult scanResult) {
    }

    public void onConnectingPeripheral(BluetoothPeripheral peripheral) {
    }

    public void onConnectedPeripheral(BluetoothPeripheral peripheral) {
    }

    public void onConnectionFailed(BluetoothPeripheral peripheral, HciStatus status) {
    }

    public void onDisconnectedPeripheral(BluetoothPeripheral peripheral, HciStatus status) {
    }

    public void onScanFailed(ScanFailure scanFailure) {
    }

    public void onBluetoothAdapterStateChanged(int state) {
    }
}
