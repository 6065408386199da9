/*
 * Shows an offline vector map with VTM layers, follows the GPS position, and runs turn-by-turn
 * navigation on routes from Valhalla or Mapbox, alongside GPX tracks, waypoints and Nominatim POI
 * results. Positions arrive by local broadcast into locationGps, and updateUIwithLocation turns
 * them into a MapPosition, animating mapPosition in tracking mode or panPosition in panning mode.
 * Route points live in routePointMarkers with the destination kept last; calculateRoute puts the
 * current position in front of them, then the resulting DirectionsRoute is drawn, saved as JSON
 * and handed to MapboxNavigation, whose callbacks update the info and maneuver cards and drop
 * passed points. Network, geocoding and GPX parsing run on single-thread executors and send UI
 * work back through main-looper handlers or runOnUiThread. GPX layers are inserted at offsets
 * counted from the top of the layer stack that initMapView builds, so that stack order has to stay
 * as it is.
 */
package com.garbelix.myride.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.Slide;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.mapbox.api.directions.v5.models.DirectionsResponse;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.utils.PolylineUtils;
import com.mapbox.services.android.navigation.ui.v5.route.NavigationRoute;
import com.mapbox.services.android.navigation.v5.location.engine.LocationEngineProvider;
import com.mapbox.services.android.navigation.v5.milestone.Milestone;
import com.mapbox.services.android.navigation.v5.milestone.MilestoneEventListener;
import com.mapbox.services.android.navigation.v5.models.DirectionsRoute;
import com.mapbox.services.android.navigation.v5.navigation.MapboxNavigation;
import com.mapbox.services.android.navigation.v5.navigation.MapboxNavigationOptions;
import com.mapbox.services.android.navigation.v5.navigation.NavigationEventListener;
import com.mapbox.services.android.navigation.v5.offroute.OffRouteListener;
import com.mapbox.services.android.navigation.v5.routeprogress.ProgressChangeListener;
import com.mapbox.services.android.navigation.v5.routeprogress.RouteProgress;
import com.skydoves.colorpickerview.ColorPickerDialog;
import com.skydoves.colorpickerview.listeners.ColorEnvelopeListener;
import com.garbelix.myride.R;
import com.garbelix.myride.activity.MainActivity;
import com.garbelix.myride.adapter.NavGpxItemListAdapter;
import com.garbelix.myride.adapter.NavRoutePointListAdapter;
import com.garbelix.myride.dialog.MapManagerDialog;
import com.garbelix.myride.item.MapItem;
import com.garbelix.myride.model.Controller;
import com.garbelix.myride.model.DeviceData;
import com.garbelix.myride.osmand.gpx.GPXFile;
import com.garbelix.myride.osmand.gpx.GPXUtilities;
import com.garbelix.myride.utils.NominatimPOIProvider;
import com.garbelix.myride.utils.NominatimProvider;
import com.garbelix.myride.utils.Utils;
import com.garbelix.myride.utils.ValhallaProvider;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

import org.apache.commons.io.FileUtils;
import org.oscim.android.MapPreferences;
import org.oscim.android.MapView;
import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.android.theme.AssetsRenderTheme;
import org.oscim.backend.CanvasAdapter;
import org.oscim.backend.canvas.Bitmap;
import org.oscim.backend.canvas.Canvas;
import org.oscim.backend.canvas.Paint;
import org.oscim.core.BoundingBox;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.event.Gesture;
import org.oscim.event.GestureListener;
import org.oscim.event.MotionEvent;
import org.oscim.layers.Layer;
import org.oscim.layers.LocationTextureLayer;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerInterface;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.layers.tile.buildings.BuildingLayer;
import org.oscim.layers.tile.vector.VectorTileLayer;
import org.oscim.layers.tile.vector.labeling.LabelLayer;
import org.oscim.layers.vector.PathLayer;
import org.oscim.layers.vector.geometries.Style;
import org.oscim.map.Map;
import org.oscim.renderer.GLViewport;
import org.oscim.renderer.LocationCallback;
import org.oscim.renderer.bucket.TextureItem;
import org.oscim.scalebar.DefaultMapScaleBar;
import org.oscim.scalebar.ImperialUnitAdapter;
import org.oscim.scalebar.MapScaleBarLayer;
import org.oscim.scalebar.MetricUnitAdapter;
import org.oscim.theme.IRenderTheme;
import org.oscim.tiling.source.mapfile.MapFileTileSource;
import org.oscim.tiling.source.mapfile.MultiMapFileTileSource;

import retrofit2.Call;
import retrofit2.Callback;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static androidx.documentfile.provider.DocumentFile.fromFile;
import static androidx.documentfile.provider.DocumentFile.fromSingleUri;
import static com.google.android.gms.location.LocationServices.getFusedLocationProviderClient;
import static com.garbelix.myride.activity.MainActivity.MIME_ALL;
import static com.garbelix.myride.activity.MainActivity.folderDefault;
import static com.garbelix.myride.activity.MainActivity.folderGPX;
import static com.garbelix.myride.activity.MainActivity.folderRoute;
import static com.garbelix.myride.utils.Utils.copyFileFromAssets;
import static com.garbelix.myride.utils.Utils.findFile;

public class MapFragment extends Fragment implements View.OnClickListener, SensorEventListener, NavGpxItemListAdapter.NavGpxItemListener, ItemizedLayer.OnItemGestureListener<MarkerInterface>, ProgressChangeListener, NavigationEventListener, MilestoneEventListener, OffRouteListener {

    private static final String TAG = MapFragment.class.getSimpleName();

    /**
     * Passed as the result cap to getFromLocationName in GeocodingAsync when a place is searched
     * by text in the route dialog.
     */
    private static final int ADDRESSES_RESULTS_MAX = 10;
    /**
     * Fallback base for downloadGpx when the GPX_FOLDER_URL preference is unset; the typed file
     * name is appended to it unchanged, so the base has to end with a slash.
     */
    private static final String GARBELIX_HTTP_GPX_FOLDER = "https://files.example:8081/garbelix/gpx/";
    private static final String GPX_FOLDER_URL = "GPX_FOLDER_URL";
    /**
     * A step of this size given to panningMode_shiftX or panningMode_shiftY moves panPosition by
     * 0.00001 above zoom level 15 and by 0.00004 at level 15 or below, because those methods
     * multiply it by 4 there.
     */
    public static final float DEFAULT_PAN_SCROLL_VALUE = 0.00001f;
    /**
     * Marker titles that tag route points; onItemLongPress and restoreRoute branch on these exact
     * strings, and saveRoutePoints writes them into waypoints.json, so changing them breaks routes
     * saved earlier.
     */
    public static final String DESTINATION_POINT = "Destination";
    public static final String VIA_POINT = "Viapoint";
    /**
     * Titles for GPX markers. Parsing gives every waypoint marker and waypoint label the
     * GPX_WAYPOINT_MARKER title.
     */
    private static final String GPX_WAYPOINT_MARKER = "GPX Waypoint";
    private static final String GPX_START_MARKER = "GPX Start track";
    private static final String GPX_FINISH_MARKER = "GPX Finish track";
    private static final String POI_MARKER = "POI";
    /**
     * GPX_MARKER is matched with contains() in onItemLongPress, so any title holding it,
     * GPX_WAYPOINT_MARKER included, opens the "GPX point as destination" dialog. POI_MARKER is
     * matched with equals().
     */
    private static final String GPX_MARKER = "GPX";
    /**
     * Asset paths of render themes loaded through AssetsRenderTheme in updateUIwithTheme; AUTO
     * picks between the OsmAnd and dark themes from the light sensor.
     */
    private static final String THEME_DARK = "theme/theme_dark.xml";
    private static final String THEME_GOOGLE_MAPS = "theme/theme_google_maps.xml";
    private static final String THEME_OSMAND = "theme/theme_osmand.xml";
    /**
     * View modes that the menu entry cycles 0, 1, 2, 0; savePrefs stores the value under
     * LIGHT_MODE and restorePrefs reads it back.
     */
    private static final int VIEW_MODE_AUTO = 0;
    private static final int VIEW_MODE_DAY = 1;
    private static final int VIEW_MODE_NIGHT = 2;

    /**
     * Codes kept in GpxItem.type. Only GPX_TYPE_FILE entries can be swiped away in the GPX dialog,
     * and swiping one deletes every entry that came from the same file.
     */
    public static final String GPX_TYPE_WAYPOINT = "P";
    public static final String GPX_TYPE_TRACK = "T";
    public static final String GPX_TYPE_ROUTE = "R";
    public static final String GPX_TYPE_FILE = "F";
    /**
     * Zoom level used when tracking is re-entered from the mode button and when the first location
     * fix is shown.
     */
    private static final int defaultNavigationZoomLevel = 17;
    /**
     * Tilts for the 2D and 3D follow modes; the compass-up mode sets tilt 0 directly.
     */
    private static final int tiltMapView2D = 0;
    private static final int tiltMapView3D = 70;
    /**
     * Keys in the default SharedPreferences for the tracking mode, the view mode and the "no maps,
     * don't ask again" choice; MAP_ITEMS_PREFS is the key inside the separate MapItemsPrefs file.
     */
    private static final String TRACKING_MODE = "TRACKING_MODE";
    private static final String LIGHT_MODE = "LIGHT_MODE";
    private static final String NO_MAPS_NO_ASK_AGAIN = "NO_MAPS_NO_ASK_AGAIN";
    private static final String MAP_ITEMS_PREFS = "MAP_ITEMS_PREFS";
    /**
     * Delays in milliseconds before the nav buttons (10 s) and the maneuver card (8 s) hide again.
     * Each show call clears the pending hide first, so the delay restarts on every interaction.
     */
    private static final int NAV_BUTTONS_HIDE_TIME = 10000;
    private static final int NAV_MANEUVER_HIDE_TIME = 8000;
    /**
     * Menu items are the consecutive values 0..5 so that selectMenuItem can step through them with
     * wrap-around and clickMenuItem can map the selection back to a view.
     */
    private static final int MENU_ITEM_SEARCH_POI_NEAR_YOU = 0;
    private static final int MENU_ITEM_DELETE_POI = 1;
    private static final int MENU_ITEM_VIEW_MODE = 2;
    private static final int MENU_ITEM_MAP_MANAGER = 3;
    private static final int MENU_ITEM_CONTROLLER_INFO = 4;
    private static final int MENU_ITEM_HIDE_MENU = 5;
    /**
     * Values for RoutingProvider, which picks the branch in calculateRoute.
     */
    private static final int ROUTING_VALHALLA = 1;
    private static final int ROUTING_MAPBOX = 2;
    /**
     * The light sensor's readings are averaged over LIGHT_SENSOR_READINGS samples, and only an
     * average that crosses this lux threshold changes the AUTO theme.
     */
    private static final int LIGHT_SENSOR_LUX_THRESHOLD = 10;
    private static final int LIGHT_SENSOR_READINGS = 20;

    /**
     * Rebuilt on every loadMapFiles call from the assets list. Each entry's status is set to 2
     * when its .map file is found and to 0 when it is not.
     */
    public static List<MapItem> mapList;
    public static List<Response> mapListDialogResponses = new ArrayList<>();
    /**
     * Static and assigned in onViewCreated; restorePrefs, savePrefs and downloadGpx read it, so
     * they depend on onViewCreated having run.
     */
    private static SharedPreferences prefs;
    /**
     * Per-map language choices restored from the MAP_ITEMS_PREFS JSON. loadMapFiles copies them
     * onto mapList entries by fileName, and savePrefs writes them back.
     */
    public static List<MapItemPrefs> mapListPrefs;
    private final DeviceData deviceData = new DeviceData();
    /**
     * mapPosition is the camera target in tracking mode; panPosition is the target while panning
     * and is also where updateUIWithZoom fits routes and POIs.
     */
    public MapPosition mapPosition = new MapPosition();
    public MapPosition panPosition = new MapPosition();
    /**
     * True while the camera follows GPS. Map moves, zoom-to-fit and panningMode set it to false;
     * the mode and position buttons set it back to true.
     */
    public boolean isTrackingMode = true;
    /**
     * Tracking modes that btnNavMode cycles 1, 2, 3, 1: compass-up, 2D follow and 3D follow.
     */
    private final int NAV_MODE_ON = 1, NAV_MODE_FOLLOW = 2, NAV_MODE_FOLLOW_3D = 3;
    private Context context;
    private SensorManager sensorManager;
    private SharedPreferences mapItemsPrefs;
    private MapPreferences mapPrefs;
    private MapView mapView;
    private Map map;
    private IRenderTheme theme;
    private LocationTextureLayer locationLayer;
    /**
     * Holds exactly two route layers, outline at index 0 and inline at index 1.
     * updateUIwithMaplibreRoute and cleanPathLayers treat them as a pair.
     */
    private ArrayList<PathLayer> pathLayers = null;
    /**
     * One of NAV_MODE_ON, NAV_MODE_FOLLOW or NAV_MODE_FOLLOW_3D, restored from TRACKING_MODE.
     */
    private int trackingMode;
    private ItemizedLayer poiMarkers;
    /**
     * Ordered route points with the destination always last and via points before it.
     * calculateRoute uses this order for the route, and NavRoutePointListAdapter shows the same
     * list.
     */
    private ItemizedLayer routePointMarkers;
    /**
     * Negative sentinels for removePoint so that they can never be mistaken for a real list index.
     */
    private final int ALLPOINTS = -10;
    private final int VIAPOINTS = -20;
    private DefaultMapScaleBar mapScaleBar;
    /**
     * Geographic point of the last long press, double tap or two-finger tap; the context menu
     * actions place the destination or via point here.
     */
    private GeoPoint touchPoint;
    /**
     * Latest fix from the location broadcast, the fused provider, or the fallback from
     * initLocation. Route calculation, POI search and all location UI need it to be non-null.
     */
    private Location locationGps;
    private ValhallaProvider valhallaProvider;
    private ArrayList<NominatimPOIProvider.POI> pois = new ArrayList<>();
    /**
     * Written on a worker thread by ReverseGeocodingAsync and read in the runnable that thread
     * posts to the main thread.
     */
    private String GeoAddress;
    private MapboxNavigation mapboxNavigation;
    /**
     * Read only in calculateRoute; it starts as ROUTING_VALHALLA and nothing here changes it.
     */
    private int RoutingProvider = ROUTING_VALHALLA;
    /**
     * Current route, or null when there is none. Route drawing, navigation start and the info card
     * all read it, and stopMaplibreNavigation resets it.
     */
    private DirectionsRoute directionsRoute;
    /**
     * Mirrors MapboxNavigation's running state as reported through onRunning; the Stop button and
     * onDestroyView act only when it is true.
     */
    private boolean isMaplibreInNavigation = false;
    private final Handler handlerHideNavButtons = new Handler(Looper.getMainLooper());
    private final Handler handlerHideNavManeuver = new Handler(Looper.getMainLooper());
    private MainActivity mainActivity;
    /**
     * Last averaged lux value that counted as a light change. It starts at the threshold, so the
     * AUTO mode begins on the day theme until an average below 10 lux arrives.
     */
    private float sensorLightLux = LIGHT_SENSOR_LUX_THRESHOLD;
    /**
     * Running sum and sample count for the current averaging window; onSensorChanged resets both
     * after every LIGHT_SENSOR_READINGS samples.
     */
    private float sensorLightLuxAvg = 0;
    private int sensorLightReadings = 0;
    private Controller controller = null;
    private int viewMode = VIEW_MODE_AUTO;
    /**
     * Result of the last place search: null means the geocoder failed and an empty list means no
     * match, and the UI shows a different toast for each. The index picked in the dropdown reads
     * from this list.
     */
    private List<Address> listPlacesFounded = null;
    private int listPlaceIndex;
    /**
     * Symbol name to drawable name pairs from gpx_symbols.json, used to pick waypoint icons while
     * parsing GPX files.
     */
    private List<GpxSymbols.GpxSymbol> gpxSymbols;
    /**
     * Flat list behind the GPX dialog: for each file, one F entry, then a P entry if the file has
     * waypoints, then one T entry per track. All entries from one file share the same id and
     * gpxFile.
     */
    private final List<GpxItem> gpxItemList = new ArrayList<>();
    private NavGpxItemListAdapter gpxItemListAdapter;
    /**
     * Response of the GPX download in progress; the download thread closes it, and
     * CancelDownloadGpx closes it too.
     */
    private Response responseGpx;
    private Intent intentACTION_IMPORT_GPX_FILE;
    private ActivityResultLauncher<Intent> resultActivityLauncherACTION_IMPORT_GPX_FILE;
    private NavRoutePointListAdapter routePointListAdapter;
    /**
     * Whether the next route or POI result should zoom the map to fit it. calculateRoute sets it
     * to false for recalculations, so rerouting does not move the camera.
     */
    private boolean showRouteView = false;
    /**
     * Set by the neutral button of the "no maps" dialog and saved by savePrefs; while true,
     * loadMapFiles skips that dialog.
     */
    private boolean noMapsInstalledDoNotAskAgain = false;
    /**
     * Index of the highlighted menu entry, 0..5; updateUIwithMenu colors it and clickMenuItem
     * activates it.
     */
    private int menuItemSelected = 0;
    private FrameLayout mapFrameLayout = null;
    private ConstraintLayout dialogNavRoute = null;
    private MaterialButton btnNavProfileCar = null, btnNavProfileMotorcycle = null;
    private Button btnNavRouteAddPoint = null;
    private CheckBox checkBoxNavRouteOption_AvoidHighway = null, checkBoxNavRouteOption_AvoidTolls = null, checkBoxNavRouteOption_AvoidFerry = null, checkBoxNavRouteOption_AvoidUnpavedRoad = null, checkBoxNavRouteOption_UseTracks = null;
    private ImageButton btnNavRouteStart = null, btnNavRouteStop = null;
    private Button btnNavRouteClose = null;
    private RecyclerView recyclerViewNavRoutePoints = null;
    private CardView cardViewNavManeuver = null;
    private ImageView imgNavManeuver = null;
    private TextView txtNavManeuver = null;
    private ConstraintLayout dialogNavGpx = null;
    private ProgressBar progressBarNavGpxLoading = null;
    private Button btnNavGpxImport = null, btnNavGpxDeleteAll = null, btnNavGpxImportRemote = null, btnNavGpxClose = null;
    private RecyclerView recyclerViewNavGpxTracks = null;
    private ScrollView mapMenu = null;
    private TextView mapMenuSearchPoiNearYou = null, mapMenuDeletePois = null, mapMenuViewMode = null, mapMenuMapsManager = null, mapMenuControllerInfo = null, mapMenuHideMenu = null;
    private Group groupNavButtons = null;
    public ImageView btnNavMode;
    private ImageView btnNavRoute = null, btnNavGpx = null;
    public ImageView btnNavPosition;
    public ImageView btnNavZoomIn, btnNavZoomOut;
    private TextView txtGpsAltitude, txtGpsAltitudeUnit;
    private CardView cardViewNavInfo = null;
    private TextView txtNavInfoDistanceToDestination = null, txtNavInfoDistanceToNextWaypoint = null;
    private ImageView imageControllerInfo = null;

