package com.garbelix.myride.service;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.psp.bluetoothlibrary.Bluetooth;
import com.psp.bluetoothlibrary.BluetoothListener;
import com.psp.bluetoothlibrary.Connection;
import com.garbelix.myride.model.DeviceBT;
import com.garbelix.myride.model.DeviceData;

import java.util.ArrayList;
import java.util.List;

public class BluetoothService extends Service {

    private static final String TAG = BluetoothService.class.getSimpleName();

    public static final String INTENT_BT_DEVICE_INFO = "BT_DEVICE_INFO";
    public static final String INTENT_BT_DEVICE_DATA = "BT_DEVICE_DATA";
    public static final String ACTION_BT_DEVICE_INFO = "com.garbelix.myride.ACTION_BT_DEVICE_INFO";
    public static final String ACTION_BT_DEVICE_DATA = "com.garbelix.myride.ACTION_BT_DEVICE_DATA";

    private static final int AUTOCONNET_TIMEOUT = 5000;
    /**
     * This is the delay in milliseconds between receiving a reply and sending the next command.
     * Each OBD field therefore refreshes about once per four replies.
     */
    private static final int ELM327_TIME_REQUEST = 250;

/*  on ELM327_RequestID:
    0: Vehicle Speed Sensor
    1: Engine RPMs
    2: Engine Coolant Temperature
    4: Voltage
*/
    private static final String ELM327_COMMAND_RESET            = "ATD";
    private static final String ELM327_COMMAND_OBD_HEADER_OFF   = "ATH0";
    private static final String ELM327_COMMAND_OBD_HEADER_ON    = "ATH1";
    private static final String ELM327_COMMAND_OBD_PROTOCOL_INFO= "ATDP";
    private static final String ELM327_COMMAND_PRODUCT_ID       = "ATI";
    private static final String ELM327_COMMAND_REQUEST_OBD_MIL  = "0101";
    private static final String ELM327_COMMAND_REQUEST_OBD_ECT  = "0105";
    private static final String ELM327_COMMAND_REQUEST_OBD_RPM  = "010C";
    private static final String ELM327_COMMAND_REQUEST_OBD_SPEED= "010D";
    private static final String ELM327_COMMAND_REQUEST_VOLTAGE  = "ATRV";
    private static final String ELM327_ENDCHAR                  = ">";

    private static final String ELM327_ERROR_STOPPED            = "STOPPED";
    private static final String ELM327_ERROR_BUFFER_FULL        = "BUFFER FULL";
    private static final String ELM327_ERROR_DATA_ERROR         = "DATA ERROR";
    private static final String ELM327_ERROR_NO_DATA            = "NO DATA";
    private static final String ELM327_ERROR_FB_ERROR           = "FB ERROR";
    private static final String ELM327_ERROR_RX_ERROR           = "RX ERROR";
    private static final String ELM327_ERROR_UNABLE_TO_CONNECT  = "UNABLE TO CONNECT";
    private static final String ELM327_ERROR_BUS_BUSY           = "BUS BUSY";
    private static final String ELM327_ERROR_BUS_ERROR          = "BUS ERROR";
    private static final String ELM327_ERROR_CAN_ERROR          = "CAN ERROR";
    private static final String ELM327_ERROR_MISUNDERSTOOD_COMMAND = "?";
    private static final String ELM327_ERROR_ERROR              = "ERR";
    private static final String ELM327_ERROR_LV_ALERT           = "LV ALERT";
    private static final String ELM327_ERROR_LP_ALERT           = "LP ALERT";
    private static final String ELM327_ERROR_ACT_ALERT          = "ACT ALERT";

    /**
     * These IDs select which request the rotation sends next. They also tell decodeObdData how to
     * parse the current reply.
     */
    private static final int ELM327_REQUEST_OBD_SPEED   = 0;
    private static final int ELM327_REQUEST_OBD_RPM     = 1;
    private static final int ELM327_REQUEST_OBD_ECT     = 2;
    private static final int ELM327_REQUEST_VOLTAGE     = 4;
    private static final int ELM327_REQUEST_OBD_MIL     = 10;

