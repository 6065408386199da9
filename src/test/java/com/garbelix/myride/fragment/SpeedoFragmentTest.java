/*
 * Launches the main activity on a chosen page, pushes device data in as local broadcasts and
 * checks what the speedo page and the dashboard's BLE speedo widget show, along with their side
 * menu, the fuel range dialog and trip resets. start stores the page in the default preferences,
 * drops the LocalBroadcastManager singleton, launches the activity and then drains the loopers
 * through idle. idle runs the BLE service's looper before the main looper, and send drains only
 * the main looper. The helpers are static and package-visible, and the last test calls helpers on
 * DashboardFragmentTest.
 */
package com.garbelix.myride.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.garbelix.myride.R;
import com.garbelix.myride.activity.MainActivity;
import com.garbelix.myride.model.DeviceData;
import com.garbelix.myride.service.BleService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class SpeedoFragmentTest {

    /**
     * The page is written with commit, so it is stored synchronously before the launch, and the
     * loopers are drained once so work posted during startup has run before the caller asserts.
     */
    static ActivityController<MainActivity> start(int page) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("ACTIVE_PAGE", page).commit();
        // the static LocalBroadcastManager still holds the receivers of earlier tests' activities
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ActivityController<MainActivity> c = AppHost.launch(AppHost.launcherIntent());
        idle();
        return c;
    }

    static MainActivity launchAt(int page) {
        return start(page).get();
    }

    /** Runs the BLE service's thread, then the main looper, where broadcasts are delivered. */
    static void idle() {
        // The order matters: anything the BLE thread posts to the main looper is only delivered
        // once the main looper is drained after it.
        shadowOf(((Handler) ReflectionHelpers.getField(AppHost.bleService, "handlerBLE")).getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void send(MainActivity a, Intent intent) {
        LocalBroadcastManager.getInstance(a).sendBroadcast(intent);
        // LocalBroadcastManager.sendBroadcast only queues delivery on the main looper, so
        // receivers run here and not during the call itself.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Only these seven fields are set, and every other DeviceData field keeps its default.
     */
    private static void send(MainActivity a, int speed, int gear, int rpm, int ect, float voltage, float trip1, float trip2) {
        DeviceData d = new DeviceData();
        d.speed = speed;
        d.gear = gear;
        d.rpm = rpm;
        d.ect = ect;
        d.voltage = voltage;
        d.trip1 = trip1;
        d.trip2 = trip2;
        send(a, new Intent(BleService.ACTION_BLE_DEVICE_DATA).putExtra(BleService.INTENT_BLE_DEVICE_DATA, d));
    }

    static String text(Fragment f, int id) {
        return ((TextView) f.requireView().findViewById(id)).getText().toString();
    }

    private static EditText field(AlertDialog dialog) {
        // The input is read as the first child of the appcompat custom panel, so this only works
        // for a dialog whose view was supplied through setView.
        return (EditText) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
    }

    private static void clickMenu(MainActivity a, int itemId) {
        a.findViewById(R.id.fabMenu_SideMenu).performClick();
        // The menu must be open before the item is clicked, because the item view belongs to the
        // fragment's menu.
        assertTrue(a.speedoFragment.isMenuOpen());
        a.speedoFragment.requireView().findViewById(itemId).performClick();
        idle();
    }

    @Test
    public void speedoPageShowsDeviceDataAndItsMenuResetsTrip1() {
        MainActivity a = launchAt(MainActivity.PAGE_SPEEDO);
        send(a, 100, 3, 5000, 90, 12.6f, 12.37f, 0);

        SpeedoFragment s = a.speedoFragment;
        assertEquals("100", text(s, R.id.txtSpeed));
        assertEquals("3", text(s, R.id.txtGear));
        assertEquals("90°C", text(s, R.id.txtECT));
        assertEquals("12.6V", text(s, R.id.txtBattery));
        // A trip of 12.37 is shown as "12.3 km", so the value is cut to one decimal and not
        // rounded to 12.4.
        assertEquals("12.3 km", text(s, R.id.txtTrip));
        // 5000 of 10000 rpm: frame 99 of 200
        ImageView animRPM = s.requireView().findViewById(R.id.animRPM);
        assertEquals(R.drawable.anim_rpm_099, shadowOf(animRPM.getDrawable()).getCreatedFromResId());

        clickMenu(a, R.id.speedoMenuResetTrip1);
        assertEquals(a.getString(R.string.resetTRIP1), ShadowToast.getTextOfLatestToast());
        assertEquals("0.0 km", text(s, R.id.txtTrip));
        assertFalse(s.isMenuOpen());
    }

    @Test
    public void imperialUnitsConvertSpeedTripAndCoolant() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("UNITS_DISTANCE", 1).putInt("UNITS_TEMPERATURE", 1).commit();
        MainActivity a = launchAt(MainActivity.PAGE_SPEEDO);
        send(a, 100, 0, 0, 100, 15f, 10f, 0);

        SpeedoFragment s = a.speedoFragment;
        // 100 km/h becomes 62 mph and a 10 km trip becomes "6.2 mi", again cut rather than
        // rounded.
        assertEquals("62", text(s, R.id.txtSpeed));
        assertEquals(a.getString(R.string.Speed_Mph), text(s, R.id.txtSpeedUnit));
        assertEquals("6.2 mi", text(s, R.id.txtTrip));
        assertEquals("212°F", text(s, R.id.txtECT));
        // the alarm threshold stays in Celsius
        assertEquals(a.getColor(R.color.colorLightRed), ((TextView) s.requireView().findViewById(R.id.txtECT)).getCurrentTextColor());
        // Gear 0 is shown as "N", and 15 V, which lies above the range, is shown as ">14V".
        assertEquals("N", text(s, R.id.txtGear));
        assertEquals(">14V", text(s, R.id.txtBattery));
    }

    @Test
    public void fuelRangeDialogSetsThenDisablesTheRange() {
        MainActivity a = launchAt(MainActivity.PAGE_SPEEDO);
        clickMenu(a, R.id.speedoMenuTripFuelRange);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Before any value is set, the dialog offers 250.0.
        assertEquals("250.0", field(dialog).getText().toString());
        field(dialog).setText("180");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // Two switches are needed to move the shown trip from its first entry to the fuel range
        // entry.
        clickMenu(a, R.id.speedoMenuSwitchTrip);
        clickMenu(a, R.id.speedoMenuSwitchTrip);
        assertEquals(a.getString(R.string.labelTRIP_FUEL_RANGE), text(a.speedoFragment, R.id.labelTrip));
        assertEquals("180.0 km", text(a.speedoFragment, R.id.txtTrip));

        clickMenu(a, R.id.speedoMenuTripFuelRange);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("180.0", field(dialog).getText().toString());
        // The negative button turns the range off, and the trip text then shows "---" instead of a
        // number.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("---", text(a.speedoFragment, R.id.txtTrip));

        // a lone decimal separator is no number: SET sends nothing
        clickMenu(a, R.id.speedoMenuTripFuelRange);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        field(dialog).setText(".");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("---", text(a.speedoFragment, R.id.txtTrip));
    }

    @Test
    public void dashboardBleWidgetSwitchesCardsAndResetsTheShownTrip() {
        MainActivity a = launchAt(MainActivity.PAGE_DASHBOARD);
        // Status 2 makes the third dashboard slot hold the BLE speedo widget, and the last line
        // sends status 0 again so the next test does not inherit it.
        DashboardFragmentTest.sendStatus(a, 2, 0);
        Fragment w = DashboardFragmentTest.slot(a, R.id.fragmentContainerViewDashNo3);
        assertEquals("widgetDashSpeedoBleFragment", w.getTag());
        send(a, 87, 4, 5000, 90, 11.9f, 15.9f, 7.5f);

        View v = w.requireView();
        assertEquals("87", text(w, R.id.txtSpeed));
        assertEquals("4", text(w, R.id.txtGear));
        // 5000 rpm fills the progress bar to 50, and 11.9 V is shown as "11" because the widget
        // shows whole numbers cut down.
        assertEquals(50, ((ProgressBar) v.findViewById(R.id.progressBarRPM)).getProgress());
        assertEquals("90", text(w, R.id.txtECT));
        assertEquals("11", text(w, R.id.txtBattery));
        assertEquals(View.GONE, v.findViewById(R.id.cardViewDashTrip).getVisibility());

        // Clicking the battery card hides the coolant card, shows the trip card with trip1 15.9
        // cut to "15", and stores layout mode 2 in the preferences.
        v.findViewById(R.id.cardViewDashBattery).performClick();
        assertEquals(View.GONE, v.findViewById(R.id.cardViewDashECT).getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.cardViewDashTrip).getVisibility());
        assertEquals("15", text(w, R.id.txtTrip));
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(a).getInt("LAYOUT_MODE_WIDGET_DASHBOARD", 0));

        // A click switches the card to trip2 (7.5 shown as "7"), and a long click then resets
        // whichever trip is shown.
        v.findViewById(R.id.txtTrip).performClick();
        assertEquals(a.getString(R.string.labelTRIP2), text(w, R.id.labelTrip));
        assertEquals("7", text(w, R.id.txtTrip));
        v.findViewById(R.id.txtTrip).performLongClick();
        idle();
        assertEquals(a.getString(R.string.resetTRIP2), ShadowToast.getTextOfLatestToast());
        assertEquals("0", text(w, R.id.txtTrip));
        DashboardFragmentTest.sendStatus(a, 0, 0);
    }
}
