// Stand-in for the BLESSED library's BluetoothCentralManager (the library is served by no registry): a BLE central
// over Android's BluetoothLeScanner and BluetoothGatt; every callback is posted on the given Handler.
package com.welie.blessed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BluetoothCentralManager {

    private static final String TAG = BluetoothCentralManager.class.getSimpleName();
    private final Context context;
    private final BluetoothCentralManagerCallback callback;
    private final Handler handler;
    private final BluetoothAdapter adapter;
    // One peripheral object per address, kept across scan results and reconnections.
    private final Map<String, BluetoothPeripheral> peripherals = new ConcurrentHashMap<>();
    private BluetoothLeScanner scanner;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            handler.post(() -> callback.onDiscoveredPeripheral(getPeripheral(result.getDevice()), result));
        }

        @Override
        public void onScanFailed(int errorCode) {
            handler.post(() -> callback.onScanFailed(ScanFailure.fromValue(errorCode)));
        }
    };

    private final BroadcastReceiver adapterStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            handler.post(() -> callback.onBluetoothAdapterStateChanged(state));
        }
    };

    public BluetoothCentralManager(Context context, BluetoothCentralManagerCallback callback, Handler handler) {
        this.context = context;
        this.callback = callback;
        this.handler = handler;
        adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        ContextCompat.registerReceiver(context, adapterStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED), ContextCompat.RECEIVER_EXPORTED);
    }

    public boolean isBluetoothEnabled() {
        return adapter.isEnabled();
    }

    public void scanForPeripheralsWithAddresses(String[] peripheralAddresses) {
        List<ScanFilter> filters = new ArrayList<>();
        for (String address : peripheralAddresses) {
            if (BluetoothAdapter.checkBluetoothAddress(address))
                filters.add(new ScanFilter.Builder().setDeviceAddress(address).build());
            else
                Log.e(TAG, "scanForPeripheralsWithAddresses: invalid address " + address);
        }
        // A running scan keeps its old filters, so it is stopped first.
        stopScan();
        scanner = adapter.getBluetoothLeScanner();
        scanner.startScan(filters, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback);
    }

    public void stopScan() {
        // Android throws when a scan is stopped with the adapter off; the scan has ended with it.
        if (scanner != null && adapter.isEnabled())
            scanner.stopScan(scanCallback);
        scanner = null;
    }

    public void connectPeripheral(BluetoothPeripheral peripheral, BluetoothPeripheralCallback peripheralCallback) {
        peripheral.connect(peripheralCallback);
    }

    public void close() {
        stopScan();
        for (BluetoothPeripheral peripheral : peripherals.values())
            peripheral.close();
        context.unregisterReceiver(adapterStateReceiver);
    }

    /**
     * Peripherals come only from scan results here; the library also hands one out by address
     * through a public getPeripheral(String).
     */
    private BluetoothPeripheral getPeripheral(BluetoothDevice device) {
        return peripherals.computeIfAbsent(device.getAddress(), address -> new BluetoothPeripheral(context, device, handler, callback));
    }
}