    private static boolean isRunning = false;
    private static SharedPreferences prefs;
    /**
     * These are static, so every instance of the service shares them. restorePrefs overwrites
     * isEnabled and address. resetData runs on disconnect or failure.
     */
    private static final DeviceBT deviceBT = new DeviceBT("00:00:00:00:00:00");
    private static final DeviceData data = new DeviceData();

    private Bluetooth bluetooth;
    private Connection connection;
    private Handler handlerBT = null;
    private int ELM327_RequestID = 0;
    private String ELM327_Respose = "";

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        // Each bind returns a new binder, but every binder exposes the same service instance.
        return new LocalBinder();
    }
    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind");
        return super.onUnbind(intent);
    }
    public class LocalBinder extends Binder {
        public BluetoothService getService() {
            return BluetoothService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate...");
        isRunning = true;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        restorePrefs(prefs);

//  * CREATE HANDLER THREAD FOR BLUETOOTH AUTO-CONNECT
        final HandlerThread handlerThreadBT = new HandlerThread("BluetoothServiceHT");
        handlerThreadBT.start();
        // All connect attempts, writes, parsing and broadcasts are serialized on this one looper.
        handlerBT = new Handler(handlerThreadBT.getLooper());
//  * Set BluetoothServiceHT thread priority to 9
        android.os.Process.setThreadPriority(handlerThreadBT.getThreadId(), 9);
// * CREATE BLUETOOTH OBJECT
        bluetooth = new Bluetooth(this);
//  * RUNNABLE: Bluetooth AUTO-CONNECT
        if(deviceBT.isEnabled)
            handlerBT.post(runnableConnectBluetoothDevice);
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
        // Quitting the looper drops the queued connect attempts and ends the handler thread.
        handlerBT.getLooper().quit();
        // The link is closed before bluetooth.onStop() is called, so the connection is torn down
        // while the Bluetooth object is still active.
        if(connection != null && connection.isConnected())
            connection.disconnect();
        if(bluetooth!=null)
            bluetooth.onStop();
        super.onDestroy();
    }

    public boolean isRunning() {
        return isRunning;
    }
    //***********************************************************
    // Part 1 - Persistence
    //***********************************************************
    public void OnPrefsChanged() {
        Log.d(TAG, "OnPrefsChangedBluetoothDeviceAddress...");
        restorePrefs(prefs);
        // A live link is dropped so that the next connect uses the address and enabled flag just
        // reloaded.
        // The library gives no callback for a disconnect made here, so the device data is reset
        // as the 103 branch does.
        if(bluetooth!=null && bluetooth.isOn() && connection!=null && connection.isConnected()) {
            connection.disconnect();
            deviceBT.resetData();
        }
        // removeCallbacks also drops delayed posts of this runnable. This keeps at most one
        // pending connect attempt after a preference change.
        handlerBT.removeCallbacks(runnableConnectBluetoothDevice);
        if(deviceBT.isEnabled)
            handlerBT.post(runnableConnectBluetoothDevice);
        SendBluetoothDeviceInfo();
    }
    private void restorePrefs(SharedPreferences prefs) {
        Log.d(TAG, "restorePrefs...");
        // These keys must match the ones written by the preference screen. Missing keys give
        // "disabled" and the default address.
        deviceBT.isEnabled = prefs.getBoolean("BT_DEVICE_STATUS", false);
        deviceBT.address = prefs.getString("BT_DEVICE_ADDRESS", "00:00:00:00:00:00");

        Log.d(TAG, String.format("restorePrefs...%s: %s", "BT_DEVICE_STATUS", deviceBT.isEnabled));
        Log.d(TAG, String.format("restorePrefs...%s: %s", "BT_DEVICE_ADDRESS", deviceBT.address));
    }

    //***********************************************************
    // Part 2 - Search and selection paired BT device
    //***********************************************************
    public List<String> requestBluetoothDevicesPaired() {
        List<String> deviceList = new ArrayList<>();
        if(bluetooth!=null) {
            for (BluetoothDevice device : bluetooth.getPairedDevices()) {
                deviceList.add(String.format("%s (%s)", device.getName(), device.getAddress()));
                Log.d(TAG, String.format("%s (%s)", device.getName(), device.getAddress()));
            }
        }
        return deviceList;
    }
    public String setBluetoothDeviceAddress(String name) {
// * look for the correct address string from device name
        if(bluetooth!=null) {
            for (BluetoothDevice device : bluetooth.getPairedDevices()) {
                // The argument is expected to be an entry from requestBluetoothDevicesPaired
                // ("name (address)"), and it is matched by its address substring. When nothing
                // matches, the same default address that restorePrefs uses is returned.
                if(name.contains(device.getAddress())) {
                    return device.getAddress();
                }
            }
        }
        return "00:00:00:00:00:00";
    }
    //***********************************************************
    // Part 3 - Auto-connect paired BT device
    //***********************************************************
//  * Bluetooth CONNECTION auto-management
    private final Runnable runnableConnectBluetoothDevice = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "runnableConnectBluetoothDevice...");
            if(bluetooth!=null && bluetooth.isOn()) {
                for (BluetoothDevice device : bluetooth.getPairedDevices()) {
                    // log the paired devices
                    Log.d(TAG, "Device: "+device.getName());
                }
//  * 1) Create Connection object
                if(connection==null)
                    connection = new Connection(BluetoothService.this);
//  * 2) Connect to the device
                connection.connect(deviceBT.address, true, connectionListener, receiveListener);
            }
        }
    };

    //CONNECTION
    private final BluetoothListener.onConnectionListener connectionListener = new BluetoothListener.onConnectionListener() {
        @Override
        public void onConnectionStateChanged(final BluetoothSocket socket, int state) {
            switch (state) {
                case 101:
// * The BT adapter is establishing a connection to a device
                    Log.d(TAG, "Connecting...");
                    deviceBT.status = 1;
                    break;
                case 102:
// * The bluetooth adapter has established a connection to a device
                    Log.d(TAG, "Connected");
                    deviceBT.status = 2;
                    deviceBT.name = socket.getRemoteDevice().getName();
                    SendBluetoothDeviceInfo();
//  * 2-bis) Reset the ELM327 to defaults
                    handlerBT.postDelayed(() -> writeString(ELM327_COMMAND_RESET),ELM327_TIME_REQUEST);
                    break;
                case 103:
// * The bluetooth adapter has disconnected from a device
                    Log.d(TAG, "Disconnected");
                    connection.disconnect();
//  * 1-bis) Reset BT device data and regenerate state
                    deviceBT.resetData();
                    SendBluetoothDeviceInfo();
//  * 1-tris) Restart post (with delay)
                    if(deviceBT.isEnabled)
                        handlerBT.postDelayed(runnableConnectBluetoothDevice, AUTOCONNET_TIMEOUT);
                    break;
                default:
                    break;
            }
        }
        // If connection failed, this method is called
        @Override
        public void onConnectionFailed(int reason) {
            switch (reason) {
                case 201:
                    Log.d(TAG, "Connect Failed");
                    break;
                case 202:
                    Log.d(TAG, "Socket not found");
                    break;
            }
            // Connection state is cleared and listeners are notified before any retry is queued.
            // Receivers therefore see the reset status first.
            connection.disconnect();
//  * 1-bis) Reset BT device data and regenerate state
            deviceBT.resetData();
            SendBluetoothDeviceInfo();
//  * 1-tris) Restart post (with delay)
            if(deviceBT.isEnabled)
                handlerBT.postDelayed(runnableConnectBluetoothDevice, AUTOCONNET_TIMEOUT);
        }
    };
    //RECEIVE
    private final BluetoothListener.onReceiveListener receiveListener = chunk -> handlerBT.post(() -> decodeResponseData(chunk));

    //***********************************************************
    // Part 4 - Manages BT connection user infos
    //***********************************************************
    public void requestBluetoothDeviceInfo() {
        Log.d(TAG, "requestBluetoothDeviceInfo...");
        SendBluetoothDeviceInfo();
    }
    private void SendBluetoothDeviceInfo() {
        // The broadcast is built on the handler thread, so it runs after any state changes already
        // queued there. The same shared deviceBT instance is put into every intent.
        handlerBT.post(() -> {
            Intent broadcastIntent = new Intent(ACTION_BT_DEVICE_INFO);
            broadcastIntent.setPackage(getPackageName());
            broadcastIntent.putExtra(INTENT_BT_DEVICE_INFO, deviceBT);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        });
    }
    private void SendBluetoothDeviceData() {
        handlerBT.post(() -> {
            Intent broadcastIntent = new Intent(ACTION_BT_DEVICE_DATA);
            broadcastIntent.setPackage(getPackageName());
            broadcastIntent.putExtra(INTENT_BT_DEVICE_DATA, data);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        });
    }

    //***********************************************************
    // Part 5 - Read and parse OBD2 data
    //***********************************************************
    // TEST COMMANDS:
    // Require PID support on ELM327
    //    010D1: Vehicle Speed
    //    010C1: Engine RPM
    //    01051: Engine Coolant Temperature
    //  ATRV: ELM327 VOLTAGE
    //***********************************************************
    private boolean writeString(String command) {
        Log.d(TAG, "ELM327...command: "+command);
        // The ELM327 treats CR as the end of a command. Without it the adapter keeps waiting and
        // never returns the '>' prompt.
        return connection.send(String.format("%s\r", command).getBytes());
    }
    /**
     * Runs only on the BluetoothServiceHT thread, because receiveListener posts each chunk there.
     * The buffer and ELM327_RequestID therefore never see concurrent access. The startup sequence
     * is ATD, then ATI after "OK", then ATDP, then the repeating OBD requests.
     */
    private void decodeResponseData(String text) {
//  * concat response data...
        ELM327_Respose += text;
        // Chunks are appended until the '>' prompt arrives. Every '>' is then removed and the
        // whole buffer is handled as one reply, so any text that followed the prompt in the same
        // chunk is included in it.
        if (ELM327_Respose.contains(ELM327_ENDCHAR)) {
            ELM327_Respose = ELM327_Respose.replace(ELM327_ENDCHAR, "");
//  ** OBD PROTOCOL response (beginning)
            if (ELM327_Respose.startsWith(ELM327_COMMAND_OBD_PROTOCOL_INFO)) {
                deviceBT.obdProtocol = ELM327_Respose.substring(ELM327_Respose.indexOf(ELM327_COMMAND_OBD_PROTOCOL_INFO) + ELM327_COMMAND_OBD_PROTOCOL_INFO.length());
                Log.d(TAG, "ELM327..." + ELM327_Respose);
                ELM327_Respose = "";
//  * 4) Start requesting OBD data (Vehicle Speed first)
                ELM327_RequestID = ELM327_REQUEST_OBD_SPEED;
                handlerBT.postDelayed(() -> writeString(ELM327_COMMAND_REQUEST_OBD_SPEED), ELM327_TIME_REQUEST);
//  * send BT device info data and connection status
                SendBluetoothDeviceInfo();
            }
//  ** RESET response (beginning)
            else if (ELM327_Respose.startsWith(ELM327_COMMAND_RESET)) {
                // OK to check
                if (ELM327_Respose.contains("OK")){
                    handlerBT.postDelayed(() -> writeString(ELM327_COMMAND_PRODUCT_ID), ELM327_TIME_REQUEST);
                }
                Log.d(TAG, "ELM327..." + ELM327_Respose);
                ELM327_Respose = "";
            }
//  ** PRODUCT ID response (beginning)
            else if (ELM327_Respose.startsWith(ELM327_COMMAND_PRODUCT_ID)) {
//  * delete and store wanted Product (Model/Firmware) data
                deviceBT.product = ELM327_Respose.substring(ELM327_Respose.indexOf(ELM327_COMMAND_PRODUCT_ID) + ELM327_COMMAND_PRODUCT_ID.length());
                Log.d(TAG, "ELM327..." + ELM327_Respose);
                ELM327_Respose = "";
//  * 3) Send OBD Protocol query
                handlerBT.postDelayed(() -> writeString(ELM327_COMMAND_OBD_PROTOCOL_INFO), ELM327_TIME_REQUEST);
//  * send BT device info data and connection status
                SendBluetoothDeviceInfo();
            }
//  ** SPEED, RPM, ECT and VOLTAGE response (beginning)
            else if (ELM327_Respose.startsWith(ELM327_COMMAND_REQUEST_OBD_SPEED) || ELM327_Respose.startsWith(ELM327_COMMAND_REQUEST_OBD_RPM) || ELM327_Respose.startsWith(ELM327_COMMAND_REQUEST_OBD_ECT) || ELM327_Respose.startsWith(ELM327_COMMAND_REQUEST_VOLTAGE)) {
                Log.d(TAG, "ELM327..." + ELM327_Respose);
//  * 5) Send another OBD request (with delay)
                handlerBT.postDelayed(() -> {
//    * prepare for the next request
                    ELM327_RequestID++;
//    * ID 3 has no request, skip it
                    if (ELM327_RequestID == ELM327_REQUEST_OBD_ECT + 1)
                        ELM327_RequestID = ELM327_REQUEST_VOLTAGE;
//    * go to first request (starting point speed)
                    if (ELM327_RequestID > ELM327_REQUEST_VOLTAGE)
                        ELM327_RequestID = ELM327_REQUEST_OBD_SPEED;
//    * request the data selected by the new request ID
                    switch (ELM327_RequestID) {
                        case ELM327_REQUEST_OBD_SPEED:
                            writeString(ELM327_COMMAND_REQUEST_OBD_SPEED);
                            break;
                        case ELM327_REQUEST_OBD_RPM:
                            writeString(ELM327_COMMAND_REQUEST_OBD_RPM);
                            break;
                        case ELM327_REQUEST_OBD_ECT:
                            writeString(ELM327_COMMAND_REQUEST_OBD_ECT);
                            break;
                        case ELM327_REQUEST_VOLTAGE:
                            writeString(ELM327_COMMAND_REQUEST_VOLTAGE);
                            break;
                    }
                }, ELM327_TIME_REQUEST);
                // This decodes immediately, before the delayed step above advances
                // ELM327_RequestID, so the decoder sees the ID as it was when this reply arrived.
                // The buffer is cleared inside decodeObdData, not in this branch.
                decodeObdData(ELM327_Respose);
            }
//  ** UNKNOWN RESPONSE (delete for non parsable data)
            else {
                Log.d(TAG, "ELM327 Unknown response: "+ELM327_Respose);
                ELM327_Respose = "";
            }
        }
    }
    /**
     * A reply containing any listed error marker leaves data unchanged and sends no broadcast.
     * Note that "?" matches any reply containing a question mark. A reply that is too short makes
     * substring throw; the exception is logged, the previous value is kept, and the data is still
     * broadcast. The shared buffer is always emptied at the end.
     */
    private void decodeObdData(String response) {
        if (!(response.contains(ELM327_ERROR_CAN_ERROR) || response.contains(ELM327_ERROR_BUS_ERROR) || response.contains(ELM327_ERROR_NO_DATA) || response.contains(ELM327_ERROR_ERROR)
                || response.contains(ELM327_ERROR_BUS_BUSY) || response.contains(ELM327_ERROR_MISUNDERSTOOD_COMMAND) || response.contains(ELM327_ERROR_ACT_ALERT) || response.contains(ELM327_ERROR_RX_ERROR)
                || response.contains(ELM327_ERROR_UNABLE_TO_CONNECT))) {
            switch (ELM327_RequestID) {
//      ** SPEED response
                case ELM327_REQUEST_OBD_SPEED:
//                    [1] 6b1005010db0; [2] 6b1005010e5a;
                    response = response.replaceFirst(ELM327_COMMAND_REQUEST_OBD_SPEED, "");
                    // This strips the echo remainder, spaces and CR/LF, leaving the hex bytes. For
                    // example, "410D3C" gives characters 4–5 = "3C" = 60 km/h.
                    response = response.replaceAll("[^A-Za-z0-9]", "");
                    Log.d(TAG, "Response SPEED:" + response);
                    try {
                        // Two hex digits already fall within 0–255, so the mask does not change
                        // the value.
                        int speed = Integer.parseInt(response.substring(4, 6), 16) & 0xff;                    // extract hexadecimal byte from position 4 to 5 and calculate its DEC value
                        data.speed = speed;
                        Log.d(TAG, String.format("Speed: %d km/h", data.speed));
                    } catch (Exception ex) {
                        Log.e(TAG, "Error decoding OBD SPEED data: " + ex.getMessage());
                    }
                    break;
//      ** ENGINE RPM response
                case ELM327_REQUEST_OBD_RPM:
//                    RPMs = ((256 * A) + B) / 4
//                    [1] 6b100501010b6fb96c; [2] 6b10050101166fb94a; [3] 6b100501016407; [4] 6b10050101166fb94a;
                    response = response.replaceFirst(ELM327_COMMAND_REQUEST_OBD_RPM, "");
                    response = response.replaceAll("[^A-Za-z0-9]", "");
                    Log.d(TAG, "Response RPM:" + response);
                    try {
                        int RPMs_A = Integer.parseInt(response.substring(4, 6), 16) & 0xff;                    // extract hexadecimal byte from position 4 to 5 and calculate its DEC value
                        int RPMs_B = Integer.parseInt(response.substring(6, 8), 16) & 0xff;                    // extract hexadecimal byte from position 6 to 7 and calculate its DEC value
                        // For example, "410C1AF8" gives A = 0x1A = 26 and B = 0xF8 = 248. The
                        // result is (256*26 + 248) / 4 = 6904 / 4 = 1726 rpm.
                        data.rpm = Math.round((256f * RPMs_A + RPMs_B) / 4f);
                        Log.d(TAG, String.format("RPM: %d", data.rpm));
                    } catch (Exception ex) {
                        Log.e(TAG, "Error decoding OBD RPM data: " + ex.getMessage());
                    }
                    break;
//      ** ENGINE COOLANT TEMPERATURE response
                case ELM327_REQUEST_OBD_ECT:
//                    TEMP = A-40
//                    [1] 6b100501056fb973; [2] 6b100501056fb964; [3] 6b1005010516633f; [4] 6b10050105e8a0; [5] 6b1005010554f883; [6] 6b10050105df29; [7] 6b10050105dd96;
                    response = response.replaceFirst(ELM327_COMMAND_REQUEST_OBD_ECT, "");
                    response = response.replaceAll("[^A-Za-z0-9]", "");
                    Log.d(TAG, "Response ECT:" + response);
                    try {
                        int ECT_A = Integer.parseInt(response.substring(4, 6), 16) & 0xff;                    // extract hexadecimal byte from position 4 to 5 and calculate its DEC value
                        // For example, "41057B" gives A = 0x7B = 123, so the temperature is 123 -
                        // 40 = 83 °C. The result ranges from -40 to 215.
                        data.ect = ECT_A - 40;
                        Log.d(TAG, String.format("ECT: %d °C", data.ect));
                    } catch (Exception ex) {
                        Log.e(TAG, "Error decoding OBD ECT data: " + ex.getMessage());
                    }
                    break;
//      ELM327 VOLTAGE response
                case ELM327_REQUEST_VOLTAGE:
//                    [1] 6b14Voltage
                    response = response.replaceFirst(ELM327_COMMAND_REQUEST_VOLTAGE, "");
                    // Only digits and '.' are kept here, and what remains is parsed as a float.
                    response = response.replaceAll("[^0-9.]", "");
                    Log.d(TAG, "Response VOLTAGE:" + response);
                    try {
                        data.voltage = Float.parseFloat(response);
                        Log.d(TAG, String.format("Voltage: %.1fv", data.voltage));
                    }catch (Exception ex) {
                        Log.e(TAG, "Error decoding ELM327 VOLTAGE data: " + ex.getMessage());
                    }
                    break;
            }
//  * send the read data in order to broadcast it
            SendBluetoothDeviceData();
        }
        ELM327_Respose = "";
    }
}
