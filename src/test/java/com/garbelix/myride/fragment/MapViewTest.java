/*
 * Checks the rendering side of the map fragment under Robolectric: offline map files and their
 * label language, the prompt shown when no map is installed, the day and night theme driven by the
 * view-mode button and the light sensor, the location marker with its camera modes and zoom
 * buttons, and touch gestures that leave or return to tracking. Each test writes preferences,
 * launches the activity through AppHost and inspects the org.oscim map behind the MapView. Delayed
 * work such as camera animations is run by advancing the main looper's clock with idle. GPS fixes
 * go straight into the app's location service, whose handler looper is idled before the main one.
 */
package com.garbelix.myride.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.garbelix.myride.R;
import com.garbelix.myride.activity.MainActivity;
import com.garbelix.myride.activity.MainActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.android.MapView;
import org.oscim.backend.canvas.Bitmap;
import org.oscim.core.MapElement;
import org.oscim.core.MapPosition;
import org.oscim.core.MercatorProjection;
import org.oscim.layers.Layer;
import org.oscim.layers.LocationTextureLayer;
import org.oscim.layers.tile.MapTile;
import org.oscim.layers.tile.vector.VectorTileLayer;
import org.oscim.map.Map;
import org.oscim.tiling.ITileDataSink;
import org.oscim.tiling.QueryResult;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class MapViewTest {
    private static final int DAY = 0xfff4f1ea, NIGHT = 0xff1d2126;     // map-background of the two themes

    /**
     * Written and committed before launch so the fragment reads them at start; unitsDistance 0
     * shows metres and 1 shows feet in the tests below, and noMapsNoAskAgain true suppresses the
     * no-maps dialog.
     */
    private static MainActivity launch(int unitsDistance, boolean noMapsNoAskAgain) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("ACTIVE_PAGE", MainActivity.PAGE_MAP).putBoolean("NO_MAPS_NO_ASK_AGAIN", noMapsNoAskAgain)
                .putInt("UNITS_DISTANCE", unitsDistance).commit();
        return AppHost.launch(AppHost.launcherIntent()).get();
    }

    private static Map map(MainActivity a) {
        return ((MapView) a.findViewById(R.id.mapView)).map();
    }

    /**
     * Advances the main looper's clock by ms and runs everything due in that span, including
     * delayed animation steps.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * A click plus a second of looper time, so a camera animation the button starts has finished
     * before the checks.
     */
    private static void click(View view) {
        view.performClick();
        idle(1000);
    }

    /**
     * Altitude and bearing are fixed: 123.4 m shows as 123 in metres and 405 in feet (123.4 /
     * 0.3048 is 404.86), and bearing 90 gives the -90 camera bearing in heading-up mode.
     */
    private static void fix(double lat, double lon) {
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAltitude(123.4);
        location.setBearing(90);
        location.setAccuracy(5);
        AppHost.locationService.onLocationChanged(location);
        // The service's handler runs the fix first, then two seconds of main looper time let the
        // camera settle on it.
        shadowOf(((Handler) ReflectionHelpers.getField(AppHost.locationService, "handlerLocation")).getLooper()).idle();
        idle(2000);
    }

    /** Sends a touch event with one pointer per x,y pair to the map view. */
    private static void touch(View view, long time, int action, float... xy) {
        // Builds one pointer per x,y pair; an odd trailing value is dropped by the integer
        // division.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // The time argument is added to the current uptime as the event time; pointer ids equal
        // their index, so the pointer-index bits of POINTER_DOWN and POINTER_UP match them.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + time, action, n, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** Drags the map to the right: panning. */
    private static void drag(View mapView) {
        // Moves 200 pixels right in two steps at y 400; dragging the content right brings ground
        // further west into view, which is why the test expects a smaller longitude afterwards.
        touch(mapView, 0, MotionEvent.ACTION_DOWN, 600, 400);
        touch(mapView, 50, MotionEvent.ACTION_MOVE, 700, 400);
        touch(mapView, 100, MotionEvent.ACTION_MOVE, 800, 400);
        touch(mapView, 150, MotionEvent.ACTION_UP, 800, 400);
        idle(1000);
    }

    /** Names of the elements the map's tile source gives for the tile at lat/lon and zoom. */
    private static List<String> labels(MainActivity a, double lat, double lon, int zoom) {
        // The tile coordinates come from the Mercator projection at the given zoom, so the query
        // covers the tile containing lat/lon; the parent is null since the tile is built only for
        // this query.
        List<String> names = new ArrayList<>();
        MapTile tile = new MapTile(null, MercatorProjection.longitudeToTileX(lon, (byte) zoom), MercatorProjection.latitudeToTileY(lat, (byte) zoom), zoom);
        ((VectorTileLayer) map(a).layers().get(1)).getTileSource().getDataSource().query(tile, new ITileDataSink() {
            public void process(MapElement element) {
                names.add(element.tags.getValue("name"));
            }

            public void setTileImage(Bitmap bitmap) {
            }

            public void completed(QueryResult result) {
            }
        });
        return names;
    }

    /**
     * Tolerances are 1e-4 degrees for position and 0.01 for zoom, bearing and tilt.
     */
    private static void assertCamera(Map map, double lat, double lon, double zoom, double bearing, double tilt) {
        MapPosition p = map.getMapPosition();
        assertEquals(lat, p.getLatitude(), 1e-4);
        assertEquals(lon, p.getLongitude(), 1e-4);
        assertEquals(zoom, p.getZoom(), 0.01);
        assertEquals(bearing, p.bearing, 0.01);
        assertEquals(tilt, p.tilt, 0.01);
    }

    @Test
    public void offlineMapShowsWorldAndDownloadedMapsInTheirLabelLanguage() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The copied file plus the MAP_ITEMS_PREFS entry with LanguageId 2 registers croatia as a
        // downloaded map before launch.
        Files.copy(getClass().getResourceAsStream("/maps/croatia.map"), new File(app.getFilesDir(), "croatia.map").toPath());
        app.getSharedPreferences("MapItemsPrefs", Context.MODE_PRIVATE).edit()
                .putString("MAP_ITEMS_PREFS", "{\"list\":[{\"Filename\":\"croatia\",\"LanguageId\":2}]}").commit();
        MainActivity a = launch(0, false);

        assertNull(ShadowDialog.getLatestDialog());         // a map is installed: no "no maps" dialog
        // The app itself creates world.map at start, and the world layer answers for London at
        // zoom 5.
        assertTrue(new File(app.getFilesDir(), "world.map").exists());
        assertTrue(labels(a, 51.507, -0.128, 5).contains("United Kingdom"));
        assertEquals(2, MapFragment.mapList.stream().filter(m -> m.fileName.equals("croatia")).findFirst().get().status);
        assertEquals(List.of("Agram"), labels(a, 45.815, 15.982, 10));     // German label of Zagreb

        MapFragment.mapListPrefs.get(0).languageId = 0;     // default language, then reload as the map manager does
        // Reloading applies the changed language, so the same tile now gives the default label.
        a.OnChangeMapPrefs();
        assertEquals(List.of("Zagreb"), labels(a, 45.815, 15.982, 10));
        assertEquals(11, map(a).layers().size());
    }

    @Test
    public void noMapsDialogOpensTheMapManagerOrIsNotAskedAgain() {
        MainActivity a = launch(0, false);
        // No map files and the flag false make launch show the no-maps dialog.
        AlertDialog noMaps = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.NO_MAP_INSTALLED_MSG), ((TextView) noMaps.findViewById(android.R.id.message)).getText().toString());
        noMaps.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        // The positive button opens the map manager, found as the fragment tagged 1.
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("1"));

        // Reloading maps while none are installed asks again with a new dialog.
        a.OnChangeMapPrefs();
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(again != noMaps && again.isShowing());
        // The neutral button stops further asking: the next reload shows no new dialog, so the
        // latest one is still the same.
        again.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle(100);
        a.OnChangeMapPrefs();
        assertSame(again, ShadowDialog.getLatestDialog());
        a.mapFragment.OnQuit();
        // OnQuit writes the answer to the default preferences.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(a).getBoolean("NO_MAPS_NO_ASK_AGAIN", false));
    }

    @Test
    public void mapThemeFollowsViewModeAndLightSensor() {
        // The light sensor is added before launch so the fragment finds it when it registers.
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        shadowOf(sensors).addSensor(light);
        MainActivity a = launch(0, true);
        TextView viewMode = a.findViewById(R.id.mapMenuViewMode);
        // Layer 1 is the base vector layer, whose theme carries the background colour.
        VectorTileLayer base = (VectorTileLayer) map(a).layers().get(1);
        assertEquals(a.getString(R.string.mapMenu_View_Mode_Auto), viewMode.getText().toString());
        assertEquals(DAY, base.getTheme().getMapBackground());

        for (int i = 1; i <= 20; i++) {                     // the average of 20 readings decides
            // A reading of 2 is dark; the check after each event shows the theme stays day until
            // the twentieth reading.
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(light).setValues(new float[]{2}).build(), light);
            assertEquals(i < 20 ? DAY : NIGHT, base.getTheme().getMapBackground());
        }
        // Twenty bright readings of 500 bring the day theme back.
        for (int i = 0; i < 20; i++)
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(light).setValues(new float[]{500}).build(), light);
        assertEquals(DAY, base.getTheme().getMapBackground());

        // Two clicks from auto reach night and a third returns to auto, so the button cycles
        // through three modes.
        click(viewMode);
        click(viewMode);
        assertEquals(a.getString(R.string.mapMenu_View_Mode_Night), viewMode.getText().toString());
        assertEquals(NIGHT, base.getTheme().getMapBackground());
        click(viewMode);
        assertEquals(a.getString(R.string.mapMenu_View_Mode_Auto), viewMode.getText().toString());
        assertEquals(DAY, base.getTheme().getMapBackground());
    }

    @Test
    public void locationMarkerCameraModesAndZoomButtons() {
        MainActivity a = launch(0, true);
        MapFragment f = a.mapFragment;
        Map map = map(a);
        // The location marker layer is found by type; it stays disabled until the first fix
        // arrives.
        Layer marker = map.layers().stream().filter(l -> l instanceof LocationTextureLayer).findFirst().get();
        assertFalse(marker.isEnabled());
        fix(45.0, 15.0);
        assertTrue(marker.isEnabled());
        assertEquals("123", ((TextView) a.findViewById(R.id.txtGpsAltitude)).getText().toString());
        assertEquals(a.getString(R.string.Distance_METER), ((TextView) a.findViewById(R.id.txtGpsAltitudeUnit)).getText().toString());

        click(f.btnNavMode);                                // follow: heading up
        // Follow mode centres on the fix at zoom 17 with no tilt, bearing -90 against the fix
        // bearing of 90.
        assertCamera(map, 45.0, 15.0, 17, -90, 0);
        assertEquals(R.drawable.ic_nav_gps_follow, shadowOf(f.btnNavMode.getDrawable()).getCreatedFromResId());
        click(f.btnNavMode);                                // follow 3D: tilted
        assertTrue(map.getMapPosition().tilt > 60);
        click(f.btnNavMode);                                // north up
        assertCamera(map, 45.0, 15.0, 17, 0, 0);
        click(f.btnNavZoomIn);
        // Each zoom button changes the zoom by one: 17 to 18, then two steps down to 16.
        assertEquals(18, map.getMapPosition().getZoom(), 0.01);
        click(f.btnNavZoomOut);
        click(f.btnNavZoomOut);
        assertEquals(16, map.getMapPosition().getZoom(), 0.01);
        fix(45.01, 15.01);                                  // the camera follows the fix and keeps the zoom
        assertCamera(map, 45.01, 15.01, 16, 0, 0);
    }

    @Test
    public void panningGesturesAndAltitudeInFeet() {
        MainActivity a = launch(1, true);
        MapFragment f = a.mapFragment;
        Map map = map(a);
        View mapView = a.findViewById(R.id.mapView);
        fix(45.0, 15.0);
        // Three presses go through follow and follow 3D back to north up, as in the previous test.
        click(f.btnNavMode);
        click(f.btnNavMode);
        click(f.btnNavMode);
        // 123.4 m is 404.86 ft, shown rounded as 405.
        assertEquals("405", ((TextView) a.findViewById(R.id.txtGpsAltitude)).getText().toString());
        assertEquals(a.getString(R.string.Distance_FEET), ((TextView) a.findViewById(R.id.txtGpsAltitudeUnit)).getText().toString());

        MainActivityTest.key(a, KeyEvent.KEYCODE_F11);     // the controller's panning key, on and off
        // The first key press turns tracking off; the second turns it back on.
        assertFalse(f.isTrackingMode);
        MainActivityTest.key(a, KeyEvent.KEYCODE_F11);
        idle(1000);
        assertCamera(map, 45.0, 15.0, 17, 0, 0);            // still north up

        drag(mapView);
        assertFalse(f.isTrackingMode);
        // A drag leaves tracking mode and shows the position button.
        assertEquals(View.VISIBLE, f.btnNavPosition.getVisibility());
        MapPosition panned = map.getMapPosition();
        // Dragging right brings western ground to the centre, hence a smaller longitude.
        assertTrue(panned.getLongitude() < 15.0);
        fix(45.01, 15.01);                                  // the map stays where it was panned
        assertEquals(panned.getLongitude(), map.getMapPosition().getLongitude(), 1e-6);
        click(f.btnNavZoomOut);
        // While panned, the zoom buttons still work: 17 down to 16.
        assertEquals(16, map.getMapPosition().getZoom(), 0.01);
        click(f.btnNavPosition);                            // back to the fix
        assertTrue(f.isTrackingMode);
        assertCamera(map, 45.01, 15.01, 16, 0, 0);

        touch(mapView, 0, MotionEvent.ACTION_DOWN, 600, 400);       // double tap: zoom in
        touch(mapView, 50, MotionEvent.ACTION_UP, 600, 400);
        touch(mapView, 100, MotionEvent.ACTION_DOWN, 600, 400);
        touch(mapView, 150, MotionEvent.ACTION_UP, 600, 400);
        idle(1000);
        assertTrue(f.isTrackingMode);
        // A double tap zooms in one level, 16 to 17, and keeps tracking mode.
        assertEquals(17, map.getMapPosition().getZoom(), 0.01);
        drag(mapView);
        click(f.btnNavPosition);                            // back at the zoom the map showed
        assertCamera(map, 45.01, 15.01, 17, 0, 0);
        touch(mapView, 0, MotionEvent.ACTION_DOWN, 500, 400);       // two-finger tap: zoom out
        // The second finger goes down with pointer index 1 encoded by ACTION_POINTER_INDEX_SHIFT
        // and lifts 50 ms later; the quick two-finger tap zooms out one level, 17 to 16.
        touch(mapView, 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 500, 400, 700, 400);
        touch(mapView, 60, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 500, 400, 700, 400);
        touch(mapView, 70, MotionEvent.ACTION_UP, 500, 400);
        idle(1000);
        assertEquals(16, map.getMapPosition().getZoom(), 0.01);
    }
}
