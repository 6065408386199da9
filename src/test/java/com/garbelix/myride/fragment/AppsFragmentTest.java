/*
 * Robolectric tests of the apps page and the favourites strip. Before each test, a music app with
 * a launcher activity is registered in the shadow package manager. Each test then opens
 * MainActivity on a page and waits for the app grid to be filled from a worker thread. It drives
 * taps and long presses on the grid or the logo. Launches are read from the shadow activity's
 * started-intent queue, and favourites from the string stored under AppsFragment.SELECTED_APPS in
 * the default shared preferences.
 */
package com.garbelix.myride.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.garbelix.myride.R;
import com.garbelix.myride.activity.MainActivity;
import com.garbelix.myride.item.AppItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AppsFragmentTest {

    /**
     * Package name of the app registered before each test; grid positions are found by matching
     * this name, never assumed.
     */
    private static final String MUSIC = "com.example.music";

    @Before
    public void installMusicApp() throws Exception {
        // Runs before every test, so the launcher query always includes one known app; the
        // activity is added first and the intent filter is then attached to that registered
        // component.
        ComponentName player = new ComponentName(MUSIC, MUSIC + ".Player");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        // The MAIN action with the LAUNCHER category makes the activity show up in a launcher-apps
        // query and gives getLaunchIntentForPackage a target.
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(player);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(player, launcher);
    }

    /** Waits for the list loaded on a worker thread; returns the music app's position. */
    private static int musicIn(GridView grid) throws InterruptedException {
        // Polls up to 500 times, 10 ms apart (about 5 s). The sleep lets the worker thread run,
        // and idling the main looper applies the adapter it posts; if the adapter is still null
        // afterwards, the next loop throws a NullPointerException.
        for (int i = 0; i < 500 && grid.getAdapter() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Linear search by package name; returns -1 when the music app is absent, which callers
        // assert against.
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            if (((AppItem) grid.getAdapter().getItem(i)).getPackageName().equals(MUSIC)) return i;
        return -1;
    }

    /**
     * Clicks the item at position with no view and with position as the id, then returns the next
     * started intent, or null if the click started nothing.
     */
    private static Intent tap(MainActivity a, GridView grid, int position) {
        grid.performItemClick(null, position, position);
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * Null until any favourites have been written.
     */
    private static String favourites(MainActivity a) {
        return PreferenceManager.getDefaultSharedPreferences(a).getString(AppsFragment.SELECTED_APPS, null);
    }

    @Test
    public void appsPageListsInstalledAppsLaunchesOneAndChoosesFavourites() throws Exception {
        MainActivity a = SpeedoFragmentTest.launchAt(MainActivity.PAGE_APPS);
        GridView grid = a.appsFragment.requireView().findViewById(R.id.gridViewApps);
        int music = musicIn(grid);
        assertTrue(music >= 0);

        // A tap must start the same component as the package manager's launch intent for the app.
        assertEquals(a.getPackageManager().getLaunchIntentForPackage(MUSIC).getComponent(), tap(a, grid, music).getComponent());

        // A long press toggles the favourite: the first one stores ["com.example.music"] and marks
        // the cell, and the second on the same position empties the list back to [].
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, music, music);
        assertEquals("[\"" + MUSIC + "\"]", favourites(a));
        // getView is called afresh with no convertView, so the cell reflects the current
        // selection.
        assertEquals(View.VISIBLE, grid.getAdapter().getView(music, null, grid).findViewById(R.id.iconAppSelected).getVisibility());
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, music, music);
        assertEquals("[]", favourites(a));
    }

    @Test
    public void favouritesStripAsksForSplitScreenOnEveryLaunch() throws Exception {
        // Favourites are seeded before launch, so the dashboard's first slot builds its strip from
        // this one-entry list and the app sits at position 0.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(AppsFragment.SELECTED_APPS, "[\"" + MUSIC + "\"]").commit();
        MainActivity a = SpeedoFragmentTest.launchAt(MainActivity.PAGE_DASHBOARD);
        GridView strip = DashboardFragmentTest.slot(a, R.id.fragmentContainerViewDashNo1).requireView().findViewById(R.id.gridViewApps);
        assertEquals(0, musicIn(strip));

        // The same tap is answered once with yes and once with no, because the dialog must appear
        // on every launch.
        for (int answer : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            // The tap alone only opens the dialog; nothing is started until it is answered.
            assertNull(tap(a, strip, 0));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(answer).performClick();
            // Runs any launch posted by the button handler before the started intent is read.
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(a).getNextStartedActivity();
            assertEquals(MUSIC, started.getComponent().getPackageName());
            // Yes must launch with FLAG_ACTIVITY_LAUNCH_ADJACENT, and no must launch without it.
            assertEquals(answer == DialogInterface.BUTTON_POSITIVE,
                    (started.getFlags() & Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT) != 0);
        }
    }

    @Test
    public void customLogoIsShownAndALongPressRemovesItOrPicksOne() throws Exception {
        MainActivity a = SpeedoFragmentTest.launchAt(MainActivity.PAGE_APPS);
        // Puts a bundled drawable into the logo folder as logo.png, so a custom logo file exists;
        // Files.copy throws if that file is already there.
        Files.copy(a.getResources().openRawResource(R.drawable.anim_rpm_000), new File(MainActivity.folderLogo, "logo.png").toPath());
        // Switches to the dashboard and back, idling after each click, so the apps page is shown
        // again after the file exists.
        a.findViewById(R.id.fabMenu_Dashboard).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        a.findViewById(R.id.fabMenu_Apps).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ImageView logo = a.appsFragment.requireView().findViewById(R.id.imageLogoFragmentApps);
        // The shown drawable is not the default logo resource, so it came from the file.
        assertNotEquals(R.drawable.logo_garbelix, shadowOf(logo.getDrawable()).getCreatedFromResId());

        // With a custom logo present, a long press deletes the file and falls back to the default
        // resource.
        logo.performLongClick();
        assertEquals(0, MainActivity.folderLogo.list().length);
        assertEquals(R.drawable.logo_garbelix, shadowOf(logo.getDrawable()).getCreatedFromResId());
        // With no custom logo left, a long press starts an activity instead.
        logo.performLongClick();
        assertNotNull(shadowOf(a).getNextStartedActivity());
    }
}
