/*
 * Checks LocationService's GPS and compass output. fix feeds a Location straight into the
 * service's onLocationChanged, sensor pushes readings to the registered sensor listeners, and
 * received runs the service's and the main loopers before reading the latest broadcast of an
 * action. The first test needs the app launched through AppHost, so locationService is set. The
 * second calls the static getGpsSpeed alone.
 */
package com.garbelix.myride.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

import standin.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {
    /**
     * Latest intent per action, overwritten by each broadcast.
     */
    private final Map<String, Intent> got = new HashMap<>();

    /**
     * Speed is in m/s, as Location takes it; the fix skips any LocationManager and reaches the
     * service directly.
     */
    private void fix(float bearing, float speed) {
        Location l = new Location("gps");
        l.setBearing(bearing);
        l.setSpeed(speed);
        AppHost.locationService.onLocationChanged(l);
    }

    private void sensor(SensorManager sm, int type, float... values) {
        // getDefaultSensor finds a sensor only because the test adds both types to the shadow
        // manager first.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sm.getDefaultSensor(type), values).build());
    }

    /**
     * The action must have been broadcast at least once; an extra that is absent reads as -1.
     */
    private float received(String action, String extra) {
        shadowOf(((Handler) ReflectionHelpers.getField(AppHost.locationService, "handlerLocation")).getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
        return got.get(action).getFloatExtra(extra, -1);
    }

    @Test
    public void fixesCarryTheirHeadingAndTheCompassFollowsTheSensors() throws InterruptedException {
        // Clears receivers registered by a previous test's app.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        Context app = RuntimeEnvironment.getApplication();
        SensorManager sm = app.getSystemService(SensorManager.class);
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        IntentFilter f = new IntentFilter(LocationService.ACTION_LOCATION_DATA);
        f.addAction(LocationService.ACTION_COMPASS_DATA);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                got.put(i.getAction(), i);
            }
        }, f);
        AppHost.launch(AppHost.launcherIntent());

        // the GPS bearing counts above 2 m/s only
        fix(90, 10);
        fix(180, 1);
        // The 1 m/s fix reports heading 0, while the old heading still holds the 90 from the 10
        // m/s fix.
        assertEquals(0, received(LocationService.ACTION_LOCATION_DATA, LocationService.INTENT_LOCATION_COMPASS_HEADING), 0);
        assertEquals(90, received(LocationService.ACTION_LOCATION_DATA, LocationService.INTENT_LOCATION_COMPASS_OLD_HEADING), 0);

        // lying flat, magnetic north along the device's y axis: the top of the landscape screen faces east
        for (int i = 0; i < 10; i++) {
            sensor(sm, Sensor.TYPE_ACCELEROMETER, 0, 0, 9.81f);
            sensor(sm, Sensor.TYPE_MAGNETIC_FIELD, 0, 20, -40);
        }
        assertEquals(90, received(LocationService.ACTION_COMPASS_DATA, LocationService.INTENT_COMPASS_HEADING), 0.5);

        // the service ends, and so does its thread
        Thread thread = ((Handler) ReflectionHelpers.getField(AppHost.locationService, "handlerLocation")).getLooper().getThread();
        AppHost.locationService.onDestroy();
        thread.join(5000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void gpsSpeedNeedsAnAccurateFixAndThreeKmh() {
        Location l = new Location("gps");
        l.setSpeed(1);
        l.setAccuracy(5);
        // 1 m/s is 3.6 km/h, which comes back as 4, so the result is rounded.
        assertEquals(4, LocationService.getGpsSpeed(l));
        l.setSpeed(0.8f);
        // 0.8 m/s is 2.88 km/h, under the limit, so 0.
        assertEquals(0, LocationService.getGpsSpeed(l));
        l.setSpeed(10);
        l.setAccuracy(6);
        // 10 m/s would be 36 km/h, but an accuracy of 6 m fails where 5 m passed, so 0.
        assertEquals(0, LocationService.getGpsSpeed(l));
    }
}