    /**
     * Gets location broadcasts from the location service while the fragment is resumed. Passing
     * the current zoom level keeps the user's zoom, and passing false marks the call as a plain
     * position update rather than a user action.
     */
    private final BroadcastReceiver LocationServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.garbelix.myride.ACTION_LOCATION_DATA".equals(intent.getAction())) {
                locationGps = intent.getParcelableExtra("INTENT_LOCATION");
                updateUIwithLocation(false, mapPosition.getZoomLevel());
            }
        }
    };

    /**
     * Drag and swipe rules for the route point list. They keep the destination as the last item,
     * because calculateRoute and the Mapbox builder treat the last point as the destination.
     */
    private ItemTouchHelper.SimpleCallback recyclerViewNavRoutePointsItemTouchHelperCallback = new ItemTouchHelper.SimpleCallback(
            ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.START | ItemTouchHelper.END) {

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
            final int fromPos = viewHolder.getAbsoluteAdapterPosition();
            final int toPos = target.getAbsoluteAdapterPosition();
            // Refuses moves from or to the last slot. With [V1, V2, D], V1 and V2 can swap, but
            // neither can take D's place and D cannot move.
            if (fromPos == routePointMarkers.size() - 1)
                return false;
            if (toPos == routePointMarkers.size() - 1)                   //Not allow to move last item(not via point)
                return false;

            // Swaps the entries inside the layer's own item list, so the map markers and the
            // routing order change together with the list row.
            Collections.swap(routePointMarkers.getItemList(), fromPos, toPos);
            routePointListAdapter.notifyItemMoved(fromPos, toPos);
            return false;
        }

        @Override
        public int getSwipeDirs(@NonNull RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // The destination row cannot be swiped while via points remain, because deleting it
            // would make a via point the last item. A lone destination can be swiped away.
            int position = viewHolder.getAbsoluteAdapterPosition();

            if (position == routePointMarkers.size() - 1) {          //Last item (destination)
                if (routePointMarkers.size() > 1)                   //List has more than one item
                    return 0;                                       //but the last one does not accept any swipe
            }
            return super.getSwipeDirs(recyclerView, viewHolder);
        }

        //Called when a user swipes an item
        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int swipeDir) {
            // Deletes the marker at the swiped position; the adapter is notified for that same
            // position so the row and the marker stay in step.
            int position = viewHolder.getAbsoluteAdapterPosition();
            routePointMarkers.removeItem(position);
            routePointListAdapter.notifyItemRemoved(position);
            // When the last point is swiped away, the Stop button's handler runs, which stops
            // navigation if it is running.
            if (routePointMarkers.size() == 0)
                btnNavRouteStop.callOnClick();
        }
    };
    /**
     * GPX list callback with dragging turned off (0 drag flags); only swiping left or right is
     * handled.
     */
    private final ItemTouchHelper.SimpleCallback recyclerViewNavGpxTracksItemTouchHelperCallback = new ItemTouchHelper.SimpleCallback(
            0, ItemTouchHelper.START | ItemTouchHelper.END) {

        @Override
        public int getSwipeDirs(@NonNull RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            int position = viewHolder.getAbsoluteAdapterPosition();
            // Track and waypoint rows return 0 swipe directions, so only a file row can start
            // deleting a whole GPX file.
            if (Objects.equals(gpxItemList.get(position).type, GPX_TYPE_FILE)) {     //Only if type is FILE can be deleted
                return super.getSwipeDirs(recyclerView, viewHolder);
            }
            return 0;
        }

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
            return false;
        }

        //Called when a user swipes an item left or right
        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int swipeDir) {
            int position = viewHolder.getAbsoluteAdapterPosition();
            File FileItemToDelete = gpxItemList.get(position).gpxFile;

            // Walks from the end because entries are removed during the loop; going forward would
            // shift the later entries of the same file onto indices already passed.
            for (int i = (gpxItemList.size() - 1); i >= 0; i--) {       //Delete elements from last
                if (Objects.equals(FileItemToDelete, gpxItemList.get(i).gpxFile)) {
                    // Removes the entry's map layers before the entry itself, because
                    // cleanGpxLayer looks them up through gpxItemList at that index.
                    cleanGpxLayer(i);
                    gpxItemList.remove(i);
                    gpxItemListAdapter.notifyItemRemoved(i);
                }
            }
            // Deletes the file from the GPX folder after its layers and rows are gone.
            Utils.deleteFile(fromFile(folderGPX), FileItemToDelete.getName());
        }
    };

    public MapFragment() {
    }

    public static MapFragment newInstance() {
        return new MapFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        // The host must be MainActivity, because the cast would fail otherwise; mainActivity is
        // used for dialogs, runOnUiThread and the fragment manager.
        super.onAttach(context);
        this.context = context;
        this.mainActivity = ((MainActivity) context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_map, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Setup order matters: prefs before initMapView, because loadMapFiles reads
        // noMapsInstalledDoNotAskAgain and mapListPrefs; initMapView before the location request,
        // because restoreRoute needs routePointMarkers and its adapter; gpxSymbols before the GPX
        // parsing worker starts.
        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG, "onViewCreated....");

        deviceData.resetData();
        // Created before restorePrefs, which writes controller.id.
        controller = new Controller(context);

        prefs = PreferenceManager.getDefaultSharedPreferences(mainActivity);
        // Map item preferences live in their own private file, apart from the default preferences,
        // and are stored there as a single JSON string.
        mapItemsPrefs = context.getSharedPreferences("MapItemsPrefs", Context.MODE_PRIVATE);
        restorePrefs();

        mapFrameLayout = view.findViewById(R.id.MapFrameLayout);
        dialogNavRoute = view.findViewById(R.id.dialogNavRoute);
        btnNavProfileCar = view.findViewById(R.id.btnNavProfileCar);
        btnNavProfileMotorcycle = view.findViewById(R.id.btnNavProfileMotorcycle);
        btnNavRouteAddPoint = view.findViewById(R.id.btnNavRoutePointAdd);
        checkBoxNavRouteOption_AvoidHighway = view.findViewById(R.id.checkBoxNavRouteOption_AvoidHighway);
        checkBoxNavRouteOption_AvoidTolls = view.findViewById(R.id.checkBoxNavRouteOption_AvoidTolls);
        checkBoxNavRouteOption_AvoidFerry = view.findViewById(R.id.checkBoxNavRouteOption_AvoidFerry);
        checkBoxNavRouteOption_AvoidUnpavedRoad = view.findViewById(R.id.checkBoxNavRouteOption_AvoidUnpavedRoad);
        checkBoxNavRouteOption_UseTracks = view.findViewById(R.id.checkBoxNavRouteOption_UseTracks);
        btnNavRouteStart = view.findViewById(R.id.btnNavRouteStart);
        btnNavRouteStop = view.findViewById(R.id.btnNavRouteStop);
        btnNavRouteClose = view.findViewById(R.id.btnNavRouteClose);
        recyclerViewNavRoutePoints = view.findViewById(R.id.recyclerViewNavRoutePoints);
        cardViewNavManeuver = view.findViewById(R.id.cardViewNavManeuver);
        imgNavManeuver = view.findViewById(R.id.imgNavManeuver);
        txtNavManeuver = view.findViewById(R.id.txtNavManeuver);
        dialogNavGpx = view.findViewById(R.id.dialogNavGpx);
        progressBarNavGpxLoading = view.findViewById(R.id.progressBarNavGpxLoading);
        btnNavGpxImport = view.findViewById(R.id.btnNavGpxImport);
        btnNavGpxDeleteAll = view.findViewById(R.id.btnNavGpxDeleteAll);
        btnNavGpxImportRemote = view.findViewById(R.id.btnNavGpxImportRemote);
        btnNavGpxClose = view.findViewById(R.id.btnNavGpxClose);
        recyclerViewNavGpxTracks = view.findViewById(R.id.recyclerViewNavGpxTracks);
        mapMenu = view.findViewById(R.id.mapMenu);
        mapMenuSearchPoiNearYou = view.findViewById(R.id.mapMenuSearchPoiNearYou);
        mapMenuDeletePois = view.findViewById(R.id.mapMenuDeletePois);
        mapMenuViewMode = view.findViewById(R.id.mapMenuViewMode);
        mapMenuMapsManager = view.findViewById(R.id.mapMenuMapsManager);
        mapMenuControllerInfo = view.findViewById(R.id.mapMenuControllerInfo);
        mapMenuHideMenu = view.findViewById(R.id.mapMenuHideMenu);
        groupNavButtons = view.findViewById(R.id.groupNavButtons);
        btnNavMode = view.findViewById(R.id.btnNavMode);
        btnNavRoute = view.findViewById(R.id.btnNavRoute);
        btnNavGpx = view.findViewById(R.id.btnNavGpx);
        btnNavPosition = view.findViewById(R.id.btnNavPosition);
        btnNavZoomIn = view.findViewById(R.id.btnNavZoomIn);
        btnNavZoomOut = view.findViewById(R.id.btnNavZoomOut);
        txtGpsAltitude = view.findViewById(R.id.txtGpsAltitude);
        txtGpsAltitudeUnit = view.findViewById(R.id.txtGpsAltitudeUnit);
        cardViewNavInfo = view.findViewById(R.id.cardViewNavInfo);
        txtNavInfoDistanceToDestination = view.findViewById(R.id.txtNavInfoDistanceToDestination);
        txtNavInfoDistanceToNextWaypoint = view.findViewById(R.id.txtNavInfoDistanceToNextWaypoint);
        imageControllerInfo = view.findViewById(R.id.imageControllerInfoMap);

        btnNavMode.setOnClickListener(this);
        btnNavPosition.setOnClickListener(this);
        btnNavZoomIn.setOnClickListener(this);
        btnNavZoomOut.setOnClickListener(this);
        btnNavRoute.setOnClickListener(this);
        btnNavGpx.setOnClickListener(this);
        imageControllerInfo.setOnClickListener(this);

        mapMenuSearchPoiNearYou.setOnClickListener(this);
        mapMenuDeletePois.setOnClickListener(this);
        mapMenuViewMode.setOnClickListener(this);
        mapMenuMapsManager.setOnClickListener(this);
        mapMenuControllerInfo.setOnClickListener(this);
        mapMenuHideMenu.setOnClickListener(this);

        // Loaded before parseGpxFiles runs, since waypoint icon lookup iterates this list.
        gpxSymbols = readGpxSymbolsListFromAssets();

        valhallaProvider = new ValhallaProvider(context);
        // The navigation engine tracks the route with the best available location engine and, by
        // this option, reroutes only after 100 m; its four callback types are all handled by this
        // fragment.
        mapboxNavigation = new MapboxNavigation(context,
                MapboxNavigationOptions.builder()
                        .isDebugLoggingEnabled(false)
                        .minimumDistanceBeforeRerouting(100.0)
                        .build(),
                LocationEngineProvider.getBestLocationEngine(context)
        );
        mapboxNavigation.addNavigationEventListener(this);
        mapboxNavigation.addMilestoneEventListener(this);
        mapboxNavigation.addOffRouteListener(this);
        mapboxNavigation.addProgressChangeListener(this);

        // Clears .tmp leftovers from the default folder at each view creation.
        Utils.deleteFiles(DocumentFile.fromFile(MainActivity.folderDefault), ".tmp");       //Delete tmp files

        mapView = view.findViewById(R.id.mapView);
        map = mapView.map();
        // Builds the whole layer stack; mapPrefs then restores the saved camera in onResume
        // through load(map).
        initMapView();
        mapPrefs = new MapPreferences("MapPrefs", mainActivity);       //store/restore map position and zoom-level

        // A real last fix also restores the saved route; without one the fallback location is used
        // and any saved route stays on disk for now.
        getFusedLocationProviderClient(context).getLastLocation().addOnSuccessListener(mainActivity, location -> {
            if (location == null)
                locationGps = initLocation();
            else {
                locationGps = location;
                restoreRoute();
            }
            updateUIwithLocation(false, defaultNavigationZoomLevel);       //Restore UI with saved location
        });

        // The adapter wraps gpxItemList directly, so parsers add to that list and then call
        // notifyDataSetChanged on the UI thread.
        gpxItemListAdapter = new NavGpxItemListAdapter(gpxItemList, context, this);
        intentACTION_IMPORT_GPX_FILE = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intentACTION_IMPORT_GPX_FILE.setType(MIME_ALL);
        intentACTION_IMPORT_GPX_FILE.addCategory(Intent.CATEGORY_OPENABLE);
        // A picked document is copied into the GPX folder first, and only the copy is parsed, on
        // its own worker thread.
        resultActivityLauncherACTION_IMPORT_GPX_FILE = registerForActivityResult(
                new ActivityResultContracts
                        .StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        File file = IntentOpenTracks(context, result.getData());
                        if (file != null) {
                            ExecutorService executorService = Executors.newSingleThreadExecutor();
                            executorService.execute(() -> parseGpxFile(file));
                        }
                    }
                }
        );
        // Parses every GPX file already in the folder on one background thread, in name order.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(this::parseGpxFiles);

        initLightSensorListner();
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart....");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume....");
        // Restores the saved camera position, then listens for location broadcasts only while the
        // fragment is resumed.
        mapPrefs.load(map);
        mapView.onResume();
        LocalBroadcastManager.getInstance(mainActivity).registerReceiver(LocationServiceReceiver, LocationServiceIntentFilter());
        // Redraws the menu highlight and hides the controller help image each time the screen
        // comes back.
        updateUIwithMenu();
        hideUIwithControllerInfo();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause....");
        // Saves tracking mode, view mode and map item prefs, then the camera, before the map view
        // pauses.
        savePrefs();
        mapPrefs.save(map);
        mapView.onPause();
        // Paired with the registration in onResume, so no location updates arrive while paused.
        LocalBroadcastManager.getInstance(mainActivity).unregisterReceiver(LocationServiceReceiver);
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop....");
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView....");
        // Navigation is stopped before the map is destroyed, because stopping also clears map
        // layers and UI.
        if (isMaplibreInNavigation)
            stopMaplibreNavigation();
        mapView.onDestroy();
        // theme is the render theme object that updateUIwithTheme stored from map.setTheme.
        theme.dispose();                                        //Remove item from memory
        if (sensorManager != null)
            sensorManager.unregisterListener(this);
        super.onDestroyView();
    }

    /**
     * Called when settings change: units are reloaded, then the altitude text and scale bar units
     * are redrawn.
     */
    public void OnPrefsChanged() {
        Log.d(TAG, "OnPrefsChanged....");
        restorePrefs();
        updateUIwithLocationData();
        updateUIwithMapScaleBarUnitChanged();
    }

    /**
     * Runs the pause path on quit so that prefs and the camera are saved.
     */
    public void OnQuit() {
        Log.d(TAG, "OnQuit...");
        onPause();
    }

    @Override
    public void onClick(View view) {
        // In tracking mode each tap advances the mode, e.g. 3D follow (3) wraps to compass-up (1),
        // and saves it. In panning mode the first tap only returns to tracking with the current
        // mode.
        if (view == btnNavMode) {           //UI GPS ON/FOLLOW/FOLLOW3D MODE
            if (isTrackingMode) {
                if (++trackingMode > NAV_MODE_FOLLOW_3D)
                    trackingMode = NAV_MODE_ON;
                savePrefs();
            } else             //Set back to tracking mode
                isTrackingMode = true;
            // Re-centers the location marker and applies the mode with an animated move at the
            // default zoom.
            locationLayer.locationRenderer.setCenter(true);
            updateUIwithLocation(true, defaultNavigationZoomLevel);
            showUIwithNavButtons();
        } else if (view == btnNavPosition) {    //UI Set return to current GPS Position (return to tracking mode)
            // Returns to tracking at the zoom currently shown while panning, rounded, e.g.
            // panPosition zoom 13.6 becomes level 14.
            isTrackingMode = true;
            locationLayer.locationRenderer.setCenter(true);         //Set center at GPS Position
            updateUIwithLocation(true, (int) Math.round(panPosition.getZoom()));
        } else if (view == btnNavZoomIn) {      //UI Set ZoomIn (on GPS navigation or Panning mode)
            // Tracking zoom steps from mapPosition's level; panning zoom rounds the current zoom
            // and adds one, e.g. 14.6 becomes 15, then 16.
            if (isTrackingMode)
                updateUIwithLocation(true, mapPosition.getZoomLevel() + 1);
            else {
                panPosition.setZoomLevel((int) Math.round(panPosition.getZoom()) + 1);
                updateUIWithPanningMode();
            }
            showUIwithNavButtons();
        } else if (view == btnNavZoomOut) {     //UI Set ZoomOUT (on GPS navigation or Panning mode)
            if (isTrackingMode)
                updateUIwithLocation(true, mapPosition.getZoomLevel() - 1);
            else {
                panPosition.setZoomLevel((int) Math.round(panPosition.getZoom()) - 1);
                updateUIWithPanningMode();
            }
            showUIwithNavButtons();
        } else if (view == btnNavRoute) {           //UI Show Nav calculate Route dialog
            // Only one bottom dialog is open at a time, so the GPX dialog is closed before the
            // route dialog toggles.
            hideDialogNavGpx();
            showDialogNavRoute();

            recyclerViewNavRoutePoints.setLayoutManager(new LinearLayoutManager(context));
            recyclerViewNavRoutePoints.setAdapter(routePointListAdapter);

            //Used in swipe (Delete) in recyclerViewNavRoutePoints
            new ItemTouchHelper(recyclerViewNavRoutePointsItemTouchHelperCallback).attachToRecyclerView(recyclerViewNavRoutePoints);

//Button ADD POINT
            btnNavRouteAddPoint.setOnClickListener(view1 -> {
                // Opens a search dialog whose AutoCompleteTextView shows place results in a
                // dropdown; picking a result adds a route point.
                LayoutInflater inflater = getLayoutInflater();
                View dialogView = inflater.inflate(R.layout.dialog_nav_route_search_place, null);

                AlertDialog dialogMap_SearchPlace = new MaterialAlertDialogBuilder(mainActivity, R.style.AlertDialog).setView(dialogView).setCancelable(true).setTitle(R.string.labelNavRouteSearchPoint).create();
                AutoCompleteTextView editText = dialogView.findViewById(R.id.txtNavRouteSearchPlace);
                editText.requestFocus();

                editText.setOnEditorActionListener((textView, actionId, keyEvent) -> {
                    // Only the keyboard's Done action starts a search, and the keyboard is hidden
                    // first so the dropdown is not covered.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(dialogView.getWindowToken(), 0);  //Hide keyboard

                        if (!textView.getText().toString().isEmpty()) {
                            // Geocoding runs on a worker because it does network I/O, and the
                            // handler brings the result back to the main thread for the adapter
                            // and toasts.
                            Handler handleReceiveListPlacesDescriptions = new Handler(Looper.getMainLooper());
                            ExecutorService executorService = Executors.newSingleThreadExecutor();
                            executorService.execute(() -> {
                                listPlacesFounded = GeocodingAsync(textView.getText().toString());

                                handleReceiveListPlacesDescriptions.post(() -> {
                                    List<String> listPlacesDescriptionsFounded = new ArrayList<>();

                                    // The adapter is built over listPlacesDescriptionsFounded, and
                                    // the descriptions are added to that same list afterwards, so
                                    // they appear when showDropDown runs.
                                    ArrayAdapter<String> customAdapter = new ArrayAdapter<>(mainActivity, android.R.layout.simple_spinner_dropdown_item, listPlacesDescriptionsFounded);
                                    editText.setAdapter(customAdapter);
                                    if (listPlacesFounded == null)
                                        Toasty.error(context, context.getString(R.string.GeocodingError), Toast.LENGTH_SHORT).show();
                                    else if (listPlacesFounded.isEmpty())
                                        Toasty.error(context, context.getString(R.string.AddressNotFound), Toast.LENGTH_SHORT).show();
                                    else {
                                        // Each Address carries its full name in the "display_name"
                                        // extra; descriptions go in the same order as
                                        // listPlacesFounded, so a dropdown position also indexes
                                        // the Address list.
                                        for (Address address : listPlacesFounded)
                                            listPlacesDescriptionsFounded.add(address.getExtras().getString("display_name"));
                                        editText.showDropDown();
                                    }
                                });
                            });
                        }
                        return true;
                    } else return false;
                });
                // Handles a pick from the dropdown: the picked position selects the matching
                // Address, which becomes a route point.
                editText.setOnItemClickListener((parent, view2, position, id) -> {
                    Object item = parent.getItemAtPosition(position);
                    Log.d(TAG, item.toString() + "Place selected pos: " + position);
                    listPlaceIndex = position;

                    if (listPlacesFounded != null && !listPlacesFounded.isEmpty()) {
                        GeoPoint foundPoint = new GeoPoint(listPlacesFounded.get(listPlaceIndex).getLatitude(), listPlacesFounded.get(listPlaceIndex).getLongitude());
                        // The first pick becomes the destination; later picks are inserted just
                        // before it as via points. With [D], a pick is inserted at index 0, giving
                        // [V, D].
                        if (routePointMarkers.size() == 0) {
                            routePointMarkers.addItem(createMarkerItem(foundPoint, R.drawable.map_marker_destination, DESTINATION_POINT, listPlacesFounded.get(listPlaceIndex).getExtras().getString("display_name")));
                            routePointListAdapter.notifyItemInserted(routePointMarkers.size() - 1);
                        } else {
                            int destPos = routePointMarkers.size() - 1;
                            routePointMarkers.addItem(destPos, createMarkerItem(foundPoint, R.drawable.map_marker_via, VIA_POINT, listPlacesFounded.get(listPlaceIndex).getExtras().getString("display_name")));
                            routePointListAdapter.notifyItemInserted(destPos);
                        }
                        dialogMap_SearchPlace.dismiss();
                    }
                });
                // The Close button adds no action of its own; the AlertDialog dismisses itself
                // when the button is pressed.
                dialogMap_SearchPlace.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.button_CLOSE), (dialog, which) -> {
                });
                dialogMap_SearchPlace.show();
            });
