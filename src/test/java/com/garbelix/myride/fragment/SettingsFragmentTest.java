package com.garbelix.myride.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.garbelix.myride.R;
import com.garbelix.myride.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import standin.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    private static final String DEVICE = "24:0A:C4:00:00:01";
    private static final String BASE_UUID = "-c06f-43cc-81eb-80c89b638e0b";

    private MainActivity activity;
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    private void start() {
        prefs.edit().putInt("ACTIVE_PAGE", MainActivity.PAGE_SETTINGS).putString("BLE_DEVICE_ADDRESS", DEVICE).commit();
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        activity = AppHost.launch(AppHost.launcherIntent()).get();
    }

    private <T extends View> T view(int id) {
        return activity.settingsFragment.requireView().findViewById(id);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idle(Object service, String handler) {
        shadowOf(((Handler) ReflectionHelpers.getField(service, handler)).getLooper()).idle();
        idle();
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    @Test
    public void milesSwitchIsSavedAsAnIntAndReachesTheStatusBarAndTheMap() {
        start();
        Location fix = new Location("gps");
        fix.setAccuracy(4);
        fix.setAltitude(100);
        AppHost.locationService.onLocationChanged(fix);
        idle(AppHost.locationService, "handlerLocation");
        TextView accuracy = activity.findViewById(R.id.txtLocationAccuracy);
        assertEquals("4.0m", accuracy.getText().toString());

        view(R.id.switchSettings_UseMilesInsteadKm).performClick();
        idle();

        assertEquals(1, prefs.getInt("UNITS_DISTANCE", 0));
        assertEquals("13.1ft", accuracy.getText().toString());
        assertEquals("328", ((TextView) activity.mapFragment.requireView().findViewById(R.id.txtGpsAltitude)).getText().toString());
    }

    @Test
    public void tpmsAddressIsSavedOnDoneAndScannedForAndAMalformedOneIsRefused() {
        start();
        EditText tpms1 = view(R.id.txtSettings_Tpms1Address);
        tpms1.setText("80:ea:ca:12:34:56");
        tpms1.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle(AppHost.bleService, "handlerBLE");
        assertEquals("80:EA:CA:12:34:56", prefs.getString("TPMS1_ADDRESS", null));
        assertTrue(scannedAddresses().contains("80:EA:CA:12:34:56"));

        tpms1.setText("80:EA:CA:12:34");
        tpms1.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        assertEquals("80:EA:CA:12:34:56", tpms1.getText().toString());
        assertEquals("80:EA:CA:12:34:56", prefs.getString("TPMS1_ADDRESS", null));
    }

    private String scannedAddresses() {
        BluetoothAdapter adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
        StringBuilder addresses = new StringBuilder();
        for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(adapter.getBluetoothLeScanner()).getActiveScans())
            addresses.append(scan.scanFilters());
        return addresses.toString();
    }

    @Test
    public void commandsAndDeviceInfoReachTheConnectedBleDevice() {
        start();
        BluetoothGatt gatt = connectDevice();
        assertEquals(View.VISIBLE, view(R.id.layoutBleDeviceInfo).getVisibility());
        assertTrue(text(R.id.txtSettings_BleDeviceInfo).startsWith("Roadster (" + DEVICE + ")"));
        assertTrue(text(R.id.txtSettings_BleDeviceInfoFirmware).contains("SW 1.4"));

        NumberPicker ecuMode = view(R.id.numberPicker_txtSettings_BleDeviceEcuMode);
        shadowOf(ecuMode).getOnValueChangeListener().onValueChange(ecuMode, 0, 3);
        idle(AppHost.bleService, "handlerBLE");
        assertArrayEquals("3".getBytes(), characteristic(gatt, "d7").getValue());

        ((EditText) view(R.id.txtSettings_BleDeviceWifiSsid)).setText("garage");
        view(R.id.btnSettings_BleDeviceWifi).performClick();
        idle(AppHost.bleService, "handlerBLE");
        assertArrayEquals(new byte[]{11, '1'}, characteristic(gatt, "d2").getValue());
        assertEquals(activity.getString(R.string.Settings_BleDeviceWifiDisConnect), text(R.id.btnSettings_BleDeviceWifi));

        view(R.id.btnSettings_TpmsBtnSetAddresses).performClick();
        idle(AppHost.bleService, "handlerBLE");
        assertArrayEquals(("\u0002" + "81:EA:CA:00:00:00").getBytes(), characteristic(gatt, "d2").getValue());

        // The device leaves, so BleService's shared state is idle again for the next test.
        shadowOf(gatt).notifyDisconnection(DEVICE);
        idle(AppHost.bleService, "handlerBLE");
        assertEquals(View.GONE, view(R.id.layoutBleDeviceInfo).getVisibility());
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGatt gatt, String id) {
        return gatt.getService(UUID.fromString("9a7850d0" + BASE_UUID)).getCharacteristic(UUID.fromString("9a7850" + id + BASE_UUID));
    }

    /** Plays the BLE device: advertises at the stored address, accepts the connection and offers its service. */
    private BluetoothGatt connectDevice() {
        BluetoothAdapter adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(DEVICE);
        for (ScanCallback scan : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -60, 0));
        idle(AppHost.bleService, "handlerBLE");
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(UUID.fromString("9a7850d0" + BASE_UUID), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (String id : new String[]{"d1", "d2", "d3", "d4", "d5", "d6", "d7"}) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString("9a7850" + id + BASE_UUID),
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
            c.setValue(id.equals("d3") ? "1.4" : "0");
            service.addCharacteristic(c);
        }
        BluetoothGattService access = new BluetoothGattService(UUID.fromString("00001800-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic name = new BluetoothGattCharacteristic(UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_READ, 0);
        name.setValue("Roadster");
        access.addCharacteristic(name);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).addDiscoverableService(access);
        shadowOf(gatt).notifyConnection(DEVICE);
        idle(AppHost.bleService, "handlerBLE");
        return gatt;
    }

    @Test
    public void pairedAdapterChoiceAndObd2SwitchReachBluetoothService() throws Exception {
        BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        BluetoothDevice elm327 = adapter.getRemoteDevice("00:1D:A5:68:98:8B");
        shadowOf(elm327).setName("OBDII");
        shadowOf(adapter).setBondedDevices(Collections.singleton(elm327));
        // The host's RFCOMM socket does not know its device; on Android it does.
        BluetoothSocket socket = elm327.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));
        ReflectionHelpers.setField(socket, "mDevice", elm327);
        start();
        view(R.id.btnSettings_BluetoothDevicesList).performClick();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listViewBtDevicePaired);
        shadowOf(list).performItemClick(0);
        idle();
        assertEquals("00:1D:A5:68:98:8B", text(R.id.txtSettings_BluetoothDeviceAddress));
        assertEquals("00:1D:A5:68:98:8B", prefs.getString("BT_DEVICE_ADDRESS", null));

        view(R.id.switchSettings_BluetoothDevice).performClick();
        await(() -> text(R.id.txtSettings_BluetoothDeviceInfo).startsWith("OBDII"));

        // The adapter leaves and OBD2 is switched off, so BluetoothService stays idle for the next test.
        shadowOf(socket).getInputStreamFeeder().close();
        await(() -> text(R.id.txtSettings_BluetoothDeviceInfo).isEmpty());
        view(R.id.switchSettings_BluetoothDevice).performClick();
        idle(AppHost.bluetoothService, "handlerBT");
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
