/*
 * Turns button presses from an external handlebar controller into actions on the app's pages, and
 * turns wheel sensor pulses, which arrive as key events, into a speed. manageKeyEvent branches
 * three times: first on the layout in id, then on the key code, then on the page the caller passes
 * in. It then calls a private handler that acts on the matching fragment held by MainActivity.
 * Several handlers share one menu pattern: confirm opens a page's menu or activates its selected
 * item, and the arrows move the selection while the menu is open, and otherwise pan the map, step
 * the roadbook or change tab. Wheel pulses update a shared timestamp and deadline, and a
 * main-thread Handler posts a delayed zero-speed report.
 */
package com.garbelix.myride.model;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;

import com.garbelix.myride.activity.MainActivity;

public class Controller {

    /**
     * Log tag taken from the simple class name, so every log line written here is tagged
     * Controller.
     */
    private static final String TAG = Controller.class.getSimpleName();

    /**
     * Holds the constructor argument; the same object is also kept, cast, in mainActivity.
     */
    private Context context;
    /**
     * Every handler reaches the app through this reference: its fragment fields,
     * screenOrientation, changeTab and bleService.
     */
    private MainActivity mainActivity;

    /**
     * Display names of the supported layouts, in the order of the CONTROLLER_ constants. Entry 0
     * belongs to CONTROLLER_BARBUTTONS and entry 1 to CONTROLLER_JOYMAP, so a new layout needs its
     * name at the index equal to its new constant.
     */
    public static final String[] ControllersType = {
            "JaxeADV BarButtons",
            "7SOLID JOYMAP"
    };

    /**
     * Values for id. manageKeyEvent, ROADBOOK_BTN_ARROW_UP and ROADBOOK_BTN_ARROW_DOWN switch on
     * them, and any other value matches no case in those switches, so nothing happens.
     */
    public static final int CONTROLLER_BARBUTTONS = 0;
    public static final int CONTROLLER_JOYMAP = 1;
    public static final String CONTROLLER_TYPE = "CONTROLLER_TYPE";

    /**
     * Selected layout. It is public and set from outside after construction, and it starts at 0,
     * so the bar-buttons mapping applies until it is changed.
     */
    public int id;

    public static final String WHEEL_DIAMETER = "WHEEL_DIAMETER";
    /**
     * Diameter in millimetres. calculateWheelSensorSpeed multiplies it by pi and divides by
     * 1,000,000, which gives the circumference in kilometres.
     */
    public static final float DEFAULT_WHEEL_DIAMETER = 533f; // mm
    /**
     * Public and mutable, so the owner can replace the default. Every speed computed after that
     * scales linearly with the new value.
     */
    public float wheelDiameter = DEFAULT_WHEEL_DIAMETER;
    public static final String WHEEL_SENSOR = "WHEEL_SENSOR";
    public boolean wheelSensor = false;

    /**
     * Wall-clock time in milliseconds of the previous wheel pulse. A value of 0 means there is no
     * earlier pulse, as at start or after the zero-speed timeout has fired.
     */
    private long previousTimerCount = 0;

    /**
     * Deadline, set 2000 ms after the latest pulse, that the delayed task checks before it reports
     * zero speed.
     */
    private long timerCountUpdate = 0;
    /**
     * Bound to the main looper, so the delayed zero-speed task always runs on the main thread.
     */
    private Handler handlerController = null;

    public Controller(Context context) {
        this.context = context;
        // The context must be the MainActivity itself. Any other Context makes this cast throw
        // ClassCastException, so the controller cannot be built from an application or service
        // context.
        this.mainActivity = (MainActivity) this.context;
        // Created once so that each pulse cancels and reposts work on the same Handler, which
        // leaves at most one pending timeout from this class.
        handlerController = new Handler(Looper.getMainLooper());
    }

