/*
 * Shows live riding data (speed, gear, RPM, coolant temperature, battery voltage and a selectable
 * trip counter) in one of four layouts, chosen by the mode passed to newInstance. Values arrive as
 * local broadcasts and are copied into one static DeviceData that every instance shares. Each
 * broadcast is then redrawn on the UI thread by the updater that matches the layout mode. The
 * normal layout adds a slide-in menu that can be tapped or driven from outside through
 * selectMenuItem and clickMenuItem. The widget layouts swap cards on tap and cycle or reset trips
 * on tap and long-press. Preferences are restored and the receiver is registered in onResume, and
 * both are undone in onPause, so data only flows while the fragment is resumed.
 */
package com.garbelix.myride.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import androidx.transition.Slide;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.garbelix.myride.R;
import com.garbelix.myride.activity.MainActivity;
import com.garbelix.myride.model.Controller;
import com.garbelix.myride.model.DeviceData;
import com.garbelix.myride.utils.Utils;

import es.dmoral.toasty.Toasty;

import java.util.Locale;

/**
 * Acts as the click and long-click listener for its own views. onClick and onLongClick first
 * switch on layoutMode and then compare the clicked view by identity against the bound fields, so
 * a view that is not bound in the current mode can never match.
 */
public class SpeedoFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener {

    private static final String TAG = "SpeedoFragment";
    /**
     * Key under which newInstance stores the layout mode in the arguments bundle; onCreate reads
     * it back.
     */
    private static final String ARG_SPEEDO_LAYOUT_MODE = "SPEEDO_LAYOUT_MODE";
    /**
     * Layout modes. Each one selects a layout in onCreateView, a set of bound views in
     * onViewCreated and an updater in the broadcast receiver.
     */
    public static final int NORMAL = 0;
    public static final int WIDGET_DASHBOARD_BLE = 1;
    public static final int WIDGET_DASHBOARD_GPS = 2;
    public static final int WIDGET_DASHBOARD_BT = 3;
    /**
     * Preference key for the widget card arrangement, which holds LAYOUT_MODE_WIDGET_DASHBOARD_1
     * or _2.
     */
    private static final String LAYOUT_MODE_WIDGET_DASHBOARD = "LAYOUT_MODE_WIDGET_DASHBOARD";
    /**
     * Preference key for deviceData.selectedTrip. The updaters treat 0 as trip 1, 1 as trip 2 and
     * 2 as fuel range.
     */
    private static final String SELECTED_TRIP = "SELECTED_TRIP";
    /**
     * Menu item indices in on-screen order. selectMenuItem uses 0 and 5 as the two ends, and
     * clickMenuItem and updateUIwithMenu switch on these values, so adding an item means changing
     * all three.
     */
    private static final int MENU_ITEM_SWITCH_TRIP = 0;
    private static final int MENU_ITEM_RESET_TRIP1 = 1;
    private static final int MENU_ITEM_RESET_TRIP2 = 2;
    private static final int MENU_ITEM_TRIP_FUEL_RANGE = 3;
    private static final int MENU_ITEM_CONTROLLER_INFO = 4;
    private static final int MENU_ITEM_HIDE_MENU = 5;
    /**
     * Widget card arrangements: 1 shows the ECT and battery cards, 2 shows only the trip card.
     * restorePrefs falls back to 1.
     */
    private static final int LAYOUT_MODE_WIDGET_DASHBOARD_1 = 1;
    private static final int LAYOUT_MODE_WIDGET_DASHBOARD_2 = 2;
    /**
     * Static, so one DeviceData is shared by the normal instance and every widget instance and
     * outlives any single view. onViewCreated calls resetData on it and restorePrefs fills in
     * units and trip, so each of these affects all instances at once.
     */
    private static final DeviceData deviceData = new DeviceData();
    /**
     * Static frame table for the RPM animation, used only by the normal layout. It is kept across
     * instances so that the next normal view can recycle the previous table before obtaining a new
     * one.
     */
    private static TypedArray arrayAnimRPM = null;
    /**
     * Set once from the arguments in onCreate and never changed afterwards; it decides which views
     * exist and which code paths run.
     */
    private int layoutMode = NORMAL;
    /**
     * Host activity set in onAttach. It supplies bleService and runOnUiThread, and it receives the
     * normal instance as speedoFragment.
     */
    private MainActivity mainActivity;
    private Context context;
    /**
     * Rebuilt on every onViewCreated. Its id is loaded only in restorePrefs, so the controller
     * image is chosen correctly only after onResume has run.
     */
    private Controller controller = null;
    private SharedPreferences prefs;
    /**
     * One blink animation per text view, so the ECT and battery readings can blink and stop
     * independently through the MainActivity helpers.
     */
    private final Animation animBlinkTxtECT = new AlphaAnimation(0.0f, 1.0f);
    private final Animation animBlinkTxtBattery = new AlphaAnimation(0.0f, 1.0f);
    /**
     * Current widget card arrangement. It is restored in onResume, flipped by
     * changeWidgetDashboard and written by savePrefs.
     */
    private int layoutModeWidgetDashboard;
    /**
     * Highlighted menu index. It is kept after the menu closes, so the highlight and clickMenuItem
     * resume at the last chosen item.
     */
    private int menuItemSelected = MENU_ITEM_SWITCH_TRIP;
    /**
     * Scene root for the menu slide transition. It and all menu views are bound only in the normal
     * layout and stay null in the widget layouts.
     */
    private FrameLayout speedoFrameLayout = null;
    private ScrollView speedoMenu = null;
    public TextView speedoMenuSwitchTrip = null;
    private TextView speedoMenuResetTrip1 = null;
    private TextView speedoMenuResetTrip2 = null;
    private TextView speedoMenuTripFuelRange = null;
    private TextView speedoMenuControllerInfo = null;
    private TextView speedoMenuHideMenu = null;
    /**
     * Shared text view fields. Which of them are bound depends on layoutMode, for example the GPS
     * widget binds only the speed and trip views, so each updater may touch only the views its
     * mode binds.
     */
    private TextView txtSpeed = null;
    private TextView txtSpeedUnit = null;
    private TextView txtGear = null;
    private TextView txtECT = null;
    private TextView txtECTUnit = null;
    private TextView txtBattery = null;
    private TextView txtBatteryUnit = null;
    private TextView labelTrip = null;
    private TextView txtTrip = null;
    private TextView txtTripUnit = null;
    /**
     * animRPM and backgroundRPMScale exist only in the normal layout, and progressBarRPM exists
     * only in the BLE and BT widgets.
     */
    private ImageView animRPM = null;
    private ProgressBar progressBarRPM = null;
    private ImageView backgroundRPMScale = null;
    private ImageView imageControllerInfo = null;
    /**
     * Cards of the BLE and BT widgets. Tapping any one of them toggles the card arrangement.
     */
    private CardView cardViewDashECT = null;
    private CardView cardViewDashBattery = null;
    private CardView cardViewDashTrip = null;

