/*
 * Robolectric tests that drive MainActivity through what a user or the system would send. They
 * launch with preset preferences, press keys from a synthetic input device, send local broadcasts
 * carrying the model Parcelables, feed location fixes to the location service and answer
 * permission requests. After each action the tests run the main looper with idle, and the BLE or
 * location service's own looper with idleBle or idleLocation, so posted work is done before the
 * assertions. Preferences are written with commit before a launch so the activity reads them at
 * startup.
 */
package com.garbelix.myride.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.garbelix.myride.R;
import com.garbelix.myride.model.DeviceBLE;
import com.garbelix.myride.model.DeviceBT;
import com.garbelix.myride.model.DeviceData;
import com.garbelix.myride.model.TpmsBLE;
import com.garbelix.myride.service.BleService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Every controller key event in these tests carries this device id. An event from another
     * device, such as the virtual keyboard, must not act.
     */
    private static final int CONTROLLER_DEVICE_ID = 7;
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startShowsNinePagesTheMapAndTheLastPage() {
        // commit is synchronous, so the saved page is already stored when the activity restores
        // it.
        prefs().putInt("ACTIVE_PAGE", MainActivity.PAGE_SPEEDO).commit();
        MainActivity activity = AppHost.launch(AppHost.launcherIntent()).get();

        ViewPager2 pager = activity.findViewById(R.id.ViewPager2);
        assertEquals(MainActivity.PAGE_ITEM_SIZE, pager.getAdapter().getItemCount());
        assertEquals(MainActivity.PAGE_SPEEDO, pager.getCurrentItem());
        // The map fragment lives in its own container outside the pager, and it must already have
        // its view once the launch returns.
        assertSame(activity.mapFragment, activity.getSupportFragmentManager().findFragmentById(R.id.containerViewMapFragment));
        assertNotNull(activity.mapFragment.getView());
    }

    @Test
    public void fabMenuSwitchesThePageShowsItsTitleAndOpensItsSideMenu() {
        MainActivity a = launch();
        a.findViewById(R.id.fabMenu).performClick();
        // The fab menu animates, so the looper is moved on 500 ms before visibility is checked.
        // The entry for the page on show is hidden and the others are visible.
        idle(500);
        assertEquals(View.VISIBLE, a.findViewById(R.id.fabMenu_Speedo).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.fabMenu_Dashboard).getVisibility());

        a.findViewById(R.id.fabMenu_Speedo).performClick();
        idle(500);
        TextView title = a.findViewById(R.id.txtTabMenuTitle);
        assertEquals(MainActivity.PAGE_SPEEDO, ((ViewPager2) a.findViewById(R.id.ViewPager2)).getCurrentItem());
        // Leaving the map page hides the map card. The page title appears, then hides itself after
        // a few seconds, which the check after idle(3000) confirms.
        assertEquals(View.GONE, a.findViewById(R.id.cardViewMap).getVisibility());
        assertEquals(a.getString(R.string.pageSpeedo), title.getText().toString());
        assertEquals(View.VISIBLE, title.getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.fabMenu_Speedo).getVisibility());

        a.findViewById(R.id.fabMenu_SideMenu).performClick();
        idle(500);
        // The side-menu button opens the menu of the fragment on show, here the speedo.
        assertTrue(a.speedoFragment.isMenuOpen());
        idle(3000);
        assertEquals(View.GONE, title.getVisibility());
    }

    @Test
    public void controllerComboKeyOpensTheSpeedoMenu() {
        prefs().putInt("ACTIVE_PAGE", MainActivity.PAGE_SPEEDO).commit();
        MainActivity a = launch();
        // dispatchKeyEvent returns false even though the F4 press opened the menu, so the return
        // value alone does not show whether a key acted.
        assertFalse(key(a, KeyEvent.KEYCODE_F4));
        assertTrue(a.speedoFragment.isMenuOpen());
    }

    @Test
    public void onlyKeyDownsOfRealDevicesReachTheController() {
        prefs().putInt("ACTIVE_PAGE", MainActivity.PAGE_SPEEDO).commit();
        MainActivity a = launch();
        // A key down from the virtual keyboard and a key up from the controller are both ignored.
        // Only ACTION_DOWN events from a real input device act.
        key(a, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F4, KeyCharacterMap.VIRTUAL_KEYBOARD);
        assertFalse(a.speedoFragment.isMenuOpen());
        key(a, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_F4, CONTROLLER_DEVICE_ID);
        assertFalse(a.speedoFragment.isMenuOpen());
    }

    @Test
    public void arrowKeysStepPagesPerControllerTypeAndWrapAround() {
        prefs().putInt("ACTIVE_PAGE", MainActivity.PAGE_QUIT).commit();
        MainActivity a = launch();
        ViewPager2 pager = a.findViewById(R.id.ViewPager2);
        // BarButtons: down steps forward in landscape and wraps from the last page to the first
        assertFalse(key(a, KeyEvent.KEYCODE_F8));
        assertEquals(MainActivity.PAGE_DASHBOARD, pager.getCurrentItem());
        // changeTab(-1) steps back and wraps around: from PAGE_DASHBOARD, reached by the forward
        // wrap above, it goes to PAGE_QUIT.
        a.changeTab(-1);
        assertEquals(MainActivity.PAGE_QUIT, pager.getCurrentItem());
        a.changeTab(-1);
        // left/right step pages only in portrait
        key(a, KeyEvent.KEYCODE_F6);
        assertEquals(MainActivity.PAGE_INFO, pager.getCurrentItem());

        // OnPrefsChanged makes the running activity read CONTROLLER_TYPE again. With type 1,
        // DPAD_UP is consumed and moves the page, while F8 no longer moves it.
        prefs().putInt("CONTROLLER_TYPE", 1).commit();
        a.OnPrefsChanged();
        assertTrue(key(a, KeyEvent.KEYCODE_DPAD_UP));
        assertEquals(MainActivity.PAGE_SETTINGS, pager.getCurrentItem());
        assertFalse(key(a, KeyEvent.KEYCODE_F8));
        assertEquals(MainActivity.PAGE_SETTINGS, pager.getCurrentItem());
    }

    @Test
    public void joymapVolumeKeysAreConsumedAndStepTheBrightnessOnTheControlPanel() {
        prefs().putInt("ACTIVE_PAGE", MainActivity.PAGE_CONTROLPANEL).putInt("CONTROLLER_TYPE", 1).commit();
        MainActivity a = launch();
        // Brightness starts at 100 on the system's 0 to 255 scale. One VOLUME_UP on the control
        // panel page raises it to 120, and the true return shows the key was consumed.
        Settings.System.putInt(a.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 100);
        assertTrue(key(a, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(120, Settings.System.getInt(a.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));
    }

    // the controller's wall clock then keeps the looper's time, as on a device where its timeout runs on time
    @Test
    @Config(instrumentedPackages = "com.garbelix.myride.model")
    public void joymapWheelPulsesShowSpeedOnTheSpeedoPageAndDropToZero() {
        // With controller type 1 and WHEEL_SENSOR on, each T key press counts as one wheel pulse.
        prefs().putInt("ACTIVE_PAGE", MainActivity.PAGE_SPEEDO).putInt("CONTROLLER_TYPE", 1)
                .putBoolean("WHEEL_SENSOR", true).commit();
        MainActivity a = launch();
        // other tests in this JVM may leave the service's static device state connected
        ((DeviceBLE) ReflectionHelpers.getStaticField(BleService.class, "deviceBLE")).status = 0;
        ((DeviceBT) ReflectionHelpers.getStaticField(BleService.class, "deviceBT")).status = 0;
        TextView speed = a.findViewById(R.id.txtSpeed);

        // Two pulses 100 ms apart on the looper clock give one wheel turn. idleBle then runs the
        // BLE service's handler so the speed reaches the view.
        key(a, KeyEvent.KEYCODE_T);
        idle(100);
        key(a, KeyEvent.KEYCODE_T);
        idleBle();
        // one 533 mm wheel turn in >= 100 ms: at most 60 km/h
        int kmh = Integer.parseInt(speed.getText().toString());
        assertTrue("speed " + kmh, kmh > 0 && kmh <= 60);

        // After 2000 ms with no pulse the speed must read 0 again. idleBle delivers that update
        // from the BLE looper.
        idle(2000);
        idleBle();
        assertEquals("0", speed.getText().toString());
    }

    // as above, so that the timeout runs too
    @Test
    @Config(instrumentedPackages = "com.garbelix.myride.model")
    public void joymapWheelSpeedIsDroppedWhileTheBleServiceIsNotBound() {
        prefs().putInt("CONTROLLER_TYPE", 1).putBoolean("WHEEL_SENSOR", true).commit();
        // no permissions granted yet, so no service is bound
        AppHost.provideServices();
        MainActivity a = Robolectric.buildActivity(MainActivity.class, AppHost.launcherIntent()).setup().get();
        // Pulses and the timeout run here with no service bound, and the test passes only if that
        // throws nothing and bleService stays null.
        key(a, KeyEvent.KEYCODE_T);
        idle(200);
        key(a, KeyEvent.KEYCODE_T);
        idle(2000);
        assertNull(a.bleService);
    }

    @Test
    public void statusBarShowsPhoneBatteryNetworkAndGpsAccuracy() {
        MainActivity a = launch();
        // A sticky broadcast reaches the registered receiver right away. Level 45 of scale 50
        // gives 90%. The temperature extra is in tenths of a degree, so 318 shows as 31 °C, with
        // the fraction dropped.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45)
                .putExtra(BatteryManager.EXTRA_SCALE, 50).putExtra(BatteryManager.EXTRA_TEMPERATURE, 318)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        idle(0);
        assertEquals("90%", text(a, R.id.txtDeviceBattery));
        // 90% falls in the band drawn with the level-5 battery icon.
        assertEquals(R.drawable.ic_device_battery_level_5, iconRes(a, R.id.iconDeviceBattery));
        a.findViewById(R.id.iconDeviceBattery).performClick();
        assertEquals("31" + a.getString(R.string.Temperature_Celsius), dialogText(R.id.alertDialogDeviceBattery_txtTemperature));

        assertEquals(R.drawable.ic_device_offline_status, iconRes(a, R.id.iconDeviceOnlineStatus));
        ConnectivityManager cm = a.getSystemService(ConnectivityManager.class);
        // Calling onAvailable on every registered network callback simulates a network coming up,
        // which turns the offline icon into the online icon.
        shadowOf(cm).getNetworkCallbacks().forEach(c -> c.onAvailable(ShadowNetwork.newInstance(1)));
        assertEquals(R.drawable.ic_device_online_status, iconRes(a, R.id.iconDeviceOnlineStatus));

        // fix() feeds the location service a location that has only an accuracy, then runs its
        // looper. An accuracy of 4.2 m shows as "4.2" with the metre unit and the high-accuracy
        // icon.
        fix(4.2f);
        assertEquals("4.2" + a.getString(R.string.Altitude_METER), text(a, R.id.txtLocationAccuracy));
        assertEquals(R.drawable.ic_gps_accuracy_high, iconRes(a, R.id.iconLocationAccuracy));
    }

    @Test
    public void gpsAccuracyIconAndTextFollowTheBands() {
        MainActivity a = launch();
        // The bands as these assertions pin them: 12.3 m gives the low icon, 20.0 m the no-fix
        // icon with the figure still shown, and 25.5 m the idle text only. A location with no
        // accuracy set shows the no-fix text.
        fix(12.3f);
        assertEquals(R.drawable.ic_gps_accuracy_low, iconRes(a, R.id.iconLocationAccuracy));
        fix(20f);
        assertEquals(R.drawable.ic_gps_accuracy_nofix, iconRes(a, R.id.iconLocationAccuracy));
        assertEquals("20.0" + a.getString(R.string.Altitude_METER), text(a, R.id.txtLocationAccuracy));
        fix(25.5f);
        assertEquals(a.getString(R.string.LocationIdle), text(a, R.id.txtLocationAccuracy));
        AppHost.locationService.onLocationChanged(new Location("gps"));
        idleLocation();
        assertEquals(a.getString(R.string.LocationAccuracyNoFix), text(a, R.id.txtLocationAccuracy));
    }

    @Test
    public void statusBarShowsTheBleDeviceItsDataTyresAndTheObdAdapter() {
        MainActivity a = launch();
        DeviceBLE ble = new DeviceBLE("00:00:00:00:00:01");
        // BluetoothProfile.STATE_CONNECTED is 2, the same value DeviceBLE uses for "connected".
        ble.status = BluetoothProfile.STATE_CONNECTED;
        local(new Intent("com.garbelix.myride.ACTION_BLE_DEVICE_INFO").putExtra("BLE_DEVICE_INFO", ble));
        assertEquals(View.VISIBLE, a.findViewById(R.id.iconBLE).getVisibility());

        // One fault shows the faults icon. A trip fuel range of 39.9 against a set range of 200
        // shows the blinking reserve icon, while 40 in the next test does not, so the boundary
        // lies between those two values.
        bleData(1, 200f, 39.9f, 25);
        assertEquals(View.VISIBLE, a.findViewById(R.id.iconEngineFaults).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.iconFuelReserve).getVisibility());
        assertNotNull(a.findViewById(R.id.iconFuelReserve).getAnimation());
        assertEquals("25" + a.getString(R.string.Temperature_Celsius), text(a, R.id.txtTempertature));

        // Tyres at 250 and 230 kPa show as 2.5 and 2.3 with the default pressure unit, which is
        // kPa divided by 100. The dialog below shows tyre 2's temperature and tyre 1's battery.
        tpms(1, 250, 20, 90);
        tpms(2, 230, 30, 80);
        assertEquals("2.5", text(a, R.id.txtTpms1));
        assertEquals("2.3", text(a, R.id.txtTpms2));
        assertEquals(R.drawable.ic_tpms, iconRes(a, R.id.iconTpms));
        a.findViewById(R.id.iconTpms).performClick();
        assertEquals("30" + a.getString(R.string.Temperature_Celsius), dialogText(R.id.alertDialogTpms2_txtTemperature));
        assertEquals("90%", dialogText(R.id.alertDialogTpms1_txtBattery));

        DeviceBT bt = new DeviceBT("00:00:00:00:00:02");
        bt.status = BluetoothProfile.STATE_CONNECTED;
        // The OBD adapter's info arrives in its own broadcast, and a connected status makes the BT
        // icon visible.
        local(new Intent("com.garbelix.myride.ACTION_BT_DEVICE_INFO").putExtra("BT_DEVICE_INFO", bt));
        assertEquals(View.VISIBLE, a.findViewById(R.id.iconBT).getVisibility());
    }

    @Test
    public void faultsFuelReserveAndAirTemperatureFollowTheirRules() {
        MainActivity a = launch();
        // Each bleData call sends a new DeviceData, so any field it does not set keeps its reset
        // value.
        bleData(1, 200f, 40f, 25);
        assertEquals(View.GONE, a.findViewById(R.id.iconFuelReserve).getVisibility());
        // A set range of -9999 means no range and a temperature of -40 means no reading. The
        // reserve icon and the temperature text are hidden, and so is the faults icon at 0 faults.
        bleData(0, -9999f, 10f, -40);
        assertEquals(View.GONE, a.findViewById(R.id.iconEngineFaults).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.iconFuelReserve).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.txtTempertature).getVisibility());
        // A negative trip range does not count as a low fuel reserve.
        bleData(0, 200f, -1f, 25);
        assertEquals(View.GONE, a.findViewById(R.id.iconFuelReserve).getVisibility());
    }

    @Test
    public void lowTyrePressureBlinksTheTpmsIconAndNoPressureHidesIt() {
        // With UNITS_PRESSURE 1, 250 kPa shows as 36, which is 250 × 0.145 rounded, the figure in
        // psi.
        prefs().putInt("UNITS_PRESSURE", 1).commit();
        MainActivity a = launch();
        tpms(1, 250, 20, 90);
        // 149 kPa gives the warning icon and its blink, while 150 kPa clears both, so the limit
        // lies between 149 and 150 kPa.
        tpms(2, 149, 20, 90);
        assertEquals("36", text(a, R.id.txtTpms1));
        assertEquals(R.drawable.ic_tpms_issue, iconRes(a, R.id.iconTpms));
        assertNotNull(a.findViewById(R.id.iconTpms).getAnimation());
        tpms(2, 150, 20, 90);
        assertEquals(R.drawable.ic_tpms, iconRes(a, R.id.iconTpms));
        assertNull(a.findViewById(R.id.iconTpms).getAnimation());
        // With both pressures at 0 the icon is hidden and loses its click listener, so no dialog
        // can open.
        tpms(1, 0, 20, 90);
        tpms(2, 0, 20, 90);
        assertEquals(View.GONE, a.findViewById(R.id.iconTpms).getVisibility());
        assertFalse(a.findViewById(R.id.iconTpms).hasOnClickListeners());
    }

    @Test
    public void tpmsDialogShowsFahrenheitWithImperialTemperatureUnits() {
        // UNITS_TEMPERATURE 1 gives Fahrenheit: 20 × 9/5 + 32 = 68, and 30 °C gives 86.
        prefs().putInt("UNITS_TEMPERATURE", 1).putInt("UNITS_PRESSURE", 0).commit();
        MainActivity a = launch();
        tpms(1, 250, 20, 90);
        tpms(2, 250, 30, 80);
        a.findViewById(R.id.iconTpms).performClick();
        assertEquals("68" + a.getString(R.string.Temperature_Fahrenheit), dialogText(R.id.alertDialogTpms1_txtTemperature));
        assertEquals("86" + a.getString(R.string.Temperature_Fahrenheit), dialogText(R.id.alertDialogTpms2_txtTemperature));
    }

    @Test
    public void permissionsAskedThenServicesIncludingObdBoundAndBluetoothPromptShown() {
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // Denying WRITE_SETTINGS through app ops makes the activity show a dialog whose positive
        // button opens the system's write-settings screen, as checked below.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        AppHost.provideServices();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, AppHost.launcherIntent()).setup();
        idle(0);
        MainActivity a = c.get();
        String[] asked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
        // Four runtime permissions are asked for at start, and no service is bound until they are
        // granted.
        assertEquals(4, asked.length);
        assertNull(a.bleService);
        assertNull(a.bluetoothService);

        // Robolectric records the permission request as a started activity, so it comes off the
        // queue before the write-settings intent.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(app).getNextStartedActivity().getAction());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        shadowOf(app).grantPermissions(asked);
        // The shadow app is granted the permissions first so that checkSelfPermission agrees with
        // the answer. Then both services bind to the instances AppHost provides.
        a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode, asked,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED,
                        PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        idle(0);
        assertSame(AppHost.bleService, a.bleService);
        assertSame(AppHost.bluetoothService, a.bluetoothService);

        // Bluetooth switched off reaches the BLE service, which reacts on its own looper, and the
        // activity asks for it to be enabled. A cancelled answer shows the must-enable toast.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        idle(0);
        idleBle();
        Intent enable = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        shadowOf(a).receiveResult(enable, Activity.RESULT_CANCELED, null);
        idle(0);
        assertEquals(a.getString(R.string.BLE_must_enable), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deniedPermissionsAreAskedOnceMoreOnlyAndTheAppGoesOnWithoutTheServices() {
        AppHost.provideServices();
        MainActivity a = Robolectric.buildActivity(MainActivity.class, AppHost.launcherIntent()).setup().get();
        idle(0);
        String[] asked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
        int[] answers = new int[asked.length];
        for (int i = 0; i < asked.length; i++) {
            // Bluetooth granted, approximate location only
            boolean precise = asked[i].equals(Manifest.permission.ACCESS_FINE_LOCATION);
            answers[i] = precise ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED;
        }
        // Only the denied fine-location permission is asked for a second time.
        answerPermissions(a, asked, answers);
        String[] again = shadowOf(a).getLastRequestedPermission().requestedPermissions;
        assertEquals("[" + Manifest.permission.ACCESS_FINE_LOCATION + "]", Arrays.toString(again));

        // denied again, or at once as a permanent denial answers: no further request
        answerPermissions(a, again, new int[]{PackageManager.PERMISSION_DENIED});
        // assertSame shows the last request is still the same array object, so no new request was
        // made and no service was bound.
        assertSame(again, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        assertNull(a.bleService);
    }

    @Test
    public void rotatingWhileThePermissionsAreAskedWaitsForTheirAnswer() {
        AppHost.provideServices();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, AppHost.launcherIntent()).setup();
        idle(0);
        String[] asked = shadowOf(c.get()).getLastRequestedPermission().requestedPermissions;
        // Recreating while the request is still pending must not lose it: the answer, delivered to
        // the new instance, still binds the BLE service.
        c.recreate();
        idle(0);
        shadowOf(app).grantPermissions(asked);
        answerPermissions(c.get(), asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertSame(AppHost.bleService, c.get().bleService);
    }

    @Test
    public void destroyReleasesTheNetworkCallback() {
        ActivityController<MainActivity> c = AppHost.launch(AppHost.launcherIntent());
        // Reads the private networkCallback field so the test can check that the exact instance
        // registered at start is unregistered by destroy.
        ConnectivityManager.NetworkCallback callback = ReflectionHelpers.getField(c.get(), "networkCallback");
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        assertTrue(shadowOf(cm).getNetworkCallbacks().contains(callback));
        c.pause().stop().destroy();
        assertFalse(shadowOf(cm).getNetworkCallbacks().contains(callback));
    }

    @Test
    public void gpxSentOnColdStartIsListedInTheMapsGpxListAndPdfGoesToTheRoadbookFolder() throws InterruptedException {
        // A GPX with one track holding one segment of two points.
        Uri gpx = offer("ride.gpx", "<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"t\"><trk><name>Ride</name><trkseg>"
                + "<trkpt lat=\"45.0\" lon=\"7.0\"/><trkpt lat=\"45.01\" lon=\"7.01\"/></trkseg></trk></gpx>");
        // as on a device, an exception on any thread ends the app
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler hostHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Collects uncaught exceptions from every thread. The host's handler is put back before
        // the assertions, so a failing assertion cannot leave it replaced.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        ActivityController<MainActivity> c = AppHost.launch(new Intent(Intent.ACTION_VIEW).setDataAndType(gpx, MainActivity.MIME_ALL)
                .setClass(app, MainActivity.class));
        MainActivity a = c.get();
        View map = a.mapFragment.getView();
        map.findViewById(R.id.btnNavGpx).performClick();
        RecyclerView list = map.findViewById(R.id.recyclerViewNavGpxTracks);
        // the map parses its GPX folder off the UI thread: wait for the file and its track
        for (int i = 0; i < 200 && list.getAdapter().getItemCount() < 2; i++) {
            Thread.sleep(20);
            idle(0);
        }
        idle(500);
        Thread.setDefaultUncaughtExceptionHandler(hostHandler);
        assertEquals("[]", crashes.toString());
        assertEquals(2, list.getAdapter().getItemCount());
        // Row 0 is the file itself, named from the display name that offer()'s cursor returns.
        assertEquals("ride.gpx", text(list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.txtNavGpxItemName)));

        Uri pdf = offer("book.pdf", "%PDF-1.4");
        // A PDF delivered as a new intent to the running activity is copied into folderRoadBook
        // under the same name.
        c.newIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(pdf, MainActivity.MIME_PDF));
        assertTrue(new File(MainActivity.folderRoadBook, "book.pdf").exists());
    }

    @Test
    public void quitSavesStopsAndUnbindsTheServices() {
        prefs().putInt("ACTIVE_PAGE", MainActivity.PAGE_QUIT).commit();
        MainActivity a = launch();
        // Quit shows the spinner and saves PAGE_DASHBOARD as the start page, not the quit page. It
        // unbinds three service connections and stops three services.
        a.quitFragment.btnQuit.performClick();
        // the app ends 1500 ms later: the looper is not run that far
        assertEquals(View.VISIBLE, a.quitFragment.getView().findViewById(R.id.progressBarQuit).getVisibility());
        assertEquals(MainActivity.PAGE_DASHBOARD, PreferenceManager.getDefaultSharedPreferences(app).getInt("ACTIVE_PAGE", -1));
        assertEquals(3, shadowOf(app).getUnboundServiceConnections().size());
        for (int i = 0; i < 3; i++) {
            assertNotNull(shadowOf(app).getNextStoppedService());
        }
    }

    /** Answers the app's pending permission request as the system's permission dialog does. */
    private static void answerPermissions(Activity a, String[] names, int[] results) {
        // The pending request is taken off Robolectric's queue of activities started for result.
        // Replying to it with the names and results extras is how the framework delivers a
        // permission answer.
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        idle(0);
    }

    private MainActivity launch() {
        return AppHost.launch(AppHost.launcherIntent()).get();
    }

    private SharedPreferences.Editor prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app).edit();
    }

    private static void idle(long ms) {
        // idleFor moves the main looper's clock on by ms and runs everything due by then. idle(0)
        // runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void idleBle() {
        // Runs the BLE service's own handler looper, read from its private handlerBLE field, then
        // the main looper so that anything posted back is handled.
        shadowOf(((Handler) ReflectionHelpers.getField(AppHost.bleService, "handlerBLE")).getLooper()).idle();
        idle(0);
    }

    private static void idleLocation() {
        // Same as idleBle, for the location service's handlerLocation looper.
        shadowOf(((Handler) ReflectionHelpers.getField(AppHost.locationService, "handlerLocation")).getLooper()).idle();
        idle(0);
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private static String text(Activity a, int id) {
        return text(a.findViewById(id));
    }

    private static String dialogText(int id) {
        return text(ShadowDialog.getLatestDialog().findViewById(id));
    }

    private static int iconRes(Activity a, int id) {
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** A key event as the input device with that id (a handlebar controller, or the virtual keyboard) sends it. */
    private static boolean key(Activity a, int action, int keyCode, int deviceId) {
        // downTime and eventTime are 0, with no repeat and no meta state. The device id is set on
        // the event, and a matching InputDevice is attached so a lookup of the event's device
        // finds a real device.
        KeyEvent event = new KeyEvent(0, 0, action, keyCode, 0, 0, deviceId, 0);
        shadowOf(event).setDevice(InputDeviceBuilder.newBuilder().setId(deviceId).setName("keys " + deviceId).build());
        boolean handled = a.dispatchKeyEvent(event);
        idle(0);
        return handled;
    }

    public static boolean key(Activity a, int keyCode) {
        return key(a, KeyEvent.ACTION_DOWN, keyCode, CONTROLLER_DEVICE_ID);
    }

    private void local(Intent intent) {
        // LocalBroadcastManager delivers on the main looper, so idle(0) is needed before the
        // receivers have run.
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
        idle(0);
    }

    private void fix(float accuracy) {
        Location l = new Location("gps");
        l.setAccuracy(accuracy);
        AppHost.locationService.onLocationChanged(l);
        idleLocation();
    }

    private void bleData(int faults, float setFuelRange, float tripFuelRange, int tempC) {
        // A new DeviceData, so the fields not set here keep their reset values: -40 for ect and 0
        // for the other readings.
        DeviceData d = new DeviceData();
        d.engineFaults = faults;
        d.setFuelRange = setFuelRange;
        d.tripFuelRange = tripFuelRange;
        d.tempC = tempC;
        local(new Intent("com.garbelix.myride.ACTION_BLE_DEVICE_DATA").putExtra("BLE_DEVICE_DATA", d));
    }

    private void tpms(int no, int pressure, int tempC, int battery) {
        // The tyre number, 1 or 2, becomes the address's last digit and is also sent as
        // BLE_TPMS_NO, which selects the tyre.
        TpmsBLE t = new TpmsBLE("80:EA:CA:00:00:0" + no);
        t.pressure = pressure;
        t.tempC = tempC;
        t.battery = battery;
        local(new Intent("com.garbelix.myride.ACTION_BLE_TPMS_DATA").putExtra("BLE_TPMS_NO", no).putExtra("BLE_TPMS_DATA", t));
    }

    /** Offers a document as another app's content provider would: its name and its bytes. */
    public static Uri offer(String name, String body) {
        // Registers the body as the URI's input stream, plus a cursor for the name lookup.
        Uri uri = Uri.parse("content://other.app.files/" + name);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        shadowOf(resolver).registerInputStream(uri, new ByteArrayInputStream(body.getBytes()));
        // moveToFirst reports a row, isNull says no column is null and getString returns the name
        // for any column, so the app gets the file name whatever column it reads.
        shadowOf(resolver).setCursor(uri, new BaseCursor() {
            @Override
            public boolean moveToFirst() {
                return true;
            }

            @Override
            public boolean isNull(int column) {
                return false;
            }

            @Override
            public String getString(int column) {
                return name;
            }

            @Override
            public void close() {
            }
        });
        return uri;
    }
}
