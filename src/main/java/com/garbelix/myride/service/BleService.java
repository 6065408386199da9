/*
 * Runs a background Android service that links the app to one configured BLE peripheral and two
 * TPMS sensors through the blessed central manager. A single scan, filtered by three stored
 * addresses, feeds onDiscoveredPeripheral. The configured peripheral is connected, and GATT reads
 * and notifications fill deviceBLE, while DATA notifications are decoded into deviceData. TPMS
 * readings are parsed straight from advertisement bytes without connecting. Speed can also come
 * from a Bluetooth service broadcast, a wheel-sensor call or GPS, and each source drives
 * calculateTrips, which integrates distance into persisted trip counters. Bound clients reach the
 * service through LocalBinder and get results as LocalBroadcastManager intents.
 */
package com.garbelix.myride.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Parcel;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.garbelix.myride.model.DeviceBLE;
import com.garbelix.myride.model.DeviceBT;
import com.garbelix.myride.model.DeviceData;
import com.garbelix.myride.model.TpmsBLE;
import com.garbelix.myride.utils.Utils;
import com.welie.blessed.BluetoothCentralManager;
import com.welie.blessed.BluetoothCentralManagerCallback;
import com.welie.blessed.BluetoothPeripheral;
import com.welie.blessed.BluetoothPeripheralCallback;
import com.welie.blessed.GattStatus;
import com.welie.blessed.HciStatus;
import com.welie.blessed.PhyType;
import com.welie.blessed.ScanFailure;
import com.welie.blessed.WriteType;

