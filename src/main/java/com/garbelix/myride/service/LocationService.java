/*
 * Runs a bound Android service that, once fine-location permission is granted at creation, turns
 * fused location fixes and orientation sensor readings into heading values and publishes them as
 * local broadcasts. One background looper thread receives the location callback, the sensor events
 * and the posted broadcast tasks, so these run one after another. Each fix takes its heading from
 * the GPS bearing and sends ACTION_LOCATION_DATA. Each sensor event derives a compass azimuth
 * adjusted for display rotation, adds magnetic declination at the latest fix, and sends
 * ACTION_COMPASS_DATA. Both paths overwrite the same heading and oldHeading fields. Without the
 * permission nothing is registered, so no updates arrive.
 */
package com.garbelix.myride.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.location.Location;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.util.Log;
import android.view.Display;
import android.view.Surface;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.Priority;

public class LocationService extends Service implements SensorEventListener {

    /**
     * Broadcast action and float extras, in degrees, for compass readings sent by SendCompassData.
     */
    public final static String ACTION_COMPASS_DATA = "com.garbelix.myride.ACTION_COMPASS_DATA";
    public final static String INTENT_COMPASS_HEADING = "INTENT_COMPASS_HEADING";
    public final static String INTENT_COMPASS_OLD_HEADING = "INTENT_COMPASS_OLD_HEADING";
    public final static String INTENT_COMPASS_TRUE_HEADING = "INTENT_COMPASS_TRUE_HEADING";

    /**
     * Broadcast action for each fix; INTENT_LOCATION carries the Location, which may be null,
     * alongside the GPS-derived heading and the previous one.
     */
    public final static String ACTION_LOCATION_DATA = "com.garbelix.myride.ACTION_LOCATION_DATA";
    public final static String INTENT_LOCATION = "INTENT_LOCATION";
    public final static String INTENT_LOCATION_COMPASS_HEADING = "INTENT_LOCATION_COMPASS_HEADING";
    public final static String INTENT_LOCATION_COMPASS_OLD_HEADING = "INTENT_LOCATION_COMPASS_OLD_HEADING";

    /**
     * Requested fix interval; with a minimum distance of 0 m, updates are paced by time alone.
     */
    public static final long DEFAULT_INTERVAL_IN_MILLISECONDS = 1000;
    private static final float DEFAULT_MIN_DISTANCE_IN_METERS = 0;
    public static final float DEFAULT_HEADING = 0.0f;
    public static final float DEFAULT_OLD_HEADING = 0.0f;
    public static final float DEFAULT_TRUE_HEADING = 0.0f;

    /**
     * Accuracy radii in meters, compared with Location.getAccuracy; getGpsSpeed trusts a speed
     * only when accuracy is at most GPS_ACCURACY_HIGH.
     */
    public static final int GPS_ACCURACY_HIGH = 5;
    public static final int GPS_ACCURACY_LOW  = 15;
    public static final int GPS_ACCURACY_IDLE =  25;

    private static final int MIN_GPS_SPEED_DETECTED = 3; // km/h

    /**
     * Static, so it reports whether any instance is between onCreate and onDestroy, whether or not
     * permission allowed setup.
     */
    private static boolean isRunning = false;

    private SensorManager sensorManager;
    private Display display;

    /**
     * Latest fix and the one before it; both may be null, and locationGps also supplies the
     * declination used for trueHeading.
     */
    private Location locationGps;
    private Location locationGpsOld;

    /**
     * Degrees in [0, 360); heading is rewritten by both the GPS bearing and the compass, and
     * oldHeading holds whatever heading was before the latest write.
     */
    private float heading;
    private float oldHeading;
    private float trueHeading;

    /**
     * Stays null unless permission was granted in onCreate; onDestroy uses it to tell whether
     * updates and the thread need tearing down.
     */
    private Handler handlerLocation = null;
    private FusedLocationProviderClient mFusedLocationClient;
    private LocationCallback mLocationCallback;
    private static final String TAG = LocationService.class.getSimpleName();