    // manage keyEvent -----------------------------------------------------------------------------
    public boolean manageKeyEvent(int currentPage, KeyEvent event) {

        // Dispatches one key event: first by layout in id, then by key code, then by currentPage,
        // which is compared against MainActivity's PAGE_ constants. The event's action is not
        // checked here, so the caller decides which events reach this method. Only the JOYMAP
        // volume and D-pad keys return true, and they do so even when the page has no case. Every
        // other key returns false, including handled ones, and so does an id outside the two
        // constants.
        Log.d(TAG, String.format("dispatchKeyEvent...ACTION_DOWN (keyCode: %d)", event.getKeyCode()));
        switch (id) {
            // Bar-buttons layout. Per its log texts, short presses arrive as F1 to F8, long
            // presses of buttons 1 to 3 as F9 to F11, and the other long presses as media keys or
            // F12, which are only logged.
            case CONTROLLER_BARBUTTONS: {
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_F1: {
                        Log.d(TAG,"dispatchKeyEvent...KEYCODE_F1: Button 1 (short press)");
                        switch (currentPage) {
                            // On the dashboard, zoom goes through the map fragment, just as on the
                            // map page; no dashboard-specific zoom handler exists here.
                            case MainActivity.PAGE_DASHBOARD: {
                                MAP_BTN_NAV_ZOOM_IN();
                                break;
                            }
                            case MainActivity.PAGE_MAP: {
                                MAP_BTN_NAV_ZOOM_IN();
                                break;
                            }
                            case MainActivity.PAGE_SPEEDO: {
                                SPEEDO_BTN_SWITCH_TRIP();
                                break;
                            }
                            case MainActivity.PAGE_ROADBOOK: {
                                // This handler scrolls only while roadbook touch is disabled, so
                                // with touch enabled this press does nothing on the roadbook page.
                                ROADBOOK_BTN_SCROLL_NOTE_BACK();
                                break;
                            }
                            case MainActivity.PAGE_CONTROLPANEL: {
                                CONTROLPANEL_BTN_LOCK_ORIENTATION();
                                break;
                            }
                        }
                        break;
                    }
                    // There is no speedo case, so button 2 does nothing on the speedo page. On the
                    // roadbook it steps forward, the counterpart of button 1 stepping back.
                    case KeyEvent.KEYCODE_F2: {
                        Log.d(TAG,"dispatchKeyEvent...KEYCODE_F2: Button 2 (short press)");
                        switch (currentPage) {
                            case MainActivity.PAGE_DASHBOARD: {
                                MAP_BTN_NAV_ZOOM_OUT();
                                break;
                            }
                            case MainActivity.PAGE_MAP: {
                                MAP_BTN_NAV_ZOOM_OUT();
                                break;
                            }
                            case MainActivity.PAGE_ROADBOOK: {
                                ROADBOOK_BTN_SCROLL_NOTE_FORWARD();
                                break;
                            }
                            case MainActivity.PAGE_CONTROLPANEL: {
                                CONTROLPANEL_BTN_BRIGHTNESS_PLUS();
                                break;
                            }
                        }
                        break;
                    }
                    // Button 3 acts only on the dashboard, map and control panel pages. On the
                    // control panel it lowers brightness, the counterpart of button 2 raising it.
                    case KeyEvent.KEYCODE_F3: {
                        Log.d(TAG,"dispatchKeyEvent...KEYCODE_F3: Button 3 (short press)");
                        switch (currentPage) {
                            case MainActivity.PAGE_DASHBOARD: {
                                MAP_BTN_NAV_MODE();
                                break;
                            }
                            case MainActivity.PAGE_MAP: {
                                MAP_BTN_NAV_MODE();
                                break;
                            }
                            case MainActivity.PAGE_CONTROLPANEL: {
                                CONTROLPANEL_BTN_BRIGHTNESS_MINUS();
                                break;
                            }
                        }
                        break;
                    }
                    // Button 4 is the confirm key on every page listed, including the quit page,
                    // where it presses the quit button.
                    case KeyEvent.KEYCODE_F4: {
                        Log.d(TAG,"dispatchKeyEvent...KEYCODE_F4: Button 4 (short press)");
                        switch (currentPage) {
                            case MainActivity.PAGE_DASHBOARD: {
                                DASHBOARD_BTN_COMBO_MENU_OK();
                                break;
                            }
                            case MainActivity.PAGE_MAP: {
                                MAP_BTN_COMBO_MENU_OK();
                                break;
                            }
                            case MainActivity.PAGE_SPEEDO: {
                                SPEEDO_BTN_COMBO_MENU_OK();
                                break;
                            }
                            case MainActivity.PAGE_ROADBOOK: {
                                ROADBOOK_BTN_COMBO_MENU_OK();
                                break;
                            }
                            case MainActivity.PAGE_CONTROLPANEL: {
                                CONTROLPANEL_BTN_COMBO_MENU_OK();
                                break;
                            }
                            case MainActivity.PAGE_QUIT: {
                                QUIT_BTN_OK();
                                break;
                            }
                        }
                        break;
                    }
                    // Each listed page's handler first moves its open menu's selection and
                    // otherwise falls back to its own action. Pages with no case, such as the quit
                    // page, reach the default branch, which changes tab backward only in
                    // landscape, where up and down serve as tab keys.
                    case KeyEvent.KEYCODE_F5: {
                        Log.d(TAG,"dispatchKeyEvent...KEYCODE_F5: Button 5 UP (short press)");
                        switch (currentPage) {
                            case MainActivity.PAGE_DASHBOARD: {
                                DASHBOARD_BTN_ARROW_UP();
                                break;
                            }
                            case MainActivity.PAGE_MAP: {
                                MAP_BTN_ARROW_UP();
                                break;
                            }
                            case MainActivity.PAGE_SPEEDO: {
                                SPEEDO_BTN_ARROW_UP();
                                break;
                            }
                            case MainActivity.PAGE_ROADBOOK: {
                                ROADBOOK_BTN_ARROW_UP();
                                break;
                            }
                            case MainActivity.PAGE_CONTROLPANEL: {
                                CONTROLPANEL_BTN_ARROW_UP();
                                break;
                            }
                            default: {
                                // Orientation is read at the moment of the key press, so rotating
                                // the screen immediately changes which keys switch tabs.
                                if (mainActivity.screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                                    PAGE_CHANGE_TAB_BACK();
                                }
                                break;
                            }
                        }
                        break;
                    }
                    // Mirror of button 5 up, with selection +1 and a forward tab change in the
                    // default branch.
                    case KeyEvent.KEYCODE_F8: {
                        Log.d(TAG,"dispatchKeyEvent...KEYCODE_F8: Button 5 DOWN (short press)");
                        switch (currentPage) {
                            case MainActivity.PAGE_DASHBOARD: {
                                DASHBOARD_BTN_ARROW_DOWN();
                                break;
                            }
                            case MainActivity.PAGE_MAP: {
                                MAP_BTN_ARROW_DOWN();
                                break;
                            }
                            case MainActivity.PAGE_SPEEDO: {
                                SPEEDO_BTN_ARROW_DOWN();
                                break;
                            }
                            case MainActivity.PAGE_ROADBOOK: {
                                ROADBOOK_BTN_ARROW_DOWN();
                                break;
                            }
                            case MainActivity.PAGE_CONTROLPANEL: {
                                CONTROLPANEL_BTN_ARROW_DOWN();
                                break;
                            }
                            default: {
                                if (mainActivity.screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                                    PAGE_CHANGE_TAB_FORWARD();
                                }
                                break;
                            }
                        }
                        break;
                    }
                    // Left and right become the tab keys in portrait, so this default branch tests
                    // PORTRAIT rather than LANDSCAPE. The speedo and control panel pages have no
                    // case here, so in portrait this key changes tab on them.
                    case KeyEvent.KEYCODE_F6: {
                        Log.d(TAG,"dispatchKeyEvent...KEYCODE_F6: Button 6 LEFT (short press)");
                        switch (currentPage) {
                            case MainActivity.PAGE_DASHBOARD: {
                                MAP_BTN_ARROW_LEFT();
                                break;
                            }
                            case MainActivity.PAGE_MAP: {
                                MAP_BTN_ARROW_LEFT();
                                break;
                            }
                            case MainActivity.PAGE_ROADBOOK: {
                                ROADBOOK_BTN_ARROW_LEFT();
                                break;
                            }
                            default: {
                                if (mainActivity.screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
                                    PAGE_CHANGE_TAB_BACK();
                                }
                                break;
                            }
                        }
                        break;
                    }
                    // Long presses that arrive as media keys are logged but bound to no action.
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS: {
                        Log.d(TAG,"dispatchKeyEvent...KEYCODE_MEDIA_PREVIOUS: Button 6 LEFT (long press)");
                        break;
                    }
                    // Mirror of button 6, panning the other way or changing tab forward.
                    case KeyEvent.KEYCODE_F7: {
                        Log.d(TAG,"dispatchKeyEvent...KEYCODE_F7: Button 7 RIGHT (short press)");
                        switch (currentPage) {
                            case MainActivity.PAGE_DASHBOARD: {
                                MAP_BTN_ARROW_RIGHT();
                                break;
                            }
                            case MainActivity.PAGE_MAP: {
                                MAP_BTN_ARROW_RIGHT();
                                break;
                            }
                            case MainActivity.PAGE_ROADBOOK: {
                                ROADBOOK_BTN_ARROW_RIGHT();
                                break;
                            }
                            default: {
                                if (mainActivity.screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
                                    PAGE_CHANGE_TAB_FORWARD();
                                }
                                break;
                            }
                        }
                        break;
                    }
                    case KeyEvent.KEYCODE_MEDIA_NEXT: {
                        Log.d(TAG,"dispatchKeyEvent...KEYCODE_MEDIA_NEXT: Button 7 RIGHT (long press)");
                        break;
                    }
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: {
                        Log.d(TAG,"dispatchKeyEvent...KEYCODE_MEDIA_PLAY_PAUSE: Button 8 DOWN (long press)");
                        break;
                    }
                    // Long press of button 1 acts only on the roadbook, where it clicks the
                    // disable-touch menu entry, and on the control panel, where it clicks the
                    // volume icon.
                    case KeyEvent.KEYCODE_F9: {
                        Log.d(TAG,"dispatchKeyEvent...KEYCODE_F9: Button 1 (long press)");
                        switch (currentPage) {
                            case MainActivity.PAGE_ROADBOOK: {
                                ROADBOOK_BTN_DISABLE_TOUCH();
                                break;
                            }
                            case MainActivity.PAGE_CONTROLPANEL: {
                                CONTROLPANEL_BTN_VOLUME_MUTE();
                                break;
                            }
                        }
                        break;
                    }
                    // Resets the first trip counter on the roadbook page and switches brightness
                    // handling on the control panel.
                    case KeyEvent.KEYCODE_F10: {
                        Log.d(TAG,"dispatchKeyEvent...KEYCODE_F10: Button 2 (long press)");
                        switch (currentPage) {
                            case MainActivity.PAGE_ROADBOOK: {
                                ROADBOOK_BTN_RESET_TRIP1();
                                break;
                            }
                            case MainActivity.PAGE_CONTROLPANEL: {
                                CONTROLPANEL_BTN_BRIGHTNESS_AUTO();
                                break;
                            }
                        }
                        break;
                    }
                    // Button 3 long press enters panning mode on the map pages and resets the
                    // second trip counter, index 1, on the roadbook page.
                    case KeyEvent.KEYCODE_F11: {
                        Log.d(TAG,"dispatchKeyEvent...KEYCODE_F11: Button 3 (long press)");
                        switch (currentPage) {
                            case MainActivity.PAGE_DASHBOARD: {
                                MAP_BTN_PANNING_MODE();
                                break;
                            }
                            case MainActivity.PAGE_MAP: {
                                MAP_BTN_PANNING_MODE();
                                break;
                            }
                            case MainActivity.PAGE_ROADBOOK: {
                                ROADBOOK_BTN_RESET_TRIP2();
                                break;
                            }
                        }
                        break;
                    }
                    case KeyEvent.KEYCODE_F12: {
                        Log.d(TAG,"dispatchKeyEvent...KEYCODE_F12: Button 5 UP (long press)");
                        break;
                    }
                }
                break;
            }
            // JOYMAP layout, which uses letter, volume, D-pad and F key codes for the same roles.
            // Its log texts name the bar-buttons key code that has the matching role, not the code
            // received. KEYCODE_T carries wheel sensor pulses rather than a button press.
            case CONTROLLER_JOYMAP: {
                switch (event.getKeyCode()) {
                    // In this layout button 1 short press takes on roles that bar-buttons spreads
                    // over buttons 1, 3 and long 1: nav mode on the map pages, switch trip on
                    // speedo, disable touch on the roadbook, and orientation lock on the control
                    // panel.
                    case KeyEvent.KEYCODE_D: {
                        Log.d(TAG,"dispatchKeyEvent...KEYCODE_D: Button 1 (short press)");
                        switch (currentPage) {
                            case MainActivity.PAGE_DASHBOARD: {
                                MAP_BTN_NAV_MODE();
                                break;
                            }
                            case MainActivity.PAGE_MAP: {
                                MAP_BTN_NAV_MODE();
                                break;
                            }
                            case MainActivity.PAGE_SPEEDO: {
                                SPEEDO_BTN_SWITCH_TRIP();
                                break;
                            }
                            case MainActivity.PAGE_ROADBOOK: {
                                ROADBOOK_BTN_DISABLE_TOUCH();
                                break;
                            }
                            case MainActivity.PAGE_CONTROLPANEL: {
                                CONTROLPANEL_BTN_LOCK_ORIENTATION();
                                break;
                            }
                        }
                        break;
                    }
                    case KeyEvent.KEYCODE_T: {
                        // Each T event counts as one wheel pulse and goes straight to the speed
                        // calculation, on any page and without a log line.
                        calculateWheelSensorSpeed();
                        break;
                    }
                    case KeyEvent.KEYCODE_C: {
                        // Confirm key for this layout, with the same per-page actions as
                        // bar-buttons F4.
                        Log.d(TAG,"dispatchKeyEvent...KEYCODE_F4: Button 4 (short press)");
                        switch (currentPage) {
                            case MainActivity.PAGE_DASHBOARD: {
                                DASHBOARD_BTN_COMBO_MENU_OK();
                                break;
                            }
                            case MainActivity.PAGE_MAP: {
                                MAP_BTN_COMBO_MENU_OK();
                                break;
                            }
                            case MainActivity.PAGE_SPEEDO: {
                                SPEEDO_BTN_COMBO_MENU_OK();
                                break;
                            }
                            case MainActivity.PAGE_ROADBOOK: {
                                ROADBOOK_BTN_COMBO_MENU_OK();
                                break;
                            }
                            case MainActivity.PAGE_CONTROLPANEL: {
                                CONTROLPANEL_BTN_COMBO_MENU_OK();
                                break;
                            }
                            case MainActivity.PAGE_QUIT: {
                                QUIT_BTN_OK();
                                break;
                            }
                        }
                        break;
                    }
                    // In this layout F4 and F8 are only logged; they carry none of their
                    // bar-buttons meanings.
                    case KeyEvent.KEYCODE_F4: {
                        Log.d(TAG,"dispatchKeyEvent...KEYCODE_F4: Button 5 UP (long press)");
                        break;
                    }
                    case KeyEvent.KEYCODE_MEDIA_NEXT: {
                        Log.d(TAG,"dispatchKeyEvent...KEYCODE_MEDIA_NEXT: Button 7 RIGHT (long press)");
                        break;
                    }
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: {
                        Log.d(TAG,"dispatchKeyEvent...KEYCODE_MEDIA_PLAY_PAUSE: Button 8 DOWN (long press)");
                        break;
                    }
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS: {
                        Log.d(TAG,"dispatchKeyEvent...KEYCODE_MEDIA_PREVIOUS: Button 6 LEFT (long press)");
                        break;
                    }
                    case KeyEvent.KEYCODE_F8: {
                        Log.d(TAG,"dispatchKeyEvent...KEYCODE_F8: Button 4 (long press)");
                        break;
                    }
                    // On the roadbook, the volume keys adjust the trip total. Bar-buttons does
                    // this with up and down while touch is disabled, whereas in this layout up and
                    // down scroll the notes.
                    case KeyEvent.KEYCODE_VOLUME_UP: {
                        Log.d(TAG,"dispatchKeyEvent...KEYCODE_F2: Button 2 (short press)");
                        switch (currentPage) {
                            case MainActivity.PAGE_DASHBOARD: {
                                MAP_BTN_NAV_ZOOM_IN();
                                break;
                            }
                            case MainActivity.PAGE_MAP: {
                                MAP_BTN_NAV_ZOOM_IN();
                                break;
                            }
                            case MainActivity.PAGE_ROADBOOK: {
                                ROADBOOK_BTN_ADJUST_TRIP_PLUS();
                                break;
                            }
                            case MainActivity.PAGE_CONTROLPANEL: {
                                CONTROLPANEL_BTN_BRIGHTNESS_PLUS();
                                break;
                            }
                        }
                        // Returns at once instead of breaking, so this key reports true whatever
                        // page is shown.
                        return true;
                    }
                    case KeyEvent.KEYCODE_VOLUME_DOWN: {
                        Log.d(TAG,"dispatchKeyEvent...KEYCODE_F3: Button 3 (short press)");
                        switch (currentPage) {
                            case MainActivity.PAGE_DASHBOARD: {
                                MAP_BTN_NAV_ZOOM_OUT();
                                break;
                            }
                            case MainActivity.PAGE_MAP: {
                                MAP_BTN_NAV_ZOOM_OUT();
                                break;
                            }
                            case MainActivity.PAGE_ROADBOOK: {
                                ROADBOOK_BTN_ADJUST_TRIP_MINUS();
                                break;
                            }
                            case MainActivity.PAGE_CONTROLPANEL: {
                                CONTROLPANEL_BTN_BRIGHTNESS_MINUS();
                                break;
                            }
                        }
                        return true;
                    }
                    // The four D-pad keys repeat the page-by-page actions of bar-buttons F5, F8,
                    // F6 and F7, but return true instead of false.
                    case KeyEvent.KEYCODE_DPAD_UP: {
                        Log.d(TAG,"dispatchKeyEvent...KEYCODE_F5: Button 5 UP (short press)");
                        switch (currentPage) {
                            case MainActivity.PAGE_DASHBOARD: {
                                DASHBOARD_BTN_ARROW_UP();
                                break;
                            }
                            case MainActivity.PAGE_MAP: {
                                MAP_BTN_ARROW_UP();
                                break;
                            }
                            case MainActivity.PAGE_SPEEDO: {
                                SPEEDO_BTN_ARROW_UP();
                                break;
                            }
                            case MainActivity.PAGE_ROADBOOK: {
                                ROADBOOK_BTN_ARROW_UP();
                                break;
                            }
                            case MainActivity.PAGE_CONTROLPANEL: {
                                CONTROLPANEL_BTN_ARROW_UP();
                                break;
                            }
                            default: {
                                if (mainActivity.screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                                    PAGE_CHANGE_TAB_BACK();
                                }
                                break;
                            }
                        }
                        return true;
                    }
                    case KeyEvent.KEYCODE_DPAD_DOWN: {
                        Log.d(TAG,"dispatchKeyEvent...KEYCODE_F8: Button 5 DOWN (short press)");
                        switch (currentPage) {
                            case MainActivity.PAGE_DASHBOARD: {
                                DASHBOARD_BTN_ARROW_DOWN();
                                break;
                            }
                            case MainActivity.PAGE_MAP: {
                                MAP_BTN_ARROW_DOWN();
                                break;
                            }
                            case MainActivity.PAGE_SPEEDO: {
                                SPEEDO_BTN_ARROW_DOWN();
                                break;
                            }
                            case MainActivity.PAGE_ROADBOOK: {
                                ROADBOOK_BTN_ARROW_DOWN();
                                break;
                            }
                            case MainActivity.PAGE_CONTROLPANEL: {
                                CONTROLPANEL_BTN_ARROW_DOWN();
                                break;
                            }
                            default: {
                                if (mainActivity.screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                                    PAGE_CHANGE_TAB_FORWARD();
                                }
                                break;
                            }
                        }
                        return true;
                    }
                    case KeyEvent.KEYCODE_DPAD_LEFT: {
                        Log.d(TAG,"dispatchKeyEvent...KEYCODE_F6: Button 6 LEFT (short press)");
                        switch (currentPage) {
                            case MainActivity.PAGE_DASHBOARD: {
                                MAP_BTN_ARROW_LEFT();
                                break;
                            }
                            case MainActivity.PAGE_MAP: {
                                MAP_BTN_ARROW_LEFT();
                                break;
                            }
                            case MainActivity.PAGE_ROADBOOK: {
                                ROADBOOK_BTN_ARROW_LEFT();
                                break;
                            }
                            default: {
                                if (mainActivity.screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
                                    PAGE_CHANGE_TAB_BACK();
                                }
                                break;
                            }
                        }
                        return true;
                    }
                    case KeyEvent.KEYCODE_DPAD_RIGHT: {
                        Log.d(TAG,"dispatchKeyEvent...KEYCODE_F7: Button 7 RIGHT (short press)");
                        switch (currentPage) {
                            case MainActivity.PAGE_DASHBOARD: {
                                MAP_BTN_ARROW_RIGHT();
                                break;
                            }
                            case MainActivity.PAGE_MAP: {
                                MAP_BTN_ARROW_RIGHT();
                                break;
                            }
                            case MainActivity.PAGE_ROADBOOK: {
                                ROADBOOK_BTN_ARROW_RIGHT();
                                break;
                            }
                            default: {
                                if (mainActivity.screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
                                    PAGE_CHANGE_TAB_FORWARD();
                                }
                                break;
                            }
                        }
                        return true;
                    }
                    // F1 here is a long press of button 1. It combines panning mode on the map
                    // pages, the second trip reset on the roadbook and mute on the control panel.
                    case KeyEvent.KEYCODE_F1: {
                        Log.d(TAG,"dispatchKeyEvent...KEYCODE_F9: Button 1 (long press)");
                        switch (currentPage) {
                            case MainActivity.PAGE_DASHBOARD: {
                                MAP_BTN_PANNING_MODE();
                                break;
                            }
                            case MainActivity.PAGE_MAP: {
                                MAP_BTN_PANNING_MODE();
                                break;
                            }
                            case MainActivity.PAGE_ROADBOOK: {
                                ROADBOOK_BTN_RESET_TRIP2();
                                break;
                            }
                            case MainActivity.PAGE_CONTROLPANEL: {
                                CONTROLPANEL_BTN_VOLUME_MUTE();
                                break;
                            }
                        }
                        break;
                    }
                    // Same actions as bar-buttons F10: reset trip index 0 on the roadbook, and
                    // brightness handling on the control panel.
                    case KeyEvent.KEYCODE_F2: {
                        Log.d(TAG,"dispatchKeyEvent...KEYCODE_F10: Button 2 (long press)");
                        switch (currentPage) {
                            case MainActivity.PAGE_ROADBOOK: {
                                ROADBOOK_BTN_RESET_TRIP1();
                                break;
                            }
                            case MainActivity.PAGE_CONTROLPANEL: {
                                CONTROLPANEL_BTN_BRIGHTNESS_AUTO();
                                break;
                            }
                        }
                        break;
                    }
                    case KeyEvent.KEYCODE_F3: {
                        Log.d(TAG,"dispatchKeyEvent...KEYCODE_F11: Button 3 (long press)");
                        break;
                    }
                }
                break;
            }
        }
        // Reached after every break, both for handled keys and for unknown ones. Only the return
        // statements in the JOYMAP branch bypass it.
        return false;
    }

    // Key managers --------------------------------------------------------------------------------
    private void PAGE_CHANGE_TAB_FORWARD() {
        // Passes +1 to changeTab; PAGE_CHANGE_TAB_BACK passes -1. All tab changes in this class go
        // through these two methods, so what happens at the first or last tab is decided by
        // changeTab.
        mainActivity.changeTab(1);
    }
    private void PAGE_CHANGE_TAB_BACK() {
        mainActivity.changeTab(-1);
    }
    private void DASHBOARD_BTN_COMBO_MENU_OK() {
        // Confirm pattern: while the dashboard menu is closed the press opens it, and while it is
        // open the press activates the selected item. With no dashboard fragment the press is
        // ignored.
        if (mainActivity.dashboardFragment != null) {
            if (mainActivity.dashboardFragment.isMenuOpen()) {
                mainActivity.dashboardFragment.clickMenuItem();
            }
            else {
                mainActivity.dashboardFragment.showMenu();
            }
        }
    }
    private void DASHBOARD_BTN_ARROW_UP() {
        // With the menu open, the selection moves up (-1). With it closed, the action goes to the
        // map fragment: it pans by a negative Y step when the map is not tracking, and in tracking
        // mode it changes tab back, but only in landscape.
        if (mainActivity.dashboardFragment != null) {
            if (mainActivity.dashboardFragment.isMenuOpen()) {
                mainActivity.dashboardFragment.selectMenuItem(-1);
            } else {
                if (!mainActivity.mapFragment.isTrackingMode) {
                    MAP_BTN_PANNING_MODE_SHIFT_Y(-0.00001f);
                } else {
                    if (mainActivity.screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                        PAGE_CHANGE_TAB_BACK();
                    }
                }
            }
        }
    }
    private void DASHBOARD_BTN_ARROW_DOWN() {
        // Mirror of DASHBOARD_BTN_ARROW_UP: selection +1, a positive Y pan step, or a forward tab
        // change.
        if (mainActivity.dashboardFragment != null) {
            if (mainActivity.dashboardFragment.isMenuOpen()) {
                mainActivity.dashboardFragment.selectMenuItem(1);
            } else {
                if (!mainActivity.mapFragment.isTrackingMode) {
                    MAP_BTN_PANNING_MODE_SHIFT_Y(0.00001f);
                } else {
                    if (mainActivity.screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                        PAGE_CHANGE_TAB_FORWARD();
                    }
                }
            }
        }
    }
    private void MAP_BTN_COMBO_MENU_OK() {
        // Same confirm pattern as the dashboard, applied to the map fragment's own menu.
        if (mainActivity.mapFragment != null) {
            if (mainActivity.mapFragment.isMenuOpen()) {
                mainActivity.mapFragment.clickMenuItem();
            }
            else {
                mainActivity.mapFragment.showMenu();
            }
        }
    }
    private void MAP_BTN_NAV_MODE() {
        if (mainActivity.mapFragment != null) {
            // callOnClick runs the listener attached to the on-screen button, so the key and a
            // touch on that button share one code path.
            mainActivity.mapFragment.btnNavMode.callOnClick();
        }
    }
    private void MAP_BTN_PANNING_MODE() {
        if (mainActivity.mapFragment != null) {
            // Shared by the dashboard and map pages, on bar-buttons F11 and JOYMAP F1.
            mainActivity.mapFragment.panningMode();
        }
    }
    private void MAP_BTN_PANNING_MODE_SHIFT_X(float shift) {
        // The shift is passed through unchanged. Callers use -0.00001f for left and +0.00001f for
        // right, and the same sizes on Y with negative for up.
        if (mainActivity.mapFragment != null) {
            mainActivity.mapFragment.panningMode_shiftX(shift);
        }
    }
    private void MAP_BTN_PANNING_MODE_SHIFT_Y(float shift) {
        if (mainActivity.mapFragment != null) {
            mainActivity.mapFragment.panningMode_shiftY(shift);
        }
    }
    private void MAP_BTN_NAV_ZOOM_IN() {
        if (mainActivity.mapFragment != null) {
            // Reuses the on-screen zoom-in button's click listener; zoom-out below does the same
            // with its own button.
            mainActivity.mapFragment.btnNavZoomIn.callOnClick();
        }
    }
    private void MAP_BTN_NAV_ZOOM_OUT() {
        if (mainActivity.mapFragment != null) {
            mainActivity.mapFragment.btnNavZoomOut.callOnClick();
        }
    }
    private void MAP_BTN_ARROW_UP() {
        // Same logic as DASHBOARD_BTN_ARROW_UP, except that the open-menu test uses the map
        // fragment's menu.
        if (mainActivity.mapFragment != null) {
            if (mainActivity.mapFragment.isMenuOpen()) {
                mainActivity.mapFragment.selectMenuItem(-1);
            } else {
                if (!mainActivity.mapFragment.isTrackingMode) {
                    MAP_BTN_PANNING_MODE_SHIFT_Y(-0.00001f);
                } else {
                    if (mainActivity.screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                        PAGE_CHANGE_TAB_BACK();
                    }
                }
            }
        }
    }
    private void MAP_BTN_ARROW_LEFT() {
        // Unlike up and down, there is no menu check here, so while the map menu is open left and
        // right still pan or change tab. In tracking mode they change tab only in portrait.
        if (mainActivity.mapFragment != null) {
            if (!mainActivity.mapFragment.isTrackingMode) {
                MAP_BTN_PANNING_MODE_SHIFT_X(-0.00001f);
            } else {
                if (mainActivity.screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    PAGE_CHANGE_TAB_BACK();
                }
            }
        }
    }
    private void MAP_BTN_ARROW_RIGHT() {
        if (mainActivity.mapFragment != null) {
            if (!mainActivity.mapFragment.isTrackingMode) {
                MAP_BTN_PANNING_MODE_SHIFT_X(0.00001f);
            } else {
                if (mainActivity.screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    PAGE_CHANGE_TAB_FORWARD();
                }
            }
        }
    }
    private void MAP_BTN_ARROW_DOWN() {
        if (mainActivity.mapFragment != null) {
            if (mainActivity.mapFragment.isMenuOpen()) {
                mainActivity.mapFragment.selectMenuItem(1);
            } else {
                if (!mainActivity.mapFragment.isTrackingMode) {
                    MAP_BTN_PANNING_MODE_SHIFT_Y(0.00001f);
                } else {
                    if (mainActivity.screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                        PAGE_CHANGE_TAB_FORWARD();
                    }
                }
            }
        }
    }
    private void SPEEDO_BTN_COMBO_MENU_OK() {
        // Same confirm pattern on the speedo fragment.
        if (mainActivity.speedoFragment != null) {
            if (mainActivity.speedoFragment.isMenuOpen()) {
                mainActivity.speedoFragment.clickMenuItem();
            } else {
                mainActivity.speedoFragment.showMenu();
            }
        }
    }
    private void SPEEDO_BTN_ARROW_UP() {
        // With the speedo menu closed there is nothing to pan, so up only changes tab back in
        // landscape and does nothing in portrait.
        if (mainActivity.speedoFragment != null) {
            if (mainActivity.speedoFragment.isMenuOpen()) {
                mainActivity.speedoFragment.selectMenuItem(-1);
            } else {
                if (mainActivity.screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                    PAGE_CHANGE_TAB_BACK();
                }
            }
        }
    }
    private void SPEEDO_BTN_ARROW_DOWN() {
        // Mirror of SPEEDO_BTN_ARROW_UP, with selection +1 and a forward tab change.
        if (mainActivity.speedoFragment != null) {
            if (mainActivity.speedoFragment.isMenuOpen()) {
                mainActivity.speedoFragment.selectMenuItem(1);
            } else {
                if (mainActivity.screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                    PAGE_CHANGE_TAB_FORWARD();
                }
            }
        }
    }
    private void SPEEDO_BTN_SWITCH_TRIP() {
        if (mainActivity.speedoFragment != null) {
            // Clicks the speedo's switch-trip menu view directly, whether or not the menu is open.
            mainActivity.speedoFragment.speedoMenuSwitchTrip.callOnClick();
        }
    }
    private void ROADBOOK_BTN_COMBO_MENU_OK() {
        // With the menu closed, it opens only while roadbook touch is enabled, so with touch
        // disabled confirm does nothing until touch is enabled again. With the menu open it always
        // activates the selected item.
        if (mainActivity.roadbookFragment != null) {
            if (mainActivity.roadbookFragment.isMenuOpen()) {
                mainActivity.roadbookFragment.clickMenuItem();
            } else {
                if (mainActivity.roadbookFragment.isRoadbookTouchEnabled) {
                    mainActivity.roadbookFragment.showMenu();
                }
            }
        }
    }
    private void ROADBOOK_BTN_ARROW_UP() {
        // Roadbook up depends on the layout when touch is disabled. Bar-buttons adjusts the trip
        // total up, while JOYMAP scrolls the notes back, since JOYMAP already adjusts the trip
        // with its volume keys. With touch enabled, both layouts change tab back in landscape.
        switch (id) {
            case CONTROLLER_BARBUTTONS: {
                if (mainActivity.roadbookFragment != null) {
                    if (mainActivity.roadbookFragment.isMenuOpen()) {
                        mainActivity.roadbookFragment.selectMenuItem(-1);
                    }
                    else {
                        if (!mainActivity.roadbookFragment.isRoadbookTouchEnabled) {
                            ROADBOOK_BTN_ADJUST_TRIP_PLUS();
                        }
                        else {
                            if (mainActivity.screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                                PAGE_CHANGE_TAB_BACK();
                            }
                        }
                    }
                }
                break;
            }
            case CONTROLLER_JOYMAP: {
                if (mainActivity.roadbookFragment != null) {
                    if (mainActivity.roadbookFragment.isMenuOpen()) {
                        mainActivity.roadbookFragment.selectMenuItem(-1);
                    }
                    else {
                        if (!mainActivity.roadbookFragment.isRoadbookTouchEnabled) {
                            ROADBOOK_BTN_SCROLL_NOTE_BACK();
                        }
                        else {
                            if (mainActivity.screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                                PAGE_CHANGE_TAB_BACK();
                            }
                        }
                    }
                }
                break;
            }
        }
    }
    private void ROADBOOK_BTN_ARROW_LEFT() {
        // Left and right act only while touch is enabled, and then only as portrait tab keys; with
        // touch disabled they do nothing on the roadbook.
        if (mainActivity.roadbookFragment.isRoadbookTouchEnabled) {
            if (mainActivity.screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
                PAGE_CHANGE_TAB_BACK();
            }
        }
    }
    private void ROADBOOK_BTN_ARROW_RIGHT() {
        if (mainActivity.roadbookFragment.isRoadbookTouchEnabled) {
            if (mainActivity.screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
                PAGE_CHANGE_TAB_FORWARD();
            }
        }
    }
    private void ROADBOOK_BTN_ARROW_DOWN() {
        // Mirror of ROADBOOK_BTN_ARROW_UP: selection +1, trip adjust minus on bar-buttons, note
        // scroll forward on JOYMAP, or a forward tab change.
        switch (id) {
            case CONTROLLER_BARBUTTONS: {
                if (mainActivity.roadbookFragment != null) {
                    if (mainActivity.roadbookFragment.isMenuOpen()) {
                        mainActivity.roadbookFragment.selectMenuItem(1);
                    }
                    else {
                        if (!mainActivity.roadbookFragment.isRoadbookTouchEnabled) {
                            ROADBOOK_BTN_ADJUST_TRIP_MINUS();
                        }
                        else {
                            if (mainActivity.screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                                PAGE_CHANGE_TAB_FORWARD();
                            }
                        }
                    }
                }
                break;
            }
            case CONTROLLER_JOYMAP: {
                if (mainActivity.roadbookFragment != null) {
                    if (mainActivity.roadbookFragment.isMenuOpen()) {
                        mainActivity.roadbookFragment.selectMenuItem(1);
                    }
                    else {
                        if (!mainActivity.roadbookFragment.isRoadbookTouchEnabled) {
                            ROADBOOK_BTN_SCROLL_NOTE_FORWARD();
                        }
                        else {
                            if (mainActivity.screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                                PAGE_CHANGE_TAB_FORWARD();
                            }
                        }
                    }
                }
                break;
            }
        }
    }
    private void ROADBOOK_BTN_SCROLL_NOTE_FORWARD() {
        // The touch check repeats here so that direct calls from bar-buttons F1 and F2 are gated
        // the same way as calls from the arrow handlers.
        if (mainActivity.roadbookFragment != null && !mainActivity.roadbookFragment.isRoadbookTouchEnabled) {
            mainActivity.roadbookFragment.scrollRoadbookForward();
        }
    }
    private void ROADBOOK_BTN_SCROLL_NOTE_BACK() {
        if (mainActivity.roadbookFragment != null && !mainActivity.roadbookFragment.isRoadbookTouchEnabled) {
            mainActivity.roadbookFragment.scrollRoadbookBack();
        }
    }
    private void ROADBOOK_BTN_RESET_TRIP1() {
        // Sets trip counter 0 to 0 km through bleService. When bleService is null the press is
        // silently ignored.
        if (mainActivity.bleService != null) {
            mainActivity.bleService.setTrip(0, 0f);
        }
    }
    private void ROADBOOK_BTN_RESET_TRIP2() {
        // Same as ROADBOOK_BTN_RESET_TRIP1 but for trip counter index 1.
        if (mainActivity.bleService != null) {
            mainActivity.bleService.setTrip(1, 0f);
        }
    }
    private void ROADBOOK_BTN_ADJUST_TRIP_PLUS() {
        if (mainActivity.roadbookFragment != null) {
            // Reuses the on-screen plus button; the minus handler below uses its counterpart, so
            // the step size is decided by those buttons' listeners.
            mainActivity.roadbookFragment.btnRoadbookTripTotalAdjustPlus.callOnClick();
        }
    }
    private void ROADBOOK_BTN_ADJUST_TRIP_MINUS() {
        if (mainActivity.roadbookFragment != null) {
            mainActivity.roadbookFragment.btnRoadbookTripTotalAdjustMinus.callOnClick();
        }
    }
    private void ROADBOOK_BTN_DISABLE_TOUCH() {
        if (mainActivity.roadbookFragment != null) {
            // Clicks the roadbook's disable-touch menu entry. It is bound to bar-buttons F9 and
            // JOYMAP D.
            mainActivity.roadbookFragment.roadbookMenuDisableTouch.callOnClick();
        }
    }
    private void CONTROLPANEL_BTN_COMBO_MENU_OK() {
        // Same confirm pattern on the control panel fragment.
        if (mainActivity.controlPanelFragment != null) {
            if (mainActivity.controlPanelFragment.isMenuOpen()) {
                mainActivity.controlPanelFragment.clickMenuItem();
            } else {
                mainActivity.controlPanelFragment.showMenu();
            }
        }
    }
    private void CONTROLPANEL_BTN_ARROW_UP() {
        // With the control panel menu closed, up only changes tab back in landscape.
        if (mainActivity.controlPanelFragment != null) {
            if (mainActivity.controlPanelFragment.isMenuOpen()) {
                mainActivity.controlPanelFragment.selectMenuItem(-1);
            } else {
                if (mainActivity.screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                    PAGE_CHANGE_TAB_BACK();
                }
            }
        }
    }
    private void CONTROLPANEL_BTN_ARROW_DOWN() {
        // Mirror of CONTROLPANEL_BTN_ARROW_UP, with selection +1 and a forward tab change.
        if (mainActivity.controlPanelFragment != null) {
            if (mainActivity.controlPanelFragment.isMenuOpen()) {
                mainActivity.controlPanelFragment.selectMenuItem(1);
            } else {
                if (mainActivity.screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                    PAGE_CHANGE_TAB_FORWARD();
                }
            }
        }
    }
    private void CONTROLPANEL_BTN_BRIGHTNESS_AUTO() {
        if (mainActivity.controlPanelFragment != null) {
            // Clicks the brightness icon, reusing its listener for bar-buttons F10 and JOYMAP F2.
            mainActivity.controlPanelFragment.iconDeviceBrightness.callOnClick();
        }
    }
    private void CONTROLPANEL_BTN_BRIGHTNESS_PLUS() {
        if (mainActivity.controlPanelFragment != null) {
            // Reads the current brightness and writes it back 20 higher; the minus handler
            // subtracts 20. For example, 100 becomes 120, and three presses from 100 give 160. No
            // bound is applied in this method.
            int brightness = mainActivity.controlPanelFragment.getDeviceBrightness();
            mainActivity.controlPanelFragment.setDeviceBrightness(brightness + 20);
        }
    }
    private void CONTROLPANEL_BTN_BRIGHTNESS_MINUS() {
        if (mainActivity.controlPanelFragment != null) {
            int brightness = mainActivity.controlPanelFragment.getDeviceBrightness();
            mainActivity.controlPanelFragment.setDeviceBrightness(brightness - 20);
        }
    }
    private void CONTROLPANEL_BTN_VOLUME_MUTE() {
        if (mainActivity.controlPanelFragment != null) {
            // Clicks the music volume icon, the handler bound to the mute key on bar-buttons F9
            // and JOYMAP F1.
            mainActivity.controlPanelFragment.iconDeviceMusicVolume.callOnClick();
        }
    }
    private void CONTROLPANEL_BTN_LOCK_ORIENTATION() {
        if (mainActivity.controlPanelFragment != null) {
            // Clicks the orientation icon. Tab keys depend on orientation, so after this changes,
            // a different arrow pair may switch tabs.
            mainActivity.controlPanelFragment.iconDeviceOrientation.callOnClick();
        }
    }
    private void QUIT_BTN_OK() {
        if (mainActivity.quitFragment != null) {
            // Confirm on the quit page presses the quit button through its own click listener.
            mainActivity.quitFragment.btnQuit.callOnClick();
        }
    }

    /**
     * Turns one wheel pulse into a speed in km/h and sends it to bleService, when it is bound.
     * Each call counts as one full wheel revolution since the previous call. A timeout then
     * reports 0 km/h if no further pulse arrives within 2 s.
     */
    public void calculateWheelSensorSpeed() {
        // get speed from wheel sensor
        float wheelCircumference = wheelDiameter * 3.1415927f / 1000000f;         // km
        // Uses wall-clock milliseconds, so the delta is the time between this pulse and the one
        // before it.
        long actualTimerCount = System.currentTimeMillis();
        long timerCountDelta = actualTimerCount - previousTimerCount;
        // Stored before the speed is computed, so the next pulse measures its interval from this
        // one.
        previousTimerCount = actualTimerCount;
        // With 533 mm, the circumference is 533 × 3.1415927 / 1,000,000 ≈ 0.0016745 km. 3,600,000
        // / delta is revolutions per hour, so a 200 ms gap gives 18,000 × 0.0016745 ≈ 30.14,
        // rounded to 30 km/h. On the first pulse, or the first after a timeout, previousTimerCount
        // is 0, the delta is the whole epoch time, and the speed rounds to 0.
        int wheelSpeedKmh = Math.round(1f / timerCountDelta * 3600000F * 1f * wheelCircumference);
        // The zero-speed timeout below is armed even when bleService is null, so the timestamps
        // stay consistent once the service appears.
        if (mainActivity.bleService != null) {
            mainActivity.bleService.speedFromWheelSensor(wheelSpeedKmh);
        }
        // Deadline matching the 2000 ms delay below; each new pulse pushes it forward.
        timerCountUpdate = actualTimerCount + 2000;
        // A null token removes every pending callback and message on this Handler. This cancels
        // the previous pulse's timeout, so only the latest pulse's task stays pending, and a
        // steady stream of pulses never reports zero.
        handlerController.removeCallbacksAndMessages(null);
        // report zero speed when no pulse arrives within 2 seconds
        handlerController.postDelayed(() -> {
            // The task runs 2000 ms after it is posted and reports zero only if the deadline set
            // by the latest pulse has passed.
            if (System.currentTimeMillis() >= timerCountUpdate) {
                if (mainActivity.bleService != null) {
                    mainActivity.bleService.speedFromWheelSensor(0);
                }
                // Resetting makes the next pulse after a stop report 0 km/h, rather than an
                // average over the stopped time. Without the reset, a pulse 10 s later would give
                // 360 × 0.0016745 ≈ 0.6, rounded to 1 km/h.
                previousTimerCount = 0;
            }
        }, 2000);
    }
}
