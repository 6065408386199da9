/*
 * Runs the dashboard screen: it fills child containers with widget fragments, drives a slide-in
 * menu and toggles a media-control card and a controller-info image. Each widget slot's mode and
 * the media card's visibility are read from the default SharedPreferences in onResume and written
 * back after every click, so the layout survives restarts. While resumed, two local broadcast
 * receivers track BLE and Bluetooth device status in static holders and rebuild the widgets when a
 * status changes. The menu can be driven without touch: selectMenuItem moves a highlighted index
 * with wraparound, and clickMenuItem fires that item's click through the shared onClick handler.
 */
package com.garbelix.myride.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import androidx.transition.Slide;
import androidx.transition.TransitionManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.garbelix.myride.R;
import com.garbelix.myride.activity.MainActivity;
import com.garbelix.myride.model.Controller;
import com.garbelix.myride.model.DeviceBLE;
import com.garbelix.myride.model.DeviceBT;

/**
 * One onClick method serves every clickable view here (the five menu items, the info image and the
 * three media buttons), telling them apart by comparing the view reference.
 */
public class DashboardFragment extends Fragment implements View.OnClickListener{

    private static final String TAG = "DashboardFragment";

    /**
     * Preference keys for the persisted layout state; savePrefs and restorePrefs must use the same
     * keys or the saved state is lost.
     */
    private static final String LAYOUT_WIDGET1_MODE = "LAYOUT_WIDGET1_MODE";
    private static final String LAYOUT_WIDGET2_MODE = "LAYOUT_WIDGET2_MODE";
    private static final String STATUS_MEDIA_CONTROLLER = "STATUS_MEDIA_CONTROLLER";

    /**
     * Slot 1 toggles only between COMPASS_MODE and WIDGET1_MODE, and slot 2 only between
     * TACHO_MODE and WIDGET2_MODE; a stored value outside its slot's pair matches no switch case,
     * so nothing is placed or toggled for that slot.
     */
    private static final int COMPASS_MODE = 0;
    private static final int TACHO_MODE = 2;
    private static final int WIDGET1_MODE = 3;
    private static final int WIDGET2_MODE = 4;

    /**
     * Menu indices must stay contiguous from 0, with MENU_ITEM_HIDE_MENU as the highest, because
     * selectMenuItem wraps using 0 and MENU_ITEM_HIDE_MENU as its bounds.
     */
    private static final int MENU_ITEM_CHANGE_WIDGET1       = 0;
    private static final int MENU_ITEM_CHANGE_WIDGET2       = 1;
    private static final int MENU_ITEM_MEDIA_CONTROLLER     = 2;
    private static final int MENU_ITEM_CONTROLLER_INFO      = 3;
    private static final int MENU_ITEM_HIDE_MENU            = 4;

    private MainActivity mainActivity;
    private Context context;

    private int layoutWidget1Mode;
    private int layoutWidget2Mode;

    /**
     * Persisted under STATUS_MEDIA_CONTROLLER; it is flipped by the media-controller menu item and
     * decides whether cardViewDashNo4 is shown.
     */
    private boolean isVisibleMediaController = false;

    /**
     * Created in onViewCreated; its id is then overwritten from the "CONTROLLER_TYPE" preference
     * in restorePrefs, so it must exist before onResume runs.
     */
    private Controller controller = null;

    /**
     * Index of the highlighted menu item; onClick sets it to the item just clicked and
     * selectMenuItem moves it by a delta.
     */
    private int menuItemSelected = 0;

    private FrameLayout dashboardFrameLayout = null;
    private ScrollView dashboardMenu = null;

    private TextView dashboardMenuChangeWidget1 = null;
    private TextView dashboardMenuChangeWidget2 = null;
    private TextView dashboardMenuMediaController = null;
    private TextView dashboardMenuControllerInfo = null;
    private TextView dashboardMenuHideMenu = null;

    private CardView cardViewDashNo4 = null;

    private ImageView imageControllerInfo = null;

    private FloatingActionButton fabMediaController_Previous = null;
    private FloatingActionButton fabMediaController_Play = null;
    private FloatingActionButton fabMediaController_Next = null;