import es.dmoral.toasty.Toasty;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public class BleService extends Service {

    private static final String TAG = BleService.class.getSimpleName();
    /**
     * Assigned in onCreate and used by restorePrefs and savePrefs; every trip update writes
     * through it.
     */
    private static SharedPreferences prefs;
    public static final String ACTION_BLE_ADAPTER_STATUS = "com.garbelix.myride.ACTION_BLE_ADAPTER_STATUS";
    public static final String ACTION_BLE_DEVICE_INFO = "com.garbelix.myride.ACTION_BLE_DEVICE_INFO";
    public static final String ACTION_BLE_DEVICE_RSSI = "com.garbelix.myride.ACTION_BLE_DEVICE_RSSI";
    public static final String ACTION_BLE_DEVICE_DATA = "com.garbelix.myride.ACTION_BLE_DEVICE_DATA";
    public static final String ACTION_BLE_TPMS_DATA = "com.garbelix.myride.ACTION_BLE_TPMS_DATA";
    public static final String INTENT_BLE_ADAPTER_INFO = "BLE_ADAPTER_INFO";
    public static final String INTENT_BLE_DEVICE_INFO = "BLE_DEVICE_INFO";
    public static final String INTENT_BLE_DEVICE_DATA = "BLE_DEVICE_DATA";
    public static final String INTENT_BLE_TPMS_NO = "BLE_TPMS_NO";
    public static final String INTENT_BLE_TPMS_DATA = "BLE_TPMS_DATA";
    /**
     * Texts compared against CONTROL notifications once their last byte is dropped; any other text
     * is handled as a failure report from the device.
     */
    public static final String WIFI_OTA_START = "FW Updating...";
    public static final String WIFI_OTA_FINISH = "FW Update OK!";
    public static final String WIFI_CONNECTED = "WiFi connected";
    public static final String WIFI_DISCONNECTED = "WiFi disconnected";
    /**
     * Values sent after the CONTROL_MODE or CONTROL_WIFI control byte; setBleDeviceWifi acts only
     * when on equals one of the two WiFi values.
     */
    public static final byte UPDATE_MODE = 1;
    public static final byte NORMAL_MODE = 0;
    public static final byte ENABLE_WIFI = 1;
    public static final byte DISABLE_WIFI = 0;
    // Control bytes written to the CONTROL characteristic
    private static final byte CONTROL_TPMS1_ADDRESS = 1;
    private static final byte CONTROL_TPMS2_ADDRESS = 2;
    private static final byte CONTROL_MODE = 10;
    private static final byte CONTROL_WIFI = 11;
    private static final byte CONTROL_WIFI_SSID = 12;
    private static final byte CONTROL_WIFI_PASSWORD = 13;
    /**
     * Static, so every instance reports the same flag; it is set in onCreate and cleared in
     * onDestroy.
     */
    private static boolean isRunning;
    /**
     * Chooses the fallback speed source when neither the BLE nor the BT device is connected: true
     * uses speedFromWheelSensor, false uses GPS. It is loaded from the WHEEL_SENSOR preference.
     */
    private boolean controllerWheelSensor = false;
    private static final int RSSI_PERIOD = 3000; // ms
    /**
     * These static models live as long as the process, so trip values stay in memory across
     * service restarts until restorePrefs reloads them; the Send methods broadcast these shared
     * objects, except SendBleDeviceInfo, which sends a copy.
     */
    private static final DeviceData deviceData = new DeviceData();
    private static final DeviceBLE deviceBLE = new DeviceBLE("00:00:00:00:00:00");
    private static final DeviceBT deviceBT = new DeviceBT("00:00:00:00:00:00");
    /**
     * Standard Bluetooth Generic Access service and its Device Name characteristic, read once
     * after service discovery.
     */
    private final UUID UUID_Service_GENERIC_ACCESS = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");
    private final UUID UUID_Characteristic_DEVICE_NAME = UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb");
    /**
     * Custom service that onConnectedPeripheral requires before keeping a link; each
     * characteristic below is dispatched by UUID in onCharacteristicUpdate.
     */
    private final UUID UUID_Service = UUID.fromString("9a7850d0-c06f-43cc-81eb-80c89b638e0b");
    private final UUID UUID_Characteristic_DATA = UUID.fromString("9a7850d1-c06f-43cc-81eb-80c89b638e0b");
    private final UUID UUID_Characteristic_CONTROL = UUID.fromString("9a7850d2-c06f-43cc-81eb-80c89b638e0b");
    private final UUID UUID_Characteristic_VER_SW = UUID.fromString("9a7850d3-c06f-43cc-81eb-80c89b638e0b");
    private final UUID UUID_Characteristic_VER_HW = UUID.fromString("9a7850d4-c06f-43cc-81eb-80c89b638e0b");
    private final UUID UUID_Characteristic_VER_SERIAL = UUID.fromString("9a7850d5-c06f-43cc-81eb-80c89b638e0b");
    private final UUID UUID_Characteristic_WIFI_IP_ADDRESS = UUID.fromString("9a7850d6-c06f-43cc-81eb-80c89b638e0b");
    private final UUID UUID_Characteristic_ECU_MODE = UUID.fromString("9a7850d7-c06f-43cc-81eb-80c89b638e0b");
    private BluetoothCentralManager bleCentralManager;
    /**
     * Non-null only while a link to the configured address that offers UUID_Service is up; the
     * write methods check it on handlerBLE and do nothing when it is null.
     */
    private BluetoothPeripheral bleDeviceGarbeLix;
    /**
     * Replaced whole on each advertisement; the initial addresses are overwritten by restorePrefs,
     * whose defaults match them.
     */
    private TpmsBLE tpms1 = new TpmsBLE("80:EA:CA:00:00:00");
    private TpmsBLE tpms2 = new TpmsBLE("81:EA:CA:00:00:00");
    /**
     * Preference keys for the persisted trip counters.
     */
    private static final String SET_FUEL_RANGE = "SET_FUEL_RANGE";
    private static final String TRIP_FUEL_RANGE = "TRIP_FUEL_RANGE";
    private static final String TRIP1 = "TRIP1";
    private static final String TRIP2 = "TRIP2";
    /**
     * Created in onCreate and given to blessed for its callbacks; every write and broadcast is
     * posted here too, so those steps run one at a time in the order they were posted.
     */
    private Handler handlerBLE = null;
    /**
     * Reschedules itself every RSSI_PERIOD ms whether or not a device is connected. Once posted,
     * it keeps running until it is removed from handlerBLE or the service ends.
     */
    final Runnable runnableGetDeviceBLE_RSSI = new Runnable() {
        @Override
        public void run() {
            if (bleDeviceGarbeLix != null)
                bleDeviceGarbeLix.readRemoteRssi();
            handlerBLE.postDelayed(this, RSSI_PERIOD);
        }
    };
    /**
     * Receives scan results, connection changes and adapter state changes, delivered by blessed on
     * handlerBLE.
     */
    private final BluetoothCentralManagerCallback bluetoothCentralManagerCallback = new BluetoothCentralManagerCallback() {

        @Override
        public void onDiscoveredPeripheral(@NonNull BluetoothPeripheral peripheral, @NonNull ScanResult scanResult) {
            Log.d(TAG, String.format("onDiscoveredPeripheral: %s (%s)", peripheral.getName(), peripheral.getAddress()));
            // Connects only while status is 0; onConnectingPeripheral sets it to 1, so repeated
            // advertisements during a connect or an active link do not start a second connection.
            if (peripheral.getAddress().equals(deviceBLE.address) && deviceBLE.status == 0) {
                Log.d(TAG, "onDiscoveredPeripheral....GarbeLix connecting");
                handlerBLE.post(() -> bleCentralManager.connectPeripheral(peripheral, bluetoothPeripheralCallback));
            }

            // TPMS sensors are never connected: the raw scan record of each advertisement is
            // parsed into a new TpmsBLE and broadcast with its slot number, 1 or 2.
            if (peripheral.getAddress().equals(tpms1.address)) {
                Log.d(TAG, "onDiscoveredPeripheral....TPMS1");
                if (Objects.requireNonNull(scanResult.getScanRecord()).getBytes() != null) {
                    tpms1 = TpmsBLE.parseTpmsData(tpms1.address, scanResult.getScanRecord().getBytes());
                    SendBleTpmsData(1, tpms1);
                }
            }
            if (peripheral.getAddress().equals(tpms2.address)) {
                Log.d(TAG, "onDiscoveredPeripheral....TPMS2");
                if (Objects.requireNonNull(scanResult.getScanRecord()).getBytes() != null) {
                    tpms2 = TpmsBLE.parseTpmsData(tpms2.address, scanResult.getScanRecord().getBytes());
                    SendBleTpmsData(2, tpms2);
                }
            }
        }

        @Override
        public void onConnectingPeripheral(@NonNull BluetoothPeripheral peripheral) {
            super.onConnectingPeripheral(peripheral);
            Log.d(TAG, String.format("onConnectingPeripheral: %s (%s)", peripheral.getName(), peripheral.getAddress()));
            // Status values set in this callback: 1 connecting, 2 connected with UUID_Service, 3
            // connection failed; 0 is what the discovery check and the speed fallbacks treat as
            // idle.
            deviceBLE.status = 1;
        }

        @Override
        public void onConnectedPeripheral(@NonNull BluetoothPeripheral bleDeviceGarbeLix) {
            super.onConnectedPeripheral(bleDeviceGarbeLix);
            Log.d(TAG, String.format("onConnectedPeripheral: %s (%s)", bleDeviceGarbeLix.getName(), bleDeviceGarbeLix.getAddress()));
            // The parameter shadows the field, hence BleService.this. Other addresses are ignored,
            // and a peripheral at the stored address without UUID_Service is disconnected and its
            // info reset, so it never reaches the write methods.
            if (bleDeviceGarbeLix.getAddress().equals(deviceBLE.address)) {
                if (bleDeviceGarbeLix.getService(UUID_Service) != null) {
                    BleService.this.bleDeviceGarbeLix = bleDeviceGarbeLix;
                    deviceBLE.status = 2;
                    // Asks for a 30-byte MTU, which leaves 27 bytes of payload per notification
                    // after the 3-byte ATT header.
                    BleService.this.bleDeviceGarbeLix.requestMtu(30);
                    // Starts RSSI polling; onDisconnectedPeripheral removes it again.
                    handlerBLE.post(runnableGetDeviceBLE_RSSI);
                } else {
                    bleDeviceGarbeLix.cancelConnection();
                    deviceBLE.resetData();
                }
                SendBleDeviceInfo();
            }
        }

        @Override
        public void onConnectionFailed(@NonNull BluetoothPeripheral peripheral, @NonNull HciStatus status) {
            super.onConnectionFailed(peripheral, status);
            Log.e(TAG, String.format("onConnectionFailed: %s (%s) HciStatus: %d", peripheral.getName(), peripheral.getAddress(), status.value));
            bleDeviceGarbeLix = null;
            deviceBLE.resetData();
            // Status 3 is broadcast once and then set back to 0 by SendBleDeviceInfo, which lets
            // the next advertisement start a new attempt.
            deviceBLE.status = 3;
            SendBleDeviceInfo();
        }

        @Override
        public void onDisconnectedPeripheral(@NonNull BluetoothPeripheral peripheral, @NonNull HciStatus status) {
            super.onDisconnectedPeripheral(peripheral, status);
            Log.d(TAG, String.format("onDisconnectedPeripheral: %s (%s)", peripheral.getName(), peripheral.getAddress()));
            // Clearing bleDeviceGarbeLix makes the posted write commands no-ops until the next
            // connection. Receivers also get the reset device data.
            bleDeviceGarbeLix = null;
            handlerBLE.removeCallbacks(runnableGetDeviceBLE_RSSI);
            deviceBLE.resetData();
            SendBleDeviceInfo();
            // Live readings are reset as well, so receivers stop showing the last speed and rpm of
            // the lost device.
            deviceData.resetData();
            SendBleDeviceData();
        }

        @Override
        public void onScanFailed(@NonNull ScanFailure scanFailure) {
            super.onScanFailed(scanFailure);
            Log.d(TAG, String.format("onScanFailed: %d", scanFailure.value));
        }

        @Override
        public void onBluetoothAdapterStateChanged(int state) {
            super.onBluetoothAdapterStateChanged(state);
            Log.d(TAG, String.format("onBluetoothAdapterStateChanged...state: %d", state));
            // Reports every adapter change and restarts the filtered scan when Bluetooth comes
            // back on, because scanBleDevices only posts a scan while the adapter is enabled.
            SendBleAdapterInfo(state);
            if (state == BluetoothAdapter.STATE_ON) scanBleDevices();
        }
    };
    /**
     * Handles GATT events for the peripherals that connectPeripheral was given this callback for.
     */
    private final BluetoothPeripheralCallback bluetoothPeripheralCallback = new BluetoothPeripheralCallback() {

        @Override
        public void onServicesDiscovered(@NonNull BluetoothPeripheral peripheral) {
            super.onServicesDiscovered(peripheral);

            // Turns on notifications for WiFi IP, DATA and CONTROL, then reads the fixed info
            // fields; blessed queues these commands and runs them one after another, and each read
            // result comes back through onCharacteristicUpdate.
            peripheral.setNotify(UUID_Service, UUID_Characteristic_WIFI_IP_ADDRESS, true);
            peripheral.setNotify(UUID_Service, UUID_Characteristic_DATA, true);
            peripheral.setNotify(UUID_Service, UUID_Characteristic_CONTROL, true);
            peripheral.readCharacteristic(UUID_Service_GENERIC_ACCESS, UUID_Characteristic_DEVICE_NAME);
            peripheral.readCharacteristic(UUID_Service, UUID_Characteristic_VER_SW);
            peripheral.readCharacteristic(UUID_Service, UUID_Characteristic_VER_HW);
            peripheral.readCharacteristic(UUID_Service, UUID_Characteristic_VER_SERIAL);
            peripheral.readCharacteristic(UUID_Service, UUID_Characteristic_ECU_MODE);

            // Logs every discovered service and characteristic; nothing else uses this list.
            List<BluetoothGattService> bleServices = peripheral.getServices();
            for (BluetoothGattService bleService : bleServices) {
                Log.d(TAG, "onServicesDiscovered....Service: " + bleService.getUuid().toString());
                List<BluetoothGattCharacteristic> characteristics = bleService.getCharacteristics();
                for (BluetoothGattCharacteristic characteristic : characteristics)
                    Log.d(TAG, "onServicesDiscovered....Characteristic: " + characteristic.getUuid().toString());
            }
        }

        @Override
        public void onNotificationStateUpdate(@NonNull BluetoothPeripheral peripheral, @NonNull BluetoothGattCharacteristic characteristic, @NonNull GattStatus status) {
            super.onNotificationStateUpdate(peripheral, characteristic, status);
            Log.d(TAG, "onNotificationStateUpdate....");
        }

        @Override
        public void onCharacteristicUpdate(@NonNull BluetoothPeripheral peripheral, @NonNull byte[] value, @NonNull BluetoothGattCharacteristic characteristic, @NonNull GattStatus status) {
            super.onCharacteristicUpdate(peripheral, value, characteristic, status);
            // Routes read results and notifications alike by characteristic UUID; each text field
            // is decoded with the platform default charset and followed by a device-info
            // broadcast.
            if (characteristic.getUuid().equals(UUID_Characteristic_DEVICE_NAME)) {
                deviceBLE.name = new String(value);
                SendBleDeviceInfo();
            } else if (characteristic.getUuid().equals(UUID_Characteristic_VER_SW)) {
                deviceBLE.verSW = new String(value);
                SendBleDeviceInfo();
            } else if (characteristic.getUuid().equals(UUID_Characteristic_VER_HW)) {
                deviceBLE.verHW = new String(value);
                SendBleDeviceInfo();
            } else if (characteristic.getUuid().equals(UUID_Characteristic_VER_SERIAL)) {
                deviceBLE.serialNo = new String(value);
                SendBleDeviceInfo();
            } else if (characteristic.getUuid().equals(UUID_Characteristic_ECU_MODE)) {
                try {
                    // ECU mode arrives as text digits; trim drops surrounding whitespace before
                    // parsing, and text that does not parse leaves the old value and sends no
                    // broadcast.
                    deviceBLE.ecuMode = Integer.parseInt(new String(value).trim());
                } catch (NumberFormatException e) {
                    Log.e(TAG, "UUID_Characteristic_ECU_MODE: invalid value");
                    return;
                }
                SendBleDeviceInfo();
            } else if (characteristic.getUuid().equals(UUID_Characteristic_WIFI_IP_ADDRESS)) {
                deviceBLE.wifiAddressIp = new String(value);
                SendBleDeviceInfo();
            } else if (characteristic.getUuid().equals(UUID_Characteristic_DATA)) {
                // Binary sensor packet, decoded in readDataFromBLE.
                readDataFromBLE(value);
            } else if (characteristic.getUuid().equals(UUID_Characteristic_CONTROL)) {

                // Drops the final byte, e.g. a 15-byte value yields the 14-character
                // WIFI_CONNECTED text; Math.max keeps an empty value from giving a negative
                // length, and the resulting empty string falls to the default branch.
                String data = new String(Arrays.copyOf(value, Math.max(0, value.length - 1)));

                Log.d(TAG, "UUID_Characteristic_CONTROL: " + data);
                // OTA texts only show a toast; WIFI_CONNECTED and the default case also change
                // WiFi state and device mode.
                switch (data) {
                    case WIFI_OTA_START:
                        Toasty.info(getApplicationContext(), data, Toasty.LENGTH_LONG).show();
                        break;
                    case WIFI_OTA_FINISH:
                        Toasty.success(getApplicationContext(), data, Toasty.LENGTH_LONG).show();
                        break;
                    case WIFI_CONNECTED:
                        // statusWifi moves from 1, set in setBleDeviceWifi, to 2 here, and the
                        // device is switched to UPDATE_MODE.
                        deviceBLE.statusWifi = 2;
                        SendBleDeviceInfo();
                        setBleDeviceMode(BleService.UPDATE_MODE);
                        Toasty.info(getApplicationContext(), data, Toasty.LENGTH_SHORT).show();
                        break;
                    default:
                        // Any other text, including WIFI_DISCONNECTED, clears the WiFi state and
                        // puts the device back in NORMAL_MODE; only the exact disconnect text gets
                        // an info toast, and all other text is shown as an error.
                        deviceBLE.statusWifi = 0;
                        deviceBLE.wifiAddressIp = "";
                        SendBleDeviceInfo();
                        setBleDeviceMode(BleService.NORMAL_MODE);
                        if (data.equals(WIFI_DISCONNECTED))
                            Toasty.info(getApplicationContext(), data, Toasty.LENGTH_SHORT).show();
                        else
                            Toasty.error(getApplicationContext(), data, Toasty.LENGTH_LONG).show();
                        break;
                }

            }
        }

        @Override
        public void onCharacteristicWrite(@NonNull BluetoothPeripheral peripheral, @NonNull byte[] value, @NonNull BluetoothGattCharacteristic characteristic, @NonNull GattStatus status) {
            super.onCharacteristicWrite(peripheral, value, characteristic, status);
            Log.d(TAG, "onCharacteristicWrite....");
        }

        @Override
        public void onDescriptorRead(@NonNull BluetoothPeripheral peripheral, @NonNull byte[] value, @NonNull BluetoothGattDescriptor descriptor, @NonNull GattStatus status) {
            super.onDescriptorRead(peripheral, value, descriptor, status);
            Log.d(TAG, String.format("onDescriptorRead....descriptor: %s (GattStatus: %d)", descriptor.getUuid(), status.value));
        }

        @Override
        public void onDescriptorWrite(@NonNull BluetoothPeripheral peripheral, @NonNull byte[] value, @NonNull BluetoothGattDescriptor descriptor, @NonNull GattStatus status) {
            super.onDescriptorWrite(peripheral, value, descriptor, status);
            Log.d(TAG, String.format("onDescriptorWrite....descriptor: %s (GattStatus: %d)", descriptor.getUuid(), status.value));
        }

        @Override
        public void onBondingStarted(@NonNull BluetoothPeripheral peripheral) {
            super.onBondingStarted(peripheral);
            Log.d(TAG, String.format("onBondingStarted....peripheral: %s (%s)", peripheral.getName(), peripheral.getAddress()));
        }

        @Override
        public void onBondingSucceeded(@NonNull BluetoothPeripheral peripheral) {
            super.onBondingSucceeded(peripheral);
            Log.d(TAG, String.format("onBondingSucceeded....peripheral: %s (%s)", peripheral.getName(), peripheral.getAddress()));
        }

        @Override
        public void onBondingFailed(@NonNull BluetoothPeripheral peripheral) {
            super.onBondingFailed(peripheral);
            Log.d(TAG, String.format("onBondingFailed....peripheral: %s (%s)", peripheral.getName(), peripheral.getAddress()));
        }

        @Override
        public void onBondLost(@NonNull BluetoothPeripheral peripheral) {
            super.onBondLost(peripheral);
            Log.d(TAG, "onBondLost....");
        }

        @Override
        public void onReadRemoteRssi(@NonNull BluetoothPeripheral peripheral, int rssi, @NonNull GattStatus status) {
            super.onReadRemoteRssi(peripheral, rssi, status);
            // Answers each readRemoteRssi from the polling runnable, about every RSSI_PERIOD ms
            // while connected.
            deviceBLE.rssi = rssi;
            SendBleDeviceRssi();
        }

        @Override
        public void onMtuChanged(@NonNull BluetoothPeripheral peripheral, int mtu, @NonNull GattStatus status) {
            super.onMtuChanged(peripheral, mtu, status);
            Log.d(TAG, String.format("onMtuChanged....MTU: %d (GattStatus: %d)", mtu, status.value));
        }

        @Override
        public void onPhyUpdate(@NonNull BluetoothPeripheral peripheral, @NonNull PhyType txPhy, @NonNull PhyType rxPhy, @NonNull GattStatus status) {
            super.onPhyUpdate(peripheral, txPhy, rxPhy, status);
        }

        @Override
        public void onConnectionUpdated(@NonNull BluetoothPeripheral peripheral, int interval, int latency, int timeout, @NonNull GattStatus status) {
            super.onConnectionUpdated(peripheral, interval, latency, timeout, status);
            Log.d(TAG, "onConnectionUpdated....GattStatus: " + status.value);
        }

    };
    private final BroadcastReceiver LocationServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.garbelix.myride.ACTION_LOCATION_DATA".equals(action)) {
                // LocationService.getGpsSpeed turns the fix into an integer speed;
                // speedFromLocationGps uses it only when GPS is the active fallback.
                Location location = intent.getParcelableExtra("INTENT_LOCATION");
                if (location != null) {
                    int speedGps = LocationService.getGpsSpeed(location);
                    speedFromLocationGps(speedGps);
                }
            }
        }
    };
    private final BroadcastReceiver BluetoothServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.garbelix.myride.ACTION_BT_DEVICE_INFO".equals(action)) {
                DeviceBT tmpDevice = intent.getParcelableExtra("BT_DEVICE_INFO");
                // Only the BT connection status is copied; speedFromWheelSensor and
                // speedFromLocationGps need it at 0 before they use their sources.
                deviceBT.status = tmpDevice.status;
            } else if ("com.garbelix.myride.ACTION_BT_DEVICE_DATA".equals(action)) {
                // BT readings overwrite the live values one field at a time, leaving trip counters
                // and the other fields of deviceData unchanged.
                DeviceData dataFromBT = intent.getParcelableExtra("BT_DEVICE_DATA");
                deviceData.speed = dataFromBT.speed;
                deviceData.rpm = dataFromBT.rpm;
                deviceData.ect = dataFromBT.ect;
                deviceData.voltage = dataFromBT.voltage;
                deviceData.engineFaults = dataFromBT.engineFaults;
                // BT status 2 = connected
                if (deviceBLE.status == 0 && deviceBT.status == 2)
                    calculateTrips(deviceData.speed);
            }
        }
    };

    /**
     * Each bind gets a new LocalBinder, and every binder returns this same service.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        return new LocalBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(TAG, "onCreate...");

        isRunning = true;

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Addresses must be loaded before scanBleDevices, because the scan filter is built from
        // them.
        restorePrefs(prefs);

        // The handler must exist before the central manager, which is given it for callbacks, and
        // before any Send method posts to it.
        HandlerThread handlerThreadBLE = new HandlerThread("BleServiceHT");
        handlerThreadBLE.start();
        handlerBLE = new Handler(handlerThreadBLE.getLooper());
        // Android thread priority 9 is a nice value, so this thread runs below the default
        // priority 0 but above THREAD_PRIORITY_BACKGROUND, 10.
        android.os.Process.setThreadPriority(handlerThreadBLE.getThreadId(), 9);

        // Receivers for GPS fixes and for BT device status and data; onDestroy removes both.
        LocalBroadcastManager.getInstance(this).registerReceiver(LocationServiceReceiver, LocationServiceIntentFilter());
        LocalBroadcastManager.getInstance(this).registerReceiver(BluetoothServiceReceiver, BluetoothServiceIntentFilter());

        // Start internal BLE
        bleCentralManager = new BluetoothCentralManager(this, bluetoothCentralManagerCallback, handlerBLE);
        scanBleDevices();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand...");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy...");
        isRunning = false;
        // Trips are saved before teardown, and the central manager is closed while handlerBLE
        // still runs. quitSafely then lets messages already due finish and drops later ones, such
        // as the next RSSI poll.
        savePrefs(prefs);
        // Stop internal BLE
        bleCentralManager.close();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(LocationServiceReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(BluetoothServiceReceiver);
        handlerBLE.getLooper().quitSafely();
        super.onDestroy();
    }

    public boolean isRunning() {
        return isRunning;
    }

    /**
     * Loads the stored addresses, trip values, voltage adjustment and wheel-sensor switch into the
     * shared models. SET_FUEL_RANGE defaults to -9999, which calculateTrips reads as no fuel range
     * set.
     */
    private void restorePrefs(SharedPreferences prefs) {
        Log.d(TAG, "restorePrefs...");
        deviceBLE.address = prefs.getString("BLE_DEVICE_ADDRESS", "00:00:00:00:00:00");
        Log.d(TAG, String.format("restorePrefs...%s: %s", "BLE_DEVICE_ADDRESS", deviceBLE.address));
        tpms1.address = prefs.getString("TPMS1_ADDRESS", "80:EA:CA:00:00:00");
        tpms2.address = prefs.getString("TPMS2_ADDRESS", "81:EA:CA:00:00:00");
        Log.d(TAG, String.format("restorePrefs...%s: %s", "TPMS1_ADDRESS", tpms1.address));
        Log.d(TAG, String.format("restorePrefs...%s: %s", "TPMS2_ADDRESS", tpms2.address));
        deviceData.trip1 = prefs.getFloat(TRIP1, 0);
        deviceData.trip2 = prefs.getFloat(TRIP2, 0);
        deviceData.tripFuelRange = prefs.getFloat(TRIP_FUEL_RANGE, 0);
        deviceData.setFuelRange = prefs.getFloat(SET_FUEL_RANGE, -9999);
        deviceData.adjustVoltage = prefs.getInt("ADJUST_VOLTAGE", 0);
        Log.d(TAG, String.format("restorePrefs...%s: %s", TRIP1, deviceData.trip1));
        Log.d(TAG, String.format("restorePrefs...%s: %s", TRIP2, deviceData.trip2));
        Log.d(TAG, String.format("restorePrefs...%s: %s", TRIP_FUEL_RANGE, deviceData.tripFuelRange));
        Log.d(TAG, String.format("restorePrefs...%s: %s", SET_FUEL_RANGE, deviceData.setFuelRange));
        Log.d(TAG, String.format("restorePrefs...%s: %s", "ADJUST_VOLTAGE", deviceData.adjustVoltage));
        controllerWheelSensor = prefs.getBoolean("WHEEL_SENSOR", false);
        Log.d(TAG, String.format("restorePrefs...%s: %s", "WHEEL_SENSOR", controllerWheelSensor));
    }

    /**
     * Writes only the four trip values; addresses and other settings are only read in this class.
     * apply updates the in-memory preferences at once and writes to disk in the background.
     */
    private void savePrefs(SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(TRIP1, deviceData.trip1);
        editor.putFloat(TRIP2, deviceData.trip2);
        editor.putFloat(TRIP_FUEL_RANGE, deviceData.tripFuelRange);
        editor.putFloat(SET_FUEL_RANGE, deviceData.setFuelRange);
        editor.apply();
    }

    /**
     * Reloads every preference but does not restart the scan, so new TPMS addresses only take
     * effect on the next scanBleDevices call.
     */
    public void OnPrefsChanged() {
        Log.d(TAG, "OnPrefsChanged...");
        restorePrefs(prefs);
    }

    /**
     * Drops any current link and scans again with the address now held in deviceBLE; it does not
     * reread preferences, so the new address must already be loaded.
     */
    public void OnPrefsChangedBleDeviceAddress() {
        Log.d(TAG, "OnPrefsChangedBleDeviceAddress...");
        if (bleDeviceGarbeLix != null) {
            bleDeviceGarbeLix.cancelConnection();
        }
        scanBleDevices();
    }

    public void setTrip(int trip, float value) {
        // trip: 0 - trip1; 1 - trip2; 2 - fuel range
        if (trip == 0) {
            // Any trip number other than 0, 1 or 2 changes nothing, but the call still saves and
            // broadcasts.
            deviceData.trip1 = value;
        }
        if (trip == 1) {
            deviceData.trip2 = value;
        }
        if (trip == 2) {
            // Setting a fuel range also refills the remaining range to that same value.
            deviceData.setFuelRange = value;
            deviceData.tripFuelRange = deviceData.setFuelRange;
        }
        savePrefs(prefs);
        SendBleDeviceData();
    }

    /**
     * Adds value to both trips and clamps each at 0, e.g. trip1 5.0 and trip2 12.0 with value -7
     * end at 0 and 5.0; the fuel range is not touched.
     */
    public void adjustTrips(float value) {
        deviceData.trip1 += value;
        if (deviceData.trip1 < 0) {
            deviceData.trip1 = 0;
        }
        deviceData.trip2 += value;
        if (deviceData.trip2 < 0) {
            deviceData.trip2 = 0;
        }
        savePrefs(prefs);
        SendBleDeviceData();
    }

    /**
     * Posts one scan filtered to the three stored addresses when Bluetooth is on; otherwise
     * receivers are told the adapter is off, and onBluetoothAdapterStateChanged starts the scan
     * once it turns on.
     */
    private void scanBleDevices() {
        Log.d(TAG, "scanBleDevices...");
        Log.d(TAG, "DEVICE: " + deviceBLE.address);
        Log.d(TAG, "TPMS1: " + tpms1.address);
        Log.d(TAG, "TPMS2: " + tpms2.address);
        if (bleCentralManager.isBluetoothEnabled()) {
            handlerBLE.post(() -> {
                // This check runs later, on the handler thread, not when the enabled check above
                // runs.
                if (bleCentralManager != null) {
                    bleCentralManager.scanForPeripheralsWithAddresses(new String[]{deviceBLE.address, tpms1.address, tpms2.address});
                }
            });
        } else {
            SendBleAdapterInfo(BluetoothAdapter.STATE_OFF);
        }
    }

    private void stopScanBleDevices() {
        Log.d(TAG, "stopScanBleDevices...");
        if (bleCentralManager != null)
            bleCentralManager.stopScan();
    }

    public boolean isBluetoothEnabled() {
        if (bleCentralManager != null)
            return bleCentralManager.isBluetoothEnabled();
        else
            return false;
    }

    public void speedFromWheelSensor(int speedKmh) {
        // get speed from speedometer hall sensor (used only when neither BLE nor BT device is connected)
        if (deviceBLE.status == 0 && deviceBT.status == 0 && controllerWheelSensor) {
            // The WHEEL_SENSOR setting must be true as well, so wheel-sensor and GPS speeds never
            // both feed calculateTrips.
            deviceData.speed = speedKmh;
            calculateTrips(speedKmh);
        }
    }

    private void speedFromLocationGps(int speedKmh) {
        // get speed from gps (used only when neither BLE nor BT device is connected)
        if (deviceBLE.status == 0 && deviceBT.status == 0 && !controllerWheelSensor) {
            // Needs the WHEEL_SENSOR setting off, the reverse of speedFromWheelSensor.
            deviceData.speed = speedKmh;
            calculateTrips(speedKmh);
        }
    }

    /**
     * Like the other write methods, this posts to handlerBLE and checks the peripheral there, so a
     * call made while disconnected is dropped rather than kept for later. The payload is
     * CONTROL_MODE followed by the mode as built by Utils.
     */
    public void setBleDeviceMode(int mode) {
        Log.d(TAG, "setBleDeviceMode...");
        handlerBLE.post(() -> {
            if (bleDeviceGarbeLix != null) {
                bleDeviceGarbeLix.writeCharacteristic(UUID_Service, UUID_Characteristic_CONTROL, Utils.parseIntegerToByteArrayWithControlByte(CONTROL_MODE, mode), WriteType.WITH_RESPONSE);
            }
        });
    }

    public void setBleDeviceWifi(int on, String ssid, String pass) {
        Log.d(TAG, "setBleDeviceWifi...");
        handlerBLE.post(() -> {
            if (bleDeviceGarbeLix != null) {
                // Sends the SSID, then the password, then the enable command as three CONTROL
                // writes, and blessed's command queue keeps that order. statusWifi stays at 1
                // until a CONTROL notification reports the result.
                if (on == ENABLE_WIFI) {
                    deviceBLE.statusWifi = 1;
                    bleDeviceGarbeLix.writeCharacteristic(UUID_Service, UUID_Characteristic_CONTROL, Utils.parseStringToByteArrayWithControlByte(CONTROL_WIFI_SSID, ssid), WriteType.WITH_RESPONSE);
                    bleDeviceGarbeLix.writeCharacteristic(UUID_Service, UUID_Characteristic_CONTROL, Utils.parseStringToByteArrayWithControlByte(CONTROL_WIFI_PASSWORD, pass), WriteType.WITH_RESPONSE);
                    bleDeviceGarbeLix.writeCharacteristic(UUID_Service, UUID_Characteristic_CONTROL, Utils.parseIntegerToByteArrayWithControlByte(CONTROL_WIFI, on), WriteType.WITH_RESPONSE);
                }
                // Disabling sends only the command; a value of on other than ENABLE_WIFI or
                // DISABLE_WIFI sends nothing.
                if (on == DISABLE_WIFI) {
                    bleDeviceGarbeLix.writeCharacteristic(UUID_Service, UUID_Characteristic_CONTROL, Utils.parseIntegerToByteArrayWithControlByte(CONTROL_WIFI, on), WriteType.WITH_RESPONSE);
                }
            }
        });
    }

    public void setBleDeviceEcuMode(int mode) {
        Log.d(TAG, "setBleDeviceEcuMode...");
        handlerBLE.post(() -> {
            if (bleDeviceGarbeLix != null) {
                // The local ecuMode is updated before the write completes, so getBleDeviceEcuMode
                // reports the requested mode as soon as the write is queued. The value goes to its
                // own characteristic without a control byte.
                deviceBLE.ecuMode = mode;
                bleDeviceGarbeLix.writeCharacteristic(UUID_Service, UUID_Characteristic_ECU_MODE, Utils.parseIntegerToByteArray(mode), WriteType.WITH_RESPONSE);
            }
        });
    }

    public int getBleDeviceEcuMode() {
        return deviceBLE.ecuMode;
    }

    /**
     * Sends each address as text after its own control byte, TPMS1 first; the addresses this
     * service scans for still come from preferences, not from this call.
     */
    public void setBleTpmsAddresses(String tpms1Address, String tpms2Address) {
        Log.d(TAG, "setBleTpmsAddresses...");
        handlerBLE.post(() -> {
            if (bleDeviceGarbeLix != null) {
                bleDeviceGarbeLix.writeCharacteristic(UUID_Service, UUID_Characteristic_CONTROL, Utils.parseStringToByteArrayWithControlByte(CONTROL_TPMS1_ADDRESS, tpms1Address), WriteType.WITH_RESPONSE);
                bleDeviceGarbeLix.writeCharacteristic(UUID_Service, UUID_Characteristic_CONTROL, Utils.parseStringToByteArrayWithControlByte(CONTROL_TPMS2_ADDRESS, tpms2Address), WriteType.WITH_RESPONSE);
            }
        });
    }

    /**
     * Lets a newly bound client get the current state without waiting for the next change.
     */
    public void requestBleDeviceInfo() {
        Log.d(TAG, "requestBleDeviceInfo...");
        SendBleDeviceInfo();
    }

    public void requestBleDeviceData() {
        Log.d(TAG, "requestBleDeviceData...");
        SendBleDeviceData();
    }

    /**
     * setPackage keeps the intent within this app; posting to handlerBLE keeps the broadcasts in
     * the order they were queued.
     */
    private void SendBleAdapterInfo(int adapterStatus) {
        handlerBLE.post(() -> {
            Intent intent = new Intent(ACTION_BLE_ADAPTER_STATUS);
            intent.setPackage(getPackageName());
            intent.putExtra(INTENT_BLE_ADAPTER_INFO, adapterStatus);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        });
    }

    private void SendBleDeviceInfo() {
        handlerBLE.post(() -> {
            Intent intent = new Intent(ACTION_BLE_DEVICE_INFO);
            intent.setPackage(getPackageName());
            // Receivers get a copy: they read it later, after the status reset below.
            Parcel parcel = Parcel.obtain();
            deviceBLE.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            intent.putExtra(INTENT_BLE_DEVICE_INFO, DeviceBLE.CREATOR.createFromParcel(parcel));
            parcel.recycle();
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            // Clearing status 3 only after the copy is taken lets receivers see the failure once
            // and allows the discovery callback to connect again.
            if (deviceBLE.status == 3) deviceBLE.status = 0;
        });
    }

    /**
     * Sends the same DeviceBLE model under the device-info key but with its own action, so RSSI
     * updates can be handled apart from full info changes.
     */
    private void SendBleDeviceRssi() {
        handlerBLE.post(() -> {
            Intent intent = new Intent(ACTION_BLE_DEVICE_RSSI);
            intent.setPackage(getPackageName());
            intent.putExtra(INTENT_BLE_DEVICE_INFO, deviceBLE);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        });
    }

    private void SendBleDeviceData() {
        handlerBLE.post(() -> {
            Intent intent = new Intent(ACTION_BLE_DEVICE_DATA);
            intent.setPackage(getPackageName());
            intent.putExtra(INTENT_BLE_DEVICE_DATA, deviceData);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        });
    }

    /**
     * Packet of at least 8 unsigned bytes: bytes 0-1 speed and 3-4 rpm are big-endian, byte 2
     * gear, byte 5 ect offset by 40, byte 6 voltage, byte 7 engine faults, and an optional byte 8
     * tempC offset by 40. Shorter packets are logged and ignored.
     */
    private void readDataFromBLE(byte[] data) {
        if (data == null || data.length < 8) {
            Log.e(TAG, "readDataFromBLE: packet too short");
            return;
        }
        // E.g. bytes 0x00 0x50 give speed 80, 0x1F 0x40 at 3-4 give rpm 8000, and an ect byte of
        // 130 gives 90.
        deviceData.speed = ((data[0] & 0xFF) << 8) + (data[1] & 0xFF);
        deviceData.gear = data[2] & 0xFF;
        deviceData.rpm = ((data[3] & 0xFF) << 8) + (data[4] & 0xFF);
        deviceData.ect = data[5] & 0xFF;
        deviceData.ect -= 40;
        deviceData.engineFaults = data[7] & 0xFF;
        // The voltage byte is divided by 10, then adjusted by the ADJUST_VOLTAGE percentage
        // through Utils.percentValue.
        deviceData.voltage = data[6] & 0xFF;
        deviceData.voltage /= 10;
        deviceData.voltage += Utils.percentValue(deviceData.voltage, deviceData.adjustVoltage);
        if (data.length > 8) {
            deviceData.tempC = data[8] & 0xFF;
            deviceData.tempC -= 40;
        }
        // BLE packets drive trip distance while the device is connected; the other speed sources
        // check deviceBLE.status first.
        calculateTrips(deviceData.speed);
    }

    /**
     * Integrates distance as speed times the time since the previous call, and the first call only
     * stamps the start time. E.g. 60 km/h with 1000 ms elapsed adds 60 × 1000 / 3,600,000 ≈ 0.0167
     * km to both trips and takes the same amount from the fuel range.
     */
    private void calculateTrips(int speedKmh) {
        if (deviceData.checkMillis) {
            deviceData.currentMillis = System.currentTimeMillis();
            deviceData.timeElapsedMillis = deviceData.currentMillis - deviceData.startMillis;
            deviceData.startMillis = deviceData.currentMillis;
            deviceData.trip1 += ((speedKmh * deviceData.timeElapsedMillis) / 3600000F);
            deviceData.trip2 += ((speedKmh * deviceData.timeElapsedMillis) / 3600000F);
            // -9999 marks an unset fuel range, so the range counts down only after setTrip(2, …)
            // has set it, and it stops at 0.
            if (deviceData.setFuelRange != -9999) {
                deviceData.tripFuelRange -= ((speedKmh * deviceData.timeElapsedMillis) / 3600000F);
                if (deviceData.tripFuelRange < 0) deviceData.tripFuelRange = 0;
            }
            // Trips are saved on every sample, so only the latest interval is at risk if the
            // process ends.
            savePrefs(prefs);
        } else {
            deviceData.currentMillis = System.currentTimeMillis();
            deviceData.startMillis = deviceData.currentMillis;
            deviceData.checkMillis = true;
        }
        SendBleDeviceData();
    }

    /**
     * Rebroadcasts the last parsed TPMS values, so a client that binds between advertisements
     * still gets readings.
     */
    public void requestBleTpmsData() {
        Log.d(TAG, "requestBleTpmsData...");
        SendBleTpmsData(1, tpms1);
        SendBleTpmsData(2, tpms2);
    }

    private void SendBleTpmsData(final int tpmsNo, final TpmsBLE tpmsData) {
        handlerBLE.post(() -> {
            Intent intent = new Intent(ACTION_BLE_TPMS_DATA);
            intent.setPackage(getPackageName());
            intent.putExtra(INTENT_BLE_TPMS_NO, tpmsNo);
            intent.putExtra(INTENT_BLE_TPMS_DATA, tpmsData);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        });
    }

    /**
     * Action strings match the ones checked in LocationServiceReceiver and
     * BluetoothServiceReceiver.
     */
    private static IntentFilter LocationServiceIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.garbelix.myride.ACTION_LOCATION_DATA");
        return intentFilter;
    }

    private static IntentFilter BluetoothServiceIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.garbelix.myride.ACTION_BT_DEVICE_INFO");
        intentFilter.addAction("com.garbelix.myride.ACTION_BT_DEVICE_DATA");
        return intentFilter;
    }

    /**
     * Gives in-process clients direct access to the public methods of this instance.
     */
    public class LocalBinder extends Binder {
        public BleService getService() {
            return BleService.this;
        }
    }

}
