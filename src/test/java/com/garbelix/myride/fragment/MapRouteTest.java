/*
 * Drives the main activity's map page end to end under Robolectric against two local HTTP servers,
 * one for routing and one for geocoding, whose URLs are written into the default shared
 * preferences before each test. Each test launches the activity through AppHost, sends GPS fixes
 * both to the app's location service and to the shadowed LocationManager, and steers the map by
 * synthetic long presses followed by a choice in the context dialog. Results are read back from
 * on-screen text, toasts, the saved route.json file and, by reflection, the map fragment's private
 * marker and path layers. Routing and geocoding answers arrive in the background, so checks on
 * them go through waitFor, which idles the main looper between polls.
 */
package com.garbelix.myride.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garbelix.myride.R;
import com.garbelix.myride.activity.MainActivity;
import com.garbelix.myride.utils.Utils;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.utils.PolylineUtils;
import com.mapbox.services.android.navigation.v5.models.DirectionsRoute;
import com.mapbox.services.android.navigation.v5.models.LegStep;
import com.mapbox.services.android.navigation.v5.models.RouteLeg;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.android.MapView;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.vector.PathLayer;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import standin.StandInServers;
import standin.host.AppHost;
import standin.host.ShadowLocationServices;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLocationServices.class)         // the device's last GPS fix, read at start
public class MapRouteTest {
    /**
     * Each array is latitude then longitude, the order every helper here takes; planRoute makes
     * DEST the destination and VIA the via point, and every launch starts with a fix at START.
     */
    private static final double[] START = {48.13743, 11.57549}, VIA = {47.99893, 11.33984}, DEST = {47.61736, 11.3585};
    /**
     * Both start on port 0, so the system picks a free port; tests read the chosen address back
     * through url() rather than fixing a number.
     */
    private HttpServer routing, geocoding;
    /**
     * The activity under test, set by launch and replaced when a test relaunches; text, field and
     * fix all read it, so it must be set before they run.
     */
    private MainActivity a;

    /**
     * Runs before each test, ahead of any launch, so the app builds its service URLs from the
     * local servers and opens on the map page.
     */
    @Before
    public void startServers() throws Exception {
        routing = StandInServers.startRouting(0);
        geocoding = StandInServers.startGeocoding(0);
        // commit writes synchronously, so the values are in place before the activity reads them
        // at start; apply could still be pending.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("VALHALLA_SERVICE_URL", StandInServers.url(routing) + "route?json=")
                .putString("NOMINATIM_SERVICE_URL", StandInServers.url(geocoding))
                .putInt("ACTIVE_PAGE", MainActivity.PAGE_MAP).commit();
    }

    @After
    public void stopServers() {
        // A zero delay closes both servers at once, so the next test starts on fresh ports.
        routing.stop(0);
        geocoding.stop(0);
    }

    @Test
    public void navigationShowsManeuversDropsThePassedViaPointReroutesAndArrives() throws Exception {
        launch();
        planRoute();
        // The planned route must already be drawn into the fragment's first path layer before any
        // navigation fix arrives.
        assertFalse(((List<PathLayer>) field("pathLayers")).get(0).getPoints().isEmpty());

        fix(48.12358, 11.551925, 10);           // a tenth of the way to the via point
        // One fix on the route is enough to open the maneuver card with the first instruction and
        // its depart icon.
        assertEquals(View.VISIBLE, a.findViewById(R.id.cardViewNavManeuver).getVisibility());
        assertEquals("Drive southwest.", text(R.id.txtNavManeuver));
        assertEquals(R.drawable.mapbox_ic_maneuver_depart,
                shadowOf(((ImageView) a.findViewById(R.id.imgNavManeuver)).getDrawable()).getCreatedFromResId());
        assertEquals("63 km", text(R.id.txtNavInfoDistanceToDestination));

        // The fix is sent twice at the via point; the checks after the pair expect the via marker
        // gone, leaving only the destination, and the next-waypoint distance now measured to DEST.
        fix(VIA[0], VIA[1], 10);
        fix(VIA[0], VIA[1], 10);
        assertEquals(1, points().size());
        assertEquals("42 km", text(R.id.txtNavInfoDistanceToNextWaypoint));

        fix(47.8, 11.0, 10);                    // 27 km off the route: a new route from there
        // The new route is requested from the routing server in the background, so the new total
        // is polled rather than asserted at once.
        waitFor(() -> text(R.id.txtNavInfoDistanceToDestination).equals("34 km"));

        // Two fixes at DEST: arrival removes the last marker, hides the info card and deletes the
        // saved route file.
        fix(DEST[0], DEST[1], 10);
        fix(DEST[0], DEST[1], 10);
        assertEquals(0, points().size());
        assertEquals(View.GONE, a.findViewById(R.id.cardViewNavInfo).getVisibility());
        assertFalse(new File(MainActivity.folderRoute, "route.json").exists());
    }