    /**
     * Stores the mode in the arguments bundle rather than in a field, so the mode survives when
     * the framework re-creates the fragment through its no-argument constructor. For example,
     * newInstance(WIDGET_DASHBOARD_GPS) leads onCreate to read 2, which inflates the GPS layout.
     */
    public static SpeedoFragment newInstance(int layoutMode) {
        SpeedoFragment fragment = new SpeedoFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SPEEDO_LAYOUT_MODE, layoutMode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Kept for resources, colours, the dialog and toasts.
        this.context = context;
        // The cast requires the host to be MainActivity; any other host throws ClassCastException
        // here. onAttach runs before onCreate, so mainActivity is set by the time onCreate uses
        // it.
        mainActivity = (MainActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, layoutMode keeps its NORMAL default.
        if (getArguments() != null) {
            layoutMode = getArguments().getInt(ARG_SPEEDO_LAYOUT_MODE);
        }
        // Only the normal instance registers itself with the activity, so creating widget
        // instances never replaces that reference.
        if (layoutMode == NORMAL) {
            mainActivity.speedoFragment = this;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView...");
        View view;
        // Chooses the layout by mode. The default branch inflates the normal layout for any
        // unknown mode value.
        switch (layoutMode) {
            case NORMAL:
                view = inflater.inflate(R.layout.fragment_speedo,
                        container, false);
                break;

            case WIDGET_DASHBOARD_BLE:
                view = inflater.inflate(R.layout.fragment_speedo_widget_dashboard_ble,
                        container, false);
                break;

            case WIDGET_DASHBOARD_GPS:
                view = inflater.inflate(R.layout.fragment_speedo_widget_dashboard_gps,
                        container, false);
                break;

            case WIDGET_DASHBOARD_BT:
                view = inflater.inflate(R.layout.fragment_speedo_widget_dashboard_bt,
                        container, false);
                break;

            default:
                view = inflater.inflate(R.layout.fragment_speedo,
                        container, false);
                break;
        }
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG, "onViewCreated...");

        // Must be set before onResume, because restorePrefs and savePrefs use this field.
        prefs = PreferenceManager.getDefaultSharedPreferences(mainActivity);

        // resetData runs on the shared static object, so re-creating any instance's view affects
        // what every other instance reads until the next broadcast.
        deviceData.resetData();

        // A new Controller is created for each view; its id is filled in later by restorePrefs.
        controller = new Controller(context);

        // Binds only the views the inflated layout contains. The fields of other modes stay null,
        // which is why every later method branches on layoutMode.
        switch (layoutMode) {
            case NORMAL:
                speedoFrameLayout = view.findViewById(R.id.SpeedoFrameLayout);

                speedoMenu = view.findViewById(R.id.speedoMenu);
                speedoMenuSwitchTrip = view.findViewById(R.id.speedoMenuSwitchTrip);
                speedoMenuResetTrip1 = view.findViewById(R.id.speedoMenuResetTrip1);
                speedoMenuResetTrip2 = view.findViewById(R.id.speedoMenuResetTrip2);
                speedoMenuTripFuelRange = view.findViewById(R.id.speedoMenuTripFuelRange);
                speedoMenuControllerInfo = view.findViewById(R.id.speedoMenuControllerInfo);
                speedoMenuHideMenu = view.findViewById(R.id.speedoMenuHideMenu);
                txtSpeed = view.findViewById(R.id.txtSpeed);
                txtSpeedUnit = view.findViewById(R.id.txtSpeedUnit);
                animRPM = view.findViewById(R.id.animRPM);
                txtGear = view.findViewById(R.id.txtGear);
                txtECT = view.findViewById(R.id.txtECT);
                txtBattery = view.findViewById(R.id.txtBattery);
                labelTrip = view.findViewById(R.id.labelTrip);
                txtTrip = view.findViewById(R.id.txtTrip);
                backgroundRPMScale = view.findViewById(R.id.background_Speedo_RPM_scale);
                imageControllerInfo = view.findViewById(R.id.imageControllerInfoSpeedo);
                // The array of the previous normal view is recycled before it is replaced.
                if (arrayAnimRPM != null) arrayAnimRPM.recycle();
                // The frame table is indexed 0 to 199 in updateUIwithBleData.
                arrayAnimRPM = context.getResources().obtainTypedArray(R.array.animRPM);

                // All normal-layout taps, including a tap on the controller overlay image, go to
                // onClick. A tap on the overlay hides it.
                imageControllerInfo.setOnClickListener(this);
                speedoMenuSwitchTrip.setOnClickListener(this);
                speedoMenuResetTrip1.setOnClickListener(this);
                speedoMenuResetTrip2.setOnClickListener(this);
                speedoMenuTripFuelRange.setOnClickListener(this);
                speedoMenuControllerInfo.setOnClickListener(this);
                speedoMenuHideMenu.setOnClickListener(this);
                break;

            case WIDGET_DASHBOARD_BLE:
                cardViewDashECT = view.findViewById(R.id.cardViewDashECT);
                cardViewDashBattery = view.findViewById(R.id.cardViewDashBattery);
                cardViewDashTrip = view.findViewById(R.id.cardViewDashTrip);
                txtSpeed = view.findViewById(R.id.txtSpeed);
                txtSpeedUnit = view.findViewById(R.id.txtSpeedUnit);
                txtGear = view.findViewById(R.id.txtGear);
                txtECT = view.findViewById(R.id.txtECT);
                txtECTUnit = view.findViewById(R.id.txtECTUnit);
                txtBattery = view.findViewById(R.id.txtBattery);
                txtBatteryUnit = view.findViewById(R.id.txtBatteryUnit);
                progressBarRPM = view.findViewById(R.id.progressBarRPM);
                labelTrip = view.findViewById(R.id.labelTrip);
                txtTrip = view.findViewById(R.id.txtTrip);
                txtTripUnit = view.findViewById(R.id.txtTripUnit);

                // BLE widget wiring: a card tap toggles the arrangement, a trip tap cycles the
                // trip, and a long-press on the trip resets the trip currently shown.
                cardViewDashECT.setOnClickListener(this);
                cardViewDashBattery.setOnClickListener(this);
                cardViewDashTrip.setOnClickListener(this);
                txtTrip.setOnClickListener(this);
                txtTrip.setOnLongClickListener(this);
                break;

            case WIDGET_DASHBOARD_GPS:
                // The GPS widget has no cards and no ECT, battery, gear or RPM views, so only
                // updateWidgetDashboardUIwithLocationGps may redraw it.
                txtSpeed = view.findViewById(R.id.txtSpeed);
                txtSpeedUnit = view.findViewById(R.id.txtSpeedUnit);
                labelTrip = view.findViewById(R.id.labelTrip);
                txtTrip = view.findViewById(R.id.txtTrip);
                txtTripUnit = view.findViewById(R.id.txtTripUnit);

                txtTrip.setOnClickListener(this);
                txtTrip.setOnLongClickListener(this);
                break;

            case WIDGET_DASHBOARD_BT:
                // The BT widget matches the BLE one except that it has no gear view, and its
                // updater never touches txtGear.
                cardViewDashECT = view.findViewById(R.id.cardViewDashECT);
                cardViewDashBattery = view.findViewById(R.id.cardViewDashBattery);
                cardViewDashTrip = view.findViewById(R.id.cardViewDashTrip);
                txtSpeed = view.findViewById(R.id.txtSpeed);
                txtSpeedUnit = view.findViewById(R.id.txtSpeedUnit);
                txtECT = view.findViewById(R.id.txtECT);
                txtECTUnit = view.findViewById(R.id.txtECTUnit);
                txtBattery = view.findViewById(R.id.txtBattery);
                txtBatteryUnit = view.findViewById(R.id.txtBatteryUnit);
                progressBarRPM = view.findViewById(R.id.progressBarRPM);
                labelTrip = view.findViewById(R.id.labelTrip);
                txtTrip = view.findViewById(R.id.txtTrip);
                txtTripUnit = view.findViewById(R.id.txtTripUnit);

                cardViewDashECT.setOnClickListener(this);
                cardViewDashBattery.setOnClickListener(this);
                cardViewDashTrip.setOnClickListener(this);
                txtTrip.setOnClickListener(this);
                txtTrip.setOnLongClickListener(this);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume...");
        // Preferences are restored first so that units, selected trip, card arrangement and
        // controller id are current before anything is drawn.
        restorePrefs(prefs);

        // Registered here and unregistered in onPause, so only a resumed instance receives data.
        LocalBroadcastManager.getInstance(mainActivity)
                .registerReceiver(BLEServiceReceiver, BLEServiceIntentFilter());

        // In the normal layout this redraws the menu highlight and hides the controller overlay.
        // The BLE and BT widgets apply the saved card arrangement. The GPS widget has no cards and
        // needs neither step.
        switch (layoutMode) {
            case NORMAL:
                updateUIwithMenu();
                hideUIwithControllerInfo();
                break;

            case WIDGET_DASHBOARD_BLE:
            case WIDGET_DASHBOARD_BT:
                mainActivity.runOnUiThread(this::updateUIwithLayoutWidgetDashboard);
                break;
        }

        // Asks the service to send the current data so the display fills in without waiting for
        // the next update. With no service, nothing is requested and the values stay as reset
        // until a broadcast arrives.
        if (mainActivity.bleService != null) {
            mainActivity.bleService.requestBleDeviceData();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause...");
        // Only the card arrangement and the selected trip are written. Units and controller type
        // are only read by this class.
        savePrefs(prefs);

        LocalBroadcastManager.getInstance(mainActivity)
                .unregisterReceiver(BLEServiceReceiver);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(TAG, "onDestroyView...");
    }

    /**
     * Defaults apply when a key is absent: arrangement 1, units 0 for both distance and
     * temperature, trip 0 and the bar-buttons controller.
     */
    private void restorePrefs(@NonNull SharedPreferences sharedPreferences) {
        Log.d(TAG, "restorePrefs...");

        layoutModeWidgetDashboard = sharedPreferences.getInt(LAYOUT_MODE_WIDGET_DASHBOARD, LAYOUT_MODE_WIDGET_DASHBOARD_1);
        Log.d(TAG, String.format("restorePrefs...%s: %d", LAYOUT_MODE_WIDGET_DASHBOARD, layoutModeWidgetDashboard));

        // In the updaters, distance unit 0 gives km and km/h and 1 gives miles and mph; any other
        // value leaves the speed and trip texts unchanged. Temperature unit 0 gives Celsius and 1
        // gives Fahrenheit.
        deviceData.unitsDistance = sharedPreferences.getInt("UNITS_DISTANCE", 0);
        deviceData.unitsTemperature = sharedPreferences.getInt("UNITS_TEMPERATURE", 0);
        Log.d(TAG, String.format("restorePrefs...%s: %d", "UNITS_DISTANCE", deviceData.unitsDistance));
        Log.d(TAG, String.format("restorePrefs...%s: %d", "UNITS_TEMPERATURE", deviceData.unitsTemperature));
        deviceData.selectedTrip = sharedPreferences.getInt(SELECTED_TRIP, 0);
        Log.d(TAG, String.format("restorePrefs...%s: %d", SELECTED_TRIP, deviceData.selectedTrip));

        controller.id = sharedPreferences.getInt("CONTROLLER_TYPE", Controller.CONTROLLER_BARBUTTONS);
        Log.d(TAG, String.format("restorePrefs...%s: %d", "CONTROLLER_TYPE", controller.id));

    }

    private void savePrefs(@NonNull SharedPreferences sharedPreferences) {
        Log.d(TAG, "savePrefs...");
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putInt(LAYOUT_MODE_WIDGET_DASHBOARD, layoutModeWidgetDashboard);
        editor.putInt(SELECTED_TRIP, deviceData.selectedTrip);

        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        editor.apply();
    }

    @Override
    public void onClick(View view) {

        switch (layoutMode) {
            case NORMAL:
                // Cycles the trip and redraws right away instead of waiting for the next
                // broadcast. The separate if statements let only the matching branch run, because
                // views are compared by identity.
                if (view == speedoMenuSwitchTrip) {
                    changeTrip();
                    menuItemSelected = MENU_ITEM_SWITCH_TRIP;
                    updateUIwithBleData();
                }
                // The reset items act only while bleService exists; otherwise the tap just records
                // the selection and closes the menu.
                if (view == speedoMenuResetTrip1) {
                    resetTrip1();
                    menuItemSelected = MENU_ITEM_RESET_TRIP1;
                }
                if (view == speedoMenuResetTrip2) {
                    resetTrip2();
                    menuItemSelected = MENU_ITEM_RESET_TRIP2;
                }
                // Opens the fuel range dialog; the menu closes below while the dialog stays open.
                if (view == speedoMenuTripFuelRange) {
                    resetTripFuel();
                    menuItemSelected = MENU_ITEM_TRIP_FUEL_RANGE;
                }
                // Toggles the controller overlay image.
                if (view == speedoMenuControllerInfo) {
                    updateUIwithControllerInfo();
                    menuItemSelected = MENU_ITEM_CONTROLLER_INFO;
                }
                // Only records the selection; the menu is hidden by the common step below.
                if (view == speedoMenuHideMenu) {
                    menuItemSelected = MENU_ITEM_HIDE_MENU;
                }
                if (view == imageControllerInfo) {
                    hideUIwithControllerInfo();
                }
                // Every normal-layout click ends by closing the menu and redrawing the highlight,
                // whichever item was tapped.
                hideMenu();
                updateUIwithMenu();
                break;

            case WIDGET_DASHBOARD_BLE:
                // Any of the three cards toggles the arrangement, and the change is saved at once
                // by changeWidgetDashboard.
                if (view == cardViewDashTrip ||
                        view == cardViewDashECT ||
                        view == cardViewDashBattery) {
                    changeWidgetDashboard();
                }
                // Cycles the trip and redraws with this mode's own updater. The GPS and BT
                // branches below do the same with their updaters.
                if (view == txtTrip) {
                    changeTrip();
                    updateWidgetDashboardUIwithBleData();
                }
                break;

            case WIDGET_DASHBOARD_GPS:
                if (view == txtTrip) {
                    changeTrip();
                    updateWidgetDashboardUIwithLocationGps();
                }
                break;

            case WIDGET_DASHBOARD_BT:
                if (view == cardViewDashTrip ||
                        view == cardViewDashECT ||
                        view == cardViewDashBattery) {
                    changeWidgetDashboard();
                }
                if (view == txtTrip) {
                    changeTrip();
                    updateWidgetDashboardUIwithBluetoothData();
                }
                break;
        }
    }

    @Override
    public boolean onLongClick(View view) {

        switch (layoutMode) {
            case NORMAL:
                break;

            case WIDGET_DASHBOARD_BLE:
            case WIDGET_DASHBOARD_GPS:
            case WIDGET_DASHBOARD_BT:
                // Resets only the trip currently shown: 0 resets trip 1, 1 resets trip 2, and 2
                // opens the fuel range dialog instead of resetting.
                if (view == txtTrip) {
                    switch (deviceData.selectedTrip) {
                        case 0:
                            resetTrip1();
                            break;

                        case 1:
                            resetTrip2();
                            break;

                        case 2:
                            resetTripFuel();
                            break;
                    }
                }
                break;
        }

        // Returns true in every mode, which marks the long press as consumed. A long press on
        // txtTrip therefore does not also fire a click that would cycle the trip.
        return true;
    }

    /**
     * Toggles the menu between VISIBLE and GONE with a slide animation. A menu in the INVISIBLE
     * state is left alone, and the controller overlay is hidden in every case.
     */
    public void showMenu() {
        Log.d(TAG, "showMenu...");

        // Slides from the end edge over 300 ms and targets only the menu, so the other children of
        // the frame layout are not animated.
        Transition transition = new Slide(Gravity.END);
        transition.setDuration(300);
        transition.addTarget(speedoMenu);

        if (speedoMenu.getVisibility() == View.VISIBLE) {
            // beginDelayedTransition has to run before the visibility change, or the change
            // happens without animation.
            TransitionManager.beginDelayedTransition(speedoFrameLayout, transition);
            speedoMenu.setVisibility(View.GONE);
        } else if (speedoMenu.getVisibility() == View.GONE) {
            TransitionManager.beginDelayedTransition(speedoFrameLayout, transition);
            speedoMenu.setVisibility(View.VISIBLE);
        }

        hideUIwithControllerInfo();
    }

    /**
     * Unlike showMenu, this only closes the menu and does nothing if it is already hidden.
     */
    public void hideMenu() {
        Log.d(TAG, "hideMenu...");
        Transition transition = new Slide(Gravity.END);
        transition.setDuration(300);
        transition.addTarget(speedoMenu);

        if (speedoMenu.getVisibility() == View.VISIBLE) {
            TransitionManager.beginDelayedTransition(speedoFrameLayout, transition);
            speedoMenu.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the menu state; only the normal layout binds speedoMenu.
     */
    public boolean isMenuOpen() {
        Log.d(TAG, "isMenuOpen...");
        return speedoMenu.getVisibility() == View.VISIBLE;
    }

    /**
     * Fires the highlighted item through callOnClick, which runs onClick as if the item were
     * tapped. For example, index 2 calls speedoMenuResetTrip2, which runs resetTrip2 and then
     * closes the menu.
     */
    public void clickMenuItem() {
        switch (menuItemSelected) {
            case MENU_ITEM_SWITCH_TRIP:
                speedoMenuSwitchTrip.callOnClick();
                break;

            case MENU_ITEM_RESET_TRIP1:
                speedoMenuResetTrip1.callOnClick();
                break;

            case MENU_ITEM_RESET_TRIP2:
                speedoMenuResetTrip2.callOnClick();
                break;

            case MENU_ITEM_TRIP_FUEL_RANGE:
                speedoMenuTripFuelRange.callOnClick();
                break;

            case MENU_ITEM_CONTROLLER_INFO:
                speedoMenuControllerInfo.callOnClick();
                break;

            case MENU_ITEM_HIDE_MENU:
                speedoMenuHideMenu.callOnClick();
                break;
        }
    }

    /**
     * offset is a relative step. An out-of-range result jumps to the opposite end instead of
     * wrapping by modulo. So 5 + 1 gives 0 and 0 - 1 gives 5, but 5 + 2 also gives 0.
     */
    public void selectMenuItem(int offset) {
        menuItemSelected += offset;

        if (menuItemSelected < MENU_ITEM_SWITCH_TRIP) {
            menuItemSelected = MENU_ITEM_HIDE_MENU;
        } else if (menuItemSelected > MENU_ITEM_HIDE_MENU) {
            menuItemSelected = MENU_ITEM_SWITCH_TRIP;
        }

        // Redraws the highlight after the move so the new index is visible right away.
        updateUIwithMenu();
    }

    /**
     * Cycles the trip 0 to 1, 1 to 2 and 2 back to 0. Any other value is left unchanged, and the
     * updaters then draw no trip for it.
     */
    private void changeTrip() {
        switch (deviceData.selectedTrip) {
            case 0:
                deviceData.selectedTrip = 1;
                break;

            case 1:
                deviceData.selectedTrip = 2;
                break;

            case 2:
                deviceData.selectedTrip = 0;
                break;
        }
    }

    /**
     * Index 0 is trip 1, set to 0.0. The toast shows only when the command is actually sent; with
     * no service, nothing happens and no message appears.
     */
    private void resetTrip1() {
        if (mainActivity.bleService != null) {
            mainActivity.bleService.setTrip(0, 0.0f);
            Toasty.warning(context, R.string.resetTRIP1, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same as resetTrip1, but for index 1, which is trip 2.
     */
    private void resetTrip2() {
        if (mainActivity.bleService != null) {
            mainActivity.bleService.setTrip(1, 0.0f);
            Toasty.warning(context, R.string.resetTRIP2, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds a numeric dialog for the fuel range target, which setTrip receives as index 2.
     */
    private void resetTripFuel() {
        final EditText editText_setParam = new EditText(context);

        // Set inputType to Number with decimal
        editText_setParam.setInputType(InputType.TYPE_CLASS_NUMBER |
                InputType.TYPE_NUMBER_FLAG_DECIMAL);

        editText_setParam.setTextSize(24.0f);

        // -9999.0f marks a disabled fuel range. The field is prefilled with the current target, or
        // with 250.0 when the range is disabled. Locale.ENGLISH keeps a decimal point, which
        // Float.parseFloat can read back.
        if (deviceData.setFuelRange != -9999.0f) {
            editText_setParam.setText(String.format(Locale.ENGLISH, "%.1f", deviceData.setFuelRange));
        } else {
            editText_setParam.setText(String.format(Locale.ENGLISH, "%.1f", 250.0f));
        }

        // Cancelable, so a tap outside or the back key also closes the dialog without sending
        // anything.
        new MaterialAlertDialogBuilder(context, R.style.AlertDialog)
                .setCancelable(true)
                .setTitle(R.string.labelTRIP_FUEL_RANGE)
                .setView(editText_setParam)
                .setPositiveButton(R.string.button_SET, (dialog, which) -> {
                    // Empty input, or input that is no number (a lone "." or ","), sends nothing and
                    // the dialog just closes.
                    if (!TextUtils.isEmpty(editText_setParam.getText().toString())) {
                        try {
                            // The parsed value is sent as typed, with no range check, and reaches
                            // setTrip only if bleService exists.
                            float fuelRangeKM = Float.parseFloat(editText_setParam.getText().toString());
                            if (mainActivity.bleService != null) {
                                mainActivity.bleService.setTrip(2, fuelRangeKM);
                            }
                        } catch (NumberFormatException e) {
                            Log.e(TAG, "Invalid fuel range: " + editText_setParam.getText());
                        }
                    }
                })
                .setNegativeButton(R.string.button_DISABLE, (dialog, which) -> {
                    // Disable sends the -9999.0f marker, which the updaters show as "---" once the
                    // new value comes back in a broadcast.
                    if (mainActivity.bleService != null) {
                        mainActivity.bleService.setTrip(2, -9999.0f);
                    }
                })
                .setNeutralButton(R.string.button_CLOSE, (dialog, which) -> dialog.cancel())
                .show();
    }

    // BLE Service Broadcast Receiver
    private final BroadcastReceiver BLEServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only this one action is handled, matching the filter built by
            // BLEServiceIntentFilter.
            if ("com.garbelix.myride.ACTION_BLE_DEVICE_DATA".equals(intent.getAction())) {
                // Copies only the live measurement fields into the shared object. Units and
                // selectedTrip there keep the values restored from preferences, which replacing
                // the whole object would overwrite.
                DeviceData tempDeviceData = intent.getParcelableExtra("BLE_DEVICE_DATA");
                deviceData.trip1 = tempDeviceData.trip1;
                deviceData.trip2 = tempDeviceData.trip2;
                deviceData.tripFuelRange = tempDeviceData.tripFuelRange;
                deviceData.setFuelRange = tempDeviceData.setFuelRange;
                deviceData.speed = tempDeviceData.speed;
                deviceData.rpm = tempDeviceData.rpm;
                deviceData.gear = tempDeviceData.gear;
                deviceData.ect = tempDeviceData.ect;
                deviceData.voltage = tempDeviceData.voltage;

                // Redraws with the updater for this instance's mode; the GPS widget also refreshes
                // from this BLE data.
                switch (layoutMode) {
                    case NORMAL:
                        updateUIwithBleData();
                        break;

                    case WIDGET_DASHBOARD_BLE:
                        updateWidgetDashboardUIwithBleData();
                        break;

                    case WIDGET_DASHBOARD_GPS:
                        updateWidgetDashboardUIwithLocationGps();
                        break;

                    case WIDGET_DASHBOARD_BT:
                        updateWidgetDashboardUIwithBluetoothData();
                        break;
                }
            }
        }
    };

    /**
     * Matches only the device-data action. The filter is rebuilt on each call and registered
     * together with BLEServiceReceiver.
     */
    private static IntentFilter BLEServiceIntentFilter() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.garbelix.myride.ACTION_BLE_DEVICE_DATA");
        return filter;
    }

    /**
     * Normal-layout updater. It reads the shared deviceData and posts all view changes to the UI
     * thread, so it can be called from any thread.
     */
    private void updateUIwithBleData() {
        mainActivity.runOnUiThread(() -> {

            // Speed
            if (deviceData.unitsDistance == 0) {
                txtSpeed.setText(String.format(Locale.ENGLISH, "%d", deviceData.speed));
                txtSpeedUnit.setText(R.string.Speed_Kmh);

                // Trip
                switch (deviceData.selectedTrip) {
                    case 0:
                        labelTrip.setText(R.string.labelTRIP1);
                        // Truncates to one decimal rather than rounding. For example, 12.37
                        // becomes 123 and then 12.3 km.
                        txtTrip.setText(String.format(Locale.ENGLISH,
                                "%.1f %s",
                                (int) (deviceData.trip1 * 10) / 10.0f,
                                context.getString(R.string.Distance_KM)));
                        break;

                    case 1:
                        labelTrip.setText(R.string.labelTRIP2);
                        txtTrip.setText(String.format(Locale.ENGLISH,
                                "%.1f %s",
                                (int) (deviceData.trip2 * 10) / 10.0f,
                                context.getString(R.string.Distance_KM)));
                        break;

                    case 2:
                        labelTrip.setText(R.string.labelTRIP_FUEL_RANGE);

                        // The disabled-range marker shows as "---" instead of a distance.
                        if (deviceData.setFuelRange == -9999.0f) {
                            txtTrip.setText("---");
                        } else {
                            txtTrip.setText(String.format(Locale.ENGLISH, "%.1f %s",
                                    (int) (deviceData.tripFuelRange * 10) / 10.0f,
                                    context.getString(R.string.Distance_KM)));
                        }
                        break;

                    default:
                        break;
                }
            } else if (deviceData.unitsDistance == 1) {
                // Converts km/h to mph and rounds. For example, 100 km/h becomes 62.1371 and is
                // shown as 62.
                txtSpeed.setText(String.format(Locale.US, "%d",
                        Math.round(deviceData.speed * 0.621371f)));
                txtSpeedUnit.setText(R.string.Speed_Mph);

                // Trip
                switch (deviceData.selectedTrip) {
                    case 0:
                        labelTrip.setText(R.string.labelTRIP1);
                        // Converts, then truncates to one decimal. For example, 10 km becomes
                        // 6.21371, then 62 and finally 6.2 mi.
                        txtTrip.setText(String.format(Locale.US, "%.1f %s",
                                (int) (deviceData.trip1 * 0.621371f * 10) / 10.0f,
                                context.getString(R.string.Distance_MI)));
                        break;

                    case 1:
                        labelTrip.setText(R.string.labelTRIP2);
                        txtTrip.setText(String.format(Locale.US, "%.1f %s",
                                (int) (deviceData.trip2 * 0.621371f * 10) / 10.0f,
                                context.getString(R.string.Distance_MI)));
                        break;

                    case 2:
                        labelTrip.setText(R.string.labelTRIP_FUEL_RANGE);

                        if (deviceData.setFuelRange == -9999.0f) {
                            txtTrip.setText("---");
                        } else {
                            txtTrip.setText(String.format(Locale.US, "%.1f %s",
                                    (int) (deviceData.tripFuelRange * 0.621371f * 10) / 10.0f,
                                    context.getString(R.string.Distance_MI)));
                        }
                        break;

                    default:
                        break;
                }
            }

            // Engine Coolant Temperature
            if (deviceData.ect > -40) {
                if (deviceData.unitsTemperature == 0) {
                    txtECT.setText(String.format(Locale.ENGLISH, "%d%s", deviceData.ect,
                            context.getString(R.string.Temperature_Celsius)));
                } else if (deviceData.unitsTemperature == 1) {
                    txtECT.setText(String.format(Locale.US, "%d%s",
                            Math.round(Utils.convertCelsiusToFahrenheit(deviceData.ect)),
                            context.getString(R.string.Temperature_Fahrenheit)));
                }

                // 98 and above turns red and blinks, below 60 turns blue, and 60 to 97 turns
                // white. Every branch except the red one stops the blink.
                if (deviceData.ect >= 98) {
                    txtECT.setTextColor(context.getColor(R.color.colorLightRed));
                    MainActivity.startBlinkAnimation(animBlinkTxtECT, txtECT, 700);
                } else if (deviceData.ect < 60) {
                    txtECT.setTextColor(context.getColor(R.color.colorLightBlue));
                    MainActivity.stopBlinkAnimation(animBlinkTxtECT, txtECT);
                } else {
                    txtECT.setTextColor(context.getColor(R.color.colorWhite));
                    MainActivity.stopBlinkAnimation(animBlinkTxtECT, txtECT);
                }
            } else {
                // For an invalid reading only the text changes; the colour and any blink stay as
                // they were.
                txtECT.setText(R.string.txtECT);
            }

            // Gear
            if (deviceData.gear == 0) {
                txtGear.setTextColor(ContextCompat.getColor(context, R.color.color_txtGEAR_Neutral));
                txtGear.setText("N");
            } else {
                if (deviceData.gear == 7) {
                    txtGear.setTextColor(ContextCompat.getColor(context, R.color.color_txtGEAR));
                    txtGear.setText("");
                } else {
                    txtGear.setTextColor(ContextCompat.getColor(context, R.color.color_txtGEAR2));
                    txtGear.setText(String.format(Locale.ENGLISH, "%d", deviceData.gear));
                }
            }

            // RPM
            animRPM.setImageResource(arrayAnimRPM.getResourceId(Utils.map(
                    deviceData.rpm, 0, updateUIwithScaleRPM(), 0, 199),
                    R.drawable.anim_rpm_000));

            // Voltage
            if (deviceData.voltage > 0) {
                if (deviceData.voltage <= 14) {
                    txtBattery.setText(String.format(Locale.ENGLISH, "%.1fV", deviceData.voltage));
                } else {
                    txtBattery.setText(String.format(Locale.ENGLISH, ">%dV", 14));
                }

                if (deviceData.voltage < 12.0f) {
                    txtBattery.setTextColor(context.getColor(R.color.colorLightRed));
                    MainActivity.startBlinkAnimation(animBlinkTxtBattery, txtBattery, 700);
                } else {
                    txtBattery.setTextColor(context.getColor(R.color.colorWhite));
                    MainActivity.stopBlinkAnimation(animBlinkTxtBattery, txtBattery);
                }
            } else {
                txtBattery.setText(R.string.txtBattery);
            }
        });
    }

    /**
     * BLE widget updater. Unlike the normal layout it shows whole numbers, with units in separate
     * text views.
     */
    private void updateWidgetDashboardUIwithBleData() {
        mainActivity.runOnUiThread(() -> {

            // Speed
            if (deviceData.unitsDistance == 0) {
                txtSpeed.setText(String.format(Locale.ENGLISH, "%d", deviceData.speed));
                txtSpeedUnit.setText(R.string.Speed_Kmh);
            } else if (deviceData.unitsDistance == 1) {
                txtSpeed.setText(String.format(Locale.US, "%d",
                        Math.round(deviceData.speed * 0.621371f)));
                txtSpeedUnit.setText(R.string.Speed_Mph);
            }

            // Trip
            if (deviceData.unitsDistance == 0) {
                switch (deviceData.selectedTrip) {
                    case 0:
                        labelTrip.setText(R.string.labelTRIP1);
                        // The cast to long truncates, so 12.9 km shows as "12".
                        txtTrip.setText(String.format(Locale.ENGLISH, "%d", (long) deviceData.trip1));
                        break;
                    case 1:
                        labelTrip.setText(R.string.labelTRIP2);
                        txtTrip.setText(String.format(Locale.ENGLISH, "%d", (long) deviceData.trip2));
                        break;
                    case 2:
                        labelTrip.setText(R.string.labelTRIP_FUEL_RANGE);
                        if (deviceData.setFuelRange == -9999.0f) {
                            txtTrip.setText("---");
                        } else {
                            txtTrip.setText(String.format(Locale.ENGLISH, "%d", (long) (deviceData.tripFuelRange)));
                        }
                        break;
                }
                txtTripUnit.setText(R.string.Distance_KM);
            } else if (deviceData.unitsDistance == 1) {
                switch (deviceData.selectedTrip) {
                    case 0:
                        labelTrip.setText(R.string.labelTRIP1);
                        // Converts first and then truncates, so 20 km becomes 12.42742 and shows
                        // as "12".
                        txtTrip.setText(String.format(Locale.US, "%d", (long) (deviceData.trip1 * 0.621371f)));
                        break;
                    case 1:
                        labelTrip.setText(R.string.labelTRIP2);
                        txtTrip.setText(String.format(Locale.US, "%d", (long) (deviceData.trip2 * 0.621371f)));
                        break;
                    case 2:
                        labelTrip.setText(R.string.labelTRIP_FUEL_RANGE);
                        if (deviceData.setFuelRange == -9999.0f) {
                            txtTrip.setText("---");
                        } else {
                            txtTrip.setText(String.format(Locale.US, "%d", (long) (deviceData.tripFuelRange * 0.621371f)));
                        }
                        break;
                }
                txtTripUnit.setText(R.string.Distance_MI);
            }

            // Engine Coolant Temperature
            if (deviceData.unitsTemperature == 0) {
                // The temperature unit goes in its own view, while txtECT holds only the number.
                txtECTUnit.setText(String.format(Locale.ENGLISH, "%s",
                        context.getString(R.string.Temperature_Celsius)));
            } else if (deviceData.unitsTemperature == 1) {
                txtECTUnit.setText(String.format(Locale.US, "%s",
                        context.getString(R.string.Temperature_Fahrenheit)));
            }

            if (deviceData.ect > -40) {
                if (deviceData.unitsTemperature == 0) {
                    txtECT.setText(String.format(Locale.ENGLISH, "%d", deviceData.ect));
                } else if (deviceData.unitsTemperature == 1) {
                    txtECT.setText(String.format(Locale.US, "%d",
                            Math.round(Utils.convertCelsiusToFahrenheit(deviceData.ect))));
                }

                if (deviceData.ect >= 98) {
                    txtECT.setTextColor(context.getColor(R.color.colorLightRed));
                    MainActivity.startBlinkAnimation(animBlinkTxtECT, txtECT, 700);
                } else if (deviceData.ect < 60) {
                    txtECT.setTextColor(context.getColor(R.color.colorLightBlue));
                    MainActivity.stopBlinkAnimation(animBlinkTxtECT, txtECT);
                } else {
                    txtECT.setTextColor(context.getColor(R.color.colorWhite));
                    MainActivity.stopBlinkAnimation(animBlinkTxtECT, txtECT);
                }
            } else {
                txtECT.setText(R.string.txtECT);
            }

            // Gear
            if (deviceData.gear == 0) {
                txtGear.setTextColor(ContextCompat.getColor(context, R.color.color_txtGEAR_Neutral));
                txtGear.setText("N");
            } else {
                if (deviceData.gear == 7) {
                    txtGear.setTextColor(ContextCompat.getColor(context, R.color.color_txtGEAR));
                    txtGear.setText("");
                } else {
                    txtGear.setTextColor(ContextCompat.getColor(context, R.color.color_txtGEAR2));
                    txtGear.setText(String.format(Locale.ENGLISH, "%d", deviceData.gear));
                }
            }

            // Maps rpm onto the 0 to 100 bar using the same scale as the normal layout: 10000, or
            // 12000 for ECU modes 3 and 7.
            progressBarRPM.setProgress(Utils.map(deviceData.rpm, 0, updateUIwithScaleRPM(), 0, 100));

            // Battery Voltage
            txtBatteryUnit.setText(R.string.Battery_VOLT);
            if (deviceData.voltage > 0) {
                if (deviceData.voltage <= 14) {
                    // Truncates to whole volts, so 13.9 shows as "13", and anything above 14 shows
                    // as "14". The red threshold still uses the exact value, so 11.9 V shows "11"
                    // in red.
                    txtBattery.setText(String.format(Locale.ENGLISH, "%d", (int) (deviceData.voltage)));
                } else {
                    txtBattery.setText(String.format(Locale.ENGLISH, "%d", 14));
                }

                if (deviceData.voltage < 12.0f) {
                    txtBattery.setTextColor(context.getColor(R.color.colorLightRed));
                    MainActivity.startBlinkAnimation(animBlinkTxtBattery, txtBattery, 700);
                } else {
                    txtBattery.setTextColor(context.getColor(R.color.colorWhite));
                    MainActivity.stopBlinkAnimation(animBlinkTxtBattery, txtBattery);
                }
            } else {
                txtBattery.setText(R.string.txtBattery);
            }
        });
    }

    /**
     * BT widget updater. It matches the BLE widget updater but never touches gear, because that
     * layout has no gear view.
     */
    private void updateWidgetDashboardUIwithBluetoothData() {
        mainActivity.runOnUiThread(() -> {

            // Speed
            if (deviceData.unitsDistance == 0) {
                txtSpeed.setText(String.format(Locale.ENGLISH, "%d", deviceData.speed));
                txtSpeedUnit.setText(R.string.Speed_Kmh);
            } else if (deviceData.unitsDistance == 1) {
                txtSpeed.setText(String.format(Locale.US, "%d",
                        Math.round(deviceData.speed * 0.621371f)));
                txtSpeedUnit.setText(R.string.Speed_Mph);
            }

            // Trip
            if (deviceData.unitsDistance == 0) {
                switch (deviceData.selectedTrip) {
                    case 0:
                        labelTrip.setText(R.string.labelTRIP1);
                        txtTrip.setText(String.format(Locale.ENGLISH, "%d", (long) deviceData.trip1));
                        break;
                    case 1:
                        labelTrip.setText(R.string.labelTRIP2);
                        txtTrip.setText(String.format(Locale.ENGLISH, "%d", (long) deviceData.trip2));
                        break;
                    case 2:
                        labelTrip.setText(R.string.labelTRIP_FUEL_RANGE);
                        if (deviceData.setFuelRange == -9999.0f) {
                            txtTrip.setText("---");
                        } else {
                            txtTrip.setText(String.format(Locale.ENGLISH, "%d", (long) (deviceData.tripFuelRange)));
                        }
                        break;
                }
                txtTripUnit.setText(R.string.Distance_KM);
            } else if (deviceData.unitsDistance == 1) {
                switch (deviceData.selectedTrip) {
                    case 0:
                        labelTrip.setText(R.string.labelTRIP1);
                        txtTrip.setText(String.format(Locale.US, "%d", (long) (deviceData.trip1 * 0.621371f)));
                        break;
                    case 1:
                        labelTrip.setText(R.string.labelTRIP2);
                        txtTrip.setText(String.format(Locale.US, "%d", (long) (deviceData.trip2 * 0.621371f)));
                        break;
                    case 2:
                        labelTrip.setText(R.string.labelTRIP_FUEL_RANGE);
                        if (deviceData.setFuelRange == -9999.0f) {
                            txtTrip.setText("---");
                        } else {
                            txtTrip.setText(String.format(Locale.US, "%d", (long) (deviceData.tripFuelRange * 0.621371f)));
                        }
                        break;
                }
                txtTripUnit.setText(R.string.Distance_MI);
            }

            // Engine Coolant Temperature
            if (deviceData.unitsTemperature == 0) {
                txtECTUnit.setText(String.format(Locale.ENGLISH, "%s",
                        context.getString(R.string.Temperature_Celsius)));
            } else if (deviceData.unitsTemperature == 1) {
                txtECTUnit.setText(String.format(Locale.US, "%s",
                        context.getString(R.string.Temperature_Fahrenheit)));
            }

            if (deviceData.ect > -40) {
                if (deviceData.unitsTemperature == 0) {
                    txtECT.setText(String.format(Locale.ENGLISH, "%d", deviceData.ect));
                } else if (deviceData.unitsTemperature == 1) {
                    txtECT.setText(String.format(Locale.US, "%d",
                            Math.round(Utils.convertCelsiusToFahrenheit(deviceData.ect))));
                }

                if (deviceData.ect >= 98) {
                    txtECT.setTextColor(context.getColor(R.color.colorLightRed));
                    MainActivity.startBlinkAnimation(animBlinkTxtECT, txtECT, 700);
                } else if (deviceData.ect < 60) {
                    txtECT.setTextColor(context.getColor(R.color.colorLightBlue));
                    MainActivity.stopBlinkAnimation(animBlinkTxtECT, txtECT);
                } else {
                    txtECT.setTextColor(context.getColor(R.color.colorWhite));
                    MainActivity.stopBlinkAnimation(animBlinkTxtECT, txtECT);
                }
            } else {
                txtECT.setText(R.string.txtECT);
            }

            progressBarRPM.setProgress(Utils.map(deviceData.rpm, 0, updateUIwithScaleRPM(), 0, 100));

            // Battery Voltage
            txtBatteryUnit.setText(R.string.Battery_VOLT);
            if (deviceData.voltage > 0) {
                if (deviceData.voltage <= 14) {
                    txtBattery.setText(String.format(Locale.ENGLISH, "%d", (int) (deviceData.voltage)));
                } else {
                    txtBattery.setText(String.format(Locale.ENGLISH, "%d", 14));
                }

                if (deviceData.voltage < 12.0f) {
                    txtBattery.setTextColor(context.getColor(R.color.colorLightRed));
                    MainActivity.startBlinkAnimation(animBlinkTxtBattery, txtBattery, 700);
                } else {
                    txtBattery.setTextColor(context.getColor(R.color.colorWhite));
                    MainActivity.stopBlinkAnimation(animBlinkTxtBattery, txtBattery);
                }
            } else {
                txtBattery.setText(R.string.txtBattery);
            }
        });
    }

    /**
     * GPS widget updater. It draws only speed and trip, since those are the only views this layout
     * binds.
     */
    private void updateWidgetDashboardUIwithLocationGps() {
        mainActivity.runOnUiThread(() -> {

            // Speed
            if (deviceData.unitsDistance == 0) {
                txtSpeed.setText(String.format(Locale.ENGLISH, "%d", deviceData.speed));
                txtSpeedUnit.setText(R.string.Speed_Kmh);
            } else if (deviceData.unitsDistance == 1) {
                txtSpeed.setText(String.format(Locale.US, "%d",
                        Math.round(deviceData.speed * 0.621371f)));
                txtSpeedUnit.setText(R.string.Speed_Mph);
            }

            // Trip
            if (deviceData.unitsDistance == 0) {
                switch (deviceData.selectedTrip) {
                    case 0:
                        labelTrip.setText(R.string.labelTRIP1);
                        txtTrip.setText(String.format(Locale.ENGLISH, "%d", (long) deviceData.trip1));
                        break;
                    case 1:
                        labelTrip.setText(R.string.labelTRIP2);
                        txtTrip.setText(String.format(Locale.ENGLISH, "%d", (long) deviceData.trip2));
                        break;
                    case 2:
                        labelTrip.setText(R.string.labelTRIP_FUEL_RANGE);
                        if (deviceData.setFuelRange == -9999.0f) {
                            txtTrip.setText("---");
                        } else {
                            txtTrip.setText(String.format(Locale.ENGLISH, "%d", (long) (deviceData.tripFuelRange)));
                        }
                        break;
                }
                txtTripUnit.setText(R.string.Distance_KM);
            } else if (deviceData.unitsDistance == 1) {
                switch (deviceData.selectedTrip) {
                    case 0:
                        labelTrip.setText(R.string.labelTRIP1);
                        txtTrip.setText(String.format(Locale.US, "%d", (long) (deviceData.trip1 * 0.621371f)));
                        break;
                    case 1:
                        labelTrip.setText(R.string.labelTRIP2);
                        txtTrip.setText(String.format(Locale.US, "%d", (long) (deviceData.trip2 * 0.621371f)));
                        break;
                    case 2:
                        labelTrip.setText(R.string.labelTRIP_FUEL_RANGE);
                        if (deviceData.setFuelRange == -9999.0f) {
                            txtTrip.setText("---");
                        } else {
                            txtTrip.setText(String.format(Locale.US, "%d", (long) (deviceData.tripFuelRange * 0.621371f)));
                        }
                        break;
                }
                txtTripUnit.setText(R.string.Distance_MI);
            }
        });
    }

    // Returns the RPM scale for the connected ECU and, in the normal layout, shows the matching background
    private int updateUIwithScaleRPM() {
        // Without a service the scale is 10000 and the background is left unchanged.
        if (mainActivity.bleService != null) {
            switch (mainActivity.bleService.getBleDeviceEcuMode()) {
                // Modes 1, 2, 4, 5 and 6 select the 10k background and fall through to return
                // 10000. Modes 3 and 7 return 12000, and any other mode returns 10000 without
                // touching the background.
                case 1:
                case 2:
                case 4:
                case 5:
                case 6:
                    // Only the normal layout binds backgroundRPMScale, so the widget layouts get
                    // the scale value without any view change.
                    if (layoutMode == NORMAL) {
                        if (backgroundRPMScale.getDrawable() != ContextCompat.getDrawable(context,
                                R.drawable.background_speedo_rpm_scale_10k)) {
                            backgroundRPMScale.setImageDrawable(ContextCompat.getDrawable(context,
                                    R.drawable.background_speedo_rpm_scale_10k));
                        }
                    }
                    break;
                case 3:
                case 7:
                    if (layoutMode == NORMAL) {
                        if (backgroundRPMScale.getDrawable() != ContextCompat.getDrawable(context,
                                R.drawable.background_speedo_rpm_scale_12k)) {
                            backgroundRPMScale.setImageDrawable(ContextCompat.getDrawable(context,
                                    R.drawable.background_speedo_rpm_scale_12k));
                        }
                    }
                    return 12000;
                default:
                    break;
            }
        }
        return 10000;
    }

    /**
     * Paints the selected item white and the other five light grey. An index outside 0 to 5 leaves
     * every colour unchanged.
     */
    private void updateUIwithMenu() {
        mainActivity.runOnUiThread(() -> {
            switch (menuItemSelected) {
                case MENU_ITEM_SWITCH_TRIP:
                    speedoMenuSwitchTrip.setTextColor(context.getColor(R.color.colorWhite));
                    speedoMenuResetTrip1.setTextColor(context.getColor(R.color.colorLightGrey));
                    speedoMenuResetTrip2.setTextColor(context.getColor(R.color.colorLightGrey));
                    speedoMenuTripFuelRange.setTextColor(context.getColor(R.color.colorLightGrey));
                    speedoMenuControllerInfo.setTextColor(context.getColor(R.color.colorLightGrey));
                    speedoMenuHideMenu.setTextColor(context.getColor(R.color.colorLightGrey));
                    break;

                case MENU_ITEM_RESET_TRIP1:
                    speedoMenuSwitchTrip.setTextColor(context.getColor(R.color.colorLightGrey));
                    speedoMenuResetTrip1.setTextColor(context.getColor(R.color.colorWhite));
                    speedoMenuResetTrip2.setTextColor(context.getColor(R.color.colorLightGrey));
                    speedoMenuTripFuelRange.setTextColor(context.getColor(R.color.colorLightGrey));
                    speedoMenuControllerInfo.setTextColor(context.getColor(R.color.colorLightGrey));
                    speedoMenuHideMenu.setTextColor(context.getColor(R.color.colorLightGrey));
                    break;

                case MENU_ITEM_RESET_TRIP2:
                    speedoMenuSwitchTrip.setTextColor(context.getColor(R.color.colorLightGrey));
                    speedoMenuResetTrip1.setTextColor(context.getColor(R.color.colorLightGrey));
                    speedoMenuResetTrip2.setTextColor(context.getColor(R.color.colorWhite));
                    speedoMenuTripFuelRange.setTextColor(context.getColor(R.color.colorLightGrey));
                    speedoMenuControllerInfo.setTextColor(context.getColor(R.color.colorLightGrey));
                    speedoMenuHideMenu.setTextColor(context.getColor(R.color.colorLightGrey));
                    break;

                case MENU_ITEM_TRIP_FUEL_RANGE:
                    speedoMenuSwitchTrip.setTextColor(context.getColor(R.color.colorLightGrey));
                    speedoMenuResetTrip1.setTextColor(context.getColor(R.color.colorLightGrey));
                    speedoMenuResetTrip2.setTextColor(context.getColor(R.color.colorLightGrey));
                    speedoMenuTripFuelRange.setTextColor(context.getColor(R.color.colorWhite));
                    speedoMenuControllerInfo.setTextColor(context.getColor(R.color.colorLightGrey));
                    speedoMenuHideMenu.setTextColor(context.getColor(R.color.colorLightGrey));
                    break;

                case MENU_ITEM_CONTROLLER_INFO:
                    speedoMenuSwitchTrip.setTextColor(context.getColor(R.color.colorLightGrey));
                    speedoMenuResetTrip1.setTextColor(context.getColor(R.color.colorLightGrey));
                    speedoMenuResetTrip2.setTextColor(context.getColor(R.color.colorLightGrey));
                    speedoMenuTripFuelRange.setTextColor(context.getColor(R.color.colorLightGrey));
                    speedoMenuControllerInfo.setTextColor(context.getColor(R.color.colorWhite));
                    speedoMenuHideMenu.setTextColor(context.getColor(R.color.colorLightGrey));
                    break;

                case MENU_ITEM_HIDE_MENU:
                    speedoMenuSwitchTrip.setTextColor(context.getColor(R.color.colorLightGrey));
                    speedoMenuResetTrip1.setTextColor(context.getColor(R.color.colorLightGrey));
                    speedoMenuResetTrip2.setTextColor(context.getColor(R.color.colorLightGrey));
                    speedoMenuTripFuelRange.setTextColor(context.getColor(R.color.colorLightGrey));
                    speedoMenuControllerInfo.setTextColor(context.getColor(R.color.colorLightGrey));
                    speedoMenuHideMenu.setTextColor(context.getColor(R.color.colorWhite));
                    break;
            }
        });
    }

    /**
     * Picks the overlay image by controller.id; an id other than bar buttons or joymap keeps the
     * current image. It then toggles the overlay, but only in the normal layout, which is the only
     * layout that binds imageControllerInfo.
     */
    public void updateUIwithControllerInfo() {
        switch (controller.id) {
            case Controller.CONTROLLER_BARBUTTONS:
                imageControllerInfo.setImageResource(R.drawable.img_controller_barbuttons_page_speedo);
                break;

            case Controller.CONTROLLER_JOYMAP:
                imageControllerInfo.setImageResource(R.drawable.img_controller_joymap_page_speedo);
                break;
        }

        if (layoutMode == NORMAL) {
            if (imageControllerInfo.getVisibility() == View.VISIBLE) {
                imageControllerInfo.setVisibility(View.GONE);
            } else if (imageControllerInfo.getVisibility() == View.GONE) {
                imageControllerInfo.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Only hides the overlay; it never shows it. The widget layouts skip this because they have no
     * overlay.
     */
    private void hideUIwithControllerInfo() {
        if (layoutMode == NORMAL) {
            mainActivity.runOnUiThread(() -> {
                if (imageControllerInfo.getVisibility() == View.VISIBLE) {
                    imageControllerInfo.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Applies the saved arrangement: 1 shows the ECT and battery cards and 2 shows only the trip
     * card. Any other value leaves the visibility from the layout file.
     */
    private void updateUIwithLayoutWidgetDashboard() {
        mainActivity.runOnUiThread(() -> {
            // Widget Dashboard
            switch (layoutModeWidgetDashboard) {
                case LAYOUT_MODE_WIDGET_DASHBOARD_1:
                    cardViewDashTrip.setVisibility(View.GONE);
                    cardViewDashECT.setVisibility(View.VISIBLE);
                    cardViewDashBattery.setVisibility(View.VISIBLE);
                    break;

                case LAYOUT_MODE_WIDGET_DASHBOARD_2:
                    cardViewDashECT.setVisibility(View.GONE);
                    cardViewDashBattery.setVisibility(View.GONE);
                    cardViewDashTrip.setVisibility(View.VISIBLE);
                    break;
            }
        });
    }

    /**
     * Flips the arrangement and saves it at once instead of waiting for onPause. When called from
     * onClick on the UI thread, runOnUiThread runs the block immediately, so the field is already
     * flipped before savePrefs reads it.
     */
    private void changeWidgetDashboard() {
        mainActivity.runOnUiThread(() -> {
            // Widget Dashboard
            switch (layoutModeWidgetDashboard) {
                case LAYOUT_MODE_WIDGET_DASHBOARD_1:
                    layoutModeWidgetDashboard = LAYOUT_MODE_WIDGET_DASHBOARD_2;
                    cardViewDashECT.setVisibility(View.GONE);
                    cardViewDashBattery.setVisibility(View.GONE);
                    cardViewDashTrip.setVisibility(View.VISIBLE);
                    break;

                case LAYOUT_MODE_WIDGET_DASHBOARD_2:
                    layoutModeWidgetDashboard = LAYOUT_MODE_WIDGET_DASHBOARD_1;
                    cardViewDashTrip.setVisibility(View.GONE);
                    cardViewDashECT.setVisibility(View.VISIBLE);
                    cardViewDashBattery.setVisibility(View.VISIBLE);
                    break;
            }
        });
        savePrefs(prefs);
    }
}