    private AudioManager audioManager = null;

    /**
     * Static, so every instance shares it; it is assigned in onViewCreated and read in onResume
     * and onClick.
     */
    private static SharedPreferences prefs;

    /**
     * Only the status field of these static holders is read and written; being static, the last
     * known statuses outlive a recreated fragment and are compared against incoming broadcasts.
     */
    private static final DeviceBLE deviceBLE = new DeviceBLE("00:00:00:00:00:00");
    private static final DeviceBT deviceBT = new DeviceBT("00:00:00:00:00:00");

    /**
     * Created once per view and reused, so the removeWidget call in onClick acts on the same
     * instance that updateUIwithWidgets placed in the container.
     */
    WidgetFragment widgetFragment1;
    WidgetFragment widgetFragment2;

    public DashboardFragment() {
        // Required empty public constructor
    }

    public static DashboardFragment newInstance() {
        return new DashboardFragment();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        // The cast throws ClassCastException if the host is not a MainActivity; the fragment then
        // publishes itself on the activity's dashboardFragment field.
        this.mainActivity = (MainActivity)context;
        this.mainActivity.dashboardFragment = this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dashboard, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG,"onViewCreated....");
        // Must be set here, before onResume reads it in restorePrefs.
        prefs = PreferenceManager.getDefaultSharedPreferences(mainActivity);

        this.controller = new Controller(context);

        this.dashboardFrameLayout                       = view.findViewById(R.id.DashboardFrameLayout);
        this.dashboardMenu                              = view.findViewById(R.id.dashboardMenu);

        this.dashboardMenuChangeWidget1                 = view.findViewById(R.id.dashboardMenuChangeWidget1);
        this.dashboardMenuChangeWidget2                 = view.findViewById(R.id.dashboardMenuChangeWidget2);
        this.dashboardMenuMediaController               = view.findViewById(R.id.dashboardMenuMediaController);
        this.dashboardMenuControllerInfo                = view.findViewById(R.id.dashboardMenuControllerInfo);
        this.dashboardMenuHideMenu                      = view.findViewById(R.id.dashboardMenuHideMenu);

        this.cardViewDashNo4                            = view.findViewById(R.id.cardViewDashNo4);

        this.imageControllerInfo                        = view.findViewById(R.id.imageControllerInfoDashboard);

        this.fabMediaController_Previous                = view.findViewById(R.id.fabMediaController_Previous);
        this.fabMediaController_Play                    = view.findViewById(R.id.fabMediaController_Play);
        this.fabMediaController_Next                    = view.findViewById(R.id.fabMediaController_Next);

        this.dashboardMenuChangeWidget1.setOnClickListener(this);
        this.dashboardMenuChangeWidget2.setOnClickListener(this);
        this.dashboardMenuMediaController.setOnClickListener(this);
        this.dashboardMenuControllerInfo.setOnClickListener(this);
        this.dashboardMenuHideMenu.setOnClickListener(this);

        this.imageControllerInfo.setOnClickListener(this);

        this.fabMediaController_Previous.setOnClickListener(this);
        this.fabMediaController_Play.setOnClickListener(this);
        this.fabMediaController_Next.setOnClickListener(this);