    @Test
    public void routeIsSavedWithStepsEndingAtTheNextManeuverAndRestoredAtTheNextStart() throws Exception {
        // The controller is kept so this first activity can be taken through its teardown before
        // the second launch.
        ActivityController<MainActivity> first = launch();
        planRoute();

        // Reads back the file the app wrote while planning, so the check covers what is stored,
        // not what is on screen.
        DirectionsRoute route = DirectionsRoute.fromJson(Utils.loadJsonStringFromFile(new File(MainActivity.folderRoute, "route.json")));
        for (RouteLeg leg : route.legs()) {
            List<LegStep> steps = leg.steps();
            for (int i = 0; i < steps.size(); i++) {
                // Step geometries are encoded polylines at precision 6, hence the second argument.
                List<Point> line = PolylineUtils.decode(steps.get(i).geometry(), 6);
                // The expected end of step i is the maneuver of step i + 1; for the last step of a
                // leg min clamps the index to the step itself. rawLocation is longitude first,
                // hence end[0] against longitude and end[1] against latitude.
                double[] end = steps.get(Math.min(i + 1, steps.size() - 1)).maneuver().rawLocation();
                // A tolerance of 1e-6 matches the six decimals the polyline keeps.
                assertEquals(end[0], line.get(line.size() - 1).longitude(), 1e-6);
                assertEquals(end[1], line.get(line.size() - 1).latitude(), 1e-6);
            }
        }

        // After a full teardown, the second launch has to restore the route from route.json
        // instead of finding it in memory.
        first.pause().stop().destroy();
        // The last fix is set only on the LocationManager before the relaunch, so the restored
        // route, 66 km, is measured from START.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(location(START[0], START[1], 0));
        a = AppHost.launch(AppHost.launcherIntent()).get();
        // The restored route appears asynchronously, hence the wait on the info card.
        waitFor(() -> a.findViewById(R.id.cardViewNavInfo).getVisibility() == View.VISIBLE);
        assertEquals("66 km", text(R.id.txtNavInfoDistanceToDestination));
        // Snippets come back in route order, via point first, with the addresses the geocoding
        // server returned for the two points.
        assertEquals(List.of("Hanfelder Strasse, 82319, Starnberg, Deutschland", "Kesselbergstrasse, 82431, Kochel am See, Deutschland"), snippets());
    }

    @Test
    public void routingFailureShowsRouteIssueAndDropsTheDestination() throws Exception {
        // Overrides the routing URL set in startServers with the geocoding server's address, so
        // the route request gets no usable route; commit runs before launch so the override is the
        // one read.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("VALHALLA_SERVICE_URL", StandInServers.url(geocoding) + "route?json=").commit();
        launch();
        longPress(DEST, 0);                     // no wait for the point: the failure may drop it before a wait looks
        // Item 0 of the map's context dialog is set destination, the same mapping pressAt uses.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        waitFor(() -> a.getString(R.string.RouteIssue).equals(ShadowToast.getTextOfLatestToast()));
        // The failed destination is removed again, leaving no route point and no info card.
        assertEquals(0, points().size());
        assertEquals(View.GONE, a.findViewById(R.id.cardViewNavInfo).getVisibility());
    }

