// Stand-in for the BLESSED library's BluetoothPeripheral (the library is served by no registry): one BLE peripheral
// over Android's BluetoothGatt. GATT operations run one at a time from a queue; every result is posted on the
// central's Handler.
package com.welie.blessed;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.function.Predicate;

public class BluetoothPeripheral {

    private static final String TAG = BluetoothPeripheral.class.getSimpleName();
    private static final UUID CCC_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private final Context context;
    private final BluetoothDevice device;
    private final Handler handler;
    private final BluetoothCentralManagerCallback central;
    // Each operation returns false when its GATT call failed, so that no callback will come for it.
    private final Queue<Predicate<BluetoothGatt>> commands = new ArrayDeque<>();
    private boolean busy, connected;
    private BluetoothPeripheralCallback callback;
    private volatile BluetoothGatt gatt;

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            handler.post(() -> {
                if (gatt == null) return; // closed
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    connected = true;
                    if (!g.discoverServices()) g.disconnect();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    close();
                    commands.clear();
                    busy = false;
                    if (connected)
                        central.onDisconnectedPeripheral(BluetoothPeripheral.this, HciStatus.fromValue(status));
                    else
                        central.onConnectionFailed(BluetoothPeripheral.this, HciStatus.fromValue(status));
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            handler.post(() -> {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    g.disconnect();
                    return;
                }
                central.onConnectedPeripheral(BluetoothPeripheral.this);
                callback.onServicesDiscovered(BluetoothPeripheral.this);
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            onCharacteristicRead(g, characteristic, characteristic.getValue(), status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            handler.post(() -> {
                callback.onCharacteristicUpdate(BluetoothPeripheral.this, value, characteristic, GattStatus.fromValue(status));
                done();
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            onCharacteristicChanged(g, characteristic, characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            handler.post(() -> callback.onCharacteristicUpdate(BluetoothPeripheral.this, value, characteristic, GattStatus.SUCCESS));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue();
            handler.post(() -> {
                callback.onCharacteristicWrite(BluetoothPeripheral.this, value, characteristic, GattStatus.fromValue(status));
                done();
            });
        }

        // Only the notification descriptor (0x2902) is ever written.
        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            handler.post(() -> {
                callback.onNotificationStateUpdate(BluetoothPeripheral.this, descriptor.getCharacteristic(), GattStatus.fromValue(status));
                done();
            });
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            handler.post(() -> {
                callback.onReadRemoteRssi(BluetoothPeripheral.this, rssi, GattStatus.fromValue(status));
                done();
            });
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            handler.post(() -> {
                callback.onMtuChanged(BluetoothPeripheral.this, mtu, GattStatus.fromValue(status));
                done();
            });
        }

        @Override
        public void onPhyUpdate(BluetoothGatt g, int txPhy, int rxPhy, int status) {
            handler.post(() -> callback.onPhyUpdate(BluetoothPeripheral.this, PhyType.fromValue(txPhy), PhyType.fromValue(rxPhy), GattStatus.fromValue(status)));
        }
    };

    BluetoothPeripheral(Context context, BluetoothDevice device, Handler handler, BluetoothCentralManagerCallback central) {
        this.context = context;
        this.device = device;
        this.handler = handler;
        this.central = central;
    }

    void connect(BluetoothPeripheralCallback peripheralCallback) {
        if (gatt != null) {
            Log.d(TAG, "already connecting or connected: " + getAddress());
            return;
        }
        callback = peripheralCallback;
        connected = false;
        handler.post(() -> central.onConnectingPeripheral(this));
        gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
    }

    void close() {
        BluetoothGatt g = gatt;
        gatt = null;
        if (g != null) g.close();
    }

    public String getName() {
        return device.getName();
    }

    public String getAddress() {
        return device.getAddress();
    }

    public BluetoothGattService getService(UUID serviceUUID) {
        BluetoothGatt g = gatt;
        return g == null ? null : g.getService(serviceUUID);
    }

    public List<BluetoothGattService> getServices() {
        BluetoothGatt g = gatt;
        return g == null ? Collections.emptyList() : g.getServices();
    }

    public void cancelConnection() {
        BluetoothGatt g = gatt;
        if (g != null) g.disconnect();
    }

    /**
     * In the library, requestMtu and readRemoteRssi return a boolean telling whether the command
     * was queued; here they return nothing.
     */
    public void requestMtu(int mtu) {
        enqueue(g -> g.requestMtu(mtu));
    }

    public void readRemoteRssi() {
        enqueue(BluetoothGatt::readRemoteRssi);
    }

    /**
     * The library writes the indication value to a characteristic that can only indicate; this
     * stub always writes the notification value.
     */
    public boolean setNotify(UUID serviceUUID, UUID characteristicUUID, boolean enable) {
        BluetoothGattCharacteristic characteristic = getCharacteristic(serviceUUID, characteristicUUID);
        BluetoothGattDescriptor descriptor = characteristic == null ? null : characteristic.getDescriptor(CCC_DESCRIPTOR);
        if (descriptor == null) return false;
        enqueue(g -> {
            if (!g.setCharacteristicNotification(characteristic, enable)) return false;
            descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            return g.writeDescriptor(descriptor);
        });
        return true;
    }

    public boolean readCharacteristic(UUID serviceUUID, UUID characteristicUUID) {
        BluetoothGattCharacteristic characteristic = getCharacteristic(serviceUUID, characteristicUUID);
        if (characteristic == null) return false;
        enqueue(g -> g.readCharacteristic(characteristic));
        return true;
    }

    public boolean writeCharacteristic(UUID serviceUUID, UUID characteristicUUID, byte[] value, WriteType writeType) {
        BluetoothGattCharacteristic characteristic = getCharacteristic(serviceUUID, characteristicUUID);
        if (characteristic == null) return false;
        byte[] bytes = value.clone();
        enqueue(g -> {
            characteristic.setWriteType(writeType.value);
            characteristic.setValue(bytes);
            return g.writeCharacteristic(characteristic);
        });
        return true;
    }

    private BluetoothGattCharacteristic getCharacteristic(UUID serviceUUID, UUID characteristicUUID) {
        BluetoothGattService service = getService(serviceUUID);
        return service == null ? null : service.getCharacteristic(characteristicUUID);
    }

    private void enqueue(Predicate<BluetoothGatt> command) {
        handler.post(() -> {
            commands.add(command);
            next();
        });
    }

    // The next operation starts once the previous one's result has been handled. Results are posted, so a
    // callback that comes synchronously never runs the queue from inside a GATT call.
    private void next() {
        if (busy || commands.isEmpty()) return;
        busy = true;
        BluetoothGatt g = gatt;
        if (g == null || !commands.poll().test(g)) done();
    }

    private void done() {
        busy = false;
        next();
    }
}
