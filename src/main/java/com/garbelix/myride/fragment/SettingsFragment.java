/*
 * Binds the settings page's switches, pickers and text fields to the default SharedPreferences.
 * restorePrefs fills the controls in onViewCreated before any listener exists, and afterwards each
 * control change runs savePrefs, which writes every key in one go. While the fragment is resumed,
 * a local broadcast receiver takes DeviceBLE and DeviceBT snapshots from the two services and
 * redraws the device info on the UI thread. Commands go straight to MainActivity's bleService and
 * bluetoothService fields, which may be null. The host must be MainActivity and must implement
 * OnPrefsChangedListener.
 */
package com.garbelix.myride.fragment;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.garbelix.myride.R;
import com.garbelix.myride.activity.MainActivity;
import com.garbelix.myride.model.Controller;
import com.garbelix.myride.model.DeviceBLE;
import com.garbelix.myride.model.DeviceBT;
import com.garbelix.myride.service.BleService;
import com.garbelix.myride.service.BluetoothService;

import java.util.List;
import java.util.Locale;

/**
 * Writes the preferences that MainActivity, MapFragment and the services read, and drives the
 * BLE device and OBD2 adapter commands. Every change is saved at once and announced through
 * OnPrefsChanged.
 */
public class SettingsFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "SettingsFragment";

    // PREFERENCES
    private static final String UNITS_DISTANCE = "UNITS_DISTANCE";
    private static final String UNITS_TEMPERATURE = "UNITS_TEMPERATURE";
    private static final String UNITS_PRESSURE = "UNITS_PRESSURE";
    /**
     * These key strings are shared with the code that reads them, so renaming one here orphans the
     * value already stored under the old name.
     */
    private static final String BLE_DEVICE_ADDRESS = "BLE_DEVICE_ADDRESS";
    /**
     * Stores the signed percent, from -20 to +20, not the picker index it is shown at.
     */
    private static final String ADJUST_VOLTAGE = "ADJUST_VOLTAGE";
    private static final String TPMS1_ADDRESS = "TPMS1_ADDRESS";
    private static final String TPMS2_ADDRESS = "TPMS2_ADDRESS";
    private static final String BT_DEVICE_STATUS = "BT_DEVICE_STATUS";
    private static final String BT_DEVICE_ADDRESS = "BT_DEVICE_ADDRESS";

    // DEFAULTS (the same the readers use)
    private static final String DEFAULT_DEVICE_ADDRESS = "00:00:00:00:00:00";
    private static final String DEFAULT_TPMS1_ADDRESS = "80:EA:CA:00:00:00";
    private static final String DEFAULT_TPMS2_ADDRESS = "81:EA:CA:00:00:00";
    private static final int ADJUST_VOLTAGE_RANGE = 20;    // percent, either way
    /**
     * The ECU mode picker covers 0 to 9 inclusive.
     */
    private static final int ECU_MODE_MAX = 9;

    /**
     * Static and reassigned in every onViewCreated; savePrefs and checkAddress read it, so they
     * must not run before the view exists.
     */
    private static SharedPreferences prefs;
    private MainActivity mainActivity;
    private Context context;
    private OnPrefsChangedListener onPrefsChangedListener;
    /**
     * onResume draws whatever this holds, so before the first broadcast the info shows this object
     * built from the default address; each BLE broadcast then replaces it.
     */
    private DeviceBLE deviceBLE = new DeviceBLE(DEFAULT_DEVICE_ADDRESS);

    // UI Layout
    private SwitchCompat switchUseMilesInsteadKm = null;
    private SwitchCompat switchUseFahrenheitInsteadCelsius = null;
    private SwitchCompat switchUsePsiInsteadBar = null;
    private SwitchCompat switchWheelSensor = null;
    private SwitchCompat switchBluetoothDevice = null;
    private NumberPicker numberPickerController = null;
    private NumberPicker numberPickerAdjustBatteryVoltage = null;
    private NumberPicker numberPickerEcuMode = null;
    private EditText txtWheelDiameter = null;
    private EditText txtBleDeviceAddress = null;
    private EditText txtBleDeviceWifiSsid = null;
    private EditText txtBleDeviceWifiPassword = null;
    private EditText txtTpms1Address = null;
    private EditText txtTpms2Address = null;
    private LinearLayout layoutBleDeviceInfo = null;
    private TextView txtBleDeviceInfo = null;
    private TextView txtBleDeviceInfoFirmware = null;
    private TextView txtBluetoothDeviceAddress = null;
    private TextView txtBluetoothDeviceInfo = null;
    private Button btnBleDeviceWifi = null;
    private Button btnTpmsSetAddresses = null;
    private Button btnBluetoothDevicesList = null;

    /**
     * MainActivity implements this; savePrefs calls it after every save.
     */
    public interface OnPrefsChangedListener {
        void OnPrefsChanged();
    }

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    /**
     * Both casts require MainActivity implementing OnPrefsChangedListener, or attaching throws
     * ClassCastException; setting settingsFragment lets the activity reach this instance.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        mainActivity = (MainActivity) context;
        onPrefsChangedListener = (OnPrefsChangedListener) context;
        mainActivity.settingsFragment = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG, "onViewCreated....");
        // Loaded before restorePrefs below needs it; it is the same default preferences file the
        // readers open.
        prefs = PreferenceManager.getDefaultSharedPreferences(mainActivity);

        switchUseMilesInsteadKm = view.findViewById(R.id.switchSettings_UseMilesInsteadKm);
        switchUseFahrenheitInsteadCelsius = view.findViewById(R.id.switchSettings_UseFahrenheitInsteadCelsius);
        switchUsePsiInsteadBar = view.findViewById(R.id.switchSettings_UsePsiInsteadBar);
        switchWheelSensor = view.findViewById(R.id.switchSettings_WheelSensor);
        switchBluetoothDevice = view.findViewById(R.id.switchSettings_BluetoothDevice);
        numberPickerController = view.findViewById(R.id.numberPicker_Controller);
        numberPickerAdjustBatteryVoltage = view.findViewById(R.id.numberPicker_txtSettings_BleDeviceAdjustBatteryVoltage);
        numberPickerEcuMode = view.findViewById(R.id.numberPicker_txtSettings_BleDeviceEcuMode);
        txtWheelDiameter = view.findViewById(R.id.txtSettings_WheelDiameter);
        txtBleDeviceAddress = view.findViewById(R.id.txtSettings_BleDeviceAddress);
        txtBleDeviceWifiSsid = view.findViewById(R.id.txtSettings_BleDeviceWifiSsid);
        txtBleDeviceWifiPassword = view.findViewById(R.id.txtSettings_BleDeviceWifiPassword);
        txtTpms1Address = view.findViewById(R.id.txtSettings_Tpms1Address);
        txtTpms2Address = view.findViewById(R.id.txtSettings_Tpms2Address);
        layoutBleDeviceInfo = view.findViewById(R.id.layoutBleDeviceInfo);
        txtBleDeviceInfo = view.findViewById(R.id.txtSettings_BleDeviceInfo);
        txtBleDeviceInfoFirmware = view.findViewById(R.id.txtSettings_BleDeviceInfoFirmware);
        txtBluetoothDeviceAddress = view.findViewById(R.id.txtSettings_BluetoothDeviceAddress);
        txtBluetoothDeviceInfo = view.findViewById(R.id.txtSettings_BluetoothDeviceInfo);
        btnBleDeviceWifi = view.findViewById(R.id.btnSettings_BleDeviceWifi);
        btnTpmsSetAddresses = view.findViewById(R.id.btnSettings_TpmsBtnSetAddresses);
        btnBluetoothDevicesList = view.findViewById(R.id.btnSettings_BluetoothDevicesList);

        // The picker index is the stored CONTROLLER_TYPE value, so the order of
        // Controller.ControllersType fixes what each stored number means.
        numberPickerController.setMinValue(0);
        numberPickerController.setMaxValue(Controller.ControllersType.length - 1);
        numberPickerController.setDisplayedValues(Controller.ControllersType);
        // NumberPicker takes no negative values: index 0 stands for -ADJUST_VOLTAGE_RANGE %.
        String[] adjustVoltageValues = new String[2 * ADJUST_VOLTAGE_RANGE + 1];
        // With a range of 20 the array has 41 entries: index 0 shows -20%, index 20 shows +0% and
        // index 40 shows +20%; %+d forces the sign and %% prints the percent sign.
        for (int i = 0; i < adjustVoltageValues.length; i++) {
            adjustVoltageValues[i] = String.format(Locale.ENGLISH, "%+d%%", i - ADJUST_VOLTAGE_RANGE);
        }
        numberPickerAdjustBatteryVoltage.setMinValue(0);
        numberPickerAdjustBatteryVoltage.setMaxValue(adjustVoltageValues.length - 1);
        numberPickerAdjustBatteryVoltage.setDisplayedValues(adjustVoltageValues);
        numberPickerEcuMode.setMinValue(0);
        numberPickerEcuMode.setMaxValue(ECU_MODE_MAX);

        // The controls are filled before their listeners are set, so restoring saves nothing.
        restorePrefs(prefs);

        // One listener serves every switch; each toggle rewrites all preferences, not only the one
        // that changed.
        CompoundButton.OnCheckedChangeListener switchListener = (b, isChecked) -> savePrefs(false);
        switchUseMilesInsteadKm.setOnCheckedChangeListener(switchListener);
        switchUseFahrenheitInsteadCelsius.setOnCheckedChangeListener(switchListener);
        switchUsePsiInsteadBar.setOnCheckedChangeListener(switchListener);
        switchWheelSensor.setOnCheckedChangeListener(switchListener);
        switchBluetoothDevice.setOnCheckedChangeListener(switchListener);
        // Each value change of the picker saves, so scrolling through several values saves once
        // per step.
        numberPickerController.setOnValueChangedListener((p, oldVal, newVal) -> savePrefs(false));
        numberPickerAdjustBatteryVoltage.setOnValueChangedListener((p, oldVal, newVal) -> savePrefs(false));
        // The ECU mode is not a preference: it goes only to the BLE device, and nothing happens
        // when bleService is null.
        numberPickerEcuMode.setOnValueChangedListener((p, oldVal, newVal) -> {
            if (mainActivity.bleService != null) mainActivity.bleService.setBleDeviceEcuMode(newVal);
        });
        // Text fields are saved when the keyboard's Done is pressed; an address change also
        // makes the BLE service scan for the new addresses.
        txtWheelDiameter.setOnEditorActionListener((v, actionId, event) -> savePrefs(false));
        // true makes savePrefs also ask the BLE service to rescan for the addresses; the wheel
        // diameter passes false because it changes no address.
        txtBleDeviceAddress.setOnEditorActionListener((v, actionId, event) -> savePrefs(true));
        txtTpms1Address.setOnEditorActionListener((v, actionId, event) -> savePrefs(true));
        txtTpms2Address.setOnEditorActionListener((v, actionId, event) -> savePrefs(true));
        // All three buttons share onClick, which tells them apart by identity.
        btnBleDeviceWifi.setOnClickListener(this);
        btnTpmsSetAddresses.setOnClickListener(this);
        btnBluetoothDevicesList.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume....");
        // Registered only while resumed and paired with the unregister in onPause, so broadcasts
        // sent while paused are missed; the lines below redraw the last snapshot and request fresh
        // info to make up for them.
        LocalBroadcastManager.getInstance(mainActivity).registerReceiver(DeviceInfoReceiver, DeviceInfoIntentFilter());
        updateUIwithBleDevice();
        // The replies to these requests fill the device info
        if (mainActivity.bleService != null) {
            // Takes the service's current ECU mode so the picker is right before the info reply
            // comes; setValue fires no change listener, so no command is sent back.
            numberPickerEcuMode.setValue(mainActivity.bleService.getBleDeviceEcuMode());
            mainActivity.bleService.requestBleDeviceInfo();
        }
        if (mainActivity.bluetoothService != null) mainActivity.bluetoothService.requestBluetoothDeviceInfo();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause....");
        LocalBroadcastManager.getInstance(mainActivity).unregisterReceiver(DeviceInfoReceiver);
    }

    @Override
    public void onClick(View v) {
        // BLE DEVICE - Wi-Fi update mode on/off
        if (v == btnBleDeviceWifi && mainActivity.bleService != null) {
            // statusWifi 0 means Wi-Fi is off, so the tap enables it with the typed SSID and
            // password; any other status turns it off.
            if (deviceBLE.statusWifi == 0) {
                mainActivity.bleService.setBleDeviceWifi(BleService.ENABLE_WIFI, txtBleDeviceWifiSsid.getText().toString(), txtBleDeviceWifiPassword.getText().toString());
            } else {
                mainActivity.bleService.setBleDeviceWifi(BleService.DISABLE_WIFI, "", "");
            }
            // Queued after the command, so the reply carries the new Wi-Fi status
            mainActivity.bleService.requestBleDeviceInfo();
        }
        // TPMS - saved and sent to the BLE device, which stays connected so it gets them
        if (v == btnTpmsSetAddresses) {
            // Saving first makes checkAddress normalize or revert both fields, so the texts sent
            // next are the checked addresses.
            savePrefs(false);
            if (mainActivity.bleService != null) mainActivity.bleService.setBleTpmsAddresses(txtTpms1Address.getText().toString(), txtTpms2Address.getText().toString());
        }
        // OBD2 ADAPTER - choose one of the paired devices
        if (v == btnBluetoothDevicesList && mainActivity.bluetoothService != null) {
            // Each entry is a string from the service; the entry picked is handed back unchanged
            // to setBluetoothDeviceAddress.
            List<String> devices = mainActivity.bluetoothService.requestBluetoothDevicesPaired();
            // Inflated with a null parent because the dialog supplies the container for the view.
            View dialogView = getLayoutInflater().inflate(R.layout.dialog_btdevice_list_paired_device, null);
            ListView listViewBtDevicePaired = dialogView.findViewById(R.id.listViewBtDevicePaired);
            listViewBtDevicePaired.setAdapter(new ArrayAdapter<>(context, R.layout.adapter_btdevice_item, devices));
            // show() builds and displays the dialog at once; the returned dialog is kept so the
            // item listener can dismiss it.
            AlertDialog dialog = new MaterialAlertDialogBuilder(context, R.style.AlertDialog)
                    .setTitle(R.string.Settings_BluetoothDevicePairedDevice)
                    .setView(dialogView)
                    .setNeutralButton(R.string.button_CANCEL, (di, i) -> di.cancel())
                    .show();
            // position indexes the same devices list the adapter shows.
            listViewBtDevicePaired.setOnItemClickListener((parent, item, position, id) -> {
                // The text shown and then saved is the value the service returns, not the raw list
                // entry.
                txtBluetoothDeviceAddress.setText(mainActivity.bluetoothService.setBluetoothDeviceAddress(devices.get(position)));
                savePrefs(false);
                dialog.dismiss();
            });
        }
    }

    private void restorePrefs(SharedPreferences prefs) {
        Log.d(TAG, "restorePrefs...");
        // Units are stored as the ints 0 and 1; only 1 turns a switch on.
        switchUseMilesInsteadKm.setChecked(prefs.getInt(UNITS_DISTANCE, 0) == 1);
        switchUseFahrenheitInsteadCelsius.setChecked(prefs.getInt(UNITS_TEMPERATURE, 0) == 1);
        switchUsePsiInsteadBar.setChecked(prefs.getInt(UNITS_PRESSURE, 0) == 1);
        numberPickerController.setValue(prefs.getInt(Controller.CONTROLLER_TYPE, Controller.CONTROLLER_BARBUTTONS));
        // %.0f shows the stored float rounded to a whole number, e.g. 660.4 shows as 660, and that
        // rounded text is what the next save writes back.
        txtWheelDiameter.setText(String.format(Locale.ENGLISH, "%.0f", prefs.getFloat(Controller.WHEEL_DIAMETER, Controller.DEFAULT_WHEEL_DIAMETER)));
        switchWheelSensor.setChecked(prefs.getBoolean(Controller.WHEEL_SENSOR, false));
        txtBleDeviceAddress.setText(prefs.getString(BLE_DEVICE_ADDRESS, DEFAULT_DEVICE_ADDRESS));
        // Converts the stored percent to a picker index: -5 becomes 15 and 0 becomes 20.
        numberPickerAdjustBatteryVoltage.setValue(prefs.getInt(ADJUST_VOLTAGE, 0) + ADJUST_VOLTAGE_RANGE);
        txtTpms1Address.setText(prefs.getString(TPMS1_ADDRESS, DEFAULT_TPMS1_ADDRESS));
        txtTpms2Address.setText(prefs.getString(TPMS2_ADDRESS, DEFAULT_TPMS2_ADDRESS));
        switchBluetoothDevice.setChecked(prefs.getBoolean(BT_DEVICE_STATUS, false));
        txtBluetoothDeviceAddress.setText(prefs.getString(BT_DEVICE_ADDRESS, DEFAULT_DEVICE_ADDRESS));
    }

    /**
     * Saves every control, then tells MainActivity (which passes it on to MapFragment and the
     * services). Returns false, so the keyboard still closes on Done.
     */
    private boolean savePrefs(boolean isAddressChanged) {
        Log.d(TAG, "savePrefs...");
        // Every key goes into one editor and is applied together, so readers never see a mix of
        // old and new values from one save.
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(UNITS_DISTANCE, switchUseMilesInsteadKm.isChecked() ? 1 : 0);
        edit.putInt(UNITS_TEMPERATURE, switchUseFahrenheitInsteadCelsius.isChecked() ? 1 : 0);
        edit.putInt(UNITS_PRESSURE, switchUsePsiInsteadBar.isChecked() ? 1 : 0);
        edit.putInt(Controller.CONTROLLER_TYPE, numberPickerController.getValue());
        // An empty field keeps the stored diameter
        if (!TextUtils.isEmpty(txtWheelDiameter.getText())) {
            edit.putFloat(Controller.WHEEL_DIAMETER, Float.parseFloat(txtWheelDiameter.getText().toString()));
        }
        edit.putBoolean(Controller.WHEEL_SENSOR, switchWheelSensor.isChecked());
        edit.putString(BLE_DEVICE_ADDRESS, checkAddress(txtBleDeviceAddress, BLE_DEVICE_ADDRESS, DEFAULT_DEVICE_ADDRESS));
        // Converts the picker index back to a percent: index 15 saves -5.
        edit.putInt(ADJUST_VOLTAGE, numberPickerAdjustBatteryVoltage.getValue() - ADJUST_VOLTAGE_RANGE);
        edit.putString(TPMS1_ADDRESS, checkAddress(txtTpms1Address, TPMS1_ADDRESS, DEFAULT_TPMS1_ADDRESS));
        edit.putString(TPMS2_ADDRESS, checkAddress(txtTpms2Address, TPMS2_ADDRESS, DEFAULT_TPMS2_ADDRESS));
        edit.putBoolean(BT_DEVICE_STATUS, switchBluetoothDevice.isChecked());
        // Unlike the BLE and TPMS fields this text is written as shown; in this class it only
        // changes through restorePrefs and the paired-device dialog.
        edit.putString(BT_DEVICE_ADDRESS, txtBluetoothDeviceAddress.getText().toString());
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the listener below already reads the new values.
        edit.apply();

        // Called on every save, even when nothing changed, such as Done pressed on untouched text.
        onPrefsChangedListener.OnPrefsChanged();
        // BleService.OnPrefsChangedBleDeviceAddress scans for the addresses OnPrefsChanged loaded
        if (isAddressChanged && mainActivity.bleService != null) {
            mainActivity.bleService.OnPrefsChangedBleDeviceAddress();
        }
        return false;
    }

    /**
     * Returns the field's address in upper case, or the stored one (shown again) when the field
     * holds no valid Bluetooth address.
     */
    private String checkAddress(EditText txtAddress, String key, String defaultAddress) {
        // Example: " 12:34:56:ab:cd:ef " becomes "12:34:56:AB:CD:EF"; checkBluetoothAddress
        // accepts only upper-case hex pairs separated by colons, hence the trim and the
        // upper-casing.
        String address = txtAddress.getText().toString().trim().toUpperCase(Locale.ENGLISH);
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            // Invalid text falls back to the last saved value, or to the default when nothing is
            // saved, so the readers get the previous address instead of the typed text.
            address = prefs.getString(key, defaultAddress);
        }
        // Writing the value back shows what was actually saved; setText fires no editor action, so
        // this does not start another save.
        txtAddress.setText(address);
        return address;
    }

    private void updateUIwithBleDevice() {
        // Info, ECU mode and Wi-Fi show only while the device is connected (status 2)
        layoutBleDeviceInfo.setVisibility(deviceBLE.status == 2 ? View.VISIBLE : View.GONE);
        // Values go through %s and %d, so a null string field such as the serial number shows as
        // the text null.
        txtBleDeviceInfo.setText(String.format(Locale.ENGLISH, "%s (%s)\nS/N: %s\nRSSI: %d dBm",
                deviceBLE.name, deviceBLE.address, deviceBLE.serialNo, deviceBLE.rssi));
        String firmware = String.format(Locale.ENGLISH, "%s: SW %s / HW %s",
                getString(R.string.Settings_BleDeviceFirmware), deviceBLE.verSW, deviceBLE.verHW);
        // Wi-Fi connected: the device waits for its firmware update at this address
        if (deviceBLE.statusWifi == 2) {
            firmware += String.format("\n%s: %s", getString(R.string.Settings_BleDeviceUpdate), deviceBLE.wifiAddressIp);
        }
        txtBleDeviceInfoFirmware.setText(firmware);
        // The label follows statusWifi the same way onClick does: 0 offers connect, any other
        // status offers disconnect.
        btnBleDeviceWifi.setText(deviceBLE.statusWifi == 0 ? R.string.Settings_BleDeviceWifiConnect : R.string.Settings_BleDeviceWifiDisConnect);
        // setValue fires no change listener, so redrawing does not send the mode back to the
        // device.
        numberPickerEcuMode.setValue(deviceBLE.ecuMode);
    }

    /**
     * Any status other than 2 clears the text.
     */
    private void updateUIwithBluetoothDevice(DeviceBT deviceBT) {
        // Name, ELM327 product and OBD protocol once the adapter is connected (status 2)
        txtBluetoothDeviceInfo.setText(deviceBT.status == 2 ? String.format("%s\n%s\n%s", deviceBT.name, deviceBT.product, deviceBT.obdProtocol) : "");
    }

    /**
     * LocalBroadcastManager delivers on the main thread, so runOnUiThread runs each update right
     * away.
     */
    private final BroadcastReceiver DeviceInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any action other than the OBD2 one is taken as a BLE snapshot; the filter lets only
            // three actions through.
            if (BluetoothService.ACTION_BT_DEVICE_INFO.equals(intent.getAction())) {
                DeviceBT deviceBT = intent.getParcelableExtra(BluetoothService.INTENT_BT_DEVICE_INFO);
                mainActivity.runOnUiThread(() -> updateUIwithBluetoothDevice(deviceBT));
            } else {
                // ACTION_BLE_DEVICE_INFO and ACTION_BLE_DEVICE_RSSI both carry the whole DeviceBLE
                deviceBLE = intent.getParcelableExtra(BleService.INTENT_BLE_DEVICE_INFO);
                // The snapshot replaces deviceBLE completely, so the Wi-Fi button and the ECU
                // picker follow the latest broadcast.
                mainActivity.runOnUiThread(SettingsFragment.this::updateUIwithBleDevice);
            }
        }
    };

    /**
     * Built again on each onResume; its three actions are the ones onReceive tells apart.
     */
    private static IntentFilter DeviceInfoIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BleService.ACTION_BLE_DEVICE_INFO);
        intentFilter.addAction(BleService.ACTION_BLE_DEVICE_RSSI);
        intentFilter.addAction(BluetoothService.ACTION_BT_DEVICE_INFO);
        return intentFilter;
    }
}