//Button START
            btnNavRouteStart.setOnClickListener(view1 -> {
                // Hides the dialog, then calculates with isRecalculate false, so the route is
                // zoomed into view and errors are toasted.
                hideDialogNavRoute();
                calculateRoute(false);
            });
//Button STOP
            btnNavRouteStop.setOnClickListener(view1 -> {
                // Acts only while navigation runs: via points go first, then
                // stopMaplibreNavigation clears the destination and the path, and the saved route
                // JSON is deleted so it is not restored on the next start.
                if (isMaplibreInNavigation) {
                    removePoint(VIAPOINTS);
                    Toasty.success(context, context.getString(R.string.DESTINATION_Deleted), Toast.LENGTH_LONG).show();
                    stopMaplibreNavigation();

                    Utils.deleteFiles(DocumentFile.fromFile(folderRoute), ".json");     //Delete saved route files
                    hideDialogNavRoute();
                }
            });
//Button CLOSE
            btnNavRouteClose.setOnClickListener(view1 -> hideDialogNavRoute());
//Button Profile CAR
            btnNavProfileCar.setOnClickListener(view1 -> {
                // Profile buttons switch the Valhalla costing profile and then refresh the
                // checkboxes from the provider's values.
                if (btnNavProfileCar.isChecked()) {
                    valhallaProvider.setProfile("auto");
                    updateDialogNavRouteOptions();
                }
            });
//Button Profile MOTORCYCLE
            btnNavProfileMotorcycle.setOnClickListener(view1 -> {
                if (btnNavProfileMotorcycle.isChecked()) {
                    valhallaProvider.setProfile("motorcycle");
                    updateDialogNavRouteOptions();
                }
            });
//Checkbox AVOID HIGHWAY
            checkBoxNavRouteOption_AvoidHighway.setOnClickListener(view1 -> {
                // Each checkbox writes a Valhalla weight: checked avoid options write 0, unchecked
                // write 1.0 for highways and 0.5 for tolls and ferries.
                // updateDialogNavRouteOptions reads them back by testing for 0.
                if (checkBoxNavRouteOption_AvoidHighway.isChecked())
                    valhallaProvider.setOptionUseHighways(0.0f);      //Not use highways
                else
                    valhallaProvider.setOptionUseHighways(1.0f);      //Prefer highways
            });
//Checkbox AVOID TOLLS
            checkBoxNavRouteOption_AvoidTolls.setOnClickListener(view1 -> {
                if (checkBoxNavRouteOption_AvoidTolls.isChecked())
                    valhallaProvider.setOptionUseTolls(0.0f);         //Not use toll roads
                else
                    valhallaProvider.setOptionUseTolls(0.5f);         //Neutral
            });
//Checkbox AVOID FERRY
            checkBoxNavRouteOption_AvoidFerry.setOnClickListener(view1 -> {
                if (checkBoxNavRouteOption_AvoidFerry.isChecked())
                    valhallaProvider.setOptionUseFerry(0.0f);         //Not use ferries
                else
                    valhallaProvider.setOptionUseFerry(0.5f);         //Neutral
            });
//Checkbox AVOID UNPAVED ROAD
            checkBoxNavRouteOption_AvoidUnpavedRoad.setOnClickListener(view1 -> {
                if (checkBoxNavRouteOption_AvoidUnpavedRoad.isChecked())
                    valhallaProvider.setOptionAvoidUnpavedRoad(true);
                else
                    valhallaProvider.setOptionAvoidUnpavedRoad(false);
            });
