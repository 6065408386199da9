/*
 * Robolectric tests of the info page. Each test sets the device manufacturer and model through
 * ShadowBuild, stores the info page as the active page and launches MainActivity. It then checks
 * the page's texts, the device logo and, for an uncertified device, that each link opens the
 * browser. A second test checks the status and logo shown for a certified model.
 */
package com.garbelix.myride.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.garbelix.myride.R;
import com.garbelix.myride.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import standin.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class InfoFragmentTest {

    /**
     * Set by start; the tests use it to resolve strings and read started intents.
     */
    private MainActivity activity;

    private View start() {
        // Stores the info page as ACTIVE_PAGE before launch, so the activity opens on it;
        // ShadowBuild values must be set before this call.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("ACTIVE_PAGE", MainActivity.PAGE_INFO).commit();
        activity = AppHost.launch(AppHost.launcherIntent()).get();
        return activity.infoFragment.requireView();
    }

    private static String text(View page, int id) {
        // The view at id must be a TextView, or the cast throws ClassCastException.
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void infoPageShowsAppAndDeviceAndItsLinksOpenTheBrowser() {
        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setModel("Tab 10");
        View page = start();

        assertEquals(activity.getString(R.string.Info_AppName), text(page, R.id.txtInfo_AppName));
        // The version label is followed by a space and the version name, expected to be 1.0 here.
        assertEquals(activity.getString(R.string.Info_AppVersion) + " 1.0", text(page, R.id.txtInfo_AppVersion));
        // Manufacturer and model are joined with one space.
        assertEquals("Acme Tab 10", text(page, R.id.txtInfo_DeviceModel));
        assertEquals(activity.getString(R.string.Info_DeviceRecommended), text(page, R.id.txtInfo_DeviceCertified));
        // An uncertified device hides the logo entirely.
        assertEquals(View.GONE, page.findViewById(R.id.imgInfo_DeviceLogo).getVisibility());

        // Each link must open an https URL with ACTION_VIEW; the looper is idled before reading,
        // in case the click posts the launch.
        for (int link : new int[]{R.id.imgInfo_link_Website, R.id.imgInfo_link_Instagram, R.id.imgInfo_link_Youtube, R.id.imgInfo_link_UserGuide}) {
            page.findViewById(link).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent browser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals("https", browser.getData().getScheme());
        }
    }

    @Test
    public void aCertifiedTabletShowsItsStatusAndLogo() {
        ShadowBuild.setManufacturer("TRIPLTEK");
        ShadowBuild.setModel("TRIPLTEK T93");
        View page = start();
        // The certified model shows the certified status and a visible logo.
        assertEquals(activity.getString(R.string.Info_DeviceCertified), text(page, R.id.txtInfo_DeviceCertified));
        assertEquals(View.VISIBLE, page.findViewById(R.id.imgInfo_DeviceLogo).getVisibility());
    }
}
