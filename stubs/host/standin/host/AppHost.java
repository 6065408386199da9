/*
 * Stand-in for the Android system's part in starting the app (the host here is Robolectric): it grants
 * the permissions the app asks for, creates the app's services and hands their binders to the app's
 * bindService calls (Robolectric does not create bound services itself), then launches MainActivity.
 */
package standin.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.garbelix.myride.activity.MainActivity;
import com.garbelix.myride.service.BleService;
import com.garbelix.myride.service.BluetoothService;
import com.garbelix.myride.service.LocationService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public final class AppHost {
    public static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.WRITE_SETTINGS};

    public static BleService bleService;
    public static BluetoothService bluetoothService;
    public static LocationService locationService;

    private AppHost() {
    }

    public static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
    }

    /** Creates the three services and answers the app's bindService calls with their binders. */
    public static void provideServices() {
        bleService = provide(BleService.class);
        bluetoothService = provide(BluetoothService.class);
        locationService = provide(LocationService.class);
    }

    private static <T extends Service> T provide(Class<T> serviceClass) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, serviceClass);
        T service = Robolectric.buildService(serviceClass, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, serviceClass), service.onBind(intent));
        return service;
    }

    /** Starts the app as the launcher does, with its permissions granted, and runs it to the resumed state. */
    public static ActivityController<MainActivity> launch(Intent intent) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        provideServices();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }
}