//CheckBox USE TRACKS
            checkBoxNavRouteOption_UseTracks.setOnClickListener(view1 -> {
                // Use Tracks has the opposite sense: checked writes 0.5, unchecked writes 0.
                if (checkBoxNavRouteOption_UseTracks.isChecked())
                    valhallaProvider.setOptionUseTracks(0.5f);        //Neutral
                else
                    valhallaProvider.setOptionUseTracks(0);              //Not use Tracks
            });
        } else if (view == btnNavGpx) {         //UI Set manage GPX TRACKS Route
            // Mirrors the route button: the other dialog closes first, then the GPX dialog
            // toggles.
            hideDialogNavRoute();
            showDialogNavGpx();

            recyclerViewNavGpxTracks.setLayoutManager(new LinearLayoutManager(context));
            recyclerViewNavGpxTracks.setAdapter(gpxItemListAdapter);
            new ItemTouchHelper(recyclerViewNavGpxTracksItemTouchHelperCallback).attachToRecyclerView(recyclerViewNavGpxTracks);      //Enable swipe Right/Left
            btnNavGpxImport.setOnClickListener(view1 -> {       //IMPORT GPX
                Toasty.info(context, context.getString(R.string.GPX_Select_Track_File), Toast.LENGTH_LONG).show();
                resultActivityLauncherACTION_IMPORT_GPX_FILE.launch(intentACTION_IMPORT_GPX_FILE);
            });
            btnNavGpxDeleteAll.setOnClickListener(view1 -> {
                // Map layers are removed before the list is cleared, because cleanGpxLayers finds
                // them through the list entries; the files are then deleted from the folder.
                cleanGpxLayers();
                gpxItemList.clear();
                gpxItemListAdapter.notifyDataSetChanged();
                Utils.deleteFiles(DocumentFile.fromFile(folderGPX), ".gpx");

                Toasty.success(context, context.getString(R.string.GPX_Track_Delete), Toast.LENGTH_SHORT).show();
                map.render();
            });
            btnNavGpxImportRemote.setOnClickListener(view1 -> {
                // The typed text is the file name only; downloadGpx appends it to the configured
                // folder URL.
                AlertDialog dialogNavGpxImport = new MaterialAlertDialogBuilder(mainActivity, R.style.AlertDialog).setTitle(R.string.Dialog_NavGpx_Import_Title).setMessage(R.string.Dialog_NavGpx_Import_Note).create();
                final EditText editText = new EditText(context);
                editText.setTextSize(24);
                dialogNavGpxImport.setView(editText);
                dialogNavGpxImport.setButton(BUTTON_POSITIVE, context.getString(R.string.button_OK), (dialog, id) -> downloadGpx(editText.getText().toString()));
                dialogNavGpxImport.setButton(BUTTON_NEUTRAL, context.getString(R.string.button_CANCEL), (dialog, id) -> dialogNavGpxImport.cancel());
                dialogNavGpxImport.show();
            });
            btnNavGpxClose.setOnClickListener(view1 -> hideDialogNavGpx());
        } else if (view == mapMenuSearchPoiNearYou) {
            // POI search centers on locationGps, so without a fix it only shows a waiting toast.
            if (locationGps != null) {                          //Check if gps location module is already get a signal
                AlertDialog dialog = new MaterialAlertDialogBuilder(mainActivity, R.style.AlertDialog).setTitle(R.string.mapMenu_Search_POI).create();
                final EditText editText = new EditText(context);
                editText.setTextSize(24);
                dialog.setView(editText);
                dialog.setButton(BUTTON_POSITIVE, context.getString(R.string.button_OK), (dialog1, id) -> getPOIAsync(editText.getText().toString()));
                dialog.setButton(BUTTON_NEUTRAL, context.getString(R.string.button_CANCEL), (dialog1, id) -> dialog.cancel());
                dialog.show();
            } else
                Toasty.warning(context, context.getString(R.string.GPS_Waiting_for_Location), Toast.LENGTH_SHORT).show();
            menuItemSelected = MENU_ITEM_SEARCH_POI_NEAR_YOU;
        } else if (view == mapMenuDeletePois) {
            // Clears only the POI layer; route points and GPX layers stay.
            poiMarkers.removeAllItems();
            Toasty.success(context, context.getString(R.string.POI_Deleted), Toast.LENGTH_SHORT).show();
            map.render();
            menuItemSelected = MENU_ITEM_DELETE_POI;
        } else if (view == mapMenuViewMode) {     //UI Set view mode (AUTO/DAY/NIGHT)
            // Cycles AUTO, DAY, NIGHT, AUTO and applies the theme at once; the value is saved on
            // the next savePrefs.
            if (++viewMode > VIEW_MODE_NIGHT)
                viewMode = VIEW_MODE_AUTO;
            updateUIwithTheme();
            menuItemSelected = MENU_ITEM_VIEW_MODE;
        } else if (view == mapMenuMapsManager) {
            // Opens the map manager as a frameless dialog fragment.
            MapManagerDialog mapManager = new MapManagerDialog();
            mapManager.setStyle(DialogFragment.STYLE_NO_FRAME, 0);
            mapManager.show(mainActivity.getSupportFragmentManager(), "1");
            menuItemSelected = MENU_ITEM_MAP_MANAGER;
        } else if (view == mapMenuControllerInfo) {
            updateUIwithControllerInfo();
            menuItemSelected = MENU_ITEM_CONTROLLER_INFO;
        } else if (view == mapMenuHideMenu) {
            // Choosing Hide Menu only moves the selection; the hideMenu call below closes the
            // menu.
            menuItemSelected = MENU_ITEM_HIDE_MENU;
        } else if (view == imageControllerInfo) {
            hideUIwithControllerInfo();
        }
        // Runs after every click, the nav buttons included, so the side menu closes and the
        // highlight follows the last item activated.
        hideMenu();
        updateUIwithMenu();
    }

    //Copy a picked GPX document into the GPX folder
    public static File IntentOpenTracks(Context context, Intent data) {
        // The name check is case-sensitive: a picked file ending in ".GPX" returns null and is not
        // imported.
        DocumentFile documentFile = fromSingleUri(context, data.getData());
        Log.d(TAG, String.format("GPX track File: %s (type MIME: %s)", documentFile.getName(), documentFile.getType()));
//Check for .GPX file
        if (documentFile.getName().endsWith(".gpx"))
            return Utils.copyFileToFolder(context, folderGPX, documentFile);
        else return null;
    }

    /**
     * Lets other components hand in a GPX file that is already on disk; it is parsed off the main
     * thread like imported files.
     */
    public void parseIntentGpxFile(File file) {
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(() -> parseGpxFile(file));
    }

    /**
     * Registers this fragment for light readings at the normal delay; onDestroyView unregisters
     * it. Devices without a light sensor only log an error, and AUTO then stays on the day theme.
     */
    private void initLightSensorListner() {
        Log.d(TAG, "initLightSensorListner...");
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            Sensor lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
            if (lightSensor != null) {
                sensorManager.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
            } else
                Log.e(TAG, "Light Sensor not detected!");
        } else
            Log.e(TAG, "Sensors not detected!");
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Readings are summed until 20 arrive, then averaged. From a stored 10 lux, an average of
        // 4.2 crosses below the threshold and switches AUTO to dark; a next average of 7 stays
        // below and changes nothing; 12 crosses back.
        if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
            sensorLightReadings++;
            sensorLightLuxAvg += event.values[0];

            if (sensorLightReadings >= LIGHT_SENSOR_READINGS) {
                sensorLightLuxAvg = sensorLightLuxAvg / LIGHT_SENSOR_READINGS;

                Log.d(TAG, String.format("Light Sensor value: %.1f lux", sensorLightLuxAvg));
                // The theme is reloaded only when the new average and the stored value fall on
                // opposite sides of the threshold, so small changes near 10 lux do not reload the
                // theme every window.
                if ((sensorLightLuxAvg < LIGHT_SENSOR_LUX_THRESHOLD && sensorLightLux >= LIGHT_SENSOR_LUX_THRESHOLD)
                        || (sensorLightLuxAvg >= LIGHT_SENSOR_LUX_THRESHOLD && sensorLightLux < LIGHT_SENSOR_LUX_THRESHOLD)) {
                    sensorLightLux = sensorLightLuxAvg;
                    updateUIwithTheme();
                }
                // The sum and count restart for the next window whether or not the theme changed.
                sensorLightLuxAvg = 0;
                sensorLightReadings = 0;
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {  // method to check accuracy changed in sensor.
        if (sensor.getType() == Sensor.TYPE_LIGHT)
            Log.d(TAG, String.format("Light Sensor accuracy: %d", accuracy));
    }

    /**
     * Toggles the side menu with a 300 ms slide, and closes the help image and both bottom dialogs
     * so they do not overlap it.
     */
    public void showMenu() {
        Log.d(TAG, "showMenu...");
        Transition slideLTR = new Slide(Gravity.END);                   //Slide from the end edge
        slideLTR.setDuration(300).addTarget(mapMenu);      //Time of animation in milliseconds
        if (mapMenu.getVisibility() == View.VISIBLE) {    //Check if view is VISIBLE
            TransitionManager.beginDelayedTransition(mapFrameLayout, slideLTR);
            mapMenu.setVisibility(View.GONE);              //Hide view
        } else if (mapMenu.getVisibility() == View.GONE) {
            TransitionManager.beginDelayedTransition(mapFrameLayout, slideLTR);
            mapMenu.setVisibility(View.VISIBLE);
        }
        hideUIwithControllerInfo();
        hideDialogNavRoute();
        hideDialogNavGpx();
    }

    /**
     * Closes the menu with the same slide; it does nothing when the menu is already gone.
     */
    public void hideMenu() {
        Log.d(TAG, "hideMenu...");
        Transition slideLTR = new Slide(Gravity.END);                   //Slide from the end edge
        slideLTR.setDuration(300).addTarget(mapMenu);      //Time of animation in milliseconds
        if (mapMenu.getVisibility() == View.VISIBLE) {    //Check if view is VISIBLE
            TransitionManager.beginDelayedTransition(mapFrameLayout, slideLTR);
            mapMenu.setVisibility(View.GONE);              //Hide view
        }
    }

    public boolean isMenuOpen() {
        return mapMenu.getVisibility() == View.VISIBLE;
    }

    /**
     * Activates the highlighted entry through its click handler, so external input takes the same
     * path as a touch.
     */
    public void clickMenuItem() {
        switch (menuItemSelected) {
            case MENU_ITEM_SEARCH_POI_NEAR_YOU:
                mapMenuSearchPoiNearYou.callOnClick();
                break;
            case MENU_ITEM_DELETE_POI:
                mapMenuDeletePois.callOnClick();
                break;
            case MENU_ITEM_VIEW_MODE:
                mapMenuViewMode.callOnClick();
                break;
            case MENU_ITEM_MAP_MANAGER:
                mapMenuMapsManager.callOnClick();
                break;
            case MENU_ITEM_CONTROLLER_INFO:
                mapMenuControllerInfo.callOnClick();
                break;
            case MENU_ITEM_HIDE_MENU:
                mapMenuHideMenu.callOnClick();
        }
    }

    public void selectMenuItem(int focus) {
        // Moves the highlight by focus with wrap-around: from 0 with focus -1 it goes to 5 (Hide
        // Menu), and from 5 with +1 back to 0.
        menuItemSelected = menuItemSelected + focus;
        if (menuItemSelected < MENU_ITEM_SEARCH_POI_NEAR_YOU)
            menuItemSelected = MENU_ITEM_HIDE_MENU;
        else if (menuItemSelected > MENU_ITEM_HIDE_MENU)
            menuItemSelected = MENU_ITEM_SEARCH_POI_NEAR_YOU;
        updateUIwithMenu();
    }

    @Override
    public void onCreateContextMenu(@NonNull ContextMenu menu, @NonNull View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        Log.d(TAG, "MENU: onCreateContextMenu for: " + view);
        // The map context menu is inflated only for mapView, which MapEventsReceiver registers on
        // long press.
        if (view == mapView) {        // do something only if target is the mapView
            mainActivity.getMenuInflater().inflate(R.menu.context_menu_map, menu);
        }
    }

    @Override
    public boolean onContextItemSelected(@NonNull MenuItem item) {
        Log.d(TAG, "MENU: onContextItemSelected....");
        // Set destination clears the drawn route and every route point first, so the new point
        // becomes the only one; the route is calculated once the address returns.
        if (item.getItemId() == R.id.map_menu_set_destination) {
            cleanPathLayers();
            removePoint(ALLPOINTS);
            ReverseGeocodingAsync(DESTINATION_POINT, touchPoint);
            return true;
        } else if (item.getItemId() == R.id.map_menu_add_viaPoint) {
            cleanPathLayers();
            // A via point needs an existing destination, since via points are inserted before the
            // last item.
            if (routePointMarkers.size() > 0)
                ReverseGeocodingAsync(VIA_POINT, touchPoint);
            else
                Toasty.info(context, context.getString(R.string.VIAPOINT_NoDestinationSet), Toast.LENGTH_SHORT).show();
            return true;
        } else                                   //Other than ContextItem selected
            unregisterForContextMenu(mapView);
        return super.onContextItemSelected(item);
    }

    //Restore user prefs
    private void restorePrefs() {
        Log.d(TAG, "restorePrefs...");
        // Distance unit 0 is metric and 1 is imperial, as the switches in the UI updates read
        // them.
        deviceData.unitsDistance = prefs.getInt("UNITS_DISTANCE", 0);
        deviceData.unitsTemperature = prefs.getInt("UNITS_TEMPERATURE", 0);
        deviceData.unitsPressure = prefs.getInt("UNITS_PRESSURE", 0);
        Log.d(TAG, String.format("restorePrefs...%s: %s", "UNITS_DISTANCE", deviceData.unitsDistance));
        Log.d(TAG, String.format("restorePrefs...%s: %s", "UNITS_TEMPERATURE", deviceData.unitsTemperature));
        Log.d(TAG, String.format("restorePrefs...%s: %s", "UNITS_PRESSURE", deviceData.unitsPressure));

        // The per-map language list is stored as one JSON string in the separate prefs file.
        mapListPrefs = Utils.convertJsonStringToMapItemListPrefs(mapItemsPrefs.getString(MAP_ITEMS_PREFS, null));

        trackingMode = prefs.getInt(TRACKING_MODE, NAV_MODE_ON);
        viewMode = prefs.getInt(LIGHT_MODE, VIEW_MODE_AUTO);
        Log.d(TAG, String.format("restorePrefs...%s: %s", TRACKING_MODE, trackingMode));
        Log.d(TAG, String.format("restorePrefs...%s: %d", LIGHT_MODE, viewMode));

        // Picks which controller help image updateUIwithControllerInfo shows.
        controller.id = prefs.getInt("CONTROLLER_TYPE", Controller.CONTROLLER_BARBUTTONS);
        Log.d(TAG, String.format("restorePrefs...%s: %s", "CONTROLLER_TYPE", controller.id));
        noMapsInstalledDoNotAskAgain = prefs.getBoolean(NO_MAPS_NO_ASK_AGAIN, false);
        Log.d(TAG, String.format("restorePrefs...%s: %s", NO_MAPS_NO_ASK_AGAIN, noMapsInstalledDoNotAskAgain));
    }

    //Save user prefs
    private void savePrefs() {
        Log.d(TAG, "savePrefs...");
        SharedPreferences.Editor editor = prefs.edit();
        SharedPreferences.Editor mapItemsEditor = mapItemsPrefs.edit();

        // The map item list and the view settings go to two different preference files, each
        // committed with apply().
        mapItemsEditor.putString(MAP_ITEMS_PREFS, Utils.convertMapItemListPrefsToJsonString(mapListPrefs));

        editor.putInt(TRACKING_MODE, trackingMode);
        editor.putInt(LIGHT_MODE, viewMode);
        editor.putBoolean(NO_MAPS_NO_ASK_AGAIN, noMapsInstalledDoNotAskAgain);
        editor.apply();
        mapItemsEditor.apply();
    }

    private Location initLocation() {
        // Fallback position used when the fused provider has no last location, so the map has
        // somewhere to center before the first fix; the saved route is not restored in that case.
        Location location = new Location("");
        location.setLatitude(37.85026550292969);
        location.setLongitude(15.300688743591309);
        location.setBearing(0);
        location.setAltitude(0);
        return location;
    }

    private void updateUIwithLocation(boolean mapTransitionEnabled, int zoomLevel) {
        // Nothing happens until a location exists. Only the altitude text is refreshed before the
        // mode handling.
        if (locationGps != null) {
            updateUIwithLocationData();
            if (isTrackingMode) {
                // Plain position updates copy the current viewport into mapPosition and move it to
                // the fix; user-driven calls (true) keep mapPosition's coordinates and only change
                // zoom, bearing and tilt.
                if (!mapTransitionEnabled) {
                    map.viewport().getMapPosition(mapPosition);
                    mapPosition.setPosition(locationGps.getLatitude(), locationGps.getLongitude());

                    // The location layer starts disabled and is turned on by the first fix that
                    // reaches this method.
                    if (!locationLayer.isEnabled())
                        locationLayer.setEnabled(true);

                    // The accuracy radius comes from the fix's accuracy value.
                    locationLayer.setPosition(locationGps.getLatitude(), locationGps.getLongitude(), locationGps.getAccuracy() * 1.0f);
                }
                // The mode button icon changes only on user-driven calls, so plain location
                // updates do not reset it.
                switch (trackingMode) {
                    case NAV_MODE_ON:       //NAV MODE "GPS ON" (compass facing up), ZoomLevel
                        if (mapTransitionEnabled)
                            btnNavMode.setImageResource(R.drawable.ic_nav_gps_on);
                        btnNavPosition.setVisibility(View.GONE);

                        // Compass-up keeps the position centered, with no rotation and no tilt.
                        map.viewport().setMapViewCenterY(0);      //Center FULL Vertical
                        map.viewport().setRotation(0);
                        mapPosition.setBearing(0);
                        mapPosition.setZoomLevel(zoomLevel);
                        mapPosition.setTilt(0);
                        break;
                    case NAV_MODE_FOLLOW:   //NAV MODE "GPS FOLLOW" (2D), ZoomLevel
                        if (mapTransitionEnabled)
                            btnNavMode.setImageResource(R.drawable.ic_nav_gps_follow);
                        btnNavPosition.setVisibility(View.GONE);

                        map.viewport().setMapViewCenterY(0.5f);         //Center viewport face top
                        // Both follow modes use the negated GPS bearing; the 3D mode differs only
                        // in its 70 degree tilt.
                        mapPosition.setBearing(-locationGps.getBearing());
                        mapPosition.setZoomLevel(zoomLevel);
                        mapPosition.setTilt(tiltMapView2D);
                        break;
                    case NAV_MODE_FOLLOW_3D:     //NAV MODE "GPS FOLLOW" (3D), ZoomLevel
                        if (mapTransitionEnabled)
                            btnNavMode.setImageResource(R.drawable.ic_nav_gps_follow_3d);
                        btnNavPosition.setVisibility(View.GONE);

                        map.viewport().setMapViewCenterY(0.5f);         //Center viewport face top
                        mapPosition.setBearing(-locationGps.getBearing());
                        mapPosition.setZoomLevel(zoomLevel);
                        mapPosition.setTilt(tiltMapView3D);
                        break;
                }
                updateUIwithMapLocationAnimation(mapTransitionEnabled, mapPosition); //update location on current mapPosition
            } else {
                // In panning mode the fix still moves the location marker, but the camera targets
                // panPosition, and the return-to-position button shows.
                btnNavPosition.setVisibility(View.VISIBLE);
                map.viewport().setMapViewCenterY(0.0f);
                map.viewport().getMapPosition(mapPosition);
                mapPosition.setPosition(locationGps.getLatitude(), locationGps.getLongitude());

                if (!locationLayer.isEnabled())
                    locationLayer.setEnabled(true);

                locationLayer.setPosition(locationGps.getLatitude(), locationGps.getLongitude(), locationGps.getAccuracy() * 1.0f);

                // The zoomLevel argument is not used on this branch; panPosition already carries
                // the zoom.
                updateUIwithMapLocationAnimation(mapTransitionEnabled, panPosition); //update location on current panPosition
            }
        }
    }

    private void initMapView() {
        // Stack order built here, bottom to top: base map, buildings, labels, gesture receiver,
        // scale bar, outline route, inline route, POIs, route points, location. The GPX insert
        // offsets and the base map index in reloadMapsOnTileSources depend on this order.
        VectorTileLayer vectorTileLayer = map.setBaseMap(loadMapFiles());

        BuildingLayer buildingLayer = new BuildingLayer(map, vectorTileLayer);
        map.layers().add(buildingLayer);
        // Each layer change is followed by clearMap so the map redraws with the new layer set.
        map.clearMap();

        LabelLayer labelLayer = new LabelLayer(map, vectorTileLayer);
        map.layers().add(labelLayer);
        map.clearMap();

        // Added above buildings and labels so that it gets taps, long presses and multi-taps on
        // the map.
        MapEventsReceiver mapEventsReceiver = new MapEventsReceiver(map);
        map.layers().add(mapEventsReceiver);
        map.clearMap();

//MAP GESTURE
        map.events.bind((event, mapPosition) -> {
//DO SOMETHING ON MAP MOVE
            if (event == Map.MOVE_EVENT) {
                // Any map move enters panning mode with the moved position as panPosition.
                panPosition = mapPosition;
                updateUIWithPanningMode();
            }
//_________________________
//DO SOMETHING ON MAP SCALE (ZOOM)
            if (event == Map.SCALE_EVENT) {
                // A zoom gesture in tracking mode keeps following GPS at the new level; while
                // panning it just updates panPosition.
                if (isTrackingMode)                                                    //GPS navigation zoom
                    updateUIwithLocation(true, mapPosition.zoomLevel);
                else {                                                                  //Panning zoom
                    panPosition = mapPosition;
                    updateUIWithPanningMode();
                }
            }
        });
//MAP SCALE BAR
        if (mainActivity.screenDensityDPI >= MainActivity.ScreenDensityDPI_Good) mapScaleBar = new DefaultMapScaleBar(map, 2.8f);      //good screen density
        else mapScaleBar = new DefaultMapScaleBar(map, 1.8f);          //poor screen density
        // The scale bar is drawn at a 2.8 scale on screens at or above
        // MainActivity.ScreenDensityDPI_Good and at 1.8 below it; it shows one unit system, set
        // from the distance unit preference.
        mapScaleBar.setScaleBarMode(DefaultMapScaleBar.ScaleBarMode.SINGLE);
        updateUIwithMapScaleBarUnitChanged();

        MapScaleBarLayer mapScaleBarLayer = new MapScaleBarLayer(map, mapScaleBar);

        // Pinned to the bottom-right corner with a zero offset.
        mapScaleBarLayer.getRenderer().setPosition(GLViewport.Position.BOTTOM_RIGHT);
        mapScaleBarLayer.getRenderer().setOffset(0 * CanvasAdapter.getScale(), 0 * CanvasAdapter.getScale());
        map.layers().add(mapScaleBarLayer);
        map.clearMap();

//ROUTE PATH LAYER (0 & 1)
        pathLayers = new ArrayList<>(2);

        // The wider outline (5.5) sits under the narrower inline (3) and both get the same points,
        // so the route shows as a line with a colored border.
        PathLayer outlinePathLayer = new PathLayer(map, styleRouteOutline());
        pathLayers.add(outlinePathLayer);
        map.layers().add(outlinePathLayer);
        map.clearMap();

        PathLayer inlinePathLayer = new PathLayer(map, styleRouteInline());
        pathLayers.add(inlinePathLayer);
        map.layers().add(inlinePathLayer);
        map.clearMap();
//_______________________________
//POI LAYER
        poiMarkers = new ItemizedLayer(map, new ArrayList<>(), (MarkerSymbol) null, this);
        // POI results get their own layer, so "delete POIs" can clear them without touching route
        // points.
        map.layers().add(poiMarkers);
        map.clearMap();
//ROUTE POINTS LAYER
        routePointMarkers = new ItemizedLayer(map, new ArrayList<>(), (MarkerSymbol) null, this);
        // Route points sit above POIs, and this fragment handles taps and long presses on them.
        map.layers().add(routePointMarkers);
        map.clearMap();
        // The adapter reads routePointMarkers directly, so every add, remove or swap on the layer
        // must be followed by the matching adapter notify call.
        routePointListAdapter = new NavRoutePointListAdapter(routePointMarkers, context);
//MY LOCATION LAYER
        initLocationLayer();
        // The location layer goes last, so the position marker draws above everything else.
        map.layers().add(locationLayer);
        map.clearMap();

        // Logs the final stack, which shows the indices the GPX insert offsets count from.
        for (int i = 0; i < map.layers().size(); i++)
            Log.d(TAG, String.format("Layer %d: %s", i, map.layers().get(i).toString()));

        // Sets the first render theme from the restored view mode and the light state.
        updateUIwithTheme();
    }

    /**
     * Both route styles use round caps and grow stroke width by 1.02 per zoom step from level 16.
     */
    private Style styleRouteOutline() {
        return Style.builder()
                .generalization(4)
                .cap(Paint.Cap.ROUND)
                .strokeWidth(5.5f)
                .strokeIncrease(1.02f)
                .scaleZoomLevel(16)
                .strokeColor(ContextCompat.getColor(context, R.color.color_Nav_MainRoad_outline))
                .build();
    }

    private Style styleRouteInline() {
        return Style.builder()
                .generalization(4)
                .cap(Paint.Cap.ROUND)
                .strokeWidth(3f)
                .strokeIncrease(1.02f)
                .scaleZoomLevel(16)
                .strokeColor(ContextCompat.getColor(context, R.color.color_Nav_MainRoad_inline))
                .build();
    }

    private void initLocationLayer() {
        // The arrow and marker SVGs are decoded at 52 and 48 units times the screen scale, at 100
        // percent. If decoding fails, the renderer keeps its own default bitmaps.
        Bitmap arrow = null;
        Bitmap marker = null;
        try {           //LOCATION INDICATOR
            InputStream inputStream = context.getResources().openRawResource(R.raw.ic_nav_arrow);
            arrow = CanvasAdapter.decodeSvgBitmap(inputStream, (int) (52 * CanvasAdapter.getScale()), (int) (52 * CanvasAdapter.getScale()), 100);
        } catch (IOException ignored) {
        }
        try {           //MARKER
            InputStream inputStream = context.getResources().openRawResource(R.raw.ic_nav_marker);
            marker = CanvasAdapter.decodeSvgBitmap(inputStream, (int) (48 * CanvasAdapter.getScale()), (int) (48 * CanvasAdapter.getScale()), 100);
        } catch (IOException ignored) {
        }
        locationLayer = new LocationTextureLayer(map);

        if (arrow != null)
            locationLayer.locationRenderer.setBitmapArrow(arrow);
        if (marker != null)
            locationLayer.locationRenderer.setBitmapMarker(marker);

        // Keeps the renderer centered on the fix; panning turns this off.
        locationLayer.locationRenderer.setCenter(true);          //Set center at GPS Position
        locationLayer.locationRenderer.setCallback(new LocationCallback() {
            @Override
            public boolean hasRotation() {
                // Rotation applies only when the fix has a bearing; otherwise the arrow is drawn
                // with rotation 0.
                return locationGps != null && locationGps.hasBearing();
            }

            @Override
            public float getRotation() {
                return (locationGps != null && locationGps.hasBearing() ? locationGps.getBearing() : 0f);
            }
        });
        // Disabled until updateUIwithLocation gets the first location.
        locationLayer.setEnabled(false);
    }

    //Reload map files into the tile sources
    public void reloadMapsOnTileSources() {
        Log.d(TAG, String.format("reloadMapsOnTileSources....Layers size: %d", map.layers().size()));
        // Only the base map (index 1, above the map's own event layer) gets the new tile source:
        // the layers above it (buildings, labels, GPX, POIs, route, location) stay. setTileSource
        // clears the map itself.
        ((VectorTileLayer) map.layers().get(1)).setTileSource(loadMapFiles());
    }

    private MarkerItem createMarkerItem(GeoPoint point, int resource, String title, String description) {
        // Decodes the drawable on each call; the bottom-center hotspot puts the pin's tip on the
        // point.
        AndroidBitmap AndroidBitmap = new AndroidBitmap(BitmapFactory.decodeResource(context.getResources(), resource));
        MarkerSymbol markerSymbol = new MarkerSymbol(AndroidBitmap, MarkerSymbol.HotspotPlace.BOTTOM_CENTER);
        MarkerItem markerItem = new MarkerItem(title, description, point);
        markerItem.setMarker(markerSymbol);
        return markerItem;
    }

    private MarkerItem createTextMarkerItem(GeoPoint point, int resource, String title, String description) {
        // The marker bitmap is a text label, not the drawable; the drawable only sets the label's
        // height.
        Bitmap bitmap = TextMarker(resource, description);
        MarkerSymbol markerSymbol = new MarkerSymbol(bitmap, MarkerSymbol.HotspotPlace.BOTTOM_CENTER);
        MarkerItem markerItem = new MarkerItem(title, description, point);
        markerItem.setMarker(markerSymbol);
        return markerItem;
    }

    private Bitmap TextMarker(int resource, String markerText) {
        // The drawable is decoded only for its height. With text 80 px wide, a 48 px pointer and a
        // 20 px font, the label bitmap is 80 by 68 px with the text near the top, so under the
        // bottom-center hotspot the text floats about one pointer height above the point.
        AndroidBitmap pointer = new AndroidBitmap(BitmapFactory.decodeResource(context.getResources(), resource));

        Canvas canvas = CanvasAdapter.newCanvas();
        Paint paint = CanvasAdapter.newPaint();
        paint.setTypeface(Paint.FontFamily.DEFAULT, Paint.FontStyle.BOLD_ITALIC);
        paint.setTextSize(18 * CanvasAdapter.getScale());
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setStrokeWidth(3 * CanvasAdapter.getScale());
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        int wLabel = (int) paint.measureText(markerText);
        int hLabel = (int) (pointer.getHeight() + paint.getFontHeight());
        Bitmap label = CanvasAdapter.newBitmap(wLabel, hLabel, 0);
        canvas.setBitmap(label);
        // Draws the text centered horizontally, about half a font height plus 2 px below the top
        // edge.
        canvas.drawText(markerText, (label.getWidth() / 2f), paint.getFontHeight() / 2 + 2, paint);
        return label;
    }

    @Override // called on marker tap
    public boolean onItemSingleTapUp(int index, MarkerInterface item) {
        MarkerItem markerItem = (MarkerItem) item;

        // Shows the title, then the description on a new line, leaving out whichever part is null;
        // returning true keeps the map from also treating the tap as a map gesture.
        Toasty.info(context, (markerItem.title != null ? markerItem.title: "") + (markerItem.description != null ? "\n" + markerItem.description: ""), Toast.LENGTH_LONG).show();
        Log.d(TAG, String.format("Mapsforge: Marker tap %s", markerItem.getTitle()));
        return true;
    }

    @Override      // called on long press
    public boolean onItemLongPress(int index, MarkerInterface item) {
        MarkerItem markerItem = (MarkerItem) item;
        Log.d(TAG, "Mapsforge: Marker long press " + markerItem.getTitle());
        Log.d(TAG, "Mapsforge: Marker index: " + index);
        // Long press actions are chosen by marker title; markers without a title do nothing.
        if (markerItem.getTitle() != null) {
            if (markerItem.getTitle().equals(DESTINATION_POINT)) {
                // With via points present, a confirmation dialog asks about them. The destination
                // is removed and navigation stopped whatever the answer, and the saved route JSON
                // is deleted.
                if (routePointMarkers.size() > 1) {
                    AlertDialog dialogNavDeleteDestinationPoint = new MaterialAlertDialogBuilder(mainActivity, R.style.AlertDialog).setTitle(context.getString(R.string.VIAPOINT_DeleteAllViaPointsToo)).create();
                    dialogNavDeleteDestinationPoint.setButton(BUTTON_POSITIVE, context.getString(R.string.button_YES), (dialog, id) -> {
                        removePoint(VIAPOINTS);
                    });
                    dialogNavDeleteDestinationPoint.setButton(BUTTON_NEGATIVE, context.getString(R.string.button_NO), (dialog, id) -> {
                        dialogNavDeleteDestinationPoint.cancel();
                    });
                    dialogNavDeleteDestinationPoint.show();
                }
                Toasty.success(context, context.getString(R.string.DESTINATION_Deleted), Toast.LENGTH_LONG).show();
                stopMaplibreNavigation();
                Utils.deleteFiles(DocumentFile.fromFile(folderRoute), ".json");     //Delete saved route files
            }
//Delete VIA POINT
            if (markerItem.getTitle().equals(VIA_POINT)) {
                Toasty.success(context, context.getString(R.string.VIAPOINT_Deleted), Toast.LENGTH_LONG).show();
                cleanPathLayers();
                removePoint(index);
                calculateRoute(true);
            }
//POI as destination
            if (markerItem.getTitle().equals(POI_MARKER)) {
                AlertDialog dialogNavPoi = new MaterialAlertDialogBuilder(mainActivity, R.style.AlertDialog).setTitle(context.getString(R.string.POI_SetThisPoiAsDestination)).create();
                dialogNavPoi.setButton(BUTTON_POSITIVE, context.getString(R.string.button_YES), (dialog, id) -> {
                    poiMarkers.removeAllItems();
                    cleanPathLayers();
                    removePoint(ALLPOINTS);
                    routePointMarkers.addItem(createMarkerItem(markerItem.geoPoint, R.drawable.map_marker_destination, DESTINATION_POINT, markerItem.description));    //Destination
                    routePointListAdapter.notifyItemInserted(routePointMarkers.size() - 1);

                    calculateRoute(false);
                });
                dialogNavPoi.setButton(BUTTON_NEGATIVE, context.getString(R.string.button_NO), (dialog, id) -> {
                    dialogNavPoi.cancel();
                });
                dialogNavPoi.show();
            }
//GPX point as destination
            if (markerItem.getTitle().contains(GPX_MARKER)) {
                AlertDialog dialogNavGpx = new MaterialAlertDialogBuilder(mainActivity, R.style.AlertDialog).setTitle(context.getString(R.string.GPX_Set_This_Gpx_As_Destination)).create();
                dialogNavGpx.setButton(BUTTON_POSITIVE, context.getString(R.string.button_YES), (dialog, id) -> {
                    cleanPathLayers();
                    removePoint(ALLPOINTS);
                    routePointMarkers.addItem(createMarkerItem(markerItem.geoPoint, R.drawable.map_marker_destination, DESTINATION_POINT, markerItem.description));    //Destination
                    routePointListAdapter.notifyItemInserted(routePointMarkers.size() - 1);
                    calculateRoute(false);
                });
                dialogNavGpx.setButton(BUTTON_NEGATIVE, context.getString(R.string.button_NO), (dialog, id) -> {
                    dialogNavGpx.cancel();
                });
                dialogNavGpx.show();
            }
            // Redraws so that removed or added markers show at once.
            map.render();
        }
        return true;
    }

    private void cleanPathLayers() {
        // Clears both route lines; the layers themselves stay in the stack for the next route.
        for (PathLayer pathLayer : pathLayers)
            pathLayer.clearPath();
    }

    /**
     * Removes the layers of every entry; the entries stay in gpxItemList.
     */
    private void cleanGpxLayers() {
        for (int i = 0; i < gpxItemList.size(); i++) {
            cleanGpxLayer(i);
        }
    }

    private void cleanGpxLayer(int id) {
        // Each of an entry's four layers is removed only if it was set, because file, waypoint and
        // track entries fill different ones.
        if (gpxItemList.get(id).gpxWayPointsLayer != null) map.layers().remove(gpxItemList.get(id).gpxWayPointsLayer);
        if (gpxItemList.get(id).gpxWayPointsTextLayer != null) map.layers().remove(gpxItemList.get(id).gpxWayPointsTextLayer);
        if (gpxItemList.get(id).gpxTrackLayer != null) map.layers().remove(gpxItemList.get(id).gpxTrackLayer);
        if (gpxItemList.get(id).gpxArrowTrackLayer != null) map.layers().remove(gpxItemList.get(id).gpxArrowTrackLayer);
        map.clearMap();
    }

    //ROUTE POINTS DELETION
    private void removePoint(int index) {
        // VIAPOINTS removes from size-2 down to 0 so that the destination stays: [V1, V2, D] loses
        // V2, then V1, leaving [D]. Any other value is taken as the index of one point.
        switch (index) {
            case VIAPOINTS:                                                     //Delete VIA POINTS (size - 1)
                for (int i = routePointMarkers.getItemList().size() - 2; i >= 0; i--) {
                    routePointMarkers.removeItem(i);
                    routePointListAdapter.notifyItemRemoved(i);
                }
                break;
            case ALLPOINTS:
                routePointMarkers.removeAllItems();                             //Delete ALL POINTS
                routePointListAdapter.notifyDataSetChanged();
                break;
            default:
                routePointMarkers.removeItem(index);                     //Only on tapped point
                routePointListAdapter.notifyItemRemoved(index);
        }
    }

    private void showGpxLayers(MapPosition newMapPosition) {
        // Only visible entries are updated: waypoint markers show from zoom 10, labels and
        // direction arrows from zoom 14. At zoom 12 markers show but labels and arrows do not.
        // Track lines themselves are not gated.
        for (int i = 0; i < gpxItemList.size(); i++) {
            if (gpxItemList.get(i).visible) {
                if (gpxItemList.get(i).gpxWayPointsLayer != null) gpxItemList.get(i).gpxWayPointsLayer.setEnabled(newMapPosition.zoomLevel >= 10);
                if (gpxItemList.get(i).gpxWayPointsTextLayer != null) gpxItemList.get(i).gpxWayPointsTextLayer.setEnabled(newMapPosition.zoomLevel >= 14);
                if (gpxItemList.get(i).gpxArrowTrackLayer != null) gpxItemList.get(i).gpxArrowTrackLayer.setEnabled(newMapPosition.zoomLevel >= 14);
            }
        }
    }

    private void updateUIWithZoom(ArrayList<GeoPoint> geoPoints) {
        Log.d(TAG, "updateUIWithZoom....");
        // Fits the points into the map's width and height, then zooms out 0.8 for margin, e.g. a
        // fitted 14.3 becomes 13.5.
        BoundingBox boundingBox = new BoundingBox(geoPoints);
        panPosition.setByBoundingBox(boundingBox, map.getWidth(), map.getHeight());
        panPosition.setZoom(panPosition.getZoom() - 0.8f);            //Zoom out slightly from the bounding box fit

        // Showing a whole route or result set switches to panning, so later GPS updates do not
        // pull the camera away.
        isTrackingMode = false;                                 //Disable GPS tracking
        locationLayer.locationRenderer.setCenter(false);        //Unset center at GPS Position
        updateUIwithLocation(true, panPosition.getZoomLevel());
    }

    private void updateUIwithMaplibreRoute() {
        // Decodes the route geometry as a polyline with precision 6, then converts each Point
        // (longitude, latitude) to a GeoPoint (latitude, longitude).
        List<Point> routeGeometry = PolylineUtils.decode(Objects.requireNonNull(directionsRoute.geometry()), 6);

        ArrayList<GeoPoint> pathPoints = new ArrayList<>();
        for (Point point : routeGeometry)
            pathPoints.add(new GeoPoint(point.latitude(), point.longitude()));
//ROUTE PATH SHOW
        pathLayers.get(0).setPoints(pathPoints);
        pathLayers.get(1).setPoints(pathPoints);
//ZOOM TO BOUNDINGBOX
        if (showRouteView) {
            updateUIWithZoom(pathPoints);
        }
    }

    private void updateUIWithPOI(ArrayList<NominatimPOIProvider.POI> poiList) {
        // Adds every result to the POI layer, which getPOIAsync cleared first, and zooms to all of
        // them when showRouteView is set.
        if (poiList != null) {
            ArrayList<GeoPoint> geoPoints = new ArrayList<>();
            for (NominatimPOIProvider.POI poi : poiList) {
                poiMarkers.addItem(createMarkerItem(poi.point, R.drawable.map_marker_favorite, POI_MARKER, poi.description));
                geoPoints.add(poi.point);
            }

            if (showRouteView)
                updateUIWithZoom(geoPoints);
        }
    }

    public void updateUIWithPanningMode() {
        Log.d(TAG, "updateUIWithPanningMode....");
        // Marks panning, stops centering the marker, re-renders with the panning branch, and shows
        // the nav buttons for their 10 s timeout. The -1 zoom is ignored on that branch.
        isTrackingMode = false;                                 //Disable GPS tracking
        locationLayer.locationRenderer.setCenter(false);        //Unset center at GPS Position
        updateUIwithLocation(true, -1);
        showUIwithNavButtons();
    }

    //Start/Stop Panning mode
    public void panningMode() {
        // The first call starts panning from the current camera; the second goes back through the
        // mode button handler, which resumes tracking.
        if (isTrackingMode) {                                             //Panning mode
            isTrackingMode = false;
            panPosition = map.getMapPosition();
            updateUIWithPanningMode();
            Toasty.warning(context, R.string.Panning_Mode_Enabled, Toast.LENGTH_SHORT).show();
        } else {                                                          //Stop Panning mode
            btnNavMode.callOnClick();
            Toasty.warning(context, R.string.Panning_Mode_Disabled, Toast.LENGTH_SHORT).show();
        }
    }

    public void panningMode_shiftX(float factor) {
        // Steps are four times larger at zoom 15 and below, so a shift covers more ground when
        // zoomed out.
        if (panPosition.getZoomLevel() > 15)
            panPosition.setX(mainActivity.mapFragment.panPosition.getX() + factor);
        else
            panPosition.setX(mainActivity.mapFragment.panPosition.getX() + factor * 4f);
        updateUIWithPanningMode();
    }

    public void panningMode_shiftY(float factor) {
        // Same rule as panningMode_shiftX, along panPosition's y coordinate.
        if (panPosition.getZoomLevel() > 15)
            panPosition.setY(mainActivity.mapFragment.panPosition.getY() + factor);
        else
            panPosition.setY(mainActivity.mapFragment.panPosition.getY() + factor * 4f);
        updateUIWithPanningMode();
    }

    public String getAddress(GeoPoint point) {
        NominatimProvider geocoder = new NominatimProvider(context);
        String strAdd = null;
        try {
            List<Address> addresses = geocoder.getFromLocation(point.getLatitude(), point.getLongitude(), 1);
            StringBuilder str = new StringBuilder();
            if (!addresses.isEmpty()) {
                Address returnedAddress = addresses.get(0);
                int maxLines = returnedAddress.getMaxAddressLineIndex();
                for (int i = 0; i <= maxLines; i++) {
                    if (i != 0) str.append(", ");    //Separator between address lines
                    str.append(returnedAddress.getAddressLine(i));
                }
                strAdd = str.toString();
            }
        } catch (IOException ignored) {
        }
        return Objects.requireNonNullElse(strAdd, "");
    }

    //GEOCODING FROM GEOPOINT TO ADDRESS
    public void ReverseGeocodingAsync(String markerName, GeoPoint point) {
        // Geocodes on a worker thread, then adds the marker on the main thread: a destination is
        // appended; a via point is inserted before the last item, or appended when the list is
        // empty. The route is then recalculated with zoom.
        Handler handleReceiveAddressDescriptionResults = new Handler(Looper.getMainLooper());
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(() -> {
            GeoAddress = getAddress(point);
            handleReceiveAddressDescriptionResults.post(() -> {
                if (markerName.equals(DESTINATION_POINT)) {
                    routePointMarkers.addItem(createMarkerItem(point, R.drawable.map_marker_destination, DESTINATION_POINT, GeoAddress));
                    routePointListAdapter.notifyItemInserted(routePointMarkers.size() - 1);
                }
                if (markerName.equals(VIA_POINT)) {
                    if (routePointMarkers.size() > 0) {
                        int destinationPointPosition = routePointMarkers.size() - 1;
                        routePointMarkers.addItem(destinationPointPosition, createMarkerItem(point, R.drawable.map_marker_via, VIA_POINT, GeoAddress));
                        routePointListAdapter.notifyItemInserted(destinationPointPosition);
                    } else {
                        routePointMarkers.addItem(createMarkerItem(point, R.drawable.map_marker_via, VIA_POINT, GeoAddress));
                        routePointListAdapter.notifyItemInserted(routePointMarkers.size() - 1);
                    }
                }
                map.updateMap();
                calculateRoute(false);
            });
        });
    }

    //GEOCODING FROM ADDRESS TO GEOPOINT
    public List<Address> GeocodingAsync(String placeDescription) {
        // Runs synchronously on the calling thread and is called from a worker. Any exception
        // gives null, which the caller shows as a geocoding error; an empty list means no match.
        List<Address> addresses = null;
        try {
//Use nominatim
            NominatimProvider geocoder = new NominatimProvider(context);
            geocoder.setOptions(true);
            addresses = geocoder.getFromLocationName(placeDescription, ADDRESSES_RESULTS_MAX);
        } catch (Exception e) {
            Log.e(TAG, "GeocodingAsync...error: " + e);
        }
        return addresses;
    }

    public void getPOIAsync(String keyWord) {
        // Old results are removed before the search starts, so the layer only ever shows one
        // query's results.
        poiMarkers.removeAllItems();
        Toasty.info(context, context.getString(R.string.POI_Search), Toast.LENGTH_SHORT).show();

        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Handler handlePOIResults = new Handler(Looper.getMainLooper());
        executorService.execute(() -> {
            // locationGps is read on the worker, so the search uses the fix current when the
            // worker starts.
            GeoPoint myPoint = new GeoPoint(locationGps.getLatitude(), locationGps.getLongitude());
            pois = new NominatimPOIProvider(context).getPOICloseTo(myPoint, keyWord, 50, 0.1D);

            handlePOIResults.post(() -> {
                if (pois != null && !pois.isEmpty()) {
                    Toasty.info(context, context.getString(R.string.POI_Founded) + pois.size(), Toast.LENGTH_LONG).show();
                    // Found POIs are zoomed into view; nothing changes on the map when none are
                    // found.
                    showRouteView = true;
                    updateUIWithPOI(pois);
                } else
                    Toasty.warning(context, context.getString(R.string.POI_PoiNotFound), Toast.LENGTH_SHORT).show();
            });
        });
    }

    private void saveRoute(DirectionsRoute directionsRoute) {
        // Saves the route as route.json in the route folder; restoreRoute reads the same path.
        final String FILE_routeJson = folderRoute.getAbsoluteFile() + "/route.json";
        Utils.saveJsonStringToFile(directionsRoute.toJson(), FILE_routeJson);
    }

    private void saveRoutePoints(List<MarkerInterface> pointsList) {
        // Saves each point's title, description and coordinates to waypoints.json; on restore the
        // title decides between destination and via icon.
        List<RoutePoint> points = new ArrayList<>();
        for (MarkerInterface item : pointsList) {
            MarkerItem markerItem = (MarkerItem) item;
            points.add(new RoutePoint(markerItem.title, markerItem.description, markerItem.getPoint().getLatitude(), markerItem.getPoint().getLongitude()));
        }
        String json = new Gson().toJson(points, new TypeToken<List<RoutePoint>>() {
        }.getType());

        final String FILE_routePointsJson = folderRoute.getAbsoluteFile() + "/waypoints.json";
        Utils.saveJsonStringToFile(json, FILE_routePointsJson);
    }

    private void restoreRoute() {
        // Restores only when route.json exists. The files are read on the calling thread and
        // parsed on a worker; a parse error is logged, and the route then resumes only if
        // directionsRoute is set.
        final String FILE_routeJson = folderRoute.getAbsoluteFile() + "/route.json";
        final String FILE_waypoints = folderRoute.getAbsoluteFile() + "/waypoints.json";

        String jSonRoute = Utils.loadJsonStringFromFile(new File(FILE_routeJson));
        String jSonWaypoints = Utils.loadJsonStringFromFile(new File(FILE_waypoints));

        if (jSonRoute != null) {
            Handler handleParseRouteFile = new Handler(Looper.getMainLooper());            //Used when returning to UI thread
            ExecutorService executorService = Executors.newSingleThreadExecutor();

            executorService.execute(() -> {
                try {       //PARSE ROUTE AND WAYPOINTS
                    directionsRoute = DirectionsRoute.fromJson(jSonRoute);

                    List<RoutePoint> points = new Gson().fromJson(jSonWaypoints, new TypeToken<List<RoutePoint>>() {
                    }.getType());
                    for (int i = 0; i < points.size(); i++) {
                        // A point titled DESTINATION_POINT gets the destination icon; any other
                        // title comes back as a via point.
                        if (points.get(i).title.equals(DESTINATION_POINT))
                            routePointMarkers.addItem(createMarkerItem(new GeoPoint(points.get(i).lat, points.get(i).lon), R.drawable.map_marker_destination, DESTINATION_POINT, points.get(i).desc));
                        else
                            routePointMarkers.addItem(createMarkerItem(new GeoPoint(points.get(i).lat, points.get(i).lon), R.drawable.map_marker_via, VIA_POINT, points.get(i).desc));
                        routePointListAdapter.notifyItemInserted(routePointMarkers.size() - 1);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error parsing jSon string: " + e);
                }
                handleParseRouteFile.post(() -> {
                    // A parsed route is drawn, navigation restarts with it, and the info card
                    // shows.
                    if (directionsRoute != null) {
                        updateUIwithMaplibreRoute();
                        startMaplibreNavigation();
                        showUIwithMaplibreNavInfo(true);
                    }
                });
            });
        }
    }

    //CALCULATE ROUTE
    private void calculateRoute(boolean isRecalculate) {
        // Needs a fix and at least one route point; otherwise nothing happens and no toast shows.
        if (locationGps == null || routePointMarkers.size() == 0)             //Only if LOCATION and ROUTES points are set
            return;
        Log.d(TAG, "calculateRoute...");
        // Recalculations skip zoom and toast; first calculations zoom to the result and announce
        // it.
        if (isRecalculate)
            showRouteView = false;                              //Don't zoom on route
        else {
            showRouteView = true;                               //Show route with zoom level
            Toasty.info(context, context.getString(R.string.CalculateRoute), Toast.LENGTH_SHORT).show();
        }
        Handler handlerNavigationDone = new Handler(Looper.getMainLooper());
        ExecutorService executorService = Executors.newSingleThreadExecutor();

//SET ROUTING DESTINATION
        List<Point> destinationPoints = new ArrayList<>();
        // The route always starts at the current position, followed by every route point in list
        // order, so the last point is the destination.
        Point currentPosition = Point.fromLngLat(locationGps.getLongitude(), locationGps.getLatitude());      //Start navigation position
        destinationPoints.add(currentPosition);
        for (MarkerInterface point : this.routePointMarkers.getItemList())
            destinationPoints.add(Point.fromLngLat(point.getPoint().getLongitude(), point.getPoint().getLatitude()));

        switch (RoutingProvider) {
            //VALHALLA ROUTING_________________________________
            case ROUTING_VALHALLA:
                Log.d(TAG, "Routing provider: VALHALLA");
                executorService.execute(() -> {
                    // Valhalla is called on a worker with the fix's bearing as the start heading,
                    // or 0 when the fix has none. The result is saved, drawn and navigated on the
                    // main thread.
                    directionsRoute = valhallaProvider.getRoute(destinationPoints, (locationGps.hasBearing() ? locationGps.getBearing() : 0f)); //Valhalla Get route

                    handlerNavigationDone.post(() -> {
                        if (directionsRoute != null) {
                            saveRoute(directionsRoute);
                            saveRoutePoints(routePointMarkers.getItemList());
                            updateUIwithMaplibreRoute();
                            startMaplibreNavigation();
                            showUIwithMaplibreNavInfo(true);
                        } else if (!isRecalculate) {             //Prevent to show messages when recalculateRoute
                            Toasty.error(context, context.getString(R.string.RouteIssue), Toast.LENGTH_LONG).show();
                            stopMaplibreNavigation();
                        }
                    });
                });
                break;
//Mapbox_Routing_________________________________
            case ROUTING_MAPBOX:
                Log.d(TAG, "Routing provider: MapBox");
                NavigationRoute.Builder mapboxRouteBuilder = NavigationRoute.builder(context)
                        .accessToken(getString(R.string.MAPBOX_TOKEN))
                        .clientAppName("garbelix");
                // The list's first point is the origin and its last is the destination; the loop
                // adds the inner points as waypoints.
                mapboxRouteBuilder.origin(destinationPoints.get(0));

                // With the position plus V1, V2 and D (4 points), indices 1 and 2 become
                // waypoints; with only a destination (2 points) the loop adds none.
                for (int i = 1; i < (destinationPoints.size() - 1); i++)         //Add via points
                    mapboxRouteBuilder.addWaypoint(destinationPoints.get(i));
                mapboxRouteBuilder.destination(destinationPoints.get(destinationPoints.size() - 1));

                try {
                    mapboxRouteBuilder.build().getRoute(new Callback<DirectionsResponse>() {
                        @Override
                        public void onResponse(@NonNull Call<DirectionsResponse> call, @NonNull retrofit2.Response<DirectionsResponse> response) {
                            if (response.body() != null) {
                                // Only the first route in the response is used; it is turned back
                                // into the navigation SDK's DirectionsRoute type through its JSON.
                                String routeJson = Objects.requireNonNull(response.body().routes().get(0)).toJson();
                                directionsRoute = DirectionsRoute.fromJson(routeJson);  //Mapbox Get route

                                saveRoute(directionsRoute);
                                saveRoutePoints(routePointMarkers.getItemList());

                                updateUIwithMaplibreRoute();
                                startMaplibreNavigation();
                                showUIwithMaplibreNavInfo(true);
                            } else if (!isRecalculate) {             //Prevent to show messages when recalculateRoute
                                Toasty.error(context, context.getString(R.string.NoRouteFound), Toast.LENGTH_LONG).show();
                                stopMaplibreNavigation();
                            }
                        }

                        @Override
                        public void onFailure(@NonNull Call<DirectionsResponse> call, @NonNull Throwable t) {
                            if (!isRecalculate) {            //Prevent to show messages when recalculateRoute
                                Toasty.error(context, context.getString(R.string.RouteIssue), Toast.LENGTH_LONG).show();
                                stopMaplibreNavigation();
                            }
                        }
                    });
                } catch (Exception e) {
                    // Errors thrown while building or sending the request are treated like a
                    // failed response.
                    if (!isRecalculate) {                    //Prevent to show messages when recalculateRoute
                        Toasty.error(context, context.getString(R.string.RouteProviderIssue), Toast.LENGTH_LONG).show();
                        stopMaplibreNavigation();
                    }
                }
        }
    }

    private void startMaplibreNavigation() {
        // Starts tracking progress on directionsRoute, which must already be set.
        mapboxNavigation.startNavigation(directionsRoute);
    }

    private void stopMaplibreNavigation() {
        // Besides stopping the engine, this clears the route, the path lines, every route point,
        // the info card and the maneuver card.
        mapboxNavigation.stopNavigation();
        directionsRoute = null;
        cleanPathLayers();
        removePoint(ALLPOINTS);

        showUIwithMaplibreNavInfo(false);
        updateUIwithNavRouteManeuver(false, null);
    }

    @Override
    public void onMilestoneEvent(RouteProgress routeProgress, String instruction, Milestone milestone) {
        Log.d(TAG, String.format("onMilestoneEvent....Identifier: %d - remainingWaypoints: %d", milestone.getIdentifier(), routeProgress.remainingWaypoints()));
        // Only milestone identifier 2 is acted on; 1 is ignored and other values are logged.
        switch (milestone.getIdentifier()) {
            case 1:                         //Ignored
                break;
            case 2:                         //Show maneuver and drop passed route points
                updateUIwithNavRouteManeuver(true, routeProgress);

                // When fewer waypoints remain than markers exist, the first marker has been passed
                // and is dropped: with [V1, D] and 1 remaining, V1 goes.
                if (routeProgress.remainingWaypoints() < routePointMarkers.size())  //A waypoint has been passed, remove the leading point
                    removePoint(0);
                else if (routeProgress.remainingWaypoints() == routePointMarkers.size() && routePointMarkers.size() == 1) {
                    // With only the destination left, these maneuver types end the trip:
                    // navigation stops and the saved route files are deleted.
                    if (Objects.equals(routeProgress.currentLegProgress().currentStep().maneuver().type(), "4") || Objects.equals(routeProgress.currentLegProgress().currentStep().maneuver().type(), "5") || Objects.equals(routeProgress.currentLegProgress().currentStep().maneuver().type(), "6")) {
                        removePoint(VIAPOINTS);
                        stopMaplibreNavigation();
                        Utils.deleteFiles(DocumentFile.fromFile(folderRoute), ".json");     //Delete saved route files
                    }
                }
                break;
            default:
                Log.d(TAG, String.format("Custom Instruction:\n%s\nMilestone: %d", instruction, milestone.getIdentifier()));
        }
    }

    @Override           //Navigation is running/stopped
    public void onRunning(boolean status) {
        Log.d(TAG, "onRunning....Navigation status: " + status);
        // Keeps the flag in step with the engine, so Stop and onDestroyView know whether there is
        // anything to stop.
        isMaplibreInNavigation = status;
    }

    @Override
    public void userOffRoute(Location location) {
        Log.d(TAG, "userOffRoute....");
        // Reroutes quietly only above 1 m/s, so GPS drift while standing still does not start
        // recalculations.
        if (location.getSpeed() > 1.0f)
            calculateRoute(true);
    }

    @Override          //MAPLIB NAV PROGRESS UPDATE (while running)
    public void onProgressChange(Location location, RouteProgress routeProgress) {
        // Updates the two distance fields from each progress report.
        updateUIwithMaplibreNavInfo(routeProgress);
    }

    public void showDialogNavRoute() {
        Log.d(TAG, "showDialogNavRoute...");
        // Refreshes the profile and option controls from the provider before toggling the dialog,
        // so they show the active settings.
        updateDialogNavRouteOptions();
        Transition slideLTR = new Slide(Gravity.BOTTOM);                                 //Slide from bottom
        slideLTR.setDuration(300).addTarget(dialogNavRoute);       //Time of animation
        if (dialogNavRoute.getVisibility() == View.VISIBLE) {     //Check if dialog is VISIBLE
            TransitionManager.beginDelayedTransition(mapFrameLayout, slideLTR);
            dialogNavRoute.setVisibility(View.GONE);               //Hide dialog
        } else if (dialogNavRoute.getVisibility() == View.GONE) {
            TransitionManager.beginDelayedTransition(mapFrameLayout, slideLTR);
            dialogNavRoute.setVisibility(View.VISIBLE);
        }
        hideUIwithControllerInfo();
    }

    public void hideDialogNavRoute() {
        Log.d(TAG, "hideDialogNavRoute...");
        Transition slideLTR = new Slide(Gravity.BOTTOM);          //Slide from bottom
        slideLTR.setDuration(300).addTarget(dialogNavRoute);   //Time of animation
        if (dialogNavRoute.getVisibility() == View.VISIBLE) {     //Check if dialog is VISIBLE
            TransitionManager.beginDelayedTransition(mapFrameLayout, slideLTR);
            dialogNavRoute.setVisibility(View.GONE);                //Hide dialog
        }
    }

    private void updateDialogNavRouteOptions() {
        // The profile button matching Valhalla's current profile is checked; any other profile
        // leaves both buttons as they were.
        if (valhallaProvider.getProfile().equals("auto"))
            btnNavProfileCar.setChecked(true);
        else if (valhallaProvider.getProfile().equals("motorcycle"))
            btnNavProfileMotorcycle.setChecked(true);

        // Avoid boxes are checked when the weight is exactly 0, matching what their click handlers
        // write.
        checkBoxNavRouteOption_AvoidHighway.setChecked(valhallaProvider.getOptionUseHighways() == 0.0f);    //Inverted logic
        checkBoxNavRouteOption_AvoidTolls.setChecked(valhallaProvider.getOptionUseTolls() == 0);        //Inverted logic
        checkBoxNavRouteOption_AvoidFerry.setChecked(valhallaProvider.getOptionUseFerry() == 0);        //Inverted logic
        checkBoxNavRouteOption_UseTracks.setChecked(valhallaProvider.getOptionUseTracks() != 0.0f);
        checkBoxNavRouteOption_AvoidUnpavedRoad.setChecked(valhallaProvider.isOptionAvoidUnpavedRoad());
    }

    public void showDialogNavGpx() {
        Log.d(TAG, "showDialogNavGpx...");
        // Toggles the GPX dialog with a 300 ms bottom slide and hides the help image.
        Transition slideLTR = new Slide(Gravity.BOTTOM);                                 //Slide from bottom
        slideLTR.setDuration(300).addTarget(dialogNavGpx);       //Time of animation
        if (dialogNavGpx.getVisibility() == View.VISIBLE) {     //Check if dialog is VISIBLE
            TransitionManager.beginDelayedTransition(mapFrameLayout, slideLTR);
            dialogNavGpx.setVisibility(View.GONE);               //Hide dialog
        } else if (dialogNavGpx.getVisibility() == View.GONE) {
            TransitionManager.beginDelayedTransition(mapFrameLayout, slideLTR);
            dialogNavGpx.setVisibility(View.VISIBLE);
        }
        hideUIwithControllerInfo();
    }

    public void hideDialogNavGpx() {
        Log.d(TAG, "hideDialogNavGpx...");
        Transition slideLTR = new Slide(Gravity.BOTTOM);          //Slide from bottom
        slideLTR.setDuration(300).addTarget(dialogNavGpx);   //Time of animation
        if (dialogNavGpx.getVisibility() == View.VISIBLE) {     //Check if dialog is VISIBLE
            TransitionManager.beginDelayedTransition(mapFrameLayout, slideLTR);
            dialogNavGpx.setVisibility(View.GONE);                //Hide dialog
        }
    }

    public void parseGpxFiles() {
        Log.d(TAG, "GPX: parseGpxFiles...");

        // Files are parsed in name order, so the list groups follow that order. A null listing
        // returns early.
        File[] listGpxFiles = Utils.sortFilesByName(MainActivity.folderGPX.listFiles());
        if (listGpxFiles == null) return;

        for (File file : listGpxFiles) {
            Log.d(TAG, "GPX: " + file.getName());
            parseGpxFile(file);
        }
    }

    private void parseGpxFile(File file) {
        // Runs on a worker thread; view changes are sent to the UI thread, and the progress bar
        // shows for each file.
        mainActivity.runOnUiThread(() -> progressBarNavGpxLoading.setVisibility(View.VISIBLE));

        try {
            // The list size before adding becomes the id shared by all entries from this file,
            // i.e. the index of its file entry at the time of parsing.
            int gpxItemIndex = gpxItemList.size();          //Store Index of current GPX element
            GPXFile gpxFile = GPXUtilities.loadGPXFile(file);

            Log.d(TAG, "GPX: Info - Author: " + gpxFile.author);
            Log.d(TAG, "GPX: Info - Routes: " + gpxFile.routes.size());
            Log.d(TAG, "GPX: Info - Tracks: " + gpxFile.tracks.size());
            Log.d(TAG, "GPX: Info - WayPoints: " + gpxFile.getPoints().size());
            // A file with no routes, no tracks and no waypoints is removed from the GPX folder here.
            // Its entries are still built below for this session.
            if (gpxFile.routes.isEmpty() && gpxFile.tracks.isEmpty() && gpxFile.getPoints().isEmpty())
                Utils.deleteFile(DocumentFile.fromFile(folderGPX), file.getName());
//ADD TRACK FILE
            GpxItem gpxItem_file = new GpxItem(file, file.getName(), GPX_TYPE_FILE, gpxFile);
            // The file entry's size is its waypoint count; its two waypoint layers are created
            // empty.
            gpxItem_file.id = gpxItemIndex;
            gpxItem_file.size = (float) gpxFile.getPoints().size();
            gpxItem_file.gpxWayPointsLayer = new ItemizedLayer(map, new ArrayList<>(), (MarkerSymbol) null, this);
            gpxItem_file.gpxWayPointsTextLayer = new ItemizedLayer(map, new ArrayList<>(), (MarkerSymbol) null, this);
            gpxItemList.add(gpxItem_file);

//ADD WAYPOINTS list
            if (!gpxFile.getPoints().isEmpty()) {
                // The waypoint entry owns the marker and label layers that get added to the map.
                GpxItem gpxItem_wayPoint = new GpxItem(file, "WayPoints", GPX_TYPE_WAYPOINT, gpxFile);
                gpxItem_wayPoint.id = gpxItemIndex;
                gpxItem_wayPoint.size = (float) gpxFile.getPoints().size();
                gpxItem_wayPoint.gpxWayPointsLayer = new ItemizedLayer(map, new ArrayList<>(), (MarkerSymbol) null, this);
                gpxItem_wayPoint.gpxWayPointsTextLayer = new ItemizedLayer(map, new ArrayList<>(), (MarkerSymbol) null, this);
                gpxItemList.add(gpxItem_wayPoint);

                for (GPXUtilities.WptPt wptPt : gpxFile.getPoints()) {
                    Log.d(TAG, String.format("GPX: WayPoint: %s, desc: %s, symbol: %s)", wptPt.name, wptPt.desc, wptPt.symbol));
                    // The last matching symbol wins because the loop does not stop at a match; -1
                    // means no symbol matched, and the favorite marker is used.
                    int pointDrawableId = -1;
                    for (GpxSymbols.GpxSymbol gpxSymbol : gpxSymbols) {
                        if (gpxSymbol.name.equals(wptPt.symbol))
                            pointDrawableId = context.getResources().getIdentifier(gpxSymbol.drawable, "drawable", context.getPackageName());
                    }
                    if (pointDrawableId == -1)
                        pointDrawableId = R.drawable.map_marker_favorite;
                    GeoPoint point = new GeoPoint(wptPt.getLatitude(), wptPt.getLongitude());

                    // The description joins name and description, e.g. "Spring" and "water" give
                    // "Spring (water)"; both are left out when null.
                    gpxItem_wayPoint.gpxWayPointsLayer.addItem(createMarkerItem(point, pointDrawableId, GPX_WAYPOINT_MARKER, (wptPt.name != null ? wptPt.name : "") + (wptPt.desc != null ? " (" + wptPt.desc + ")" : "")));
                    // Labels are made only for named waypoints, since an empty label has nothing
                    // to show.
                    if (wptPt.name != null && !wptPt.name.isEmpty())
                        gpxItem_wayPoint.gpxWayPointsTextLayer.addItem(createTextMarkerItem(point, pointDrawableId, GPX_WAYPOINT_MARKER, wptPt.name));
                }
                // The layers are added on the UI thread, and the list refreshes at the same time.
                mainActivity.runOnUiThread(() -> {
                    gpxItemListAdapter.notifyDataSetChanged();
                    updateUIwithGpxWayPointsImported(gpxItem_wayPoint.gpxWayPointsLayer, gpxItem_wayPoint.gpxWayPointsTextLayer);
                });
            }
//ADD TRACKS from GPX list
            for (int iTrk = 0; iTrk < gpxFile.tracks.size(); iTrk++) {
                GPXUtilities.Track track = gpxFile.tracks.get(iTrk);
                Log.d(TAG, String.format("GPX: Track%d: %s", iTrk, track.name));
                // The track's own color is used, with magenta as the fallback passed to getColor.
                PathLayer pathLayer = new PathLayer(map, styleNavGpxTrackLayer(track.getColor(context.getColor(R.color.color_Nav_Track_MAGENTA))));
                PathLayer arrowPathLayer = new PathLayer(map, styleNavGpxArrowTrackLayer());

                float fullDistance = 0f;
                Log.d(TAG, "GPX: Segments: " + track.segments.size());

                for (GPXUtilities.TrkSegment trkSegment : track.segments) {
                    Log.d(TAG, "GPX: Points: " + trkSegment.points.size());
                    for (int i = 0; i < trkSegment.points.size(); i++) {
                        GPXUtilities.WptPt wptPt = trkSegment.points.get(i);

                        GeoPoint point = new GeoPoint(wptPt.getLatitude(), wptPt.getLongitude());
//ADD TRACK LAYER
                        pathLayer.addPoint(point);
                        arrowPathLayer.addPoint(point);
//_________________
                        if (i > 0) {
                            // Distance adds up only between points of the same segment, so gaps
                            // between segments do not count: points 120 m and then 80 m apart give
                            // 200 m, stored as 0.2 km.
                            GPXUtilities.WptPt previousWaypoint = trkSegment.points.get(i - 1);
                            fullDistance += (float) point.sphericalDistance(new GeoPoint(previousWaypoint.getLatitude(), previousWaypoint.getLongitude()));
                        }
                    }
                }
//ADD TRACK ITEM LIST
                    GpxItem gpxItem = new GpxItem(file, track.name, GPX_TYPE_TRACK, gpxFile);
                    gpxItem.id = gpxItemIndex;
                    // Track entries store kilometers in size; file and waypoint entries store a
                    // waypoint count there.
                    gpxItem.size = fullDistance / 1000f;            //Save full track distance in kilometers
                    gpxItem.track = track;
                    gpxItem.gpxTrackLayer = pathLayer;
                    gpxItem.gpxArrowTrackLayer = arrowPathLayer;
                    gpxItemList.add(gpxItem);

//ADD TRACK LAYERS to MAP
                    mainActivity.runOnUiThread(() -> {
                        // Each track's line and arrow layer are added as soon as that track is
                        // parsed.
                        gpxItemListAdapter.notifyDataSetChanged();
                        updateUIwithGpxTrackImported(pathLayer, arrowPathLayer);
                    });
            }
        } catch (Exception e) {
            // Any parse failure ends this file's processing with an error toast; entries added
            // before the failure stay in the list.
            Log.e(TAG, "GPX: unable to parse GPX..." + e);
            mainActivity.runOnUiThread(() -> {
                Toasty.error(context, context.getString(R.string.GPX_Track_Issue), Toast.LENGTH_LONG).show();
            });
        }
        // Hidden after every file, on success or failure.
        mainActivity.runOnUiThread(() -> progressBarNavGpxLoading.setVisibility(View.GONE));            //Hide progress bar
    }

    private Style styleNavGpxTrackLayer(int trackColor) {
        // Solid line in the track color, 5 px wide with round caps.
        return Style.builder()
                .generalization(4)
                .strokeColor(trackColor)
                .strokeWidth(5.0f)
                .cap(Paint.Cap.ROUND)
                .build();
    }

    private Style styleNavGpxArrowTrackLayer() {
        // Arrows are a 150 by 30 texture stippled every 150 units on a 10 px line. If the SVG
        // fails to decode, the style has no texture.
        Bitmap bitmap = null;
        try {
            InputStream inputStream = context.getResources().openRawResource(R.raw.ic_gpx_oneway);
            bitmap = CanvasAdapter.decodeSvgBitmap(inputStream, 150, 30, 100);      //Arrow
        } catch (IOException e) {
            Log.e(TAG, "GPX: Error decode SVG Arrow..." + e);
        }
        return Style.builder()
                .generalization(4)
                .stippleColor(Color.WHITE)
                .stipple(150)
                .stippleWidth(150f)
                .randomOffset(false)
                .strokeWidth(10f)
                .texture(bitmap != null ? new TextureItem(bitmap) : null)
                .build();
    }

    @Override
    public void onClickNavGpxItemColor(int gpxItemId) {
        // gpxItemId is used directly as an index into gpxItemList.
        Log.d(TAG, "onClickNavGpxItemColor...position: " + gpxItemId);

        new ColorPickerDialog.Builder(context)
                .setTitle("Track color")
                .setPreferenceName("MyColorPickerDialog")
                .setPositiveButton(getString(R.string.button_SET), (ColorEnvelopeListener) (envelope, fromUser) -> {
                    Log.d(TAG, "onColorSelected...." + envelope.getColor());
                    GpxItem gpxItem = gpxItemList.get(gpxItemId);
                    // The new color is written onto the parsed track object, so the GPX written
                    // below carries it.
                    gpxItem.track.setColor(envelope.getColor());
                    gpxItemListAdapter.notifyItemChanged(gpxItemId);

                    // A new layer with the new style takes the old one's stack index, so the track
                    // stays at the same depth among the other layers.
                    int trackIndex = map.layers().indexOf(gpxItem.gpxTrackLayer);
                    PathLayer pathLayer = new PathLayer(map, styleNavGpxTrackLayer(envelope.getColor()));
                    pathLayer.setPoints(gpxItem.gpxTrackLayer.getPoints());
                    gpxItem.gpxTrackLayer = pathLayer;

                    map.layers().remove(trackIndex);
                    map.clearMap();
                    map.layers().add(trackIndex, pathLayer);
                    map.clearMap();

                    // The GPX file is rewritten on a worker, with the progress bar showing while
                    // it runs.
                    ExecutorService executorService = Executors.newSingleThreadExecutor();
                    executorService.execute(() -> {
                        mainActivity.runOnUiThread(() -> progressBarNavGpxLoading.setVisibility(View.VISIBLE));
                        GPXUtilities.writeGpxFile(gpxItem.gpxFile, gpxItem.gpx);
                        mainActivity.runOnUiThread(() -> progressBarNavGpxLoading.setVisibility(View.GONE));
                    });
                })
                .setNegativeButton(getString(R.string.button_CANCEL), (dialogInterface, i) -> dialogInterface.dismiss())
                .attachAlphaSlideBar(true)
                .attachBrightnessSlideBar(true)
                .setBottomSpace(12)
                .show();
    }

    @Override
    public void onChangeNavGpxItemVisible(int gpxItemId, boolean visible) {
        // Visibility turns all four of the entry's layers on or off; showGpxLayers later applies
        // its zoom gating only to visible entries.
        mainActivity.runOnUiThread(() -> {
            gpxItemList.get(gpxItemId).visible = visible;
            if (gpxItemList.get(gpxItemId).gpxTrackLayer != null) gpxItemList.get(gpxItemId).gpxTrackLayer.setEnabled(visible);
            if (gpxItemList.get(gpxItemId).gpxArrowTrackLayer != null) gpxItemList.get(gpxItemId).gpxArrowTrackLayer.setEnabled(visible);
            if (gpxItemList.get(gpxItemId).gpxWayPointsLayer != null) gpxItemList.get(gpxItemId).gpxWayPointsLayer.setEnabled(visible);
            if (gpxItemList.get(gpxItemId).gpxWayPointsTextLayer != null) gpxItemList.get(gpxItemId).gpxWayPointsTextLayer.setEnabled(visible);
            gpxItemListAdapter.notifyItemChanged(gpxItemId);
        });
    }

    public void downloadGpx(String FileName) {
        Log.d(TAG, "downloadGpx...." + FileName);

        // The folder URL comes from preferences or the default, and the file name is appended to
        // it unchanged.
        final String gpxFolderUrl = prefs.getString(GPX_FOLDER_URL, GARBELIX_HTTP_GPX_FOLDER);
        Log.d(TAG, "DOWNLOAD GPX URL: " + gpxFolderUrl);
        Log.d(TAG, "DOWNLOAD GPX FileName: " + folderGPX + "/" + FileName);

        Request request = new Request.Builder()
                .url(gpxFolderUrl + FileName)
                .build();

        // Receives byte counts from ProgressResponseBody as the body is read; done means the
        // stream has reached its end.
        ProgressListener progressListener = new ProgressListener() {
            boolean firstUpdate = true;

            @Override
            public void update(long bytesRead, long contentLength, boolean done) {
                if (done) {
                    Log.d(TAG, "Download Complete");
//PARSE DOWNLOADED FILE
                    if (findFile(folderGPX, FileName) != null) {
                        File file = new File(folderGPX + "/" + FileName);
                        ExecutorService executorService = Executors.newSingleThreadExecutor();
                        executorService.execute(() -> parseGpxFile(file));
                    }
                } else {
                    if (firstUpdate) {
                        firstUpdate = false;
                        if (contentLength == -1)
                            Log.d(TAG, "content-length: unknown");
                        else
                            Log.d(TAG, "content-length: " + contentLength);
                    }
                    // Logs whole percent: 512000 of 2048000 bytes gives 25. An unknown length (-1)
                    // is skipped, since it would give a negative figure.
                    if (contentLength != -1)
                        Log.d(TAG, String.format("Download progress: %d", (100 * bytesRead) / contentLength));
                }
            }
        };

        // The network interceptor wraps each response body so that the body reports progress while
        // it is read; the timeouts allow 100 s for the connection and between reads.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(100, TimeUnit.SECONDS)      //Connection timeout
                .readTimeout(100, TimeUnit.SECONDS)         //Socket timeout
                .addNetworkInterceptor(chain -> {
                    okhttp3.Response originalResponse = chain.proceed(chain.request());
                    return originalResponse.newBuilder()
                            .body(new ProgressResponseBody(originalResponse.body(), progressListener))
                            .build();
                })
                .build();

        // A plain thread runs the blocking execute call; toasts go to the UI thread.
        Thread threadDownloadingFile = new Thread(() -> {
            try {
                responseGpx = client.newCall(request).execute();
                int status = responseGpx.code();
                Log.d(TAG, "Status response from server: " + status);
                // Any status other than 200 reads the body into the log and shows "no file";
                // nothing is written to the folder.
                if (status != 200) {
                    Log.e(TAG, String.format("Invalid response from server: %d\n%s", status, responseGpx.body().string()));
                    mainActivity.runOnUiThread(() -> {
                        Toasty.error(context, context.getString(R.string.Dialog_NavGpx_Import_NoFile), Toast.LENGTH_LONG).show();
                    });
                } else {
                    mainActivity.runOnUiThread(() -> {
                        Toasty.info(context, context.getString(R.string.Dialog_message_Downloading), Toast.LENGTH_SHORT).show();
                    });
                    // Copying the body stream into the folder drives the progress listener, whose
                    // done step then starts parsing.
                    FileUtils.copyInputStreamToFile(responseGpx.body().byteStream(), new File(folderGPX + "/" + FileName));
                }
                responseGpx.close();
            } catch (IOException e) {
                Log.e(TAG, String.valueOf(e.getLocalizedMessage()));
                mainActivity.runOnUiThread(() -> {
                    Toasty.error(context, context.getString(R.string.DOWNLOAD_Error), Toast.LENGTH_SHORT).show();
                    // On an I/O error the partial file is deleted by name.
                    CancelDownloadGpx(FileName);
                });
                if (responseGpx != null) responseGpx.close();
            }
        });
        threadDownloadingFile.start();
    }

    void CancelDownloadGpx(String FileName) {
        Log.d(TAG, "CancelDownloadGpx....");
        // Closes the open response and deletes the file of that name.
        if (responseGpx != null) responseGpx.close();
        Utils.deleteFile(DocumentFile.fromFile(folderGPX), FileName);
    }

    //MAP LOAD FROM FILE/ASSETS
    private MultiMapFileTileSource loadMapFiles() {
        // Builds one multi-source: world.map for zoom 0 to 6, plus every downloaded map listed in
        // the assets list, each with its stored language.
        Log.d(TAG, "loadMapFiles.....");
//GET MAPS LIST.JSON
        mapList = Utils.readMapListFromAssets(context);
//_____________________________________________________
        MultiMapFileTileSource tileSource = new MultiMapFileTileSource();

        try {       //FIRST MAP TO SHOW ON APP OPEN
            DocumentFile documentFile;
            // world.map is copied from assets on first use; later runs open the copy in the
            // default folder. Errors are logged, and the other maps still load.
            File file = findFile(MainActivity.folderDefault, "world.map");
            if (file == null) {
                File FILE_world_MAP = copyFileFromAssets(context, MainActivity.folderDefault, "world.map");
                documentFile = fromFile(FILE_world_MAP);
            } else
                documentFile = fromFile(file);
            FileInputStream inputStream = (FileInputStream) context.getContentResolver().openInputStream(documentFile.getUri());
            MapFileTileSource tileSourceWorld = new MapFileTileSource();

            tileSourceWorld.setMapFileInputStream(inputStream);
            tileSource.add(tileSourceWorld, 0, 6);      //Start overlapping @ zoom6
            Log.d(TAG, String.format("Map (assets): %s", documentFile.getName()));
        } catch (Exception e) {
            Log.e(TAG, "loadMapFiles: " + e.getMessage());
        }
//CHECK FOR MAP FILES in FOLDER
        File[] mapFiles = folderDefault.listFiles();
        // Every .map file in the folder is counted here, world.map included.
        List<File> pathList = Arrays.stream(mapFiles)
                .filter(f -> f.getName().endsWith(".map"))
                .collect(Collectors.toList());
        Log.d(TAG, "Maps no. " + pathList.size());
//WARNING MESSAGE if no .MAP files found
        if (pathList.size() <= 1 && !noMapsInstalledDoNotAskAgain) {
            // A count of one or none means only world.map is there, so the user is asked to open
            // the map manager, unless they chose not to be asked again.
            AlertDialog dialogNavNoMap = new MaterialAlertDialogBuilder(mainActivity, R.style.AlertDialog).setTitle(context.getString(R.string.NO_MAP_INSTALLED_TITLE)).setMessage(context.getString(R.string.NO_MAP_INSTALLED_MSG)).create();
            dialogNavNoMap.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.button_YES), (dialog, id) -> {
                mapMenuMapsManager.callOnClick();
            });
            dialogNavNoMap.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.button_NO), (dialog, id) -> {
                dialogNavNoMap.cancel();
            });
            dialogNavNoMap.setButton(DialogInterface.BUTTON_NEUTRAL, context.getString(R.string.NO_MAP_INSTALLED_BTN_NEUTRAL), (dialog, id) -> {
                // The flag is stored by the next savePrefs call, e.g. in onPause.
                noMapsInstalledDoNotAskAgain = true;
            });
            dialogNavNoMap.show();
        }
