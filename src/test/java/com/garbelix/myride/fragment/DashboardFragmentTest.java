/*
 * Robolectric tests of the dashboard page and its child slots. Helpers send device status
 * broadcasts, open the side menu and feed GPS fixes to the location service. Other helpers play
 * the system widget picker and the configure activities by answering their started intents. The
 * tests check which fragment fills each slot as BLE and Bluetooth status change, and the compass
 * rotation between two headings. They also follow a home screen widget in the second slot through
 * picking, configuring, restarting and removing.
 */
package com.garbelix.myride.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.garbelix.myride.R;
import com.garbelix.myride.activity.MainActivity;
import com.garbelix.myride.model.DeviceBLE;
import com.garbelix.myride.model.DeviceBT;
import com.garbelix.myride.service.BleService;
import com.garbelix.myride.service.BluetoothService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class DashboardFragmentTest {

    /** Device status broadcasts as the BLE and Bluetooth services send them. */
    static void sendStatus(MainActivity a, int bleStatus, int btStatus) {
        // Both broadcasts are sent on every call, BLE first, so each call sets both statuses; the
        // same fixed address is used for both devices.
        DeviceBLE ble = new DeviceBLE("00:00:00:00:00:00");
        // In these tests a status of 2 selects that device's speedo, and 0 leaves GPS in use.
        ble.status = bleStatus;
        SpeedoFragmentTest.send(a, new Intent(BleService.ACTION_BLE_DEVICE_INFO).putExtra(BleService.INTENT_BLE_DEVICE_INFO, ble));
        DeviceBT bt = new DeviceBT("00:00:00:00:00:00");
        bt.status = btStatus;
        SpeedoFragmentTest.send(a, new Intent(BluetoothService.ACTION_BT_DEVICE_INFO).putExtra(BluetoothService.INTENT_BT_DEVICE_INFO, bt));
    }

    /**
     * Looks the slot up through the dashboard's child fragment manager; null when the container
     * holds no fragment.
     */
    static Fragment slot(MainActivity a, int containerId) {
        return a.dashboardFragment.getChildFragmentManager().findFragmentById(containerId);
    }

    static String slot3(MainActivity a) {
        // The tag of the third slot's fragment names which speedo is shown.
        return slot(a, R.id.fragmentContainerViewDashNo3).getTag();
    }

    static void clickMenu(MainActivity a, int itemId) {
        // Opens the side menu, checks that it opened, clicks the item, then calls the shared idle
        // helper so the resulting changes are applied.
        a.findViewById(R.id.fabMenu_SideMenu).performClick();
        assertTrue(a.dashboardFragment.isMenuOpen());
        a.dashboardFragment.requireView().findViewById(itemId).performClick();
        SpeedoFragmentTest.idle();
    }

    private static void gpsFix(float bearing) {
        Location l = new Location("gps");
        l.setBearing(bearing);
        l.setSpeed(10f);
        // Hands the fix straight to the location service, bypassing any provider.
        AppHost.locationService.onLocationChanged(l);
        // Idles the service's own handler looper, taken from its handlerLocation field by
        // reflection, then the main looper, so the update reaches the compass.
        shadowOf(((Handler) ReflectionHelpers.getField(AppHost.locationService, "handlerLocation")).getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View slotView(MainActivity a) {
        return slot(a, R.id.fragmentContainerViewDashNo2).requireView();
    }

    /** Taps "add widget"; the system picker binds the chosen provider, if any, and answers. */
    private static Intent pick(MainActivity a, AppWidgetProviderInfo chosen) {
        // Tapping add widget must start the system widget picker.
        slotView(a).findViewById(R.id.txtAddWidget).performClick();
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_PICK, pick.getAction());
        // With a provider, the widget id the app put in the pick intent is bound to it, as the
        // system would; with null nothing is bound, so the id comes back unbound.
        if (chosen != null) {
            shadowOf(AppWidgetManager.getInstance(a)).addInstalledProvider(chosen);
            shadowOf(AppWidgetManager.getInstance(a)).bindAppWidgetId(pick.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1), chosen.provider);
        }
        // The picker always answers RESULT_OK; the returned pick intent carries the widget id for
        // the caller.
        answer(a, pick, Activity.RESULT_OK);
        return pick;
    }

    private static void answer(MainActivity a, Intent request, int resultCode) {
        // The reply carries every extra of the request, including the widget id, as the picker and
        // configure activities return it.
        shadowOf(a).receiveResult(request, resultCode, new Intent().putExtras(request));
        SpeedoFragmentTest.idle();
    }

    private static AppWidgetHostView shown(MainActivity a) {
        // Scans only the widget frame's direct children; null when no hosted widget is attached.
        ViewGroup frame = slotView(a).findViewById(R.id.WidgetFrameLayout);
        for (int i = 0; i < frame.getChildCount(); i++)
            if (frame.getChildAt(i) instanceof AppWidgetHostView) return (AppWidgetHostView) frame.getChildAt(i);
        return null;
    }

    private static AppWidgetProviderInfo provider(MainActivity a, String name) {
        // Only provider is set, so configure stays null unless a test sets it.
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(a, name);
        return info;
    }

    @Test
    public void slotsShowFavouritesCompassAndTheSpeedoOfTheConnectedDevice() {
        MainActivity a = SpeedoFragmentTest.launchAt(MainActivity.PAGE_DASHBOARD);
        // With no device connected, slot 1 holds the favourites strip, whose APPS argument is the
        // preference key, slot 2 the compass and slot 3 the GPS speedo.
        sendStatus(a, 0, 0);
        assertEquals(AppsFragment.SELECTED_APPS, slot(a, R.id.fragmentContainerViewDashNo1).requireArguments().getString("APPS"));
        assertTrue(slot(a, R.id.fragmentContainerViewDashNo2) instanceof CompassFragment);
        assertEquals("widgetDashSpeedoGpsFragment", slot3(a));

        // Slot 3 swaps on each broadcast: BLE alone at 2 gives the BLE speedo, Bluetooth alone at
        // 2 the Bluetooth one, and both at 0 GPS again.
        sendStatus(a, 2, 0);
        assertEquals("widgetDashSpeedoBleFragment", slot3(a));
        // BLE wins over OBD2
        sendStatus(a, 2, 2);
        assertEquals("widgetDashSpeedoBleFragment", slot3(a));
        sendStatus(a, 0, 2);
        assertEquals("widgetDashSpeedoBluetoothFragment", slot3(a));
        sendStatus(a, 0, 0);
        assertEquals("widgetDashSpeedoGpsFragment", slot3(a));

        // The media controller menu item makes the fourth card visible.
        clickMenu(a, R.id.dashboardMenuMediaController);
        assertEquals(View.VISIBLE, a.findViewById(R.id.cardViewDashNo4).getVisibility());
    }

    @Test
    public void compassDialTurnsAgainstTheGpsHeadingAndShowsIt() {
        MainActivity a = SpeedoFragmentTest.launchAt(MainActivity.PAGE_DASHBOARD);
        // Two fixes, 350 then 10.4 degrees, so the dial animates from the first heading to the
        // second.
        gpsFix(350f);
        gpsFix(10.4f);

        Fragment c = slot(a, R.id.fragmentContainerViewDashNo2);
        // 10.4 degrees is shown as the whole number 10.
        assertEquals("10", SpeedoFragmentTest.text(c, R.id.txtDashCompass));
        RotateAnimation dial = (RotateAnimation) c.requireView().findViewById(R.id.imgDashCompass).getAnimation();
        // The dial turns by the negative heading, from -350 to -10.4, a swing of 339.6 degrees;
        // both ends are read from RotateAnimation's private fields.
        assertEquals(-350f, (float) ReflectionHelpers.getField(dial, "mFromDegrees"), 0.01f);
        assertEquals(-10.4f, (float) ReflectionHelpers.getField(dial, "mToDegrees"), 0.01f);
    }

    @Test
    public void widgetSlotAddsShowsKeepsAndRemovesAHomeScreenWidget() {
        ActivityController<MainActivity> c = SpeedoFragmentTest.start(MainActivity.PAGE_DASHBOARD);
        MainActivity a = c.get();
        // The first change-widget item replaces the compass in slot 2 with an empty widget slot.
        clickMenu(a, R.id.dashboardMenuChangeWidget1);
        assertEquals(View.VISIBLE, slotView(a).findViewById(R.id.txtAddWidget).getVisibility());

        // The id comes from the pick intent the app created, and the hosted view must use that
        // same id.
        int id = pick(a, provider(a, "ClockWidget")).getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        assertEquals(id, shown(a).getAppWidgetId());
        assertEquals(View.GONE, slotView(a).findViewById(R.id.txtAddWidget).getVisibility());
        // Once a widget is shown, the menu item reads as remove.
        assertEquals(a.getString(R.string.dashboardMenu_Remove_Widget), SpeedoFragmentTest.text(a.dashboardFragment, R.id.dashboardMenuChangeWidget1));
        // Destroying this activity makes the relaunch rebuild the widget from stored state alone.
        c.pause().stop().destroy();

        a = SpeedoFragmentTest.launchAt(MainActivity.PAGE_DASHBOARD);
        assertEquals(id, shown(a).getAppWidgetId());
        // With a widget shown, the item removes it: the compass returns and WIDGET_ID_1 is deleted
        // from preferences.
        clickMenu(a, R.id.dashboardMenuChangeWidget1);
        assertTrue(slot(a, R.id.fragmentContainerViewDashNo2) instanceof CompassFragment);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(a).contains("WIDGET_ID_1"));
        // Choosing the item again opens an empty widget slot with add widget visible and no hosted
        // view.
        clickMenu(a, R.id.dashboardMenuChangeWidget1);
        assertNull(shown(a));
        assertEquals(View.VISIBLE, slotView(a).findViewById(R.id.txtAddWidget).getVisibility());
    }

    @Test
    public void widgetIsShownOnlyWhenBoundAndConfigured() {
        MainActivity a = SpeedoFragmentTest.launchAt(MainActivity.PAGE_DASHBOARD);
        clickMenu(a, R.id.dashboardMenuChangeWidget1);
        // An unbound id answered with RESULT_OK is reported by the error toast instead of being
        // shown.
        pick(a, null);
        assertEquals(a.getString(R.string.WIDGET_ErrorOnAddWidget), ShadowToast.getTextOfLatestToast());

        AppWidgetProviderInfo weather = provider(a, "WeatherWidget");
        // Giving the provider a configure component means the app must start configuration before
        // showing the widget.
        weather.configure = new ComponentName(a, "WeatherSetup");
        // First the configure activity is cancelled, then a fresh pick is configured with OK;
        // nothing is shown while configuration is pending.
        for (int result : new int[]{Activity.RESULT_CANCELED, Activity.RESULT_OK}) {
            pick(a, weather);
            Intent configure = shadowOf(a).getNextStartedActivity();
            assertEquals(weather.configure, configure.getComponent());
            assertNull(shown(a));
            answer(a, configure, result);
        }
        // Only after the OK answer is the weather widget shown.
        assertEquals(weather.provider, shown(a).getAppWidgetInfo().provider);
    }
}
