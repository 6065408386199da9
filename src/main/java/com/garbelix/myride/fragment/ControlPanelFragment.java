package com.garbelix.myride.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.transition.Slide;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import com.sdsmdg.harjot.crollerTest.Croller;
import com.garbelix.myride.R;
import com.garbelix.myride.activity.MainActivity;
import com.garbelix.myride.model.Controller;

import es.dmoral.toasty.Toasty;

/**
 * Hosts the device quick controls (brightness, music volume, orientation lock) and a two-item
 * menu. It must be attached to a MainActivity, which drives the menu through the public methods
 * below.
 */
public class ControlPanelFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "ControlPanelFragment";

    public static final String SCREEN_ORIENTATION_LOCKED = "SCREEN_ORIENTATION_LOCKED";

    /**
     * Static, so it is shared by every instance. It is assigned in onViewCreated and read in
     * onResume, which always runs after it.
     */
    private static SharedPreferences prefs;

    private Controller controller = null;

    private static final int MENU_ITEM_CONTROLLER_INFO = 0;
    private static final int MENU_ITEM_HIDE_MENU = 1;

    private Context context = null;
    private MainActivity mainActivity;

    private AudioManager audioManager;
    private int audio_min, audio_max;

    //ControlPanel - View Objects
    private boolean isScreenOrientationLocked = false;
    private int menuItemSelected = MENU_ITEM_CONTROLLER_INFO;
    private FrameLayout controlPanelFrameLayout = null;
    private ScrollView controlPanelMenu = null;
    private TextView controlPanelMenuControllerInfo = null;
    private TextView controlPanelMenuHideMenu = null;
    public ImageView iconDeviceBrightness = null;
    private TextView txtBrightnessAuto = null;
    private Croller crollerDeviceBrightness = null;
    public ImageView iconDeviceMusicVolume = null;
    private Croller crollerDeviceMusicVolume = null;
    public ImageView iconDeviceOrientation = null;
    private ImageView imageControllerInfo = null;

    public ControlPanelFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of this fragment.
     *
     * @return A new instance of fragment ControlPanelFragment.
     */
    public static ControlPanelFragment newInstance() {
        ControlPanelFragment fragment = new ControlPanelFragment();
        return fragment;
    }

    //Keep a reference to the MainActivity and register this fragment with it.
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        // The cast throws ClassCastException if the host activity is not a MainActivity.
        mainActivity = (MainActivity) context;
        // Registers this instance on the activity so the activity can call showMenu,
        // selectMenuItem and clickMenuItem on it.
        mainActivity.controlPanelFragment = ControlPanelFragment.this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_control_panel, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG, "onViewCreated....");

        //Get preferences
        prefs = PreferenceManager.getDefaultSharedPreferences(mainActivity);

        //Get Controller
        controller = new Controller(context);

        //Get Audio Manager
        audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        // Both bounds are read once; the volume clamp and the icon thresholds depend on them.
        audio_min = audioManager.getStreamMinVolume(AudioManager.STREAM_MUSIC);
        audio_max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        //Find View Objects
        controlPanelFrameLayout = (FrameLayout) view.findViewById(R.id.ControlPanelFrameLayout);
        controlPanelMenu = view.findViewById(R.id.controlPanelMenu);
        controlPanelMenuControllerInfo = view.findViewById(R.id.controlPanelMenuControllerInfo);
        controlPanelMenuHideMenu = view.findViewById(R.id.controlPanelMenuHideMenu);
        iconDeviceBrightness = (ImageView) view.findViewById(R.id.iconDeviceBrightness);
        txtBrightnessAuto = (TextView) view.findViewById(R.id.txtBrightnessAuto);
        crollerDeviceBrightness = (Croller) view.findViewById(R.id.crollerDeviceBrightness);
        iconDeviceMusicVolume = (ImageView) view.findViewById(R.id.iconDeviceVolume);
        crollerDeviceMusicVolume = (Croller) view.findViewById(R.id.crollerDeviceMusicVolume);
        iconDeviceOrientation = (ImageView) view.findViewById(R.id.iconDeviceOrientation);
        imageControllerInfo = (ImageView) view.findViewById(R.id.imageControllerInfoControlPanel);

        //Configure the croller music volume max value.
        crollerDeviceMusicVolume.setMax(audio_max);

        //Set the click listeners
        iconDeviceOrientation.setOnClickListener(this);
        controlPanelMenuControllerInfo.setOnClickListener(this);
        controlPanelMenuHideMenu.setOnClickListener(this);
        imageControllerInfo.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume....");

        //Restore user preferences
        restorePrefs(prefs);

        //Update UI with Brightness Croller.
        getDeviceBrightness();

        //Update UI with Music Volume Croller.
        updateUIwithCrollerMusicVolume(getDeviceMusicVolume());

        //Set the click listener for Brightness and Music Volume only if the WRITE_SETTINGS permission was allowed.
        if (mainActivity.checkPermissionsWriteSettings()) {

            //Set the Croller Device Brightness on Progress Changed
            crollerDeviceBrightness.setOnProgressChangedListener(new Croller.onProgressChangedListener() {
                @Override
                public void onProgressChanged(int progress) {
                    setDeviceBrightness(progress);
                }
            });
            //Set the Croller Click Listener
            iconDeviceBrightness.setOnClickListener(this);

            //Set the Croller Music Volume on Progress Changed
            crollerDeviceMusicVolume.setOnProgressChangedListener(new Croller.onProgressChangedListener() {
                @Override
                public void onProgressChanged(int progress) {
                    setDeviceMusicVolume(progress);
                }
            });
            //Set the Croller Click Listener
            iconDeviceMusicVolume.setOnClickListener(this);
        }

        //Update UI with Screen Orientation Croller Icon.
        updateUIwithScreenOrientation();

        //Sets the visibility of the controller info image to GONE
        hideUIwithControllerInfo();

        //Updates the appearance of the selected menu item.
        updateUIwithMenu();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause....");
    }

    private void restorePrefs(SharedPreferences settings) {
        Log.d(TAG, "restorePrefs...");
        // The key is SCREEN_ORIENTATION_LOCKED; when it has never been saved, the screen is
        // treated as unlocked.
        isScreenOrientationLocked = settings.getBoolean(SCREEN_ORIENTATION_LOCKED, false);
        Log.d(TAG, String.format("restorePrefs...%s: %s", SCREEN_ORIENTATION_LOCKED, isScreenOrientationLocked));
        // CONTROLLER_TYPE is only read here, never written. The default 0 selects the bar-buttons
        // info image.
        controller.id = settings.getInt("CONTROLLER_TYPE", Controller.CONTROLLER_BARBUTTONS);
        Log.d(TAG, String.format("restorePrefs...%s: %s", "CONTROLLER_TYPE", controller.id));
    }

    private void savePrefs(SharedPreferences settings) {
        Log.d(TAG, "savePrefs...");
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(SCREEN_ORIENTATION_LOCKED, isScreenOrientationLocked);
        // apply() writes to disk asynchronously; the in-memory value is visible to readers at
        // once.
        editor.apply();
    }

    @Override
    public void onClick(View view) {
        Log.d(TAG, "onClick...." + view.getTag());

        //Orientation Croller Icon.
        if (view == iconDeviceOrientation) {
            // The lock state is kept in the icon's tag string, which updateUIwithScreenOrientation
            // sets on resume. A tag matching neither string makes this click do nothing.
            if (String.valueOf(iconDeviceOrientation.getTag()).equals(context.getString(R.string.ControlPanel_Orientation_Unlock))) {
                iconDeviceOrientation.setImageResource(R.drawable.ic_device_screen_lock_orientation);
                iconDeviceOrientation.setTag(context.getString(R.string.ControlPanel_Orientation_Lock));
                mainActivity.lockOrientation();
                isScreenOrientationLocked = true;
                savePrefs(prefs);
                Toasty.success(context, context.getString(R.string.ControlPanel_Orientation_Lock), Toast.LENGTH_SHORT).show();
            } else if (String.valueOf(iconDeviceOrientation.getTag()).equals(context.getString(R.string.ControlPanel_Orientation_Lock))) {
                iconDeviceOrientation.setImageResource(R.drawable.ic_device_screen_unlock_orientation);
                iconDeviceOrientation.setTag(context.getString(R.string.ControlPanel_Orientation_Unlock));
                mainActivity.unlockOrientation();
                isScreenOrientationLocked = false;
                savePrefs(prefs);
                Toasty.success(context, context.getString(R.string.ControlPanel_Orientation_Unlock), Toast.LENGTH_SHORT).show();
            }
        }

        //Brightness Croller Icon/Text.
        if (view == iconDeviceBrightness) {
            // Besides returning the mode, this call recolors txtBrightnessAuto.
            if (isDeviceBrightnessMode_AUTO()) {
                setDeviceBrightnessMode_MANUAL();
            } else {
                setDeviceBrightnessMode_AUTO();
            }
        }

        //Music Volume Croller Icon.
        if (view == iconDeviceMusicVolume) {
            if (getDeviceMusicVolume() != 0) {
                //AudioManager.FLAG_SHOW_UI will display the volume slider on UI when changing the volume.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, -100, AudioManager.FLAG_SHOW_UI);
                updateUIwithCrollerMusicVolume(0);
            } else {
                // Unmute restores two steps below the maximum. For example, max 15 gives 13. With
                // max 1 this is -1, which the clamp raises to audio_min.
                setDeviceMusicVolume(audio_max - 2);
            }
        }

        //Controller Info Image View.
        if (view == imageControllerInfo) {
            hideUIwithControllerInfo();
        }

        //Menu Item - Controller Info
        if (view == controlPanelMenuControllerInfo) {
            // This toggles the image, so selecting the item twice shows it and then hides it.
            updateUIwithControllerInfo();
            menuItemSelected = MENU_ITEM_CONTROLLER_INFO;
        }

        //Menu Item - Hide Menu
        if (view == controlPanelMenuHideMenu) {
            menuItemSelected = MENU_ITEM_HIDE_MENU;
        }
        // Every click, including the orientation, brightness and volume icons, closes the menu and
        // repaints the selection.
        hideMenu();
        updateUIwithMenu();
    }

    //Toggles the visibility of the control panel fragment menu
    public void showMenu() {
        Log.d(TAG, "showMenu...");
        //Configure the transition
        Transition transition = new Slide(Gravity.END);
        transition.setDuration(300).addTarget(controlPanelMenu);

        // Despite its name, this toggles between VISIBLE and GONE. An INVISIBLE menu is left as it
        // is.
        if (controlPanelMenu.getVisibility() == View.VISIBLE) {
            TransitionManager.beginDelayedTransition(controlPanelFrameLayout, transition);
            controlPanelMenu.setVisibility(View.GONE);
        } else if (controlPanelMenu.getVisibility() == View.GONE) {
            TransitionManager.beginDelayedTransition(controlPanelFrameLayout, transition);
            controlPanelMenu.setVisibility(View.VISIBLE);
        }
        // The info image is always hidden, whether the menu opens or closes.
        hideUIwithControllerInfo();
    }

    //Sets the visibility of the control panel fragment menu to GONE
    public void hideMenu() {
        Log.d(TAG, "hideMenu...");
        Transition transition = new Slide(Gravity.END);
        transition.setDuration(300).addTarget(controlPanelMenu);
        if (controlPanelMenu.getVisibility() == View.VISIBLE) {
            TransitionManager.beginDelayedTransition(controlPanelFrameLayout, transition);
            controlPanelMenu.setVisibility(View.GONE);
        }
    }

    //Checks if the control panel fragment menu is visible, If the menu is visible, return true
    public boolean isMenuOpen() {
        Log.d(TAG, "isMenuOpen...");
        return controlPanelMenu.getVisibility() == View.VISIBLE;
    }

    //Performs a click event on the currently selected Menu Item
    public void clickMenuItem() {
        // callOnClick runs the same onClick path as a touch. An unknown selection does nothing.
        switch (menuItemSelected) {
            case MENU_ITEM_CONTROLLER_INFO:
                controlPanelMenuControllerInfo.callOnClick();
                break;
            case MENU_ITEM_HIDE_MENU:
                controlPanelMenuHideMenu.callOnClick();
                break;
        }
    }

    //Handles the menu item selection behavior
    public void selectMenuItem(int deltaItem) {
        // deltaItem is a relative step that wraps at both ends. For example, 1 + 1 = 2
        // wraps to 0, and 0 - 1 = -1 wraps to 1. A larger step such as 0 + 3 also lands on 0, not
        // 3 mod 2.
        menuItemSelected = menuItemSelected + deltaItem;
        if (menuItemSelected < 0) {
            menuItemSelected = MENU_ITEM_HIDE_MENU;
        } else if (menuItemSelected > MENU_ITEM_HIDE_MENU) {
            menuItemSelected = MENU_ITEM_CONTROLLER_INFO;
        }
        updateUIwithMenu();
    }

    //Auto Brightness

    //Get the brightness of the device.
    public int getDeviceBrightness() {
        // If the setting is missing, 0 is shown and returned, which displays the low-brightness
        // icon.
        int brightness = 0;
        try {
            brightness = Settings.System.getInt(mainActivity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            Log.e(TAG, "error: " + e);
        }
        // The result is discarded; this call only refreshes the AUTO label color.
        isDeviceBrightnessMode_AUTO();
        updateUIwithCrollerBrightness(brightness);
        return brightness;
    }

    private boolean isDeviceBrightnessMode_AUTO() {
        // A missing mode setting is treated as manual.
        int brightnessMode = Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL;
        try {
            brightnessMode = Settings.System.getInt(mainActivity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
        } catch (Settings.SettingNotFoundException e) {
            Log.e(TAG, "error: " + e);
        }
        //Android BRIGHTNESS_MODE_MANUAL = 0;
        if (brightnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
            txtBrightnessAuto.setTextColor(context.getResources().getColor(R.color.colorDarkBlue, null));
            return true;
        } else {
            txtBrightnessAuto.setTextColor(context.getResources().getColor(R.color.colorLightGrey, null));
            return false;
        }
    }

    private void setDeviceBrightnessMode_AUTO() {
        Settings.System.putInt(mainActivity.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        txtBrightnessAuto.setTextColor(context.getResources().getColor(R.color.colorDarkBlue, null));
        Toasty.success(context, context.getString(R.string.ControlPanel_BrightnessModeAuto), Toast.LENGTH_SHORT).show();
        //Re-read the brightness after a short delay.
        Handler handler = new Handler();
        // After 1000 ms, the croller and icon pick up whatever level the system then reports in
        // automatic mode.
        handler.postDelayed(() -> {
            getDeviceBrightness();
        }, 1000);
    }

    private void setDeviceBrightnessMode_MANUAL() {
        Settings.System.putInt(mainActivity.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        txtBrightnessAuto.setTextColor(context.getResources().getColor(R.color.colorLightGrey, null));
        Toasty.success(context, context.getString(R.string.ControlPanel_BrightnessModeManual), Toast.LENGTH_SHORT).show();
    }

    //Set the brightness of the device.
    public void setDeviceBrightness(int brightness) {
        // Clamps to 0..croller max; the brightness croller's max comes from the layout, not from
        // code.
        if (brightness < 0) {
            brightness = 0;
        } else if (brightness > crollerDeviceBrightness.getMax()) {
            brightness = crollerDeviceBrightness.getMax();
        }

        // Writing to Settings.System needs WRITE_SETTINGS. This is only reached through the
        // listener attached after that check in onResume.
        Settings.System.putInt(mainActivity.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS,
                brightness);

        updateUIwithCrollerBrightness(brightness);
        // Adjusting a control also closes the info image and the menu.
        hideUIwithControllerInfo();
        hideMenu();
    }

    //Get the volume of the device.
    public int getDeviceMusicVolume() {
        Log.d(TAG, "getDeviceMusicVolume: " + audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    //Set the Music volume of the device.
    public void setDeviceMusicVolume(int newVolume) {
        // Keeps the index inside the stream's range, audio_min..audio_max.
        if (newVolume < audio_min) {
            newVolume = audio_min;
        } else if (newVolume > audio_max) {
            newVolume = audio_max;
        }

        //AudioManager.FLAG_SHOW_UI will display the volume slider on UI when changing the volume.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, AudioManager.FLAG_SHOW_UI);

        updateUIwithIconMusicVolume(newVolume);
        updateUIwithCrollerMusicVolume(newVolume);
        hideUIwithControllerInfo();
        hideMenu();
    }

    //Update the UI Croller - Brightness
    private void updateUIwithCrollerBrightness(int brightness) {
        //Program object on the UI thread
        mainActivity.runOnUiThread(() -> {
            //Set the value of the croller progress
            crollerDeviceBrightness.setProgress(brightness);
            //Redraw the views on the UI with new values
            crollerDeviceBrightness.invalidate();
            //Update the croller icon
            if (brightness >= 170) {
                iconDeviceBrightness.setImageResource(R.drawable.ic_device_brightness_high);
            } else if (brightness >= 85) {
                iconDeviceBrightness.setImageResource(R.drawable.ic_device_brightness_medium);
            } else {
                iconDeviceBrightness.setImageResource(R.drawable.ic_device_brightness_low);
            }
        });
    }

    //Update the UI Croller - Music Volume
    private void updateUIwithCrollerMusicVolume(int newMusicVolume) {
        //Program object on the UI thread
        mainActivity.runOnUiThread(() -> {
            //Set the value of the Croller Progress
            crollerDeviceMusicVolume.setProgress(newMusicVolume);
            //Redraw the views on the UI with new Values
            crollerDeviceMusicVolume.invalidate();
        });
        updateUIwithIconMusicVolume(newMusicVolume);

    }

    //Update the UI Croller - Music Volume Icon
    private void updateUIwithIconMusicVolume(int newMusicVolume) {
        //Program object on the UI thread
        mainActivity.runOnUiThread(() -> {
            //Set the value of the Icon
            //Update the croller icon depending on volume level.
            if (newMusicVolume >= audio_max * 0.7) {
                iconDeviceMusicVolume.setImageResource(R.drawable.ic_device_volume_high);
            } else if (newMusicVolume >= audio_max * 0.35) {
                iconDeviceMusicVolume.setImageResource(R.drawable.ic_device_volume_medium);
            } else {
                if (newMusicVolume >= 1) {
                    iconDeviceMusicVolume.setImageResource(R.drawable.ic_device_volume_low);
                } else {
                    iconDeviceMusicVolume.setImageResource(R.drawable.ic_device_volume_mute);
                }
            }
        });
    }

    //Update the UI Croller - Screen Orientation Icon - Orientation Lock or Unlock
    private void updateUIwithScreenOrientation() {
        //Program object on the UI thread
        mainActivity.runOnUiThread(() -> {
            //Set the value of the Croller Icon as locked or unlocked.
            if (isScreenOrientationLocked) {
                iconDeviceOrientation.setImageResource(R.drawable.ic_device_screen_lock_orientation);
                iconDeviceOrientation.setTag(context.getString(R.string.ControlPanel_Orientation_Lock));
            } else {
                iconDeviceOrientation.setImageResource(R.drawable.ic_device_screen_unlock_orientation);
                iconDeviceOrientation.setTag(context.getString(R.string.ControlPanel_Orientation_Unlock));
            }
        });
    }

    //Sets the visibility of the controller info image to VISIBLE or GONE.
    public void updateUIwithControllerInfo() {
        //Program object on the UI thread
        mainActivity.runOnUiThread(() -> {
            //Set the controller info image source resource.
            switch (controller.id) {
                case Controller.CONTROLLER_BARBUTTONS:
                    imageControllerInfo.setImageResource(R.drawable.img_controller_barbuttons_page_control_panel);
                    break;
                case Controller.CONTROLLER_JOYMAP:
                    imageControllerInfo.setImageResource(R.drawable.img_controller_joymap_page_control_panel);
                    break;
            }
            //Toggle the controller info image visibility.
            if (imageControllerInfo.getVisibility() == View.VISIBLE) {
                imageControllerInfo.setVisibility(View.GONE);
            } else if (imageControllerInfo.getVisibility() == View.GONE) {
                imageControllerInfo.setVisibility(View.VISIBLE);
            }
        });
    }

    //Sets the visibility of the controller info image to GONE.
    private void hideUIwithControllerInfo() {
        //Program object on the UI thread
        mainActivity.runOnUiThread(() -> {
            if (imageControllerInfo.getVisibility() == View.VISIBLE) {
                imageControllerInfo.setVisibility(View.GONE);
            }
        });
    }

    //Updates the appearance of the selected menu item.
    private void updateUIwithMenu() {
        Log.d(TAG, "updateUIwithMenu...");
        //Program object on the UI thread
        mainActivity.runOnUiThread(() -> {
            //Set the appearance of the selected item.
            switch (menuItemSelected) {
                case MENU_ITEM_CONTROLLER_INFO:
                    controlPanelMenuControllerInfo.setTextColor(context.getColor(R.color.colorWhite));
                    controlPanelMenuHideMenu.setTextColor(context.getColor(R.color.colorLightGrey));
                    break;
                case MENU_ITEM_HIDE_MENU:
                    controlPanelMenuControllerInfo.setTextColor(context.getColor(R.color.colorLightGrey));
                    controlPanelMenuHideMenu.setTextColor(context.getColor(R.color.colorWhite));
                    break;
            }
        });
    }
}
