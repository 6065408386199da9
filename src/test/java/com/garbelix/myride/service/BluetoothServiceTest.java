/*
 * Runs the app from start-up against a simulated ELM327-style OBD adapter on a Robolectric
 * Bluetooth socket. The helper command collects what the app writes to the socket while pumping
 * the main and service loopers. The helper reply answers each command with an echo, the response
 * and the '>' prompt. The single test checks the set-up commands, the order of the polling cycle,
 * the values decoded and broadcast locally, the hand-over of OBD speed to the BLE data and the
 * settings switch turning the link off and on. plug must set socket, and the app must be launched
 * and bt set, before either helper runs.
 */
package com.garbelix.myride.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.garbelix.myride.R;
import com.garbelix.myride.activity.MainActivity;
import com.garbelix.myride.model.DeviceBLE;
import com.garbelix.myride.model.DeviceBT;
import com.garbelix.myride.model.DeviceData;
import com.psp.bluetoothlibrary.Connection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import standin.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class BluetoothServiceTest {
    /**
     * Address saved in the preferences and used for the bonded device, so the app finds the
     * adapter it is set to connect to.
     */
    private static final String ADDR = "00:11:22:33:44:55";
    /**
     * Latest DeviceData per broadcast action; each broadcast overwrites the entry for its action.
     */
    private final Map<String, DeviceData> data = new HashMap<>();
    /**
     * Shadow of the socket the app will connect through; replaced by plug before each new
     * connection.
     */
    private ShadowBluetoothSocket socket;
    /**
     * The service's handler looper; command advances its clock so the service's scheduled polling
     * runs.
     */
    private Looper bt;

    // Waits for the next command the app sends to the adapter
    private String command() throws Exception {
        // Bytes are read as single chars, which is enough for the ASCII commands the app sends.
        StringBuilder sent = new StringBuilder();
        InputStream sink = socket.getOutputStreamSink();
        // At most 200 rounds, stopping once a carriage return ends a command; if nothing arrives,
        // an empty string comes back, which the last connection check relies on.
        for (int i = 0; i < 200 && sent.indexOf("\r") < 0; i++) {
            while (sink.available() > 0) sent.append((char) sink.read());
            shadowOf(Looper.getMainLooper()).idle();
            // Each round moves the service's clock on by 100 ms, so delayed sends come due, and
            // the sleep lets the socket threads run.
            shadowOf(bt).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        return sent.toString().replace("\r", "");
    }

    // The adapter echoes the command, answers and prompts with '>'
    private String reply(String answer) throws Exception {
        String command = command();
        // For ATD this writes "ATD\rOK\r\r>": echo, answer, blank line, then the prompt that tells
        // the app the adapter is ready.
        socket.getInputStreamFeeder().write((command + "\r" + answer + "\r\r>").getBytes());
        return command;
    }

    // A new adapter socket for the next connect: a closed one cannot connect again
    private void plug(BluetoothDevice device) throws Exception {
        ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", null);
        BluetoothSocket s = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));
        // Makes getRemoteDevice on the socket return this device.
        ReflectionHelpers.setField(s, "mDevice", device);
        socket = shadowOf(s);
    }

    @Test
    public void obdAdapterIsQueriedInTurnAndEachReplyDecoded() throws Exception {
        // A new app process: no receivers or device state left from the previous test's app
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ((DeviceBT) ReflectionHelpers.getStaticField(BluetoothService.class, "deviceBT")).resetData();
        ((DeviceBLE) ReflectionHelpers.getStaticField(BleService.class, "deviceBLE")).resetData();
        Context app = RuntimeEnvironment.getApplication();
        // commit writes at once, so the service reads OBD2 as on, with this address, when the app
        // starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("BT_DEVICE_STATUS", true).putString("BT_DEVICE_ADDRESS", ADDR).commit();
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(ADDR);
        // The adapter must be on and the device bonded for the app to reach it by address.
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        plug(device);
        IntentFilter f = new IntentFilter(BluetoothService.ACTION_BT_DEVICE_DATA);
        f.addAction(BleService.ACTION_BLE_DEVICE_DATA);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                // BLE and Bluetooth broadcasts carry their DeviceData under different extra keys,
                // picked here by the action name.
                data.put(i.getAction(), i.getParcelableExtra(i.getAction().contains("BLE") ? BleService.INTENT_BLE_DEVICE_DATA : BluetoothService.INTENT_BT_DEVICE_DATA));
            }
        }, f);
        // Grants the permissions, creates the three services with their binders and runs
        // MainActivity to resumed.
        MainActivity a = AppHost.launch(AppHost.launcherIntent()).get();
        // Read only after launch, since the service's handler exists only once the service is
        // created.
        bt = ((Handler) ReflectionHelpers.getField(AppHost.bluetoothService, "handlerBT")).getLooper();

        assertEquals("ATD", reply("OK"));
        assertEquals("ATI", reply("ELM327 v1.5"));
        assertEquals("ATDP", reply("AUTO, ISO 15765-4 (CAN 11/500)"));
        // The Bluetooth icon shows once the ATDP reply completes set-up.
        assertEquals(View.VISIBLE, a.findViewById(R.id.iconBT).getVisibility());
        String[] commands = {"010D", "010C", "0105", "ATRV"};
        // Second cycle decodes to 0x50 = 80 km/h, 0x0FA0 / 4 = 1000 rpm and 0x64 - 40 = 60 °C
        // coolant, the values checked below.
        for (String[] cycle : new String[][]{{"41 0D 3C", "41 0C 1A F8", "41 05 7B", "12.6V"}, {"41 0D 50", "41 0C 0F A0", "41 05 64", "13.1V"}})
            for (int i = 0; i < commands.length; i++) assertEquals(commands[i], reply(cycle[i]));
        // an error reply keeps the last value and the turn goes on
        assertEquals("010D", reply("NO DATA"));
        // After the failed speed query the app still moves on to rpm.
        assertEquals("010C", command());

        DeviceData d = data.get(BluetoothService.ACTION_BT_DEVICE_DATA);
        // Speed is 80 from the second cycle, not from the NO DATA reply.
        assertEquals("80 1000 60", d.speed + " " + d.rpm + " " + d.ect);
        assertEquals(13.1f, d.voltage, 0.001f);
        // with no BLE device the OBD speed drives the trips
        shadowOf(((Handler) ReflectionHelpers.getField(AppHost.bleService, "handlerBLE")).getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(80, data.get(BleService.ACTION_BLE_DEVICE_DATA).speed);

        // OBD2 switched off on the settings page: the adapter is no longer shown as connected
        a.findViewById(R.id.fabMenu).performClick();
        a.findViewById(R.id.fabMenu_Settings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View obd2 = a.settingsFragment.requireView().findViewById(R.id.switchSettings_BluetoothDevice);
        obd2.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, a.findViewById(R.id.iconBT).getVisibility());

        // switched on again: the adapter is set up anew and its turn starts again at the speed
        plug(device);
        obd2.performClick();
        assertEquals("ATD", reply("OK"));
        assertEquals("ATI", reply("ELM327 v1.5"));
        assertEquals("ATDP", reply("AUTO, ISO 15765-4 (CAN 11/500)"));
        // 0x28 decodes to 40 km/h, checked below.
        assertEquals("010D", reply("41 0D 28"));
        assertEquals("010C", command());
        assertEquals(40, data.get(BluetoothService.ACTION_BT_DEVICE_DATA).speed);

        // the link drops as OBD2 is switched off: the adapter is not connected again
        Connection link = ReflectionHelpers.getField(AppHost.bluetoothService, "connection");
        // Closing the feeder ends the app's input stream, which drops the link.
        socket.getInputStreamFeeder().close();
        // Waits up to 500 × 10 ms for the connection to report the drop before the switch is
        // turned off.
        for (int i = 0; i < 500 && link.isConnected(); i++) Thread.sleep(10);
        plug(device);
        obd2.performClick();
        // Empty means no command reached the new socket in 200 rounds of command.
        assertEquals("", command());

        // the service ends, and so does its thread
        Thread thread = bt.getThread();
        AppHost.bluetoothService.onDestroy();
        thread.join(5000);
        assertFalse(thread.isAlive());
    }
}