        // The arguments 1 and 2 pass each widget fragment the slot it fills.
        this.widgetFragment1 = WidgetFragment.newInstance(1);
        this.widgetFragment2 = WidgetFragment.newInstance(2);

        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }


    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG,"onStart....");

        // Each onStart puts a fresh AppsFragment into the first container, replacing any earlier
        // one.
        updateUIwithWidget(R.id.fragmentContainerViewDashNo1, AppsFragment.newInstance("SELECTED_APPS"),
                "widgetDashAppsFragment");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG,"onResume....");

        // Restoring comes first because the UI updates at the end of this method read the restored
        // modes and flags.
        restorePrefs(prefs);

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mainActivity);
        // Receivers are registered only while resumed and unregistered in onPause, so status
        // broadcasts arriving while paused are never handled.
        localBroadcastManager.registerReceiver(BLEServiceReceiver, BLEServiceIntentFilter());
        localBroadcastManager.registerReceiver(BluetoothServiceReceiver, BluetoothServiceIntentFilter());

        // The answers to these requests come back as the broadcasts handled by the receivers,
        // which is why the receivers are registered first.
        if (mainActivity.bleService != null) {
            // Request updated status of BLE-device
            mainActivity.bleService.requestBleDeviceInfo();
        }

        if (mainActivity.bluetoothService != null) {
            // Request updated status of BT-device
            mainActivity.bluetoothService.requestBluetoothDeviceInfo();
        }

        // Brings the card, both widget slots and the menu highlight and labels into line with the
        // restored state, and closes any open info image.
        updateUIwithWidgetMediaController(isVisibleMediaController);
        updateUIwithWidgets();
        updateUIwithMenu();
        hideUIwithControllerInfo();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG,"onPause....");

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mainActivity);
        localBroadcastManager.unregisterReceiver(BLEServiceReceiver);
        localBroadcastManager.unregisterReceiver(BluetoothServiceReceiver);

        hideUIwithControllerInfo();
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG,"onStop....");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(TAG,"onDestroyView....");
    }

    @Override
    public void onClick(View v) {

        // Toggle example: mode 0 (COMPASS_MODE) becomes 3 (WIDGET1_MODE) and container 2 then
        // receives widgetFragment1; a second click returns to 0, calls removeWidget on that
        // fragment and puts a new CompassFragment in its place.
        if (v == dashboardMenuChangeWidget1) {
            switch (this.layoutWidget1Mode) {
                case COMPASS_MODE: {
                    this.layoutWidget1Mode = WIDGET1_MODE;
                    break;
                }
                case WIDGET1_MODE: {
                    this.layoutWidget1Mode = COMPASS_MODE;
                    widgetFragment1.removeWidget();
                    break;
                }
            }
            updateUIwithWidgets();
            menuItemSelected = MENU_ITEM_CHANGE_WIDGET1;
        }

        // Same toggle for slot 2, between TACHO_MODE (2) and WIDGET2_MODE (4), using container 3.
        if (v == dashboardMenuChangeWidget2) {
            switch (this.layoutWidget2Mode) {
                case TACHO_MODE: {
                    this.layoutWidget2Mode = WIDGET2_MODE;
                    break;
                }
                case WIDGET2_MODE: {
                    this.layoutWidget2Mode = TACHO_MODE;
                    widgetFragment2.removeWidget();
                    break;
                }
            }
            updateUIwithWidgets();
            menuItemSelected = MENU_ITEM_CHANGE_WIDGET2;
        }

        // The flipped flag is saved by the savePrefs call at the end of this method.
        if (v == dashboardMenuMediaController) {
            isVisibleMediaController = !isVisibleMediaController;
            updateUIwithWidgetMediaController(isVisibleMediaController);
            menuItemSelected = MENU_ITEM_MEDIA_CONTROLLER;
        }

        // Toggles the controller-info image instead of only showing it, so choosing this item
        // again hides the image.
        if (v == dashboardMenuControllerInfo) {
            updateUIwithControllerInfo();
            menuItemSelected = MENU_ITEM_CONTROLLER_INFO;
        }

        // Only records the selection; the hideMenu call after the dispatch does the actual hiding.
        if (v == dashboardMenuHideMenu) {
            menuItemSelected = MENU_ITEM_HIDE_MENU;
        }

        // A tap on the shown info image closes it.
        if (v == imageControllerInfo) {
            hideUIwithControllerInfo();
        }

        // Chooses pause or play from whether audio is currently playing; only the ACTION_DOWN key
        // event is dispatched.
        if (v == fabMediaController_Play) {
            if (audioManager != null) {
                KeyEvent mediaKeyEvent;

                if (audioManager.isMusicActive()) {
                    mediaKeyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE);
                    audioManager.dispatchMediaKeyEvent(mediaKeyEvent);
                }
                else {
                    mediaKeyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY);
                    audioManager.dispatchMediaKeyEvent(mediaKeyEvent);
                }
            }
        }

        if (v == fabMediaController_Next) {
            if (audioManager != null) {
                KeyEvent mediaKeyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT);
                audioManager.dispatchMediaKeyEvent(mediaKeyEvent);
            }
        }

        if (v == fabMediaController_Previous) {
            if (audioManager != null) {
                KeyEvent mediaKeyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
                audioManager.dispatchMediaKeyEvent(mediaKeyEvent);
            }
        }

        // Runs for every handled view, media buttons and the info image included: the menu closes,
        // the highlight and labels refresh and the current state is saved.
        hideMenu();
        updateUIwithMenu();
        savePrefs(prefs);
    }

    /**
     * Acts as a toggle despite its name: a visible menu slides out to GONE and a gone menu slides
     * in; a menu in INVISIBLE state is left unchanged. It also closes any open info image.
     */
    public void showMenu() {
        Log.d(TAG, "showMenu...");

        // The 300 ms slide from the end edge targets only the menu, so the rest of the frame
        // layout changes without animation.
        Slide transition = new Slide(Gravity.END);
        transition.setDuration(300);
        transition.addTarget(dashboardMenu);

        if (dashboardMenu.getVisibility() == View.VISIBLE) {
            TransitionManager.beginDelayedTransition(dashboardFrameLayout, transition);
            dashboardMenu.setVisibility(View.GONE);
        }
        else if (dashboardMenu.getVisibility() == View.GONE) {
            TransitionManager.beginDelayedTransition(dashboardFrameLayout, transition);
            dashboardMenu.setVisibility(View.VISIBLE);
        }
        hideUIwithControllerInfo();
    }

    /**
     * Only closes the menu and does nothing if it is already hidden, so onClick can call it
     * unconditionally.
     */
    public void hideMenu() {
        Log.d(TAG, "hideMenu...");

        Slide transition = new Slide(Gravity.END);
        transition.setDuration(300);
        transition.addTarget(dashboardMenu);

        if (dashboardMenu.getVisibility() == View.VISIBLE) {
            TransitionManager.beginDelayedTransition(dashboardFrameLayout, transition);
            dashboardMenu.setVisibility(View.GONE);
        }
    }

    public boolean isMenuOpen() {
        Log.d(TAG, "isMenuOpen...");

        return dashboardMenu.getVisibility() == View.VISIBLE;
    }

    /**
     * callOnClick routes through onClick, so a menu item chosen this way has the same side effects
     * as a tap, including closing the menu and saving the preferences.
     */
    public void clickMenuItem() {
        switch (menuItemSelected) {
            case MENU_ITEM_CHANGE_WIDGET1: {
                dashboardMenuChangeWidget1.callOnClick();
                break;
            }
            case MENU_ITEM_CHANGE_WIDGET2: {
                dashboardMenuChangeWidget2.callOnClick();
                break;
            }
            case MENU_ITEM_MEDIA_CONTROLLER: {
                dashboardMenuMediaController.callOnClick();
                break;
            }
            case MENU_ITEM_CONTROLLER_INFO: {
                dashboardMenuControllerInfo.callOnClick();
                break;
            }
            case MENU_ITEM_HIDE_MENU: {
                dashboardMenuHideMenu.callOnClick();
                break;
            }
        }
    }

    /**
     * Wraps at both ends. For example, 4 plus 1 gives 5, which becomes 0, and 0 minus 1 gives -1,
     * which becomes 4. Any overshoot goes to the opposite end rather than wrapping by the
     * remainder, so 3 plus 3 gives 0, not 1.
     */
    public void selectMenuItem(final int deltaItem) {
        menuItemSelected += deltaItem;

        if (menuItemSelected < 0)
            menuItemSelected = MENU_ITEM_HIDE_MENU;
        else if (menuItemSelected > MENU_ITEM_HIDE_MENU)
            menuItemSelected = MENU_ITEM_CHANGE_WIDGET1;

        updateUIwithMenu();
    }

    private void restorePrefs(final SharedPreferences prefs) {
        Log.d(TAG,"restorePrefs...");

        // Defaults on first run are the compass in slot 1, the speedometer in slot 2 and a hidden
        // media card.
        layoutWidget1Mode = prefs.getInt(LAYOUT_WIDGET1_MODE, COMPASS_MODE);
        layoutWidget2Mode = prefs.getInt(LAYOUT_WIDGET2_MODE, TACHO_MODE);
        isVisibleMediaController = prefs.getBoolean(STATUS_MEDIA_CONTROLLER, false);

        Log.d(TAG,String.format("restorePrefs...%s: %d", LAYOUT_WIDGET1_MODE, layoutWidget1Mode));
        Log.d(TAG,String.format("restorePrefs...%s: %d", LAYOUT_WIDGET2_MODE, layoutWidget2Mode));
        Log.d(TAG,String.format("restorePrefs...%s: %s", STATUS_MEDIA_CONTROLLER, isVisibleMediaController));

        // The controller type is only read here and is not written by savePrefs, so its value
        // comes from preferences written elsewhere.
        controller.id = prefs.getInt("CONTROLLER_TYPE", Controller.CONTROLLER_BARBUTTONS);

        Log.d(TAG,String.format("restorePrefs...%s: %s", "CONTROLLER_TYPE", controller.id));
    }

    /**
     * apply() stores the values in memory at once and writes them to disk in the background
     * without reporting failure.
     */
    private void savePrefs(final SharedPreferences prefs) {
        Log.d(TAG,"savePrefs...");
        SharedPreferences.Editor prefsEditor = prefs.edit();

        prefsEditor.putInt(LAYOUT_WIDGET1_MODE, layoutWidget1Mode);
        prefsEditor.putInt(LAYOUT_WIDGET2_MODE, layoutWidget2Mode);
        prefsEditor.putBoolean(STATUS_MEDIA_CONTROLLER, isVisibleMediaController);

        prefsEditor.apply();
    }

    /**
     * Each filter matches a single action; the receivers compare against the same action strings.
     */
    private static IntentFilter BLEServiceIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.garbelix.myride.ACTION_BLE_DEVICE_INFO");
        return intentFilter;
    }

    private static IntentFilter BluetoothServiceIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.garbelix.myride.ACTION_BT_DEVICE_INFO");
        return intentFilter;
    }

    /**
     * Rebuilds the widgets only when the incoming BLE status differs from the stored one, so
     * repeated broadcasts with an unchanged status do not replace the child fragments.
     */
    private final BroadcastReceiver BLEServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.garbelix.myride.ACTION_BLE_DEVICE_INFO".equals(action)) {
                DeviceBLE deviceBLE = intent.getParcelableExtra("BLE_DEVICE_INFO");

                if (DashboardFragment.deviceBLE.status != deviceBLE.status) {
                    DashboardFragment.deviceBLE.status = deviceBLE.status;
                    updateUIwithWidgets();
                }
            }
        }
    };

    /**
     * Same change-only handling for the classic Bluetooth status, which feeds the speedometer
     * source choice in updateUIwithWidgets.
     */
    private final BroadcastReceiver BluetoothServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.garbelix.myride.ACTION_BT_DEVICE_INFO".equals(action)) {
                DeviceBT deviceBT = intent.getParcelableExtra("BT_DEVICE_INFO");

                if (DashboardFragment.deviceBT.status != deviceBT.status) {
                    DashboardFragment.deviceBT.status = deviceBT.status;
                    updateUIwithWidgets();
                }
            }
        }
    };

    /**
     * Replaces whatever fragment occupies the container with the given one under the given tag,
     * using the child fragment manager. The isAdded guard skips the work when the fragment is
     * detached and has no child manager to use. commit() schedules the transaction instead of
     * running it at once.
     */
    private void updateUIwithWidget(int UIResourcesContainerID, Fragment widgetChoice, String widgetTag) {

        if (!isAdded()) { // Return if fragment is not attached to an activity
            return;
        }

        FragmentManager fragmentsContainerManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentsContainerManager.beginTransaction();

        fragmentTransaction.replace(UIResourcesContainerID, widgetChoice, widgetTag);
        fragmentTransaction.commit();
    }

    /**
     * Each call rebuilds both slots and creates new CompassFragment or SpeedoFragment instances.
     * Posting to the UI thread lets the broadcast receivers and lifecycle methods share this path.
     */
    private void updateUIwithWidgets() {

        mainActivity.runOnUiThread(() -> {
            switch (this.layoutWidget1Mode) {
                case COMPASS_MODE: {
                    updateUIwithWidget(R.id.fragmentContainerViewDashNo2, CompassFragment.newInstance(),
                            "widgetDashCompassFragment");
                    break;
                }
                case WIDGET1_MODE: {
                    updateUIwithWidget(R.id.fragmentContainerViewDashNo2, widgetFragment1,
                            "widgetDashWidgetFragment1");
                    break;
                }
            }
            // The speedometer source is chosen in order: BLE when its status is 2, otherwise
            // Bluetooth when its status is 2, otherwise GPS. For example, with both devices at
            // status 2 the BLE source is used.
            switch (this.layoutWidget2Mode) {
                case TACHO_MODE: {
                    // Status 2: device connected
                    if (DashboardFragment.deviceBLE.status == 2)
                        updateUIwithWidget(R.id.fragmentContainerViewDashNo3, SpeedoFragment.newInstance(SpeedoFragment.WIDGET_DASHBOARD_BLE),
                                "widgetDashSpeedoBleFragment");
                    else if (DashboardFragment.deviceBT.status == 2)
                        updateUIwithWidget(R.id.fragmentContainerViewDashNo3, SpeedoFragment.newInstance(SpeedoFragment.WIDGET_DASHBOARD_BT),
                                "widgetDashSpeedoBluetoothFragment");
                    else
                        updateUIwithWidget(R.id.fragmentContainerViewDashNo3, SpeedoFragment.newInstance(SpeedoFragment.WIDGET_DASHBOARD_GPS),
                            "widgetDashSpeedoGpsFragment");
                    break;
                }
                case WIDGET2_MODE: {
                    updateUIwithWidget(R.id.fragmentContainerViewDashNo3, widgetFragment2,
                            "widgetDashWidgetFragment2");
                    break;
                }
            }
        });
    }

    /**
     * Shows the media-control card when option is true and removes it from layout (GONE)
     * otherwise.
     */
    private void updateUIwithWidgetMediaController(boolean option) {

        mainActivity.runOnUiThread(() -> {
            if (option) {
                cardViewDashNo4.setVisibility(View.VISIBLE);
            }
            else {
                cardViewDashNo4.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Highlights the selected item in white and greys the other four. It then sets each label from
     * the current state: a slot's item reads as a remove action while its widget is shown, and the
     * media item offers show or hide.
     */
    private void updateUIwithMenu() {

        mainActivity.runOnUiThread(() -> {
            switch (menuItemSelected) {
                case MENU_ITEM_CHANGE_WIDGET1: {
                    dashboardMenuChangeWidget1.setTextColor(context.getColor(R.color.colorWhite));
                    dashboardMenuChangeWidget2.setTextColor(context.getColor(R.color.colorLightGrey));
                    dashboardMenuMediaController.setTextColor(context.getColor(R.color.colorLightGrey));
                    dashboardMenuControllerInfo.setTextColor(context.getColor(R.color.colorLightGrey));
                    dashboardMenuHideMenu.setTextColor(context.getColor(R.color.colorLightGrey));
                    break;
                }
                case MENU_ITEM_CHANGE_WIDGET2: {
                    dashboardMenuChangeWidget1.setTextColor(context.getColor(R.color.colorLightGrey));
                    dashboardMenuChangeWidget2.setTextColor(context.getColor(R.color.colorWhite));
                    dashboardMenuMediaController.setTextColor(context.getColor(R.color.colorLightGrey));
                    dashboardMenuControllerInfo.setTextColor(context.getColor(R.color.colorLightGrey));
                    dashboardMenuHideMenu.setTextColor(context.getColor(R.color.colorLightGrey));
                    break;
                }
                case MENU_ITEM_MEDIA_CONTROLLER: {
                    dashboardMenuChangeWidget1.setTextColor(context.getColor(R.color.colorLightGrey));
                    dashboardMenuChangeWidget2.setTextColor(context.getColor(R.color.colorLightGrey));
                    dashboardMenuMediaController.setTextColor(context.getColor(R.color.colorWhite));
                    dashboardMenuControllerInfo.setTextColor(context.getColor(R.color.colorLightGrey));
                    dashboardMenuHideMenu.setTextColor(context.getColor(R.color.colorLightGrey));
                    break;
                }
                case MENU_ITEM_CONTROLLER_INFO: {
                    dashboardMenuChangeWidget1.setTextColor(context.getColor(R.color.colorLightGrey));
                    dashboardMenuChangeWidget2.setTextColor(context.getColor(R.color.colorLightGrey));
                    dashboardMenuMediaController.setTextColor(context.getColor(R.color.colorLightGrey));
                    dashboardMenuControllerInfo.setTextColor(context.getColor(R.color.colorWhite));
                    dashboardMenuHideMenu.setTextColor(context.getColor(R.color.colorLightGrey));
                    break;
                }
                case MENU_ITEM_HIDE_MENU: {
                    dashboardMenuChangeWidget1.setTextColor(context.getColor(R.color.colorLightGrey));
                    dashboardMenuChangeWidget2.setTextColor(context.getColor(R.color.colorLightGrey));
                    dashboardMenuMediaController.setTextColor(context.getColor(R.color.colorLightGrey));
                    dashboardMenuControllerInfo.setTextColor(context.getColor(R.color.colorLightGrey));
                    dashboardMenuHideMenu.setTextColor(context.getColor(R.color.colorWhite));
                    break;
                }
            }
            switch (layoutWidget1Mode) {
                case COMPASS_MODE: {
                    dashboardMenuChangeWidget1.setText(R.string.dashboardMenu_Change_Widget1);
                    break;
                }
                case WIDGET1_MODE: {
                    dashboardMenuChangeWidget1.setText(R.string.dashboardMenu_Remove_Widget);
                    break;
                }
            }
            switch (layoutWidget2Mode) {
                case TACHO_MODE: {
                    dashboardMenuChangeWidget2.setText(R.string.dashboardMenu_Change_Widget2);
                    break;
                }
                case WIDGET2_MODE: {
                    dashboardMenuChangeWidget2.setText(R.string.dashboardMenu_Remove_Widget);
                    break;
                }
            }
            if (this.isVisibleMediaController) {
                dashboardMenuMediaController.setText(R.string.dashboardMenu_Hide_MediaController);
            }
            else {
                dashboardMenuMediaController.setText(R.string.dashboardMenu_Show_MediaController);
            }
        });
    }

    /**
     * Sets the image for the stored controller type and then toggles its visibility. An id
     * matching neither case keeps the previous image, but the visibility is still toggled.
     */
    public void updateUIwithControllerInfo() {

        mainActivity.runOnUiThread(() -> {
            switch (this.controller.id) {
                case Controller.CONTROLLER_BARBUTTONS: {
                    imageControllerInfo.setImageResource(R.drawable.img_controller_barbuttons_page_dashboard);
                    break;
                }
                case Controller.CONTROLLER_JOYMAP: {
                    imageControllerInfo.setImageResource(R.drawable.img_controller_joymap_page_dashboard);
                    break;
                }
            }
            if (imageControllerInfo.getVisibility() == View.VISIBLE) {
                imageControllerInfo.setVisibility(View.GONE);
            }
            else if (imageControllerInfo.getVisibility() == View.GONE) {
                imageControllerInfo.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Only hides the image, never shows it, so it can be called safely from onResume, onPause and
     * showMenu.
     */
    private void hideUIwithControllerInfo() {

        mainActivity.runOnUiThread(() -> {
            if (imageControllerInfo.getVisibility() == View.VISIBLE) {
                imageControllerInfo.setVisibility(View.GONE);
            }
        });
    }
}
