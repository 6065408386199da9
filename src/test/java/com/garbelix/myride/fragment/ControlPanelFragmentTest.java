/*
 * Robolectric tests of the control panel page. They touch the brightness and volume knobs and tap
 * the icons beside them and the orientation icon. The results are read back from Settings.System,
 * AudioManager, the source resource of each icon's drawable, toasts and shared preferences. The
 * orientation test destroys and relaunches the activity to check that the lock is kept in
 * preferences.
 */
package com.garbelix.myride.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.preference.PreferenceManager;

import com.garbelix.myride.R;
import com.garbelix.myride.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ControlPanelFragmentTest {

    /**
     * requireView throws if the control panel fragment has no view yet.
     */
    private static View view(MainActivity a, int id) {
        return a.controlPanelFragment.requireView().findViewById(id);
    }

    /**
     * Returns the resource id the image's current drawable was created from, so icon changes can
     * be compared with R.drawable ids.
     */
    private static int icon(MainActivity a, int id) {
        return shadowOf(((ImageView) view(a, id)).getDrawable()).getCreatedFromResId();
    }

    /** A finger on the knob straight above its centre: half way round. */
    private static void touchTopOf(View knob) {
        // The knob must already be laid out; with a width of zero the touch would land at x 0
        // instead of above the centre.
        assertTrue(knob.getWidth() > 0);
        // A down event at (width/2, 0) lies straight above the centre, which the tests expect to
        // set half scale, e.g. brightness 128 and music volume 8.
        knob.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, knob.getWidth() / 2f, 0, 0));
        // Runs work posted by the touch handler before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int setting(MainActivity a, String name) throws Settings.SettingNotFoundException {
        // Throws SettingNotFoundException if the setting was never written.
        return Settings.System.getInt(a.getContentResolver(), name);
    }

    @Test
    public void knobsSetBrightnessAndVolumeIconsMuteAndSwitchAutoBrightness() throws Exception {
        MainActivity a = SpeedoFragmentTest.launchAt(MainActivity.PAGE_CONTROLPANEL);
        AudioManager audio = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);

        touchTopOf(view(a, R.id.crollerDeviceBrightness));
        assertEquals(128, setting(a, Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(R.drawable.ic_device_brightness_medium, icon(a, R.id.iconDeviceBrightness));
        touchTopOf(view(a, R.id.crollerDeviceMusicVolume));
        assertEquals(8, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(R.drawable.ic_device_volume_medium, icon(a, R.id.iconDeviceVolume));

        // Tapping the volume icon mutes to 0; the second tap restores a level the test expects to
        // be the stream maximum minus 2, not the earlier 8.
        view(a, R.id.iconDeviceVolume).performClick();
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(R.drawable.ic_device_volume_mute, icon(a, R.id.iconDeviceVolume));
        view(a, R.id.iconDeviceVolume).performClick();
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Tapping the brightness icon switches to automatic mode and announces it with a toast.
        view(a, R.id.iconDeviceBrightness).performClick();
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, setting(a, Settings.System.SCREEN_BRIGHTNESS_MODE));
        assertEquals(a.getString(R.string.ControlPanel_BrightnessModeAuto), ShadowToast.getTextOfLatestToast());
        // the level the light sensor sets is read back a second later
        Settings.System.putInt(a.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 200);
        // Advances main-looper time by exactly one second; a level of 200 must then show the high
        // icon.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(R.drawable.ic_device_brightness_high, icon(a, R.id.iconDeviceBrightness));
    }

    @Test
    public void orientationLockIsKeptAcrossARestart() {
        // start returns the controller, so this same activity can be paused, stopped and destroyed
        // later.
        ActivityController<MainActivity> c = SpeedoFragmentTest.start(MainActivity.PAGE_CONTROLPANEL);
        MainActivity a = c.get();
        // the tablet starts in landscape, turned a quarter from its natural portrait
        view(a, R.id.iconDeviceOrientation).performClick();
        // Locking fixes the current landscape orientation and shows the lock toast.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        assertEquals(a.getString(R.string.ControlPanel_Orientation_Lock), ShadowToast.getTextOfLatestToast());
        // The first activity is fully torn down, so the second launch sees only what was
        // persisted.
        c.pause().stop().destroy();

        a = SpeedoFragmentTest.launchAt(MainActivity.PAGE_CONTROLPANEL);
        // The relaunched activity reapplies the stored lock.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        view(a, R.id.iconDeviceOrientation).performClick();
        // A second tap unlocks to sensor orientation and stores false.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, a.getRequestedOrientation());
        // The default of true makes a missing key fail the check, so false must have been written.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(a).getBoolean(ControlPanelFragment.SCREEN_ORIENTATION_LOCKED, true));
    }
}