    @Test
    public void profileReachesTheRouterOptionsResetWithItAndStopRemovesEveryViaPoint() throws Exception {
        launch();
        // Profile and avoid-highway are chosen before any point exists, so the first route request
        // already carries them.
        a.findViewById(R.id.btnNavRoute).performClick();
        a.findViewById(R.id.btnNavProfileMotorcycle).performClick();
        a.findViewById(R.id.checkBoxNavRouteOption_AvoidHighway).performClick();
        // Records each notification of the route-point list in order: * for a full change, +n for
        // an insert at index n, -n for a removal at n.
        List<String> changes = new ArrayList<>();
        ((RecyclerView) a.findViewById(R.id.recyclerViewNavRoutePoints)).getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            public void onChanged() {
                changes.add("*");
            }

            public void onItemRangeInserted(int position, int count) {
                changes.add("+" + position);
            }

            public void onItemRangeRemoved(int position, int count) {
                changes.add("-" + position);
            }
        });
        planRoute();
        // A second via point north of VIA; the 84 km total shows the route was computed again
        // through both via points.
        pressAt(new double[]{48.02087, 11.52143}, R.id.map_menu_add_viaPoint);
        waitFor(() -> text(R.id.txtNavInfoDistanceToDestination).equals("84 km"));
        JSONObject route = new JSONObject(Utils.loadJsonStringFromFile(new File(MainActivity.folderRoute, "route.json")));
        // 3.6 turns metres per second into km/h, so the route's average speed must match the
        // motorcycle profile within 0.1 km/h.
        assertEquals(55.0, route.getDouble("distance") / route.getDouble("duration") * 3.6, 0.1);     // the stand-in's motorcycle speed

        a.findViewById(R.id.btnNavRouteStop).performClick();
        // Idles so every adapter notification and the toast from Stop are delivered before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        // The whole sequence must match in order; the tail is Stop's share, two removals, one per
        // via point, then a full refresh.
        assertEquals(List.of("*", "+0", "+0", "+1", "-1", "-0", "*"), changes);
        assertEquals(a.getString(R.string.DESTINATION_Deleted), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(MainActivity.folderRoute, "route.json").exists());

        a.findViewById(R.id.btnNavRoute).performClick();
        a.findViewById(R.id.btnNavProfileCar).performClick();
        // Switching to car leaves avoid-highway unchecked, so the route options reset with the
        // profile.
        assertFalse(((android.widget.CheckBox) a.findViewById(R.id.checkBoxNavRouteOption_AvoidHighway)).isChecked());
    }

    @Test
    public void placeSearchAddsDestinationThenViaPointAndStartRoutes() throws Exception {
        launch();
        a.findViewById(R.id.btnNavRoute).performClick();
        // The first search sets the destination and the second adds a via point; each picks the
        // first suggestion.
        for (String words : new String[]{"Kesselberg", "Tankstelle Starnberg"}) {
            AutoCompleteTextView field = search(words);
            waitFor(field::isPopupShowing);
            // Suggestions show in a popup window whose content view is the ListView the click goes
            // to.
            ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
            // Passing the adapter's own row view for position 0 makes the click look like a tap on
            // the first suggestion.
            list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        }
        // The via point's snippet comes first, ahead of the destination added before it.
        assertEquals(List.of("Tankstelle Starnberg, Hanfelder Strasse, Starnberg, 82319, Deutschland", "Kesselberg, Kesselbergstrasse, Kochel am See, 82431, Deutschland"), snippets());
        a.findViewById(R.id.btnNavRouteStart).performClick();
        // The route is requested only after Start, so its distance is polled.
        waitFor(() -> text(R.id.txtNavInfoDistanceToNextWaypoint).equals("23 km"));
    }

    @Test
    public void poiSearchNearYouMarksPoisOneBecomesTheDestinationAndDeleteClearsThem() throws Exception {
        launch();
        searchPoi("Tankstelle");
        // The toast arrives once the geocoding server answers; it starts with the found text and
        // ends with the count.
        waitFor(() -> toast().startsWith(a.getString(R.string.POI_Founded)));
        assertEquals(a.getString(R.string.POI_Founded) + 2, toast());     // Leopoldstrasse and Lindwurmstrasse, not Starnberg

        longPress(new double[]{48.16311, 11.58658}, 10);                  // on the marker of Leopoldstrasse
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> text(R.id.txtNavInfoDistanceToDestination).equals("3.0 km"));
        // Choosing a POI as destination clears the POI markers.
        assertEquals(0, ((ItemizedLayer) field("poiMarkers")).size());

        searchPoi("Tankstelle");
        // A second search marks the same two POIs again, so delete has something to clear.
        waitFor(() -> ((ItemizedLayer) field("poiMarkers")).size() == 2);
        a.findViewById(R.id.mapMenuDeletePois).performClick();
        assertEquals(a.getString(R.string.POI_Deleted), toast());
        assertEquals(0, ((ItemizedLayer) field("poiMarkers")).size());
    }

    @Test
    public void geocodingFailuresShowTheirToasts() throws Exception {
        launch();
        a.findViewById(R.id.btnNavRoute).performClick();
        // The geocoding server finds nothing for this query, which the app reports as address not
        // found.
        search("Atlantis");
        waitFor(() -> a.getString(R.string.AddressNotFound).equals(toast()));

        // Geocoding is pointed at the routing server while the activity runs; the next two
        // searches show that the URL is read again for each request, and that each search reports
        // the bad answer with its own toast.
        PreferenceManager.getDefaultSharedPreferences(a).edit().putString("NOMINATIM_SERVICE_URL", StandInServers.url(routing)).commit();
        search("Kesselberg");
        waitFor(() -> a.getString(R.string.GeocodingError).equals(toast()));
        searchPoi("Tankstelle");
        waitFor(() -> a.getString(R.string.POI_PoiNotFound).equals(toast()));
    }

    /**
     * The START fix is sent right after launch, so every test begins with a known position; the
     * controller is returned for tests that need the lifecycle.
     */
    private ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> controller = AppHost.launch(AppHost.launcherIntent());
        a = controller.get();
        fix(START[0], START[1], 0);
        return controller;
    }

    /** Marienplatz to Kesselberg through Starnberg, each route awaited before the next point. */
    private void planRoute() throws Exception {
        // 60 km is the total with DEST alone; after VIA is added the wait is on the next-waypoint
        // distance, since the total changes as well.
        pressAt(DEST, R.id.map_menu_set_destination);
        waitFor(() -> text(R.id.txtNavInfoDistanceToDestination).equals("60 km"));
        pressAt(VIA, R.id.map_menu_add_viaPoint);
        waitFor(() -> text(R.id.txtNavInfoDistanceToNextWaypoint).equals("23 km"));
    }

    /**
     * Speed is in metres per second, as Location stores it; every fix gets an accuracy of 5 m.
     */
    private static Location location(double lat, double lon, float speed) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setSpeed(speed);
        location.setAccuracy(5);
        return location;
    }

    /** A GPS fix, to the app's location service and to the device's LocationManager. */
    private void fix(double lat, double lon, float speed) {
        // The location service handles the fix on its own handler, so that looper is idled first;
        // then the LocationManager copy is sent and the main looper runs whatever both posted.
        AppHost.locationService.onLocationChanged(location(lat, lon, speed));
        // handlerLocation is private, hence the reflection.
        shadowOf(((Handler) ReflectionHelpers.getField(AppHost.locationService, "handlerLocation")).getLooper()).idle();
        shadowOf(a.getSystemService(LocationManager.class)).simulateLocation(location(lat, lon, speed));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long press on the point, then the item of the map's context menu. */
    private void pressAt(double[] point, int menuItem) throws Exception {
        // The count before the press gives the target: set destination leaves exactly one point,
        // add via point one more than before.
        int count = points().size();
        longPress(point, 0);
        // Set destination is dialog item 0; any other menu id is sent as item 1, the add via point
        // entry.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(menuItem == R.id.map_menu_set_destination ? 0 : 1);
        waitFor(() -> points().size() == (menuItem == R.id.map_menu_set_destination ? 1 : count + 1));
    }

    /** Long press dy pixels above the point, centred on the map. */
    private void longPress(double[] point, int dy) {
        MapView mapView = a.findViewById(R.id.mapView);
        // Any running camera animation is cancelled so it cannot move the map after
        // setMapPosition; scale 1 << 12 is zoom level 12.
        mapView.map().animator().cancel();
        mapView.map().setMapPosition(point[0], point[1], 1 << 12);
        // The finger lands on the view centre moved dy pixels up, where the point now sits after
        // centring.
        int x = mapView.getWidth() / 2, y = mapView.getHeight() / 2 - dy;
        long time = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        // Advancing the looper clock a full second between down and up lets the map's gesture
        // handling see a long press; the up event carries the same 1000 ms offset.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        mapView.dispatchTouchEvent(MotionEvent.obtain(time, time + 1000, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Types the words into the search field of the latest dialog and presses Done. */
    private AutoCompleteTextView search(String words) {
        // Opens the place search dialog from the route panel, so the panel must already be open.
        a.findViewById(R.id.btnNavRoutePointAdd).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AutoCompleteTextView field = ShadowDialog.getLatestDialog().findViewById(R.id.txtNavRouteSearchPlace);
        field.setText(words);
        // IME_ACTION_DONE starts the search as the keyboard's Done key would; results arrive
        // later, so callers wait.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        return field;
    }

    /**
     * Opens the POI dialog, types into the EditText it shows as custom view and confirms; the
     * results come back asynchronously.
     */
    private void searchPoi(String words) {
        a.findViewById(R.id.mapMenuSearchPoiNearYou).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText(words);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Idles first so a toast posted to the main looper is shown before the latest one is read.
     */
    private String toast() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * The route point markers the map fragment keeps in a private field; the raw List cast hands
     * the layer's items on as MarkerItem.
     */
    private List<MarkerItem> points() {
        ItemizedLayer layer = field("routePointMarkers");
        return (List) layer.getItemList();
    }

    private List<String> snippets() {
        return points().stream().map(MarkerItem::getSnippet).collect(Collectors.toList());
    }

    /**
     * The result type is inferred at the call site, so a wrong type fails at the caller's cast.
     */
    private <T> T field(String name) {
        return ReflectionHelpers.getField(a.mapFragment, name);
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Polls up to 500 times 20 ms apart, about ten seconds, idling the main looper each round so
     * results posted from background threads are delivered; the final assertTrue fails the test if
     * the condition never held.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