    /**
     * Azimuth, pitch and roll in radians from getOrientation, reused by both heading paths; only
     * index 0 is read.
     */
    private final float[] mValues = new float[3];
    // sensors values
    private float[] mGravity = new float[3];
    private float[] mGeomagnetic = new float[3];
    /**
     * Static 4x4 buffers for the rotation-vector path, shared by every instance of the class;
     * getRotationMatrixFromVector and remapCoordinateSystem accept 16-entry arrays.
     */
    private static final float[] mRotationMatrix = new float[16];
    private static final float[] mRemappedMatrix = new float[16];

    /**
     * Class used for the client Binder.
     */
    public class LocalBinder extends Binder {
        public LocationService getService() {
            // Return this instance so clients can call public methods.
            return LocationService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder, and every one returns this same service instance.
        return new LocalBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {

        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate...");
        // Set before the permission check, so it is true even when no updates are requested.
        LocationService.isRunning = true;

        if (ContextCompat.checkSelfPermission(this.getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION)== PackageManager.PERMISSION_GRANTED) {
            // High accuracy, one fix about every second; IMPLICIT_MIN_UPDATE_INTERVAL leaves the
            // fastest interval to be derived from the 1000 ms request.
            LocationRequest mLocationRequest = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY,DEFAULT_INTERVAL_IN_MILLISECONDS)
                    .setMinUpdateIntervalMillis(LocationRequest.Builder.IMPLICIT_MIN_UPDATE_INTERVAL)
                    .setMinUpdateDistanceMeters(DEFAULT_MIN_DISTANCE_IN_METERS)
                    .build();

            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
            builder.addLocationRequest(mLocationRequest);
            LocationSettingsRequest mLocationSettingsRequest = builder.build();
            LocationServices.getSettingsClient(this).checkLocationSettings(mLocationSettingsRequest);

            // getLooper waits until the started thread has its looper ready, so the handler and
            // callbacks below bind to a live thread.
            HandlerThread handlerThreadLocation = new HandlerThread("LocationServiceHT");
            handlerThreadLocation.start();

            Looper looper = handlerThreadLocation.getLooper();
            Process.setThreadPriority(handlerThreadLocation.getThreadId(), 9);

            handlerLocation = new Handler(looper);

            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            display = ((DisplayManager) getSystemService(Context.DISPLAY_SERVICE)).getDisplay(Display.DEFAULT_DISPLAY);
            // Every available sensor of the three types is registered. A device with a rotation
            // vector sensor and also an accelerometer and magnetometer runs both heading paths,
            // each overwriting heading.
            for (int type : new int[]{Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD}) {
                Sensor sensor = sensorManager.getDefaultSensor(type);
                if (sensor != null) sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI, handlerLocation);
            }

            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
            // The callback is kept so onDestroy can remove it; onLocationChanged accepts a null
            // location.
            mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    Location lastLocation = locationResult.getLastLocation();
                    onLocationChanged(lastLocation);
                }
            }, looper);
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand...");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy...");
        LocationService.isRunning = false;
        if (sensorManager != null) sensorManager.unregisterListener(this);
        // A non-null handler means onCreate registered location updates and started the thread;
        // quitSafely still runs messages already due, such as pending broadcasts.
        if (handlerLocation != null) {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
            handlerLocation.getLooper().quitSafely();
        }
        super.onDestroy();
    }

    /**
     * Reads the static flag, so any instance answers for whichever service was last created or
     * destroyed.
     */
    public boolean isRunning() {
        return LocationService.isRunning;
    }

    // Converted from m/s to km/h
    public static int getGpsSpeed(Location location) {
        // Example: 2.5 m/s with 4 m accuracy gives 9.0, rounded to 9. At 0.8 m/s the result is
        // 2.88, below 3, so it returns 0. Any accuracy above 5 m also returns 0.
        int speedResult = 0;
        float speedValue = 0;
        // Si la vitesse, la précision GPS et la vitesse minimum sont bonnes : calcul de la vitesse.
        if (location.hasSpeed() && location.getAccuracy() <= GPS_ACCURACY_HIGH) {
            speedValue = location.getSpeed() * 3.6f;
            if (speedValue >= MIN_GPS_SPEED_DETECTED) {
                speedResult = Math.round(speedValue);
            }
        }
        return speedResult;
    }

    public void onLocationChanged(Location location) {

        // The previous fix is shifted first so oldHeading can be read from it.
        locationGpsOld = locationGps;
        locationGps = location;

        // Bearing is used only above 2 m/s (7.2 km/h); slower, it falls back to 0. Example: at 1.5
        // m/s heading becomes 0 even when a bearing is present.
        if(locationGps != null && locationGps.hasBearing() && locationGps.getSpeed() > 2) heading = locationGps.getBearing();
        else heading = DEFAULT_OLD_HEADING;

        if(locationGpsOld != null && locationGpsOld.hasBearing() && locationGpsOld.getSpeed() > 2) oldHeading = locationGpsOld.getBearing();
        else oldHeading = DEFAULT_OLD_HEADING;

        SendLocationData();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Locks on the service; sensor events arrive on handlerLocation's thread.
        synchronized (this) {
            switch (event.sensor.getType()) {

                case Sensor.TYPE_ROTATION_VECTOR:
                    // Fills the shared static matrix that updateHeadingWithRotationVectorSensor
                    // then remaps.
                    SensorManager.getRotationMatrixFromVector(mRotationMatrix, event.values);
                    updateHeadingWithRotationVectorSensor();
                    break;

                case Sensor.TYPE_ACCELEROMETER:
                    // Each axis is smoothed into the stored vector before the heading is
                    // recomputed from both vectors.
                    mGravity = lowPassFilter(event.values.clone(), mGravity);
                    updateHeading();
                    break;

                case Sensor.TYPE_MAGNETIC_FIELD:
                    mGeomagnetic = lowPassFilter(event.values.clone(), mGeomagnetic);
                    updateHeading();
                    break;
            }
        }
    }

    /**
     * Builds the magnetic azimuth from the smoothed gravity and geomagnetic vectors and broadcasts
     * only when a rotation matrix could be computed.
     */
    private void updateHeading() {
        if (mGravity != null && mGeomagnetic != null) {
            float rotationMatrix[] = new float[9];
            float inclinationMatrix[] = new float[9];
            float remappedMatrix[] = new float[9];

            // Returns false when the vectors can't give a matrix, such as too weak a gravity
            // reading; since filtering starts from zero, a steady 9.81 is only 0.39 after the
            // first event.
            boolean success = SensorManager.getRotationMatrix(
                    rotationMatrix, inclinationMatrix, mGravity, mGeomagnetic);

            // on remap avant de récupérer les orientations
            if (success) {
                int mDeviceRotation = display.getRotation();
                // The matrix is remapped for the current display rotation so the azimuth follows
                // the screen's top edge, not the device's natural axis.
                switch (mDeviceRotation) {
                    case Surface.ROTATION_90:
                        SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, remappedMatrix);
                        SensorManager.getOrientation(remappedMatrix, mValues);
                        break;
                    case Surface.ROTATION_180:
                        SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y, remappedMatrix);
                        SensorManager.getOrientation(remappedMatrix, mValues);
                        break;
                    case Surface.ROTATION_270:
                        SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, remappedMatrix);
                        SensorManager.getOrientation(remappedMatrix, mValues);
                        break;
                    default:
                        SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Y, remappedMatrix);
                        // AXIS_X and AXIS_Y form the identity mapping, so reading the unmapped
                        // matrix gives the same orientation.
                        SensorManager.getOrientation(rotationMatrix, mValues);
                        break;
                }

                // Conversion from rad to degree angle
                oldHeading = heading;
                // getOrientation gives the azimuth in radians from -π to π, which is -180 to 180
                // degrees, then wrapped so -90 becomes 270.
                heading = remapTo360Degrees((float) Math.toDegrees(mValues[0]));
                if (locationGps != null) {
                    // Declination is added to the magnetic heading. Without a fix, trueHeading
                    // keeps its previous value, starting at 0.
                    // The sum is wrapped as the heading is. Example: 355 + 10 = 365 becomes 5,
                    // and 2 - 5 = -3 becomes 357.
                    trueHeading = remapTo360Degrees(heading + calculateMagneticDeclination(locationGps));
                }
                SendCompassData();
            }
        }
    }

    /**
     * Same steps as updateHeading, but the matrix comes from the rotation vector without filtering
     * or a success check, and it writes the shared static buffers.
     */
    private void updateHeadingWithRotationVectorSensor() {
        int mDeviceRotation = display.getRotation();
        switch (mDeviceRotation) {
            case Surface.ROTATION_90:
                SensorManager.remapCoordinateSystem(mRotationMatrix, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, mRemappedMatrix);
                SensorManager.getOrientation(mRemappedMatrix, mValues);
                break;
            case Surface.ROTATION_180:
                SensorManager.remapCoordinateSystem(mRotationMatrix, SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y, mRemappedMatrix);
                SensorManager.getOrientation(mRemappedMatrix, mValues);
                break;
            case Surface.ROTATION_270:
                SensorManager.remapCoordinateSystem(mRotationMatrix, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, mRemappedMatrix);
                SensorManager.getOrientation(mRemappedMatrix, mValues);
                break;
            default:
                SensorManager.remapCoordinateSystem(mRotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Y, mRemappedMatrix);
                SensorManager.getOrientation(mRotationMatrix, mValues);
                break;
        }

        oldHeading = heading;
        heading = remapTo360Degrees((float) Math.toDegrees(mValues[0]));
        if (locationGps != null) {
            trueHeading = remapTo360Degrees(heading + calculateMagneticDeclination(locationGps));
        }
        SendCompassData();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Low-pass filter smoothing the sensor values into output.
     */
    private float[] lowPassFilter(float[] input, float[] output) {
        // The output arrays start as zeros and are never null here, so each call updates them in
        // place and returns the same array.
        if (output == null) return input;
        for (int i = 0; i < input.length; i++) {
            // Each call moves 4% of the way toward the new reading: output 0 with input 10 gives
            // 0.4, then 0.784.
            output[i] = output[i] + 0.04f * (input[i] - output[i]);
        }
        return output;
    }

    /**
     * Declination in degrees, east positive, from the world magnetic model at the fix's position,
     * altitude in meters and time in milliseconds.
     */
    private float calculateMagneticDeclination(Location location) {

        float latitude = (float) (location.getLatitude());
        float longitude = (float) (location.getLongitude());
        float altitude = (float) (location.getAltitude());

        GeomagneticField magneticField = new GeomagneticField(latitude,
                longitude, altitude, location.getTime());

        return magneticField.getDeclination();
    }

    private void SendLocationData() {
        // The intent is built on the handler thread when the task runs, so it carries the field
        // values at that moment, not when posted; handlerLocation must already exist.
        handlerLocation.post(() -> {
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(LocationService.this);
            Intent broadcastIntent = new Intent(ACTION_LOCATION_DATA);
            broadcastIntent.setPackage(getPackageName());
            broadcastIntent.putExtra(INTENT_LOCATION, locationGps);
            broadcastIntent.putExtra(INTENT_LOCATION_COMPASS_HEADING, heading);
            broadcastIntent.putExtra(INTENT_LOCATION_COMPASS_OLD_HEADING, oldHeading);
            localBroadcastManager.sendBroadcast(broadcastIntent);
        });
    }

    private void SendCompassData() {
        // Like SendLocationData, extras are read when the posted task runs, which may reflect
        // later sensor updates.
        handlerLocation.post(() -> {
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(LocationService.this);
            Intent broadcastIntent = new Intent(ACTION_COMPASS_DATA);
            broadcastIntent.setPackage(getPackageName());
            broadcastIntent.putExtra(INTENT_COMPASS_HEADING, heading);
            broadcastIntent.putExtra(INTENT_COMPASS_TRUE_HEADING, trueHeading);
            broadcastIntent.putExtra(INTENT_COMPASS_OLD_HEADING, oldHeading);
            localBroadcastManager.sendBroadcast(broadcastIntent);
        });
    }

    private float remapTo360Degrees(float heading) {
        // Wraps inputs from -360 up to 720 into [0, 360): -90 gives 270 and 370 gives 10; Java's %
        // keeps the sign of its left operand.
        return (heading + 360) % 360;
    }
}
