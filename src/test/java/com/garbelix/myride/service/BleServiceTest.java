package com.garbelix.myride.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.garbelix.myride.R;
import com.garbelix.myride.activity.MainActivity;
import com.garbelix.myride.model.DeviceBLE;
import com.garbelix.myride.model.DeviceBT;
import com.garbelix.myride.model.DeviceData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import standin.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class BleServiceTest {
    private static final String ADDR = "AA:BB:CC:DD:EE:01";
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final List<Intent> got = new ArrayList<>();
    private final List<String> written = new ArrayList<>();
    private BluetoothAdapter adapter;
    private BluetoothDevice device;
    private BluetoothGattCharacteristic data, control;
    private Looper ble;

    private static UUID uuid(String s) {
        return UUID.fromString(s.length() == 1 ? "9a7850d" + s + "-c06f-43cc-81eb-80c89b638e0b" : "0000" + s + "-0000-1000-8000-00805f9b34fb");
    }

    // Records what the app writes to the device
    private BluetoothGattCharacteristic chr(BluetoothGattService s, String id, int props, String value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(id), props, 0) {
            @Override
            public boolean setValue(byte[] v) {
                written.add(id + ":" + new String(v));
                return super.setValue(v);
            }
        };
        if ((props & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0)
            c.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
        if (value != null) c.setValue(value);
        s.addCharacteristic(c);
        return c;
    }

    @Before
    public void device() {
        // A new app process: drop the statics the previous test's app left (receivers, device state)
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ((DeviceBLE) ReflectionHelpers.getStaticField(BleService.class, "deviceBLE")).resetData();
        ((DeviceBT) ReflectionHelpers.getStaticField(BleService.class, "deviceBT")).status = 0;
        ((DeviceData) ReflectionHelpers.getStaticField(BleService.class, "deviceData")).checkMillis = false;
        prefs.edit().putString("BLE_DEVICE_ADDRESS", ADDR).putInt("ADJUST_VOLTAGE", 10).commit();
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        device = adapter.getRemoteDevice(ADDR);
        int n = BluetoothGattCharacteristic.PROPERTY_NOTIFY, r = BluetoothGattCharacteristic.PROPERTY_READ, w = BluetoothGattCharacteristic.PROPERTY_WRITE;
        BluetoothGattService svc = new BluetoothGattService(uuid("0"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattService ga = new BluetoothGattService(uuid("1800"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        data = chr(svc, "1", n, null);
        control = chr(svc, "2", n | w, null);
        BluetoothGattCharacteristic ip = chr(svc, "6", n, null);
        chr(svc, "3", r, "1.2.3");
        chr(svc, "4", r, "H2");
        chr(svc, "5", r, "SN42");
        chr(svc, "7", r | w, " 2 ");
        chr(ga, "2a00", r, "MyECU");
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            shadowOf(gatt).addDiscoverableService(svc);
            shadowOf(gatt).addDiscoverableService(ga);
            for (BluetoothGattCharacteristic c : new BluetoothGattCharacteristic[]{data, control, ip})
                shadowOf(gatt).allowCharacteristicNotification(c);
            shadowOf(gatt).setRssi(-61);
            shadowOf(gatt).notifyConnection(ADDR);
        });
        IntentFilter f = new IntentFilter(BleService.ACTION_BLE_DEVICE_INFO);
        f.addAction(BleService.ACTION_BLE_DEVICE_DATA);
        f.addAction(BleService.ACTION_BLE_DEVICE_RSSI);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                got.add(i);
            }
        }, f);
    }

    private MainActivity launch(boolean bluetoothOn) {
        shadowOf(adapter).setEnabled(bluetoothOn);
        MainActivity a = AppHost.launch(AppHost.launcherIntent()).get();
        ble = ((Handler) ReflectionHelpers.getField(AppHost.bleService, "handlerBLE")).getLooper();
        settle();
        return a;
    }

    private void settle() {
        for (int i = 0; i < 10; i++) {
            shadowOf(ble).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void scan(BluetoothDevice d, byte[] advertisement) {
        ScanResult result = new ScanResult(d, ScanRecord.parseFromBytes(advertisement), -50, 0);
        for (ScanCallback cb : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) cb.onScanResult(1, result);
        settle();
    }

    private BluetoothGatt connect() {
        scan(device, new byte[]{2, 1, 6});
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        return gatts.get(gatts.size() - 1);
    }

    private void send(BluetoothGatt gatt, BluetoothGattCharacteristic c, int... value) {
        byte[] bytes = new byte[value.length];
        for (int i = 0; i < value.length; i++) bytes[i] = (byte) value[i];
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c, bytes);
        settle();
    }

    private <T> T last(String action, String extra) {
        for (int i = got.size() - 1; i >= 0; i--)
            if (got.get(i).getAction().equals(action)) return got.get(i).getParcelableExtra(extra);
        return null;
    }

    private DeviceBLE info() {
        return last(BleService.ACTION_BLE_DEVICE_INFO, BleService.INTENT_BLE_DEVICE_INFO);
    }

    private DeviceData data() {
        return last(BleService.ACTION_BLE_DEVICE_DATA, BleService.INTENT_BLE_DEVICE_DATA);
    }

    private void gps(float kmh) {
        Location l = new Location("gps");
        l.setSpeed(kmh / 3.6f);
        l.setAccuracy(3);
        AppHost.locationService.onLocationChanged(l);
        shadowOf(((Handler) ReflectionHelpers.getField(AppHost.locationService, "handlerLocation")).getLooper()).idle();
        settle();
    }

    @Test
    public void connectsReadsTheDeviceShowsItsDataAndReconnectsAfterADrop() {
        MainActivity a = launch(true);
        BluetoothGatt gatt = connect();
        DeviceBLE info = info();
        assertEquals(2, info.status);
        assertEquals("MyECU 1.2.3 H2 SN42 2", info.name + " " + info.verSW + " " + info.verHW + " " + info.serialNo + " " + info.ecuMode);
        assertEquals(View.VISIBLE, a.findViewById(R.id.iconBLE).getVisibility());

        send(gatt, data, 0, 60, 3, 0x1A, 0xF8, 130, 126, 1, 65);
        assertEquals(60, data().speed);
        assertEquals(View.VISIBLE, a.findViewById(R.id.iconEngineFaults).getVisibility());
        assertEquals("25" + a.getString(R.string.Temperature_Celsius), ((TextView) a.findViewById(R.id.txtTempertature)).getText().toString());

        // RSSI is polled while connected
        shadowOf(ble).idleFor(Duration.ofSeconds(3));
        settle();
        assertEquals(-61, ((DeviceBLE) last(BleService.ACTION_BLE_DEVICE_RSSI, BleService.INTENT_BLE_DEVICE_INFO)).rssi);

        // A drop resets the readings but keeps the trips; the next scan result reconnects
        a.bleService.setTrip(0, 12.5f);
        shadowOf(gatt).notifyDisconnection(ADDR);
        settle();
        assertEquals(0, info().status);
        assertEquals(View.GONE, a.findViewById(R.id.iconBLE).getVisibility());
        assertEquals(0, data().speed);
        assertEquals(-40, data().tempC);
        assertEquals(12.5f, data().trip1, 0);
        connect();
        assertEquals(2, info().status);
    }

    @Test
    public void bluetoothTurnedOnScansAgainAndAFailedConnectionIsShown() {
        MainActivity a = launch(false);
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());

        shadowOf(adapter).setEnabled(true);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        settle();
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().size());

        shadowOf(device).setGattConnectionInterceptor(gatt -> { });
        connect();
        shadowOf(device).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
        settle();
        assertEquals(a.getString(R.string.GarbeLix_connection_failed), ShadowToast.getTextOfLatestToast());
        // status 3 falls back to idle, so the next scan result tries again
        connect();
        assertEquals(2, shadowOf(device).getBluetoothGatts().size());
    }

    @Test
    public void dataPacketRules() {
        launch(true);
        BluetoothGatt gatt = connect();
        // big-endian speed and rpm, bytes above 127, +40 temperature offsets, voltage in tenths plus ADJUST_VOLTAGE 10 %
        send(gatt, data, 1, 44, 5, 0xFF, 0xFF, 0, 200, 255, 65);
        DeviceData d = data();
        assertEquals("300 5 65535 -40 255 25", d.speed + " " + d.gear + " " + d.rpm + " " + d.ect + " " + d.engineFaults + " " + d.tempC);
        assertEquals(22.0f, d.voltage, 0.001f);
        // without byte 8 the air temperature is kept; a short packet changes nothing
        send(gatt, data, 0, 10, 1, 0, 0, 50, 120, 0);
        send(gatt, data, 0, 99, 2);
        d = data();
        assertEquals("10 10 25", d.speed + " " + d.ect + " " + d.tempC);
        assertEquals(13.2f, d.voltage, 0.001f);
    }

    @Test
    public void deviceCommandsFromTheSettingsPage() {
        prefs.edit().putInt("ACTIVE_PAGE", MainActivity.PAGE_SETTINGS).commit();
        MainActivity a = launch(true);
        BluetoothGatt gatt = connect();
        written.clear();
        View page = a.settingsFragment.getView();
        ((TextView) page.findViewById(R.id.txtSettings_BleDeviceWifiSsid)).setText("home");
        ((TextView) page.findViewById(R.id.txtSettings_BleDeviceWifiPassword)).setText("secret");
        page.findViewById(R.id.btnSettings_BleDeviceWifi).performClick();
        settle();
        send(gatt, control, "WiFi connected\0".chars().toArray());
        assertEquals(2, info().statusWifi);
        page.findViewById(R.id.btnSettings_BleDeviceWifi).performClick();
        ((TextView) page.findViewById(R.id.txtSettings_Tpms1Address)).setText("80:ea:ca:00:00:01");
        page.findViewById(R.id.btnSettings_TpmsBtnSetAddresses).performClick();
        a.bleService.setBleDeviceEcuMode(3);
        settle();
        assertArrayEquals(new String[]{"2:\fhome", "2:\rsecret", "2:\u000b1", "2:\n1", "2:\u000b0",
                "2:\u000180:EA:CA:00:00:01", "2:\u000281:EA:CA:00:00:00", "7:3"}, written.toArray());
        assertEquals(3, a.bleService.getBleDeviceEcuMode());
    }

    @Test
    public void tpmsCapsShowTheirPressure() {
        MainActivity a = launch(true);
        // manufacturer data: company, sensor address, 250000 Pa, 25.00 °C, battery 77 %, alarm
        scan(adapter.getRemoteDevice("80:EA:CA:00:00:00"), new byte[]{2, 1, 6, 19, -1, 0, 1, 1, 2, 3, 4, 5, 6,
                -0x70, -0x30, 3, 0, -0x3C, 9, 0, 0, 77, 0});
        assertEquals("2.5", ((TextView) a.findViewById(R.id.txtTpms1)).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.iconTpms).getVisibility());
    }

    @Test
    public void tripsCountTheRideFromGpsAndAreSaved() throws InterruptedException {
        MainActivity a = launch(true);
        a.bleService.setTrip(2, 20);
        gps(100);
        Thread.sleep(5);
        gps(100);
        DeviceData d = data();
        float km = 100 * d.timeElapsedMillis / 3600000f;
        assertTrue(km > 0);
        assertEquals(km, d.trip1, 1e-6f);
        assertEquals(km, d.trip2, 1e-6f);
        assertEquals(20 - km, d.tripFuelRange, 1e-5f);
        assertEquals(d.trip2, prefs.getFloat("TRIP2", -1), 0);
    }

    @Test
    public void tripRules() throws InterruptedException {
        MainActivity a = launch(true);
        BleService s = a.bleService;
        s.setTrip(0, 10);
        s.setTrip(1, 3);
        s.setTrip(2, 0.0001f);
        s.adjustTrips(-5);
        settle();
        assertEquals("5.0 0.0 1.0E-4", data().trip1 + " " + data().trip2 + " " + data().tripFuelRange);
        // GPS is the source; the wheel sensor only when chosen; the fuel range stops at 0
        gps(100);
        Thread.sleep(10);
        gps(100);
        s.speedFromWheelSensor(50);
        assertEquals(100, data().speed);
        assertEquals(0, data().tripFuelRange, 0);
        prefs.edit().putBoolean("WHEEL_SENSOR", true).commit();
        s.OnPrefsChanged();
        s.speedFromWheelSensor(50);
        gps(80);
        assertEquals(50, data().speed);
        // a connected BLE device is the only source then
        BluetoothGatt gatt = connect();
        send(gatt, data, 0, 30, 1, 0, 0, 0, 0, 0);
        s.speedFromWheelSensor(70);
        gps(90);
        assertEquals(30, data().speed);
    }
}
