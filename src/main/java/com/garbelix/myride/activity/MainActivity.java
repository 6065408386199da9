/*
 * Runs the app's single main screen: it restores preferences, builds the paged content, the
 * floating-button menu and the status bar, and binds the location, BLE and Bluetooth services once
 * the runtime permissions are granted. Services report through local broadcasts whose receivers
 * are live only between onResume and onPause. Each receiver copies its payload into shared static
 * state (deviceData, deviceBLE, deviceBT, tpms1, tpms2) or into locationGps, then redraws the
 * matching status-bar item on the UI thread. Every page change sets activePage and then calls
 * updateUIwithMenuItemSelected, which moves the ViewPager2, resets the menus and decides whether
 * the map card or the pager is visible. Hardware key presses go to the Controller along with the
 * current page. Settings, map-source and quit events arrive through the three listener interfaces.
 */
package com.garbelix.myride.activity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.splashscreen.SplashScreen;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.garbelix.myride.R;
import com.garbelix.myride.adapter.ViewPagerTabMenuAdapter;
import com.garbelix.myride.dialog.MapManagerListDialog;
import com.garbelix.myride.fragment.AppsFragment;
import com.garbelix.myride.fragment.ControlPanelFragment;
import com.garbelix.myride.fragment.DashboardFragment;
import com.garbelix.myride.fragment.InfoFragment;
import com.garbelix.myride.fragment.MapFragment;
import com.garbelix.myride.fragment.QuitFragment;
import com.garbelix.myride.fragment.RoadbookFragment;
import com.garbelix.myride.fragment.SettingsFragment;
import com.garbelix.myride.fragment.SpeedoFragment;
import com.garbelix.myride.model.Controller;
import com.garbelix.myride.model.DeviceBLE;
import com.garbelix.myride.model.DeviceBT;
import com.garbelix.myride.model.DeviceData;
import com.garbelix.myride.model.TpmsBLE;
import com.garbelix.myride.service.BleService;
import com.garbelix.myride.service.BluetoothService;
import com.garbelix.myride.service.LocationService;
import com.garbelix.myride.utils.Utils;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Apart from mapFragment, the public fragment fields are never assigned in this class. Every use
 * of them here is therefore guarded by a null check, and a null fragment simply skips its menu or
 * refresh call.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener,
        MapManagerListDialog.OnChangeMapPrefsListener,
        SettingsFragment.OnPrefsChangedListener,
        QuitFragment.OnQuitListener {

    private static final String TAG = "MyMainActivity";
    /**
     * Static default SharedPreferences, assigned in onCreate just before restorePrefs. savePrefs
     * in onPause, OnPrefsChanged and OnQuit relies on it having been set there.
     */
    private static SharedPreferences prefs;

    //UI -- TabMenu
    private TextView txtTabMenuTitle;
    /**
     * True from the timer's onTick until its onFinish. updateUIwithTabMenuTitle uses it to know
     * whether an earlier timer is still pending and must be cancelled.
     */
    private boolean countDownTimerForTxtTabMenuTitleIsRunning = false;
    private CountDownTimer countDownTimerForTxtTabMenuTitle;

    //Adapter for ViewPagerTabMenu
    private ViewPager2 viewPager2;

    //PAGES -- TabMenu
    public static final int PAGE_DASHBOARD = 0;
    /**
     * Page numbers double as ViewPager2 positions passed to setCurrentItem and as indices into
     * tabItems, whose labels follow the same order. changeTab wraps between PAGE_DASHBOARD and
     * PAGE_QUIT, so the range has to stay contiguous.
     */
    public static final int PAGE_MAP = 1;
    public static final int PAGE_SPEEDO = 2;
    public static final int PAGE_ROADBOOK = 3;
    public static final int PAGE_APPS = 4;
    public static final int PAGE_CONTROLPANEL = 5;
    public static final int PAGE_SETTINGS = 6;
    public static final int PAGE_INFO = 7;
    public static final int PAGE_QUIT = 8;

    /**
     * Equals the number of pages, 0 through 8 inclusive.
     */
    public static final int PAGE_ITEM_SIZE = 9;

    //INTENT Mime Types
    public static String MIME_ALL = "*/*";
    public static String MIME_GPX = "application/gpx+xml";
    public static String MIME_PDF = "application/pdf";

    //PACKAGE INFO
    public static String PACKAGE_NAME;
    /**
     * Both are filled at the start of onCreate. If the package-info lookup throws, PACKAGE_NAME is
     * already set but PACKAGE_VERSION stays null.
     */
    public static String PACKAGE_VERSION;

    //TITLE/LABEL TabMenu
    public static String[] tabItems = {
            "DASHBOARD",
            "MAP",
            "SPEEDO",
            "ROADBOOK",
            "APPS",
            "CONTROLPANEL",
            "SETTINGS",
            "INFO",
            "QUIT"
    };

    //DATA -- TabMenu
    private int activePage = PAGE_DASHBOARD;

    //DEVICE INFO -- Basic infos
    public int screenOrientation;
    /**
     * Captured once in onCreate from the default display. lockOrientation maps this stored value,
     * so a lock always fixes the rotation the screen had when the activity was created.
     */
    private int screenRotation;
    /**
     * The three sizes and the density come from Resources.getSystem(), so they describe the whole
     * display rather than this activity's window. They are read once and not refreshed on
     * configuration changes.
     */
    public int screenWidth;
    public int screenHeight;
    public int screenDensityDPI;
    public static int ScreenDensityDPI_Good = 320;
    public float screenDensity;
    /**
     * Loaded from SCREEN_ORIENTATION_LOCKED by restorePrefs. onCreate uses it to choose between
     * lockOrientation and unlockOrientation.
     */
    private boolean isScreenOrientationLocked;

    //DEVICE INFO -- Battery
    private static class DeviceBattery {
        /**
         * Holds whole degrees Celsius after the battery receiver drops the tenths. batteryPercent
         * runs from 0 to 100 as a float. isCharging is also true when the battery reports full.
         */
        private int batteryTemperature;
        private float batteryPercent;
        private boolean isCharging;
    }

    /**
     * Single holder written by infoDeviceBatteryStatusReceiver and read by
     * updateUIwithDeviceBatteryData and the battery dialog in onClick. A receiver registered
     * without a handler runs on the main thread, so all three touch it there.
     */
    private final DeviceBattery deviceBattery = new DeviceBattery();

    //FRAGMENTS
    public DashboardFragment dashboardFragment;
    public MapFragment mapFragment;
    public SpeedoFragment speedoFragment;
    public RoadbookFragment roadbookFragment;
    public AppsFragment appsFragment;
    public ControlPanelFragment controlPanelFragment;
    public SettingsFragment settingsFragment;
    public InfoFragment infoFragment;
    public QuitFragment quitFragment;

    //SERVICE -- BLE
    private static final int REQUEST_DANGEROUS_PERMISSIONS_CODE = 10;
    /**
     * Code 10 marks the first permission prompt and 11 the repeat. onRequestPermissionsResult asks
     * again only after a code-10 answer, which caps each round at two prompts.
     */
    private static final int REQUEST_DANGEROUS_PERMISSIONS_AGAIN_CODE = 11;
    public static final String DEVICE_TRIPLTEK_Tmini = "TRIPLTEK T mini";
    public static final String DEVICE_TRIPLTEK_T93 = "TRIPLTEK TRIPLTEK T93";
    public static final String DEVICE_CARPEITER_CI_pad_v4b = "CarpeIter CI_pad_v4b";

    /**
     * Each service has an Intent and a connection that are created together on first start. The
     * non-null connection is what stops the start method from binding twice, and the stop method
     * reuses both objects.
     */
    private Intent BLEServiceIntent = null;
    private ServiceConnection BLEServiceConnection = null;

    /**
     * Set from the binder in onServiceConnected and cleared in onServiceDisconnected.
     * OnPrefsChanged and stopBleService check it for null before use.
     */
    public BleService bleService;

    //SERVICE -- LOCATION
    private Intent LocationServiceIntent = null;
    private ServiceConnection LocationServiceConnection = null;

    /**
     * Only used by stopLocationService to check isRunning before stopping and unbinding.
     */
    private LocationService locationService;

    //SERVICE -- BLUETOOTH
    private Intent BluetoothServiceIntent = null;
    private ServiceConnection BluetoothServiceConnection = null;

    /**
     * Set and cleared by BluetoothServiceConnection. OnPrefsChanged skips it while it is null.
     */
    public BluetoothService bluetoothService;

    //CONTROLLER
    private Controller controller;
    /**
     * Registered in onCreate because activity-result launchers must exist before the activity is
     * started. The BLE receiver launches it with the system enable-Bluetooth request when the
     * adapter is off.
     */
    private ActivityResultLauncher<Intent> resultActivityLauncherBLE;

    //CARDVIEW
    private CardView cardViewMap = null;

    //ANIMATIONS
    private final Animation animBlinkIconTpms = new AlphaAnimation(0.0f, 1.0f);
    /**
     * The TPMS and fuel icons each get their own AlphaAnimation, fading from 0 to 1. This lets
     * them blink at different rates (700 and 1500 ms), and resetting one leaves the other running.
     */
    private final Animation animBlinkIconFuelReserve = new AlphaAnimation(0.0f, 1.0f);

    //STATUS BAR
    private ImageView iconDeviceBattery = null;
    private TextView txtDeviceBattery = null;
    private ImageView iconDeviceOnlineStatus = null;
    private ImageView iconBT = null;
    private ImageView iconBLE = null;
    private TextView txtTemperature = null;
    private TextView txtTpms1 = null;
    private ImageView iconTpms = null;
    private TextView txtTpms2 = null;
    private ImageView iconEngineFaults = null;
    private ImageView iconFuelReserve = null;
    private ImageView iconLocationAccuracy = null;
    private TextView txtLocationAccuracy = null;

    //ITEMS for FAB MENU (MAIN)
    private FloatingActionButton fabMenu = null;
    private FloatingActionButton fabMenu_SideMenu = null;
    private ExtendedFloatingActionButton fabMenu_Dashboard = null;
    private ExtendedFloatingActionButton fabMenu_Map = null;
    private ExtendedFloatingActionButton fabMenu_Speedo = null;
    private ExtendedFloatingActionButton fabMenu_Roadbook = null;
    private ExtendedFloatingActionButton fabMenu_Apps = null;
    private FloatingActionButton fabMenu_ControlPanel = null;
    private FloatingActionButton fabMenu_Settings = null;
    private FloatingActionButton fabMenu_Info = null;
    private FloatingActionButton fabMenu_Quit = null;

    /**
     * Starts as null. The first hideMainMenu call, reached from onResume through
     * updateUIwithMenuItemSelected, sets it to false. That call has to come before any fabMenu
     * click, because showMainMenu unboxes the value.
     */
    private Boolean isAllFabsVisible;

    //PREFS
    private static final String ACTIVE_PAGE = "ACTIVE_PAGE";

    //FOLDER
    public static File folderDefault;
    /**
     * Static paths assigned by createFolders near the top of onCreate. They stay null until that
     * call.
     */
    public static File folderGPX;
    public static File folderRoute;
    public static File folderRoadBook;
    public static File folderLogo;

    //DATA -- ALL DeviceData (Raw + Computed)
    public static final DeviceData deviceData = new DeviceData();

    //DATA -- ALL BLE
    private static DeviceBLE deviceBLE = null;
    /**
     * deviceBLE and deviceBT stay null until their first info broadcast.
     * updateUIwithDeviceBLE_Status and updateUIwithDeviceBT_Status dereference them and are only
     * called from the receivers right after the assignment.
     */
    private static DeviceBT deviceBT = null;
    /**
     * Each TPMS broadcast replaces these objects wholesale. The initial instances give
     * updateUIwithTpms something to read in onResume before any sensor data has arrived.
     */
    private static TpmsBLE tpms1 = new TpmsBLE("80:EA:CA:00:00:00"); //base mac-address
    private static TpmsBLE tpms2 = new TpmsBLE("81:EA:CA:00:00:00");

    //MAP
    private Location locationGps;


    /**
     * The steps run in a fixed order so each finds what it needs. Folders come first, the
     * Controller before restorePrefs (which writes controller.id and wheelDiameter), and
     * preferences before orientation and the pager. Views are found before any receiver can fire,
     * and mapFragment is created before parseIncomingIntent checks it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate and setContentView, the point at which the splash library
        // has to be installed.
        SplashScreen.installSplashScreen(this); //uses Android-core-SplashScreen library

        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate...");

        setContentView(R.layout.activity_main);

        try {
            PACKAGE_NAME = getApplication().getPackageName();
            // getPackageInfo can throw NameNotFoundException. The catch below only logs it, so
            // startup continues with a null version.
            PACKAGE_VERSION = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

            Log.d(TAG, "PACKAGE_NAME: " + PACKAGE_NAME);
            Log.d(TAG, "PACKAGE_VERSION: " + PACKAGE_VERSION);
            Log.d(TAG, "DEVICE Manufacturer: " + Build.MANUFACTURER);
            Log.d(TAG, "DEVICE Brand: " + Build.BRAND);
            Log.d(TAG, "DEVICE Model: " + Build.MODEL);
            Log.d(TAG, "DEVICE Board: " + Build.BOARD);
        } catch (PackageManager.NameNotFoundException err) {
            Log.e(TAG, "Error: " + err);
        }

        //FLAGS
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //DEVICE Infos
        WindowManager window = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        // The display is used only for its current rotation. The orientation value comes from the
        // resource configuration instead.
        Display display = window.getDefaultDisplay();
        screenOrientation = getResources().getConfiguration().orientation;
        screenRotation = display.getRotation();
        screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
        screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
        screenDensityDPI = Resources.getSystem().getDisplayMetrics().densityDpi;
        screenDensity = Resources.getSystem().getDisplayMetrics().density;
        Log.d(TAG, String.format("DEVICE Size: %dx%d (%d dpi) (density: %.1f)", screenWidth, screenHeight, screenDensityDPI, screenDensity));

        //FOLDER - create some folders
        createFolders();

        //CONTROLLER
        controller = new Controller(MainActivity.this);

        //PREFS
        prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        // Needs the Controller created just above, because it writes the controller fields
        // directly.
        restorePrefs(prefs);

        //ITEMS for TAB MENU
        txtTabMenuTitle = findViewById(R.id.txtTabMenuTitle);
        // The views are looked up once and kept in fields that every update method writes to. They
        // must be found before the battery receiver and network callback below are registered,
        // since those can trigger redraws immediately.
        fabMenu = findViewById(R.id.fabMenu);
        fabMenu_SideMenu = findViewById(R.id.fabMenu_SideMenu);
        fabMenu_Dashboard = findViewById(R.id.fabMenu_Dashboard);
        fabMenu_Map = findViewById(R.id.fabMenu_Map);
        fabMenu_Speedo = findViewById(R.id.fabMenu_Speedo);
        fabMenu_Roadbook = findViewById(R.id.fabMenu_Roadbook);
        fabMenu_Apps = findViewById(R.id.fabMenu_Apps);
        fabMenu_ControlPanel = findViewById(R.id.fabMenu_ControlPanel);
        fabMenu_Settings = findViewById(R.id.fabMenu_Settings);
        fabMenu_Info = findViewById(R.id.fabMenu_Info);
        fabMenu_Quit = findViewById(R.id.fabMenu_Quit);

        //ITEM for VIEWPAGER
        viewPager2 = findViewById(R.id.ViewPager2);

        //ITEMS for MAP
        cardViewMap = findViewById(R.id.cardViewMap);

        //ITEMS for STATUS BAR
        iconDeviceBattery = findViewById(R.id.iconDeviceBattery);
        txtDeviceBattery = findViewById(R.id.txtDeviceBattery);
        iconDeviceOnlineStatus = findViewById(R.id.iconDeviceOnlineStatus);
        iconBT = findViewById(R.id.iconBT);
        iconBLE = findViewById(R.id.iconBLE);
        txtTemperature = findViewById(R.id.txtTempertature);
        txtTpms1 = findViewById(R.id.txtTpms1);
        iconTpms = findViewById(R.id.iconTpms);
        txtTpms2 = findViewById(R.id.txtTpms2);
        iconEngineFaults = findViewById(R.id.iconEngineFaults);
        iconFuelReserve = findViewById(R.id.iconFuelReserve);
        iconLocationAccuracy = findViewById(R.id.iconLocationAccuracy);
        txtLocationAccuracy = findViewById(R.id.txtLocationAccuracy);


        //TOAST
        Toasty.Config.getInstance().setTextSize(17).apply();

        //BLE start activity for enabling Bluetooth
        resultActivityLauncherBLE = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Only a cancelled request is handled. Any other result code leaves nothing
                    // for this callback to do.
                    if (result.getResultCode() == RESULT_CANCELED) { //i.e. user pressed "Deny"
                        Toasty.warning(MainActivity.this, R.string.BLE_must_enable, Toast.LENGTH_LONG).show();
                    }
                }
        );

        //DEVICE connection infos
        registerReceiver(infoDeviceBatteryStatusReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // The battery receiver registered on the previous line receives the sticky
        // ACTION_BATTERY_CHANGED state right away. The network callback registered here shows the
        // offline icon until onAvailable reports a network.
        registerDeviceNetworkCallback();

        //screen Orientation according to setting
        if (isScreenOrientationLocked == true) {
            // Orientation is applied only at this point, from the flag that restorePrefs loaded.
            lockOrientation();
        } else {
            unlockOrientation();
        }

        //ViewPager2 for TabMenuItems (+Adapter)
        initViewPager2forTabMenu();

        //ITEMS listen to ClickEvent
        iconDeviceBattery.setOnClickListener(this);

        //ITEMS for FAB MENU (MAIN)
        fabMenu.setOnClickListener(this);
        // Every menu button routes to this activity's onClick, which tells them apart by comparing
        // view references.
        fabMenu_SideMenu.setOnClickListener(this);
        fabMenu_Dashboard.setOnClickListener(this);
        fabMenu_Map.setOnClickListener(this);
        fabMenu_Speedo.setOnClickListener(this);
        fabMenu_Roadbook.setOnClickListener(this);
        fabMenu_Apps.setOnClickListener(this);
        fabMenu_ControlPanel.setOnClickListener(this);
        fabMenu_Settings.setOnClickListener(this);
        fabMenu_Info.setOnClickListener(this);
        fabMenu_Quit.setOnClickListener(this);

        //MAP fragment
        mapFragment = MapFragment.newInstance();
        // The map fragment lives in its own container outside the ViewPager2. replace swaps out
        // whatever fragment that container already holds, including one restored after a
        // configuration change.
        startMapFragment();

        //GET required permissions
        checkPermissions();

        //Intent info
        parseIncomingIntent(getIntent());
    }


    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart...");

        // Runs on every onStart. While the write-settings permission is off, the dialog therefore
        // reappears each time the activity becomes visible, including on return from the settings
        // screen it opened.
        checkPermissionsWriteSettings();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d(TAG, "onRestart...");

    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume...");

        // Receivers are registered only while the activity is resumed, so broadcasts sent while it
        // is paused are not delivered. The redraw below fills the gap from the last stored values.
        LocalBroadcastManager.getInstance(this).registerReceiver(BLEServiceReceiver, BLEServiceIntentFilter());
        LocalBroadcastManager.getInstance(this).registerReceiver(LocationServiceReceiver, LocationServiceIntentFilter());
        LocalBroadcastManager.getInstance(this).registerReceiver(BluetoothServiceReceiver, BluetoothServiceIntentFilter());

        // onResume already runs on the UI thread, so this runnable executes at once. It rebuilds
        // the page layout and redraws TPMS from the static tpms1 and tpms2.
        runOnUiThread(() -> {
            updateUIwithMenuItemSelected(); //reinit layout
            updateUIwithTpms();
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause...");

        // Mirrors the three registrations in onResume. Each unregister pairs with exactly one
        // register.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(BLEServiceReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(LocationServiceReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(BluetoothServiceReceiver);

        // Persists activePage so the next onCreate reopens the same page through restorePrefs.
        savePrefs(prefs);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop...");


    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy...");

        //Stop required resources
        stopBluetoothService();
        // Each stop method acts only when its binder is present and the service reports running.
        // Otherwise it leaves the service alone.
        stopBleService();
        stopLocationService();

        //Release what onCreate registered
        unregisterReceiver(infoDeviceBatteryStatusReceiver);
        try {
            ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(networkCallback);
        } catch (IllegalArgumentException err) { //registerDeviceNetworkCallback failed: nothing to release
            Log.e(TAG, "OFFLINE Error: ", err);
        }

        super.onDestroy();

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(TAG, "onSaveInstanceState...");

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Reapplied whenever the window regains focus, for example after a dialog closes, so the
        // hidden bars are requested again each time.
        if (hasFocus) {
            enableImmersiveMode();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "onNewIntent...");

        //update Intent
        parseIncomingIntent(intent);
        // Parsing happens first, so getIntent still returns the previous intent during the parse.
        // setIntent then makes later getIntent calls see this one.
        setIntent(intent);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only ACTION_DOWN events from a non-virtual input device are routed to the Controller.
        // Every other event, including all ACTION_UP events, takes the normal dispatch path.
        if (event != null) {
            Log.d(TAG, String.format("dispatchKeyEvent...device Name: %s (ID: %d)", event.getDevice().getName(), event.getDevice().getId()));
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // VIRTUAL_KEYBOARD is the device id the platform uses for key events that do not
                // come from physical hardware. Those events keep their default handling.
                if (event.getDevice().getId() != KeyCharacterMap.VIRTUAL_KEYBOARD) {
                    // The Controller's result is returned directly, even when it is false. A
                    // hardware ACTION_DOWN therefore never reaches super.dispatchKeyEvent.
                    return controller.manageKeyEvent(activePage, event);
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }


    //*********************************************************************************************
    //PERMISSIONS
    //*********************************************************************************************
    private void checkPermissions() {
        // From Android 12 on, Bluetooth scan and connect are runtime permissions and are checked
        // along with location. The location, BLE and Bluetooth services start only when all four are granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Each log line prints the raw check result: PERMISSION_GRANTED is 0 and
            // PERMISSION_DENIED is -1.
            Log.d(TAG, "Permission...BLUETOOTH_CONNECT: " + ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.BLUETOOTH_CONNECT));
            Log.d(TAG, "Permission...BLUETOOTH_SCAN: " + ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.BLUETOOTH_SCAN));
            Log.d(TAG, "Permission...ACCESS_FINE_LOCATION: " + ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION));
            Log.d(TAG, "Permission...ACCESS_COARSE_LOCATION: " + ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION));

            // The start methods return early once their connection exists. Repeated
            // checkPermissions calls, such as the one from onRequestPermissionsResult, therefore
            // never bind a service twice.
            if ((ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED)
                    && (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED)
                    && (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    && (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                startLocationService();
                startBleService();
                startBluetoothService();
            } else {
                // requestPermissionsIfNecessary drops the permissions already granted, so the
                // system prompt lists only the missing ones.
                requestPermissionsIfNecessary(new String[]{
                        Manifest.permission.BLUETOOTH_CONNECT,
                        Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                });
            }

        } else {
            // Below Android 12, BLUETOOTH and BLUETOOTH_ADMIN are install-time permissions. They
            // are only logged here, and location alone decides whether the services start.
            Log.d(TAG, "Permission...BLUETOOTH: " + ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.BLUETOOTH));
            Log.d(TAG, "Permission...BLUETOOTH_ADMIN: " + ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.BLUETOOTH_ADMIN));
            Log.d(TAG, "Permission...ACCESS_FINE_LOCATION: " + ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION));
            Log.d(TAG, "Permission...ACCESS_COARSE_LOCATION: " + ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION));

            // Fine and coarse location must both be granted for the services to start on these
            // versions.
            if ((ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    && (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                startLocationService();
                startBleService();
                startBluetoothService();
            } else {
                requestPermissionsIfNecessary(new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                });
            }
        }
    }

    /**
     * Returns the state at the moment of the call. The dialog does not block, so a permission
     * granted through it shows up only on the next call, which comes with the next onStart.
     */
    public boolean checkPermissionsWriteSettings() {
        //check permission for "Modify system settings"
        boolean canWriteSetting = Settings.System.canWrite(MainActivity.this);
        if (!canWriteSetting) {
            // OK opens the system screen for this permission. Cancel just closes the dialog, which
            // is shown again on every onStart until the permission is granted.
            new MaterialAlertDialogBuilder(this, R.style.AlertDialog)
                    .setTitle(R.string.PERMISSION_requestWriteSettings_Title)
                    .setMessage(R.string.PERMISSION_requestWriteSettings_Message)
                    .setPositiveButton(R.string.button_OK, (dialogInterface, i) -> {
                        //open Settings
                        Intent intentSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        startActivity(intentSettings);
                    })
                    .setNeutralButton(R.string.button_CANCEL, (dialogInterface, i) -> {
                        dialogInterface.cancel();
                    })
                    .show();
        }
        return canWriteSetting;
    }


    /**
     * Filters the given permissions down to those not yet granted. If all are granted, no request
     * is sent and onRequestPermissionsResult is never called.
     */
    private void requestPermissionsIfNecessary(String[] permissions) {
        ArrayList<String> permissionsToRequest = new ArrayList<>();
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(MainActivity.this, permission) != PackageManager.PERMISSION_GRANTED) {
                //permission is not granted, add it to permissions list
                Log.d(TAG, "requestPermissionsIfNecessary(): " + permission);
                permissionsToRequest.add(permission);
            }
        }
        if (!permissionsToRequest.isEmpty()) {
            String[] array = new String[permissionsToRequest.size()];
            permissionsToRequest.toArray(array);
            // Uses code 10, which allows one follow-up prompt for whatever the user denies this
            // time.
            ActivityCompat.requestPermissions(this, array, REQUEST_DANGEROUS_PERMISSIONS_CODE);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d(TAG, "onRequestPermissionsResult: " + requestCode);
        // Results carrying other request codes are ignored.
        switch (requestCode) {
            case REQUEST_DANGEROUS_PERMISSIONS_CODE:
            case REQUEST_DANGEROUS_PERMISSIONS_AGAIN_CODE:
                ArrayList<String> permissionsToRequest = new ArrayList<>();
                // Empty results mean the request was cancelled, e.g. because the one from before a
                // rotation is still shown: its answer comes later, so nothing is granted yet.
                boolean permissionsGranted = grantResults.length > 0;
                // permissions[i] pairs with grantResults[i]. For example, with FINE denied and
                // COARSE granted, the list becomes [ACCESS_FINE_LOCATION] and permissionsGranted
                // is false.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) { //permission is NOT granted, add it to permissions list
                        permissionsToRequest.add(permissions[i]);
                        permissionsGranted = false;
                    }
                }
                // Denied permissions are asked for once more only: a permanent denial (or a lone
                // ACCESS_FINE_LOCATION after approximate location) is answered at once, so asking
                // on every answer would never end. The app then goes on without the services.
                if (!permissionsToRequest.isEmpty() && (requestCode == REQUEST_DANGEROUS_PERMISSIONS_CODE)) {
                    String[] array = new String[permissionsToRequest.size()];
                    permissionsToRequest.toArray(array);
                    // The second round uses code 11. Its answer cannot trigger a third prompt,
                    // because only code 10 repeats.
                    requestPermissions(array, REQUEST_DANGEROUS_PERMISSIONS_AGAIN_CODE);
                }
                // Once everything is granted, checkPermissions runs again; its all-granted branch
                // starts the location, BLE and Bluetooth services.
                if (permissionsGranted) {
                    // The next checkPermissions finds every permission granted and starts the
                    // three services through its granted branch.
                    checkPermissions();
                }
                break;
        }
    }


    //*********************************************************************************************
    //TAB MENU
    //*********************************************************************************************
    private void initViewPager2forTabMenu() {
        //init ONLY ONCE
        viewPager2.setUserInputEnabled(false);
        // Swipes are disabled on the line above, so the page changes only through activePage and
        // setCurrentItem. This keeps activePage and the pager's position in step.
        viewPager2.setAdapter(new ViewPagerTabMenuAdapter(this));
    }

    /**
     * Any result below 0 becomes PAGE_QUIT and any result above PAGE_QUIT becomes PAGE_DASHBOARD.
     * The remainder is not carried over.
     */
    public void changeTab(int offset) { //offset added to the active page, wraps around at both ends
        activePage += offset;
        // For example, 7 + 3 = 10 becomes 0, and 0 - 2 = -2 becomes 8, just like 0 - 1.
        if (activePage < 0) {
            activePage = PAGE_QUIT;
        } else if (activePage > PAGE_QUIT) {
            activePage = PAGE_DASHBOARD;
        }
        // The redraw runs even when the page number did not change, for example when the offset is
        // 0.
        runOnUiThread(this::updateUIwithMenuItemSelected);
    }

    //*********************************************************************************************
    //FRAGMENTS*****************************************************************************
    private void startMapFragment() {
        Log.d(TAG, "startMapFragment...");

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The tag "MapFragment" lets the fragment manager find this instance by name later.
        fragmentTransaction.replace(R.id.containerViewMapFragment, mapFragment, "MapFragment");
        // commit is asynchronous, so the fragment's view does not exist immediately after this
        // call. The getView() check in parseIncomingIntent relies on that.
        fragmentTransaction.commit();
    }


    //*********************************************************************************************
    //INTENT
    //*********************************************************************************************
    private void parseIncomingIntent(Intent intent) {
        // getType can be null, and the check below tests for that before comparing.
        String action = intent.getAction();
        String type = intent.getType();
        Log.d(TAG, String.format("Intent.action: %s (type: %s) (category: %s) (scheme: %s)", action, type, intent.getCategories(), intent.getScheme()));
        // Only ACTION_VIEW intents that carry a type are handled. Launcher starts and every other
        // action fall through without effect.
        if (Intent.ACTION_VIEW.equals(action) && type != null) {
            if (type.equals(MIME_ALL)) { //*.gpx
                File gpxTrackFile = MapFragment.IntentOpenTracks(this, intent);
                // On a cold start the map has no view yet: it loads the copied file with the GPX folder.
                if ((mapFragment != null) && (mapFragment.getView() != null) && (gpxTrackFile != null)) {
                    mapFragment.parseIntentGpxFile(gpxTrackFile);
                }
            } else if (type.equals(MIME_PDF)) { //.pdf
                // The roadbook viewer is refreshed right away only when a roadbook fragment is
                // already attached to this activity.
                RoadbookFragment.IntentOpenRoadbook(this, intent);
                if (roadbookFragment != null) {
                    roadbookFragment.updateUIwithRoadbookViewer();
                }
            }
        }
    }

    //*********************************************************************************************
    //INTERFACES*****************************************************************************

    //MapManagerListDialog.OnChangeMapPrefsListener (when selecting a new TileSource for the map in ListDialog)
    @Override
    public void OnChangeMapPrefs() {
        Log.d(TAG, "OnChangeMapPrefs...");

        // Reloads the map tiles after a new tile source is chosen in the list dialog. Nothing
        // happens while there is no map fragment.
        if (mapFragment != null) {
            mapFragment.reloadMapsOnTileSources();
        }
    }


    //SettingsFragment.OnPrefsChangedListener (only when changing some Prefs)
    @Override
    public void OnPrefsChanged() {
        Log.d(TAG, "OnPrefsChanged...");

        if (mapFragment != null) {
            mapFragment.OnPrefsChanged();
        }

        // Each service is told about the changed preferences only while it is bound. An unbound
        // service misses this notice.
        if (bleService != null) {
            bleService.OnPrefsChanged();
        }

        if (bluetoothService != null) {
            bluetoothService.OnPrefsChanged();
        }

        // activePage is written first, so the restore that follows reads back the current page
        // instead of an older stored one. The restore also reloads units, the orientation flag and
        // the controller values.
        savePrefs(prefs);
        restorePrefs(prefs);

        //update UI[status-bar]
        runOnUiThread(() -> {
            // Redraws the status bar with the units that were just reloaded. For example, TPMS
            // text switches between the "%.1f" and "%.0f" formats.
            updateUIwithTpms();
            updateUIwithDeviceBatteryData();
            updateUIwithGpsAccuracy();
        });
    }


    //QuitFragment.OnQuitListener (when exiting app)
    @Override
    public void OnQuit() {
        Log.d(TAG, "OnQuit...");

        // The map fragment gets its own quit call before the services are stopped.
        if (mapFragment != null) {
            mapFragment.OnQuit();
        }

        //set at startup
        activePage = PAGE_DASHBOARD;

        // activePage was reset to PAGE_DASHBOARD just before this save, so the next launch opens
        // the dashboard regardless of the page that was showing.
        savePrefs(prefs);

        stopBluetoothService();
        stopBleService();
        stopLocationService();

        //remove task and exit after a short delay
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // Runs 1500 ms after the stop calls, on the main looper. It finishes the task and its
            // affinity, then System.exit(0) ends the process.
            finishAndRemoveTask();
            finishAffinity();
            System.exit(0);
        }, 1500);

    }


    //*********************************************************************************************
    //CLICKLISTENER FOR FAB MENU (MAIN)*********************************************************
    @Override
    public void onClick(View v) {
        Log.d(TAG, "onClick...");

        // Builds a fresh dialog on every tap. unitsTemperature 0 shows Celsius and 1 shows
        // Fahrenheit; any other value leaves the layout's default text.
        if (v == iconDeviceBattery) {
            View dialogView = getLayoutInflater().inflate(R.layout.alert_device_battery_info, null);
            TextView txtTemperature = dialogView.findViewById(R.id.alertDialogDeviceBattery_txtTemperature);
            //battery temperature
            if (deviceData.unitsTemperature == 0) {
                // For example, a battery at 31 shows "31" plus the Celsius suffix. In Fahrenheit
                // mode the same value converts to 87.8, and Math.round turns that into 88.
                txtTemperature.setText(String.format(Locale.ENGLISH, "%d%s", deviceBattery.batteryTemperature, getString(R.string.Temperature_Celsius)));
            } else if (deviceData.unitsTemperature == 1) {
                txtTemperature.setText(String.format(Locale.US, "%d%s", Math.round(Utils.convertCelsiusToFahrenheit(deviceBattery.batteryTemperature)), getString(R.string.Temperature_Fahrenheit)));
            }
            //initialize AlertDialog
            new MaterialAlertDialogBuilder(this, R.style.AlertDialog)
                    .setView(dialogView)
                    .setCancelable(true)
                    .show();
        }

        // iconTpms has a click listener only while showUIwithTpms makes it visible, so this branch
        // can run only when some pressure is positive.
        if (v == iconTpms) {
            View dialogView = getLayoutInflater().inflate(R.layout.dialog_tpms_info, null);
            TextView txtTpms1Temperature = dialogView.findViewById(R.id.alertDialogTpms1_txtTemperature);
            TextView txtTpms1Battery = dialogView.findViewById(R.id.alertDialogTpms1_txtBattery);
            TextView txtTpms2Temperature = dialogView.findViewById(R.id.alertDialogTpms2_txtTemperature);
            TextView txtTpms2Battery = dialogView.findViewById(R.id.alertDialogTpms2_txtBattery);
            //tpms temperature and battery
            if (deviceData.unitsTemperature == 0) {
                // The "%d%%" format prints a literal percent sign, so a battery value of 85 shows
                // as "85%".
                txtTpms1Temperature.setText(String.format(Locale.ENGLISH, "%d%s", tpms1.tempC, getString(R.string.Temperature_Celsius)));
                txtTpms1Battery.setText(String.format(Locale.ENGLISH, "%d%%", tpms1.battery));
                txtTpms2Temperature.setText(String.format(Locale.ENGLISH, "%d%s", tpms2.tempC, getString(R.string.Temperature_Celsius)));
                txtTpms2Battery.setText(String.format(Locale.ENGLISH, "%d%%", tpms2.battery));
            } else if (deviceData.unitsTemperature == 1) {
                txtTpms1Temperature.setText(String.format(Locale.US, "%d%s", Math.round(Utils.convertCelsiusToFahrenheit(tpms1.tempC)), getString(R.string.Temperature_Fahrenheit)));
                txtTpms1Battery.setText(String.format(Locale.US, "%d%%", tpms1.battery));
                txtTpms2Temperature.setText(String.format(Locale.US, "%d%s", Math.round(Utils.convertCelsiusToFahrenheit(tpms2.tempC)), getString(R.string.Temperature_Fahrenheit)));
                txtTpms2Battery.setText(String.format(Locale.US, "%d%%", tpms2.battery));
            }
            //initialize AlertDialog
            new MaterialAlertDialogBuilder(this, R.style.AlertDialog)
                    .setView(dialogView)
                    .setCancelable(true)
                    .show();
        }

        // Each page button sets activePage and redraws. Picking the page already shown still hides
        // the menu and flashes the page title.
        if (v == fabMenu_Dashboard) {
            activePage = PAGE_DASHBOARD;
            runOnUiThread(this::updateUIwithMenuItemSelected);
        }

        if (v == fabMenu_Map) {
            activePage = PAGE_MAP;
            runOnUiThread(this::updateUIwithMenuItemSelected);
        }

        if (v == fabMenu_Speedo) {
            activePage = PAGE_SPEEDO;
            runOnUiThread(this::updateUIwithMenuItemSelected);
        }

        if (v == fabMenu_Roadbook) {
            activePage = PAGE_ROADBOOK;
            runOnUiThread(this::updateUIwithMenuItemSelected);
        }

        if (v == fabMenu_Apps) {
            activePage = PAGE_APPS;
            runOnUiThread(this::updateUIwithMenuItemSelected);
        }

        if (v == fabMenu_ControlPanel) {
            activePage = PAGE_CONTROLPANEL;
            runOnUiThread(this::updateUIwithMenuItemSelected);
        }

        if (v == fabMenu_Settings) {
            activePage = PAGE_SETTINGS;
            runOnUiThread(this::updateUIwithMenuItemSelected);
        }

        if (v == fabMenu_Info) {
            activePage = PAGE_INFO;
            runOnUiThread(this::updateUIwithMenuItemSelected);
        }

        if (v == fabMenu_Quit) {
            activePage = PAGE_QUIT;
            runOnUiThread(this::updateUIwithMenuItemSelected);
        }

        // The side menu opens only for pages whose fragment offers one. This is the same set of
        // pages for which hideMainMenu shows fabMenu_SideMenu.
        if (v == fabMenu_SideMenu) {
            //show ONLY for supported fragments
            switch (activePage) {
                case PAGE_DASHBOARD:
                    if (dashboardFragment != null) {
                        dashboardFragment.showMenu();
                    }
                    break;

                case PAGE_MAP:
                    if (mapFragment != null) {
                        mapFragment.showMenu();
                    }
                    break;

                case PAGE_SPEEDO:
                    if (speedoFragment != null) {
                        speedoFragment.showMenu();
                    }
                    break;

                case PAGE_ROADBOOK:
                    if (roadbookFragment != null) {
                        roadbookFragment.showMenu();
                    }
                    break;

                case PAGE_CONTROLPANEL:
                    if (controlPanelFragment != null) {
                        controlPanelFragment.showMenu();
                    }
                    break;

                // Apps, Settings, Info and Quit have no side menu, so a tap on those pages does
                // nothing.
                default:
                    break;
            }
        }

        // showMainMenu toggles: the first tap opens the button fan and the next tap closes it.
        if (v == fabMenu) {
            showMainMenu();
        }
    }


    //*********************************************************************************************
    //PREFS*****************************************************************************
    private void restorePrefs(SharedPreferences prefs) {
        // Every unit defaults to 0. The display code handles only codes 0 and 1 and leaves any
        // other value unformatted.
        Log.d(TAG, "restorePrefs");

        deviceData.unitsDistance = prefs.getInt("UNITS_DISTANCE", 0);
        deviceData.unitsTemperature = prefs.getInt("UNITS_TEMPERATURE", 0);
        deviceData.unitsPressure = prefs.getInt("UNITS_PRESSURE", 0);
        Log.d(TAG, String.format("restorePrefs...%s: %s", "UNITS_DISTANCE", deviceData.unitsDistance));
        Log.d(TAG, String.format("restorePrefs...%s: %s", "UNITS_TEMPERATURE", deviceData.unitsTemperature));
        Log.d(TAG, String.format("restorePrefs...%s: %s", "UNITS_PRESSURE", deviceData.unitsPressure));

        // The stored page is used as it is. A value outside 0..8 makes
        // updateUIwithMenuItemSelected hit its default case and leave the title and the visibility
        // of the map card and pager unchanged.
        activePage = prefs.getInt(ACTIVE_PAGE, PAGE_DASHBOARD);
        Log.d(TAG, String.format("restorePrefs...%s: %s", ACTIVE_PAGE, activePage));

        isScreenOrientationLocked = prefs.getBoolean("SCREEN_ORIENTATION_LOCKED", false);
        Log.d(TAG, String.format("restorePrefs...%s: %s", "SCREEN_ORIENTATION_LOCKED", isScreenOrientationLocked));

        //CONTROLLER
        controller.id = prefs.getInt("CONTROLLER_TYPE", Controller.CONTROLLER_BARBUTTONS);
        // The Controller fields are overwritten in place, which is why restorePrefs needs the
        // instance that onCreate created.
        controller.wheelDiameter = prefs.getFloat("WHEEL_DIAMETER", Controller.DEFAULT_WHEEL_DIAMETER);
        Log.d(TAG, String.format("restorePrefs...%s: %s", "CONTROLLER_TYPE", controller.id));
        Log.d(TAG, String.format("restorePrefs...%s: %s", "WHEEL_DIAMETER", controller.wheelDiameter));
    }

    /**
     * Only activePage is written here. The other keys that restorePrefs reads are never written by
     * this class.
     */
    private void savePrefs(SharedPreferences prefs) {
        Log.d(TAG, "savePrefs()");

        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(ACTIVE_PAGE, activePage);
        // apply updates the in-memory preferences at once and writes to disk later. The
        // restorePrefs call that follows in OnPrefsChanged therefore already sees the new value.
        edit.apply();
    }


    //*********************************************************************************************
    //NETWORK Status
    //*********************************************************************************************
    private void registerDeviceNetworkCallback() {
        //DEVICE online status
        try {
            //create the network request, note we're asking for internet connectivity
            NetworkRequest networkRequest = new NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                    .build();
            //get connectivity service manager
            ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            // A request listing two transports matches a network with internet on either Wi-Fi or
            // cellular. The callback stays registered until onDestroy unregisters it.
            mConnectivityManager.requestNetwork(networkRequest, networkCallback);
            // The icon starts offline and changes only when onAvailable reports a matching
            // network.
            runOnUiThread(() -> updateUIwithDeviceNetworkStatus(false)); //initialize at app start as offline
        } catch (Exception err) {
            // If registration fails, the icon stays offline for the whole session. The unregister
            // call in onDestroy then throws, and its catch handles that.
            Log.e(TAG, "OFFLINE Error: ", err);
            runOnUiThread(() -> updateUIwithDeviceNetworkStatus(false));
        }
    }

    /**
     * Each battery-change broadcast recomputes percent, temperature and charging state, then
     * redraws the status-bar battery item.
     */
    private final BroadcastReceiver infoDeviceBatteryStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // Casting the scale to float keeps the fraction: level 45 with scale 100 gives 45.0,
            // and level 150 with scale 200 gives 75.0.
            deviceBattery.batteryPercent = 100 * level / (float) scale;
            // EXTRA_TEMPERATURE is in tenths of a degree Celsius, and integer division truncates.
            // For example, 312 becomes 31.
            deviceBattery.batteryTemperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10;
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // A full battery counts as charging, so the status bar shows the in-charge icon
            // instead of a level icon.
            deviceBattery.isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING) || (status == BatteryManager.BATTERY_STATUS_FULL);
            intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            // The receiver already runs on the main thread, so this runnable executes immediately.
            runOnUiThread(() -> updateUIwithDeviceBatteryData());
        }
    };

    /**
     * Connectivity callbacks run off the main thread, which is why each icon update is posted with
     * runOnUiThread.
     */
    private final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        //watch for network changes and UI updates
        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);
            Log.d(TAG, String.format("INTERNET STATUS: Available (%s)", network));
            runOnUiThread(() -> updateUIwithDeviceNetworkStatus(true));
        }

        @Override
        public void onLost(Network network) {
            super.onLost(network);
            Log.d(TAG, String.format("INTERNET STATUS: Lost (%s)", network));
            // The icon turns offline whenever a network matching the request is reported lost.
            runOnUiThread(() -> updateUIwithDeviceNetworkStatus(false));
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
            super.onCapabilitiesChanged(network, networkCapabilities);
            // Capability changes are only logged and do not touch the icon.
            Log.d(TAG, String.format("INTERNET STATUS: Changed (%s)", network));
        }

    };


    //*********************************************************************************************
    //(GPS) LOCATION SERVICE
    //*********************************************************************************************
    private void onLocationChanged(Location location) {
        // The latest fix is stored even when it is null. updateUIwithGpsAccuracy then leaves the
        // status bar unchanged.
        locationGps = location;

        runOnUiThread(() -> {
            updateUIwithGpsAccuracy();
        });
    }

    private void startLocationService() {
        Log.d(TAG, "startLocationService...");

        // A non-null connection means binding has already been requested, so later calls do
        // nothing.
        if (LocationServiceConnection == null) {
            LocationServiceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    Log.d(TAG, "onServiceConnected...LocationService!");
                    LocationService.LocalBinder localBinder = (LocationService.LocalBinder) service;
                    locationService = localBinder.getService();
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    Log.d(TAG, "onServiceDisconnected...LocationService!");
                    locationService = null;
                }
            };
            LocationServiceIntent = new Intent(this, LocationService.class);
            // This service is only bound, with BIND_AUTO_CREATE, and never started with
            // startService. Unlike the BLE and Bluetooth services, it lives only while it is
            // bound.
            bindService(LocationServiceIntent, LocationServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void stopLocationService() {
        Log.d(TAG, "stopLocationService...");

        // Stopping needs both a connected binder and a running service. Otherwise stopService and
        // unbindService are both skipped.
        if ((locationService != null) && (locationService.isRunning() == true)) {
            stopService(LocationServiceIntent);
            unbindService(LocationServiceConnection);
        }
    }

    private final BroadcastReceiver LocationServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.garbelix.myride.ACTION_LOCATION_DATA".equals(intent.getAction())) {
                // The result is null when the extra is missing, and that null is passed on
                // unchanged.
                Location location = intent.getParcelableExtra("INTENT_LOCATION");

                //call function when new GPS position
                MainActivity.this.onLocationChanged(location);
            }
        }
    };

    /**
     * Builds a new filter on every call. onResume creates one per registration.
     */
    private static IntentFilter LocationServiceIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.garbelix.myride.ACTION_LOCATION_DATA");
        return intentFilter;
    }

    //*********************************************************************************************
    //BLE SERVICE
    //*********************************************************************************************
    private void startBleService() {
        Log.d(TAG, "startBleService...");

        if (BLEServiceConnection == null) {
            BLEServiceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    Log.d(TAG, "onServiceConnected...BLEService!");
                    BleService.LocalBinder localBinder = (BleService.LocalBinder) service;
                    bleService = localBinder.getService();
                    //send broadcast with intent request
                    bleService.requestBleDeviceInfo();
                    // Right after binding, the service is asked to broadcast its current info,
                    // data and TPMS readings. The receivers registered in onResume redraw the
                    // status bar from these.
                    bleService.requestBleDeviceData();
                    bleService.requestBleTpmsData();
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    Log.d(TAG, "onServiceDisconnected...BLEService!");
                    bleService = null;
                }
            };
            BLEServiceIntent = new Intent(this, BleService.class);
            // The service is started before it is bound, so it keeps running after unbinding until
            // stopService is called.
            startService(BLEServiceIntent);
            bindService(BLEServiceIntent, BLEServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void stopBleService() {
        Log.d(TAG, "stopBleService...");

        // The same guard as stopLocationService: both stop calls need a connected, running
        // service.
        if ((bleService != null) && (bleService.isRunning() == true)) {
            stopService(BLEServiceIntent);
            unbindService(BLEServiceConnection);
        }
    }

    private final BroadcastReceiver BLEServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            //BLE ADAPTER status
            if ("com.garbelix.myride.ACTION_BLE_ADAPTER_STATUS".equals(action)) {
                // A missing extra defaults to STATE_OFF, so it is treated as a disabled adapter
                // and triggers the enable prompt.
                if (intent.getIntExtra("BLE_ADAPTER_INFO", BluetoothAdapter.STATE_OFF) == BluetoothAdapter.STATE_OFF) {
                    Log.d(TAG, "Bluetooth NOT enabled...");
                    Intent BLEIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    // Opens the system dialog that asks the user to turn Bluetooth on. A refusal
                    // shows the warning toast registered in onCreate.
                    resultActivityLauncherBLE.launch(BLEIntent);
                }

            //BLE DEVICE infos
            } else if ("com.garbelix.myride.ACTION_BLE_DEVICE_INFO".equals(action)) {
                // Replaces the stored device info before redrawing the BLE icon from it.
                deviceBLE = intent.getParcelableExtra("BLE_DEVICE_INFO");
                runOnUiThread(MainActivity.this::updateUIwithDeviceBLE_Status);

            //BLE DEVICE data
            } else if ("com.garbelix.myride.ACTION_BLE_DEVICE_DATA".equals(action)) {
                DeviceData dataBLE = intent.getParcelableExtra("BLE_DEVICE_DATA");
                // Only these four fields are copied into the shared deviceData. Its other values,
                // such as the units loaded by restorePrefs, stay as they were.
                deviceData.engineFaults = dataBLE.engineFaults;
                deviceData.tripFuelRange = dataBLE.tripFuelRange;
                deviceData.setFuelRange = dataBLE.setFuelRange;
                deviceData.tempC = dataBLE.tempC;
                runOnUiThread(() -> {
                    // Any non-zero fault value shows the engine-fault icon.
                    MainActivity.this.updateUIwithDataBLE_EngineFaults(deviceData.engineFaults != 0);
                    // Reserve is shown when setFuelRange differs from -9999.0f and tripFuelRange
                    // lies in [0, 40). For example, tripFuelRange 35 shows and blinks the icon,
                    // while 40 or -1 hides it.
                    MainActivity.this.updateUIwithDataBLE_FuelReserve((deviceData.setFuelRange != -9999.0f) && (deviceData.tripFuelRange >= 0) && (deviceData.tripFuelRange < 40));
                    MainActivity.this.updateUIwithDataBLE_Temperature();
                });

            //BLE TPMS data (tpms1, tpms2, ...)
            } else if ("com.garbelix.myride.ACTION_BLE_TPMS_DATA".equals(action)) {
                // A missing BLE_TPMS_NO counts as sensor 1.
                if (intent.getIntExtra("BLE_TPMS_NO", 1) == 1) {
                    tpms1 = intent.getParcelableExtra("BLE_TPMS_DATA");
                }
                // Numbers other than 1 or 2 update neither sensor, but the redraw below still
                // runs.
                if (intent.getIntExtra("BLE_TPMS_NO", 1) == 2) {
                    tpms2 = intent.getParcelableExtra("BLE_TPMS_DATA");
                }
                runOnUiThread(MainActivity.this::updateUIwithTpms);
            }
        }
    };

    private static IntentFilter BLEServiceIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.garbelix.myride.ACTION_BLE_ADAPTER_STATUS");
        intentFilter.addAction("com.garbelix.myride.ACTION_BLE_DEVICE_INFO");
        intentFilter.addAction("com.garbelix.myride.ACTION_BLE_DEVICE_DATA");
        intentFilter.addAction("com.garbelix.myride.ACTION_BLE_TPMS_DATA");
        return intentFilter;
    }


    //*********************************************************************************************
    //BLUETOOTH SERVICE
    //*********************************************************************************************
    private void startBluetoothService() {
        Log.d(TAG, "startBluetoothService...");

        // Same guard as the other services: only the first call creates the connection and binds.
        if (BluetoothServiceConnection == null) {
            BluetoothServiceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    Log.d(TAG, "onServiceConnected...BluetoothService!");
                    BluetoothService.LocalBinder localBinder = (BluetoothService.LocalBinder) service;
                    bluetoothService = localBinder.getService();
                    //send broadcast with intent request
                    bluetoothService.requestBluetoothDeviceInfo();
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    Log.d(TAG, "onServiceDisconnected...BluetoothService!");
                    bluetoothService = null;
                }
            };
            BluetoothServiceIntent = new Intent(this, BluetoothService.class);
            // Started before it is bound, so the service survives unbinding until
            // stopBluetoothService calls stopService.
            startService(BluetoothServiceIntent);
            bindService(BluetoothServiceIntent, BluetoothServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void stopBluetoothService() {
        Log.d(TAG, "stopBluetoothService...");

        // Both stop calls are skipped unless the binder is connected and the service reports
        // running.
        if ((bluetoothService != null) && (bluetoothService.isRunning() == true)) {
            stopService(BluetoothServiceIntent);
            unbindService(BluetoothServiceConnection);
        }
    }

    private final BroadcastReceiver BluetoothServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            //BT DEVICE infos
            if ("com.garbelix.myride.ACTION_BT_DEVICE_INFO".equals(action)) {
                // The Bluetooth icon is redrawn from the device info that replaces the stored
                // value.
                deviceBT = intent.getParcelableExtra("BT_DEVICE_INFO");
               runOnUiThread(MainActivity.this::updateUIwithDeviceBT_Status);
            }
        }
    };

    /**
     * Creates a fresh filter with the single Bluetooth info action on each call.
     */
    private static IntentFilter BluetoothServiceIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.garbelix.myride.ACTION_BT_DEVICE_INFO");
        return intentFilter;
    }


    //*********************************************************************************************
    //FAB Menu
    //*********************************************************************************************
    public void showMainMenu() {
        Log.d(TAG, "showMainMenu...");

        // Opening hides the side-menu button and shows the page buttons; the else branch closes
        // everything again.
        if (!isAllFabsVisible) {
            //show MANY FABs (ALL buttons but CURRENT PAGE) + CLOSE
            fabMenu_SideMenu.hide();
            // The five page buttons skip the current page. For example, on PAGE_MAP the Map button
            // stays hidden.
            if (activePage != PAGE_DASHBOARD) {
                fabMenu_Dashboard.show();
            }
            if (activePage != PAGE_MAP) {
                fabMenu_Map.show();
            }
            if (activePage != PAGE_SPEEDO) {
                fabMenu_Speedo.show();
            }
            if (activePage != PAGE_ROADBOOK) {
                fabMenu_Roadbook.show();
            }
            if (activePage != PAGE_APPS) {
                fabMenu_Apps.show();
            }
            // Control Panel, Settings, Info and Quit are shown even when one of them is the
            // current page.
            fabMenu_ControlPanel.show();
            fabMenu_Settings.show();
            fabMenu_Info.show();
            fabMenu_Quit.show();
            // Flips the flag to true, so the next fabMenu tap takes the else branch.
            isAllFabsVisible = !isAllFabsVisible;
        } else {
            //hide MANY FABs + SHOW
            hideMainMenu();
        }
    }

    public void hideMainMenu() {
        Log.d(TAG, "hideMainMenu...");

        //hide MANY FABs + SHOW
        fabMenu_Dashboard.hide();
        fabMenu_Map.hide();
        fabMenu_Speedo.hide();
        fabMenu_Roadbook.hide();
        fabMenu_Apps.hide();
        fabMenu_ControlPanel.hide();
        fabMenu_Settings.hide();
        fabMenu_Info.hide();
        fabMenu_Quit.hide();
        //manage SIDEMENU FAB
        if (activePage == PAGE_DASHBOARD || activePage == PAGE_MAP || activePage == PAGE_SPEEDO || activePage == PAGE_ROADBOOK || activePage == PAGE_CONTROLPANEL) {
            // The side-menu button appears only on the five pages whose fragment has a side menu.
            fabMenu_SideMenu.show();
        } else {
            fabMenu_SideMenu.hide();
        }
        // Forced to false rather than toggled, because page changes call this method directly
        // without going through showMainMenu.
        isAllFabsVisible = false;
    }


    //*********************************************************************************************
    //FOLDER
    //*********************************************************************************************
    private void createFolders() {
        //default folder in internal storage
        folderDefault = getFilesDir();
        //create some folders (if necessary)
        folderGPX = new File(folderDefault.getAbsolutePath() + "/gpx");
        // Each path is the internal files directory plus a fixed sub-folder name.
        folderRoute = new File(folderDefault.getAbsolutePath() + "/route");
        folderRoadBook = new File(folderDefault.getAbsolutePath() + "/roadbook");
        folderLogo = new File(folderDefault.getAbsolutePath() + "/logo");
        // mkdir creates one level under the files directory, and its result is not checked. A
        // folder that already exists is skipped.
        if (!folderGPX.exists()) {
            folderGPX.mkdir();
        }
        if (!folderRoute.exists()) {
            folderRoute.mkdir();
        }
        if (!folderRoadBook.exists()) {
            folderRoadBook.mkdir();
        }
        if (!folderLogo.exists()) {
            folderLogo.mkdir();
        }
        Log.d(TAG, "folder Default: " + folderDefault.getAbsolutePath());
        Log.d(TAG, "folder GPX: " + folderGPX.getAbsolutePath());
        Log.d(TAG, "folder Route: " + folderRoute.getAbsolutePath());
        Log.d(TAG, "folder RoadBook: " + folderRoadBook.getAbsolutePath());
        Log.d(TAG, "folder Logo: " + folderLogo.getAbsolutePath());
    }


    //*********************************************************************************************
    //DEVICE control
    //*********************************************************************************************
    private void enableImmersiveMode() {
        // The flags are applied to the decor view so they cover the whole window.
        final View rootView = getWindow().getDecorView();

        // Hide Navigation bar (bottom) and Status bar (top)
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN;
        // IMMERSIVE_STICKY lets a swipe reveal the bars briefly, after which they hide again. Both
        // the navigation bar and the status bar start hidden.
        rootView.setSystemUiVisibility(uiOptions);
    }


    //*********************************************************************************************
    //UI (layout)
    //*********************************************************************************************
    //LAYOUT
    private void updateUIwithMenuItemSelected() {
        //reset menu FABs
        hideMainMenu();
        //Update ViewPager2 screen
        viewPager2.setCurrentItem(activePage, false);
        //hide all subMenus fragments
        if (dashboardFragment != null) {
            // Every fragment's side menu is closed, so none stays open over the new page.
            dashboardFragment.hideMenu();
        }
        if (mapFragment != null) {
            mapFragment.hideMenu();
        }
        if (speedoFragment != null) {
            speedoFragment.hideMenu();
        }
        if (roadbookFragment != null) {
            roadbookFragment.hideMenu();
        }
        if (controlPanelFragment != null) {
            controlPanelFragment.hideMenu();
        }
        //update UI
        switch (activePage) { //show layout
            case PAGE_DASHBOARD:
                // This code already runs on the UI thread, so each nested runOnUiThread executes
                // immediately.
                runOnUiThread(() -> {
                    updateUIwithTabMenuTitle(R.string.pageDashboard);
                    // In multi-window mode the dashboard hides the map card and shows only the
                    // pager.
                    if (isInMultiWindowMode()) {
                        updateUIwithLayout(View.GONE, View.VISIBLE);
                    } else {
                        updateUIwithLayout(View.VISIBLE, View.VISIBLE);
                    }
                });
                break;

            case PAGE_MAP:
                runOnUiThread(() -> {
                    updateUIwithTabMenuTitle(R.string.pageMap);
                    // The map page is the only page that hides the pager and shows just the map
                    // card.
                    updateUIwithLayout(View.VISIBLE, View.GONE);
                });
                break;

            case PAGE_SPEEDO:
                runOnUiThread(() -> {
                    updateUIwithTabMenuTitle(R.string.pageSpeedo);
                    updateUIwithLayout(View.GONE, View.VISIBLE);
                });
                break;

            case PAGE_ROADBOOK:
                runOnUiThread(() -> {
                    updateUIwithTabMenuTitle(R.string.pageRoadbook);
                    updateUIwithLayout(View.GONE, View.VISIBLE);
                });
                break;

            case PAGE_APPS:
                runOnUiThread(() -> {
                    updateUIwithTabMenuTitle(R.string.pageApps);
                    updateUIwithLayout(View.GONE, View.VISIBLE);
                });
                break;

            case PAGE_CONTROLPANEL:
                runOnUiThread(() -> {
                    updateUIwithTabMenuTitle(R.string.pageControlPanel);
                    updateUIwithLayout(View.GONE, View.VISIBLE);
                });
                break;

            case PAGE_SETTINGS:
                runOnUiThread(() -> {
                    updateUIwithTabMenuTitle(R.string.pageSettings);
                    updateUIwithLayout(View.GONE, View.VISIBLE);
                });
                break;

            case PAGE_INFO:
                runOnUiThread(() -> {
                    updateUIwithTabMenuTitle(R.string.pageInfo);
                    updateUIwithLayout(View.GONE, View.VISIBLE);
                });
                break;

            case PAGE_QUIT:
                runOnUiThread(() -> {
                    updateUIwithTabMenuTitle(R.string.pageQuit);
                    updateUIwithLayout(View.GONE, View.VISIBLE);
                });
                break;

            // An out-of-range activePage leaves the title and the visibility of the map card and
            // pager as they were.
            default:
                break;
        }
    }


    /**
     * Each call sets the visibility of both containers, so no earlier layout state carries over to
     * the next page.
     */
    private void updateUIwithLayout(int cardViewVisibility,  int viewPagerVisibility) {
        cardViewMap.setVisibility(cardViewVisibility);
        viewPager2.setVisibility(viewPagerVisibility);
    }

    //TOPBAR
    private void updateUIwithTabMenuTitle(int pageTitleResId) { //for 3secs show current page title
        // The page title is shown for 3000 ms and then hidden by the timer's onFinish.
        txtTabMenuTitle.setText(pageTitleResId);
        txtTabMenuTitle.setVisibility(View.VISIBLE);
        // Cancelling the pending timer stops its onFinish from hiding the new title early.
        if (countDownTimerForTxtTabMenuTitleIsRunning) {
            countDownTimerForTxtTabMenuTitle.cancel();
        }
        // The interval equals the whole duration, so the timer ticks at most once before it
        // finishes.
        countDownTimerForTxtTabMenuTitle = new CountDownTimer(3000, 3000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // The running flag is set only in onTick; if the timer has not ticked yet, it
                // still reads false.
                countDownTimerForTxtTabMenuTitleIsRunning = true;
            }
            @Override
            public void onFinish() {
                // Hides the title and clears the flag once the 3000 ms have passed.
                txtTabMenuTitle.setVisibility(View.GONE);
                countDownTimerForTxtTabMenuTitleIsRunning = false;
            }
        }.start();
    }


    //STATUS BAR
    private void updateUIwithDeviceNetworkStatus(boolean isOnline) {
        // Only the icon changes; there is no text for network status.
        if (isOnline) {
            iconDeviceOnlineStatus.setImageResource(R.drawable.ic_device_online_status);
        } else {
            iconDeviceOnlineStatus.setImageResource(R.drawable.ic_device_offline_status);
        }
    }

    private void updateUIwithDeviceBLE_Status() {
        // Any status other than connected, disconnected or 3 leaves the BLE icon as it is.
        switch (deviceBLE.status) {
            case BluetoothProfile.STATE_CONNECTED:
                iconBLE.setVisibility(View.VISIBLE);
                break;

            case BluetoothProfile.STATE_DISCONNECTED:
                iconBLE.setVisibility(View.GONE);
                break;

            case 3: //connection failed
                iconBLE.setVisibility(View.GONE);
                Toasty.error(MainActivity.this, R.string.GarbeLix_connection_failed, Toast.LENGTH_LONG).show();
                break;

        }
    }

    private void updateUIwithDeviceBT_Status() {
        // Every status except disconnected, including intermediate ones, shows the Bluetooth icon.
        if (deviceBT.status == BluetoothProfile.STATE_DISCONNECTED) {
            iconBT.setVisibility(View.GONE);
        } else {
            iconBT.setVisibility(View.VISIBLE);
        }
    }

    private void updateUIwithDataBLE_EngineFaults(boolean faults) {
        if (faults == true) {
            iconEngineFaults.setVisibility(View.VISIBLE);
        } else {
            iconEngineFaults.setVisibility(View.GONE);
        }
    }

    private void updateUIwithDataBLE_FuelReserve(boolean isFuelReserve) {
        if (isFuelReserve) {
            iconFuelReserve.setVisibility(View.VISIBLE);
            // Each fade lasts 1500 ms. Repeated calls while the icon is blinking do not restart
            // it.
            startBlinkAnimation(animBlinkIconFuelReserve, iconFuelReserve, 1500);
        } else {
            iconFuelReserve.setVisibility(View.GONE);
            stopBlinkAnimation(animBlinkIconFuelReserve, iconFuelReserve);
        }
    }

    private void updateUIwithDataBLE_Temperature() {
        // The temperature is hidden and its text cleared; the unit checks below are skipped.
        if (deviceData.tempC == -40) { //no temperature available
            txtTemperature.setText("");
            txtTemperature.setVisibility(View.GONE);
        } else {
            // For example, 20 shows as "20" plus the Celsius suffix, or in Fahrenheit mode as 68
            // after rounding.
            if (deviceData.unitsTemperature == 0) {
                txtTemperature.setText(String.format(Locale.ENGLISH, "%d%s", deviceData.tempC, getString(R.string.Temperature_Celsius)));
            } else if (deviceData.unitsTemperature == 1) {
                txtTemperature.setText(String.format(Locale.US, "%d%s", Math.round(Utils.convertCelsiusToFahrenheit(deviceData.tempC)), getString(R.string.Temperature_Fahrenheit)));
            }
            txtTemperature.setVisibility(View.VISIBLE);
        }
    }

    private void updateUIwithDeviceBatteryData() {
        // "%.0f%%" rounds to a whole percent, so 45.6 shows as "46%".
        txtDeviceBattery.setText(String.format(Locale.ENGLISH, "%.0f%%", deviceBattery.batteryPercent));
        //battery level icon
        if (deviceBattery.isCharging == false) {
            // The bands are [0,10), [10,20), [20,40), [40,60), [60,80) and 80 and above. For
            // example, 15.0 picks level_1 and 80.0 picks level_5.
            if (deviceBattery.batteryPercent < 10) {
                iconDeviceBattery.setImageResource(R.drawable.ic_device_battery_level_0);
            } else if ((deviceBattery.batteryPercent >= 10) && (deviceBattery.batteryPercent < 20)) {
                iconDeviceBattery.setImageResource(R.drawable.ic_device_battery_level_1);
            } else if ((deviceBattery.batteryPercent >= 20) && (deviceBattery.batteryPercent < 40)) {
                iconDeviceBattery.setImageResource(R.drawable.ic_device_battery_level_2);
            } else if ((deviceBattery.batteryPercent >= 40) && (deviceBattery.batteryPercent < 60)) {
                iconDeviceBattery.setImageResource(R.drawable.ic_device_battery_level_3);
            } else if ((deviceBattery.batteryPercent >= 60) && (deviceBattery.batteryPercent < 80)) {
                iconDeviceBattery.setImageResource(R.drawable.ic_device_battery_level_4);
            } else if (deviceBattery.batteryPercent >= 80) {
                iconDeviceBattery.setImageResource(R.drawable.ic_device_battery_level_5);
            }
        } else {
            // While charging, the in-charge icon replaces the level icon whatever the percentage.
            iconDeviceBattery.setImageResource(R.drawable.ic_device_battery_level_incharge);
        }
    }

    private void updateUIwithTpms() {
        // Visibility and the click listener are settled first, then the text and the icon.
        showUIwithTpms();

        // The 0.01 and 0.14503774 factors turn the same raw pressure into the two display units.
        // For example, a raw 250 shows as "2.5" with units 0 or "36" with units 1.
        if (deviceData.unitsPressure == 0) {
            if (tpms1.pressure > 0) {
                // Only positive readings rewrite the text. A sensor reading 0 keeps whatever text
                // it showed before.
                txtTpms1.setText(String.format(Locale.ENGLISH, "%.1f", (float) tpms1.pressure * 0.01f));
            }
            if (tpms2.pressure > 0) {
                txtTpms2.setText(String.format(Locale.ENGLISH, "%.1f", (float) tpms2.pressure * 0.01f));
            }
        } else if (deviceData.unitsPressure == 1) {
            if (tpms1.pressure > 0) {
                txtTpms1.setText(String.format(Locale.ENGLISH, "%.0f", (float) tpms1.pressure * 0.14503774f));
            }
            if (tpms2.pressure > 0) {
                txtTpms2.setText(String.format(Locale.ENGLISH, "%.0f", (float) tpms2.pressure * 0.14503774f));
            }
        }

        // blinking icon if needed
        if ((tpms1.pressure >= 150) && (tpms2.pressure >= 150)) {
            // Only when both sensors read 150 or more does the icon stay steady.
            iconTpms.setImageResource(R.drawable.ic_tpms);
            stopBlinkAnimation(animBlinkIconTpms, iconTpms);
        } else {
            // For example, tpms1 at 230 and tpms2 at 0 (no data yet) still makes the issue icon
            // blink, every 700 ms per fade.
            iconTpms.setImageResource(R.drawable.ic_tpms_issue);
            startBlinkAnimation(animBlinkIconTpms, iconTpms, 700);
        }

    }

    private void showUIwithTpms() {
        // One positive reading is enough to show both pressure texts and the icon.
        if ((tpms1.pressure > 0) || (tpms2.pressure > 0)) {
            iconTpms.setVisibility(View.VISIBLE);
            txtTpms1.setVisibility(View.VISIBLE);
            txtTpms2.setVisibility(View.VISIBLE);
            iconTpms.setOnClickListener(this);
        } else if ((tpms1.pressure == 0) && (tpms2.pressure == 0)) {
            iconTpms.setVisibility(View.GONE);
            txtTpms1.setVisibility(View.GONE);
            txtTpms2.setVisibility(View.GONE);
            // The listener is removed while the icon is hidden, so the TPMS dialog in onClick
            // cannot open. If neither branch matches, for example a negative reading with the
            // other at zero, visibility and listener stay as they were.
            iconTpms.setOnClickListener(null);
        }
    }

    private void updateUIwithGpsAccuracy() {
        // Until the first fix arrives, the accuracy icon and text keep their layout defaults.
        if (locationGps != null) {
            if (locationGps.hasAccuracy()) {
                // Accuracy above 25 m shows the no-fix icon and the idle text, without a number.
                if (locationGps.getAccuracy() > 25) { //meters
                    //no fix (searching satellites or too much lost)
                    iconLocationAccuracy.setImageResource(R.drawable.ic_gps_accuracy_nofix);
                    txtLocationAccuracy.setText(String.format(Locale.ENGLISH, "%s", getString(R.string.LocationIdle)));
                } else { // <= 25 meters
                    // Between 15 and 25 m the number is shown but the icon stays no-fix; 5 to 15 m
                    // shows the low icon and 5 m or less the high icon. For example, 12.3 m gives
                    // the low icon and "12.3" plus the meter suffix.
                    if (locationGps.getAccuracy() > 15) {
                        iconLocationAccuracy.setImageResource(R.drawable.ic_gps_accuracy_nofix);
                    } else if (locationGps.getAccuracy() > 5) {
                        iconLocationAccuracy.setImageResource(R.drawable.ic_gps_accuracy_low);
                    } else {
                        iconLocationAccuracy.setImageResource(R.drawable.ic_gps_accuracy_high);
                    }
                    // Units 1 converts meters to feet before printing. Any other units value
                    // leaves the previous text.
                    if (deviceData.unitsDistance == 0) {
                        txtLocationAccuracy.setText(String.format(Locale.ENGLISH, "%.1f%s", locationGps.getAccuracy(), getString(R.string.Altitude_METER)));
                    } else if (deviceData.unitsDistance == 1) {
                        txtLocationAccuracy.setText(String.format(Locale.ENGLISH, "%.1f%s", Utils.convertMeterToFeet(locationGps.getAccuracy()), getString(R.string.Altitude_FEET)));
                    }
                }
            } else {
                // A fix that reports no accuracy is shown as no fix.
                iconLocationAccuracy.setImageResource(R.drawable.ic_gps_accuracy_nofix);
                txtLocationAccuracy.setText(R.string.LocationAccuracyNoFix);
            }
        }
    }


    //***ANIMATIONS*****************************************************************
    public static void startBlinkAnimation(Animation animation, View view, int time) {
        //icon blinking animation, each fade lasts "time" ms
        if (!animation.hasStarted() || (view.getAnimation() == null)) {
            // The duration sets the length of one fade. REVERSE with INFINITE repeats turns the
            // 0-to-1 alpha ramp into a continuous blink.
            animation.setDuration(time);
            animation.setStartOffset(20); // start animation after 20 milliseconds
            animation.setRepeatMode(Animation.REVERSE); // mode of repetition when it reaches to the end
            animation.setRepeatCount(Animation.INFINITE); // animation repeat count
            // It starts only when the animation never ran or the view lost it, for example after
            // clearAnimation. A call while the icon is blinking leaves it running.
            view.startAnimation(animation); // start animation
        }
    }

    public static void stopBlinkAnimation(Animation animation, View view) {
        // Resetting lets the next startBlinkAnimation treat the animation as not started and set
        // it up again.
        if (animation.hasStarted()) {
            animation.reset();
        }
        // Clearing also drops the view's reference, which is the other condition
        // startBlinkAnimation checks.
        view.clearAnimation();
    }


    //***LOCK ScreenOrientation******************************************************
    public int lockOrientation() {
        int currentOrientation;
        // The rotation stored at onCreate maps to a fixed orientation. For example, ROTATION_90
        // locks to landscape.
        switch (screenRotation) {
            case Surface.ROTATION_0:
                currentOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;
            case Surface.ROTATION_90:
                currentOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;
            case Surface.ROTATION_180:
                currentOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                break;
            case Surface.ROTATION_270:
            // Any other rotation value falls through to reverse landscape.
            default:
                currentOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                break;
        }
        // The orientation is applied right away, and the value just set is also returned.
        setRequestedOrientation(currentOrientation);
        return currentOrientation;
    }

    //***UNLOCK ScreenOrientation******************************************************
    public int unlockOrientation() {
        int currentOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
        // Hands the choice of orientation back to the device's orientation sensor and returns the
        // value just set.
        setRequestedOrientation(currentOrientation);
        return currentOrientation;
    }

}