//LOAD DOWNLOADED MAPS
        for (MapItem currentMap : mapList) {
            File file;
            try {
                // Maps are matched by fileName plus ".map". A missing file marks the entry status
                // 0, and a file that cannot be opened is logged and skipped.
                file = findFile(MainActivity.folderDefault, currentMap.fileName + ".map");
                if (file != null) {
                    currentMap.status = 2;                                  //Downloaded
                    FileInputStream inputStream = (FileInputStream) context.getContentResolver().openInputStream(fromFile(file).getUri());
                    MapFileTileSource tileSourceNew = new MapFileTileSource();
                    tileSourceNew.setMapFileInputStream(inputStream);

//PREFERRED LANGUAGE
                    mapListPrefs.stream().filter(current -> current.fileName.equals(currentMap.fileName)).findFirst()
                            .ifPresent(map -> currentMap.languageId = map.languageId);

                    // Language ids 1 to 4 set en, de, fr or es; any other id keeps the map file's
                    // default.
                    switch (currentMap.languageId) {
                        case 1:         //ENGLISH
                            tileSourceNew.setPreferredLanguage("en");
                            break;
                        case 2:         //GERMAN
                            tileSourceNew.setPreferredLanguage("de");
                            break;
                        case 3:         //FRENCH
                            tileSourceNew.setPreferredLanguage("fr");
                            break;
                        case 4:         //SPANISH
                            tileSourceNew.setPreferredLanguage("es");
                            break;
                    }
//____________________
                    tileSource.add(tileSourceNew);
                    Log.d(TAG, String.format("Map: %s", file.getName()));
                } else currentMap.status = 0;                              //Not downloaded
            } catch (FileNotFoundException e) {
                Log.e(TAG, "loadMapFiles: " + e.getMessage());
            }
        }
        return tileSource;
    }

    private List<GpxSymbols.GpxSymbol> readGpxSymbolsListFromAssets() {
        Log.d("TAG", "readGpxSymbolsListFromAssets...");
        // The asset holds a JSON object whose "list" array has Name and Drawable pairs.
        String jSonString = Utils.openFileFromAssetsToString(context, "gpx_symbols.json");
        Gson gson = new Gson();
        GpxSymbols gpxSymbols = gson.fromJson(jSonString, GpxSymbols.class);
        return gpxSymbols.list;
    }

    private static IntentFilter LocationServiceIntentFilter() {
        // Matches the action sent by the location service, so LocationServiceReceiver only gets
        // location data.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.garbelix.myride.ACTION_LOCATION_DATA");
        return intentFilter;
    }

    private void updateUIwithMapScaleBarUnitChanged() {
        // Units outside 0 and 1 leave the scale bar's current adapter.
        switch (deviceData.unitsDistance) {
            case 0:             //Metric
                mapScaleBar.setDistanceUnitAdapter(MetricUnitAdapter.INSTANCE);
                break;
            case 1:             //Imperial
                mapScaleBar.setDistanceUnitAdapter(ImperialUnitAdapter.INSTANCE);
                break;
        }
    }

    private void updateUIwithLocationData() {
        // Altitude is rounded to whole meters or feet, e.g. 123.6 m shows "124" with the meter
        // label.
        if (locationGps != null)
            mainActivity.runOnUiThread(() -> {
                if (deviceData.unitsDistance == 0) {              //Metric
                    txtGpsAltitude.setText(String.format(Locale.ENGLISH, "%.0f", locationGps.getAltitude()));
                    txtGpsAltitudeUnit.setText(String.format(Locale.ENGLISH, "%s", context.getString(R.string.Distance_METER)));
                } else if (deviceData.unitsDistance == 1) {       //Imperial
                    txtGpsAltitude.setText(String.format(Locale.US, "%.0f", Utils.convertMeterToFeet(locationGps.getAltitude())));
                    txtGpsAltitudeUnit.setText(String.format(Locale.US, "%s", context.getString(R.string.Distance_FEET)));
                }
            });
    }

    private void showUIwithNavButtons() {
        Log.d("TAG", "showUIwithNavButtons...");
        // Cancels any pending hide first, so that every call gives a full 10 s from now.
        handlerHideNavButtons.removeCallbacksAndMessages(null);
        mainActivity.runOnUiThread(() -> {
            groupNavButtons.setVisibility(View.VISIBLE);
            handlerHideNavButtons.postDelayed(() -> groupNavButtons.setVisibility(View.GONE), NAV_BUTTONS_HIDE_TIME);
        });
    }

    private void showUIwithMaplibreNavInfo(boolean show) {
        mainActivity.runOnUiThread(() -> {
            if (show) {
                cardViewNavInfo.setVisibility(View.VISIBLE);
                // Shows total route distance and the first leg's distance; it needs
                // directionsRoute to be set, while the hide branch does not.
                txtNavInfoDistanceToDestination.setText(getDistanceText(directionsRoute.distance(), deviceData.unitsDistance, context));
                txtNavInfoDistanceToNextWaypoint.setText(getDistanceText(directionsRoute.legs().get(0).distance(), deviceData.unitsDistance, context));
            } else {
                cardViewNavInfo.setVisibility(View.GONE);
                txtNavInfoDistanceToNextWaypoint.setText("");
                txtNavInfoDistanceToDestination.setText("");
            }
        });
    }

    private void updateUIwithMaplibreNavInfo(RouteProgress routeProgress) {
        mainActivity.runOnUiThread(() -> {
            // Remaining distance to the destination and to the end of the current leg, in the
            // user's units.
            txtNavInfoDistanceToDestination.setText(getDistanceText(routeProgress.distanceRemaining(), deviceData.unitsDistance, context));
            txtNavInfoDistanceToNextWaypoint.setText(getDistanceText(routeProgress.currentLegProgress().distanceRemaining(), deviceData.unitsDistance, context));
        });
    }

    private void updateUIwithGpxWayPointsImported(ItemizedLayer gpxWaypointsLayer, ItemizedLayer gpxWaypointsTextLayer) {
        Log.d(TAG, "updateUIwithGpxWayPointsImported....");
        //Insert below POI, route point and location layers
        map.layers().add(map.layers().size() - 3, gpxWaypointsTextLayer);      //Text layer first
        map.clearMap();
        map.layers().add(map.layers().size() - 3, gpxWaypointsLayer);          //Markers on top
        map.clearMap();
    }

    private void updateUIwithGpxTrackImported(PathLayer pathLayerTrack, PathLayer pathLayerArrowTrack) {
        Log.d(TAG, "updateUIwithGpxTrackImported....");
        //Insert below route path, POI, route point and location layers
        map.layers().add(map.layers().size() - 5, pathLayerTrack);          //Track first
        map.clearMap();
        map.layers().add(map.layers().size() - 5, pathLayerArrowTrack);     //Arrows on top
        map.clearMap();
    }

    private void updateUIwithMenu() {
        mainActivity.runOnUiThread(() -> {
            // The selected entry is white and the rest light grey. The first two entries scroll
            // the menu to its top and the other four to its bottom, so the highlight stays
            // visible.
            switch (menuItemSelected) {
                case MENU_ITEM_SEARCH_POI_NEAR_YOU:
                    mapMenu.smoothScrollTo(0, mapMenuSearchPoiNearYou.getTop());
                    mapMenuSearchPoiNearYou.setTextColor(context.getColor(R.color.colorWhite));
                    mapMenuDeletePois.setTextColor(context.getColor(R.color.colorLightGrey));
                    mapMenuViewMode.setTextColor(context.getColor(R.color.colorLightGrey));
                    mapMenuMapsManager.setTextColor(context.getColor(R.color.colorLightGrey));
                    mapMenuControllerInfo.setTextColor(context.getColor(R.color.colorLightGrey));
                    mapMenuHideMenu.setTextColor(context.getColor(R.color.colorLightGrey));
                    break;
                case MENU_ITEM_DELETE_POI:
                    mapMenu.smoothScrollTo(0, mapMenuSearchPoiNearYou.getTop());
                    mapMenuSearchPoiNearYou.setTextColor(context.getColor(R.color.colorLightGrey));
                    mapMenuDeletePois.setTextColor(context.getColor(R.color.colorWhite));
                    mapMenuViewMode.setTextColor(context.getColor(R.color.colorLightGrey));
                    mapMenuMapsManager.setTextColor(context.getColor(R.color.colorLightGrey));
                    mapMenuControllerInfo.setTextColor(context.getColor(R.color.colorLightGrey));
                    mapMenuHideMenu.setTextColor(context.getColor(R.color.colorLightGrey));
                    break;
                case MENU_ITEM_VIEW_MODE:
                    mapMenu.smoothScrollTo(0, mapMenuHideMenu.getBottom());
                    mapMenuSearchPoiNearYou.setTextColor(context.getColor(R.color.colorLightGrey));
                    mapMenuDeletePois.setTextColor(context.getColor(R.color.colorLightGrey));
                    mapMenuViewMode.setTextColor(context.getColor(R.color.colorWhite));
                    mapMenuMapsManager.setTextColor(context.getColor(R.color.colorLightGrey));
                    mapMenuControllerInfo.setTextColor(context.getColor(R.color.colorLightGrey));
                    mapMenuHideMenu.setTextColor(context.getColor(R.color.colorLightGrey));
                    break;
                case MENU_ITEM_MAP_MANAGER:
                    mapMenu.smoothScrollTo(0, mapMenuHideMenu.getBottom());
                    mapMenuSearchPoiNearYou.setTextColor(context.getColor(R.color.colorLightGrey));
                    mapMenuDeletePois.setTextColor(context.getColor(R.color.colorLightGrey));
                    mapMenuViewMode.setTextColor(context.getColor(R.color.colorLightGrey));
                    mapMenuMapsManager.setTextColor(context.getColor(R.color.colorWhite));
                    mapMenuControllerInfo.setTextColor(context.getColor(R.color.colorLightGrey));
                    mapMenuHideMenu.setTextColor(context.getColor(R.color.colorLightGrey));
                    break;
                case MENU_ITEM_CONTROLLER_INFO:
                    mapMenu.smoothScrollTo(0, mapMenuHideMenu.getBottom());
                    mapMenuSearchPoiNearYou.setTextColor(context.getColor(R.color.colorLightGrey));
                    mapMenuDeletePois.setTextColor(context.getColor(R.color.colorLightGrey));
                    mapMenuViewMode.setTextColor(context.getColor(R.color.colorLightGrey));
                    mapMenuMapsManager.setTextColor(context.getColor(R.color.colorLightGrey));
                    mapMenuControllerInfo.setTextColor(context.getColor(R.color.colorWhite));
                    mapMenuHideMenu.setTextColor(context.getColor(R.color.colorLightGrey));
                    break;
                case MENU_ITEM_HIDE_MENU:
                    mapMenu.smoothScrollTo(0, mapMenuHideMenu.getBottom());
                    mapMenuSearchPoiNearYou.setTextColor(context.getColor(R.color.colorLightGrey));
                    mapMenuDeletePois.setTextColor(context.getColor(R.color.colorLightGrey));
                    mapMenuViewMode.setTextColor(context.getColor(R.color.colorLightGrey));
                    mapMenuMapsManager.setTextColor(context.getColor(R.color.colorLightGrey));
                    mapMenuControllerInfo.setTextColor(context.getColor(R.color.colorLightGrey));
                    mapMenuHideMenu.setTextColor(context.getColor(R.color.colorWhite));
                    break;
            }
        });
    }

    public void updateUIwithControllerInfo() {
        mainActivity.runOnUiThread(() -> {
            // The image matches the controller type, and each call toggles it between shown and
            // gone.
            switch (controller.id) {
                case Controller.CONTROLLER_BARBUTTONS:             //Bar buttons controller
                    imageControllerInfo.setImageResource(R.drawable.img_controller_barbuttons_page_map);
                    break;
                case Controller.CONTROLLER_JOYMAP:             //Joymap controller
                    imageControllerInfo.setImageResource(R.drawable.img_controller_joymap_page_map);
                    break;
            }
            if (imageControllerInfo.getVisibility() == View.VISIBLE) {              //UI controller info
                imageControllerInfo.setVisibility(View.GONE);
            } else if (imageControllerInfo.getVisibility() == View.GONE) {
                imageControllerInfo.setVisibility(View.VISIBLE);
            }
        });
    }

    private void hideUIwithControllerInfo() {
        // Only hides; it is called when menus or dialogs open so the help image does not cover
        // them.
        mainActivity.runOnUiThread(() -> {
            if (imageControllerInfo.getVisibility() == View.VISIBLE) {              //UI controller info
                imageControllerInfo.setVisibility(View.GONE);
            }
        });
    }

    private void updateUIwithTheme() {
        mainActivity.runOnUiThread(() -> {
            Log.d(TAG, "updateUIwithTheme...");
            AssetsRenderTheme theme = null;
            // AUTO chooses the OsmAnd theme at or above the lux threshold and the dark theme below
            // it; DAY and NIGHT ignore the sensor. The menu text shows the active mode.
            switch (viewMode) {
                case VIEW_MODE_AUTO:            //AUTO
                    if (sensorLightLux >= LIGHT_SENSOR_LUX_THRESHOLD) {
                        theme = new AssetsRenderTheme(context.getAssets(), "", THEME_OSMAND);
                    } else {
                        theme = new AssetsRenderTheme(context.getAssets(), "", THEME_DARK);
                    }
                    mapMenuViewMode.setText(R.string.mapMenu_View_Mode_Auto);
                    break;
                case VIEW_MODE_DAY:            //DAY
                    theme = new AssetsRenderTheme(context.getAssets(), "", THEME_OSMAND);
                    mapMenuViewMode.setText(R.string.mapMenu_View_Mode_Day);
                    break;
                case VIEW_MODE_NIGHT:            //NIGHT
                    theme = new AssetsRenderTheme(context.getAssets(), "", THEME_DARK);
                    mapMenuViewMode.setText(R.string.mapMenu_View_Mode_Night);
                    break;
            }
            // Keeps the theme object that map.setTheme returns, so onDestroyView can dispose it.
            this.theme = map.setTheme(theme);
            Log.d(TAG, "Theme assets folder: " + context.getAssets().toString());
        });
    }

    private void updateUIwithMapLocationAnimation(boolean mapTransitionEnabled, MapPosition mapPosition) {
        // User actions cancel any running animation and move in 100 ms; location updates glide
        // over 990 ms.
        if (mapTransitionEnabled) {
            map.animator().cancel();
            map.animator().animateTo(100, mapPosition);
        } else
            map.animator().animateTo(990, mapPosition);     //Animate location indicator if map is NOT moving
        // GPX layers are gated by the zoom of the target position, not of the current view.
        showGpxLayers(mapPosition);                     //Disable GPX Layers depending on zoom level
    }

    private void updateUIwithNavRouteManeuver(boolean show, RouteProgress routeProgress) {
        mainActivity.runOnUiThread(() -> {
            Log.d("TAG", "updateUIwithNavRouteManeuver...");
            // The card's icon and text change only when progress is given; a null progress just
            // shows or hides the card.
            if (routeProgress != null) {
                TypedArray maneuvers = context.getResources().obtainTypedArray(R.array.mapbox_ic_maneuvers);
                // The maneuver type string is parsed as an integer and used as an index into the
                // maneuver icon array, with 0 as the fallback resource.
                int maneuverType = Integer.parseInt(Objects.requireNonNull(routeProgress.currentLegProgress().currentStep().maneuver().type()));
                int imgResourceId = maneuvers.getResourceId(maneuverType, 0);
                imgNavManeuver.setImageResource(imgResourceId);
                txtNavManeuver.setText(routeProgress.currentLegProgress().currentStep().maneuver().instruction());
            }
            handlerHideNavManeuver.removeCallbacksAndMessages(null);
            if (show) {
                cardViewNavManeuver.setVisibility(View.VISIBLE);
                handlerHideNavManeuver.postDelayed(() -> cardViewNavManeuver.setVisibility(View.GONE), NAV_MANEUVER_HIDE_TIME);
            } else {
                cardViewNavManeuver.setVisibility(View.GONE);
            }
        });
    }

    private String getDurationText(double duration) {
        int second;
        int minute;
        int hour;
        // Splits whole seconds into second, minute and hour, then keeps the minute within the
        // hour: 125 s gives 2 minutes and "2min", while any duration under 60 s gives "<1min".
        second = (int) duration % 60;     //calculate second
        minute = (int) duration / 60;
        hour = minute / 60;
        minute = minute % 60;

        String stringDuration;
        if (minute < 1)
            stringDuration = "<1min";
        else if (minute < 60)
            stringDuration = String.format(Locale.ENGLISH, "%dmin", minute);
        else
            stringDuration = String.format(Locale.ENGLISH, "%dh%02dm", hour, minute);

        return stringDuration;
    }

    private String getDistanceText(double distanceToConvert, int unitsDistance, Context context) {
        // Metric: above 5000 m whole kilometers (12345 gives "12"), below 1000 m whole meters (850
        // gives "850"), otherwise one decimal of a kilometer (2345 gives "2.3"). Unknown units
        // give "".
        String distanceString = "";
        switch (unitsDistance) {
            case 0:                                                         //Metric
                if (distanceToConvert > 5000)                               //greater than 5Km
                    distanceString = String.format(Locale.ENGLISH, "%.0f %s", distanceToConvert / 1000f, context.getResources().getString(R.string.Distance_KM));
                else if (distanceToConvert < 1000)                          //less than 1Km
                    distanceString = String.format(Locale.ENGLISH, "%.0f %s", distanceToConvert, context.getResources().getString(R.string.Distance_METER));
                else
                    distanceString = String.format(Locale.ENGLISH, "%.1f %s", distanceToConvert / 1000f, context.getResources().getString(R.string.Distance_KM));
                break;
            case 1:                                                         //Imperial
                double distanceToConvertFeet = Utils.convertMeterToFeet(distanceToConvert);
                // Imperial: 5280 feet or more shows miles with one decimal (6000 ft gives "1.1"),
                // below that whole feet.
                if (distanceToConvertFeet >= 5280)                          //greater than 1 mile
                    distanceString = String.format(Locale.ENGLISH, "%.1f %s", distanceToConvertFeet / 5280.0, context.getResources().getString(R.string.Distance_MI));
                else
                    distanceString = String.format(Locale.ENGLISH, "%.0f %s", distanceToConvertFeet, context.getResources().getString(R.string.Distance_FEET));
                break;
        }
        return distanceString;
    }

//GPX SYMBOLS CLASS
    private static class GpxSymbols {
        /**
         * Gson maps the asset's "list" array here.
         */
        @SerializedName("list")
        public List<GpxSymbol> list;

        /**
         * One entry of gpx_symbols.json: a GPX waypoint symbol name and the drawable resource name
         * it maps to, resolved with getIdentifier.
         */
        public static class GpxSymbol {
            @SerializedName("Name")
            public String name;
            @SerializedName("Drawable")
            public String drawable;
        }
    }

//GPX ITEM CLASS
    public static class GpxItem {
        /**
         * Row model for the GPX dialog, and also the owner of the map layers that belong to that
         * row.
         */
        public File gpxFile;            //Link to gpx.file
        public String name;
        public String type;             //F=File / T=Track / R=Route / P=WayPoint
        public int id;                  //GPX id list position (to delete all share same Id)
        public float size = 0f;         //Track length in km, or number of waypoints
        /**
         * Starts true; onChangeNavGpxItemVisible changes it, and showGpxLayers only touches
         * entries where it is true.
         */
        public Boolean visible;

        public GPXUtilities.Track track = null;
        public GPXUtilities.Route route = null;

        public PathLayer gpxTrackLayer = null;
        public PathLayer gpxArrowTrackLayer = null;
        /**
         * Waypoint marker and label layers; file and waypoint entries set them, track entries do
         * not.
         */
        private ItemizedLayer gpxWayPointsLayer = null;
        private ItemizedLayer gpxWayPointsTextLayer = null;

        /**
         * Parsed GPX content; color changes are written back to disk from it.
         */
        public GPXFile gpx;

        public GpxItem(File file, String name, String type, GPXFile gpx) {
            this.gpxFile = file;
            this.name = name;
            this.type = type;
            this.gpx = gpx;
            this.visible = true;
        }
    }

    public static class MapList {
        /**
         * Gson wrapper for a JSON object whose "list" holds map items.
         */
        @SerializedName("list")
        public List<MapItem> list;
    }

    public static class MapListPrefs {
        /**
         * Gson wrapper for a JSON object whose "list" holds per-map language preferences.
         */
        @SerializedName("list")
        public List<MapItemPrefs> list;
    }

    public static class MapItemPrefs {
        /**
         * fileName is the map's base name without ".map", the key that loadMapFiles matches on.
         */
        @SerializedName("Filename")         //Used in Json save file
        public String fileName;
        @SerializedName("LanguageId")       //Used in Json save file
        public int languageId;
    }

    public static class RoutePoint {
        /**
         * Gson record written to waypoints.json; restoreRoute turns it back into a marker,
         * choosing the icon from title.
         */
        public String title;
        public String desc;
        public double lat, lon;

        public RoutePoint(String title, String desc, double lat, double lon) {
            this.title = title;
            this.desc = desc;
            this.lat = lat;
            this.lon = lon;
        }
    }

    private static class ProgressResponseBody extends ResponseBody {
        /**
         * Delegates type and length to the wrapped body and reports each read through the
         * listener.
         */
        private final ResponseBody responseBody;
        private final ProgressListener progressListener;
        private BufferedSource bufferedSource;

        ProgressResponseBody(ResponseBody responseBody, ProgressListener progressListener) {
            this.responseBody = responseBody;
            this.progressListener = progressListener;
        }

        @Override
        public MediaType contentType() {
            return responseBody.contentType();
        }

        @Override
        public long contentLength() {
            return responseBody.contentLength();
        }

        @Override
        public BufferedSource source() {
            // Created once and cached, so repeated source() calls share one stream and one running
            // byte total.
            if (bufferedSource == null)
                bufferedSource = Okio.buffer(source(responseBody.source()));
            return bufferedSource;
        }

        private Source source(Source source) {
            return new ForwardingSource(source) {
                // totalBytesRead accumulates across reads and is what the listener receives as
                // bytesRead.
                long totalBytesRead = 0L;

                @Override
                public long read(@NonNull Buffer sink, long byteCount) throws IOException {
                    // End of stream (-1) adds nothing and is reported as done, e.g. reads of 8192
                    // and 4000 bytes report 8192, 12192, then 12192 done.
                    long bytesRead = super.read(sink, byteCount);
                    totalBytesRead = totalBytesRead + ((bytesRead != -1) ? bytesRead : 0);
                    progressListener.update(totalBytesRead, responseBody.contentLength(), (bytesRead == -1));
                    return bytesRead;
                }
            };
        }
    }

    interface ProgressListener {
        /**
         * Called from the download thread on every read, with contentLength -1 when the server
         * sends no length.
         */
        void update(long bytesRead, long contentLength, boolean done);
    }

    //Touch on Map events receiver
    class MapEventsReceiver extends Layer implements GestureListener {
        /**
         * Extra layer that turns map gestures into fragment actions and reads geographic points
         * from screen coordinates.
         */
        MapEventsReceiver(Map map) {
            super(map);
        }

        @Override
        public boolean onGesture(Gesture g, MotionEvent e) {
            // Single taps are only logged and consumed, so they do not show the nav buttons.
            if (g instanceof Gesture.Tap) {
                GeoPoint p = map.viewport().fromScreenPoint(e.getX(), e.getY());
                Log.d(TAG, "Gesture: TAP " + p);
                return true;

//LONG PRESS GESTURE
            } else if (g instanceof Gesture.LongPress) {
                // Stores the pressed point for the context menu actions, then registers and opens
                // the map's context menu.
                touchPoint = map.viewport().fromScreenPoint(e.getX(), e.getY());

                registerForContextMenu(mapView);
                mainActivity.openContextMenu(mapView);
                Log.d(TAG, "Gesture: Long TAP " + touchPoint);
                return true;
//_______________________
//DOUBLE TAP to ZOOM
            } else if (g instanceof Gesture.DoubleTap || g instanceof Gesture.TripleTap) {
                // Double and triple taps zoom in through the zoom button's handler, so tracking
                // and panning each zoom their own way.
                touchPoint = map.viewport().fromScreenPoint(e.getX(), e.getY());
                Log.d(TAG, "Gesture: Double/Triple TAP " + touchPoint);
                btnNavZoomIn.callOnClick();
//_______________________
//TWO FINGERS TAP to ZOOM
            } else if (g instanceof Gesture.TwoFingerTap) {
                // A two-finger tap zooms out through the zoom-out button's handler.
                touchPoint = map.viewport().fromScreenPoint(e.getX(), e.getY());
                Log.d(TAG, "Gesture: Two fingers TAP " + touchPoint);
                btnNavZoomOut.callOnClick();
            }
//_______________________
            showUIwithNavButtons();
            // Returns false for every gesture except tap and long press, leaving them to other
            // layers as well; those cases reach this point only after showing the nav buttons.
            return false;
        }
    }
}
