package com.garbelix.myride.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import androidx.preference.PreferenceManager;
import androidx.viewpager2.widget.ViewPager2;

import com.garbelix.myride.R;
import com.garbelix.myride.fragment.MapFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsNinePagesTheMapAndTheLastPage() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("ACTIVE_PAGE", MainActivity.PAGE_SPEEDO).commit();
        MainActivity activity = AppHost.launch(AppHost.launcherIntent()).get();

        ViewPager2 pager = activity.findViewById(R.id.ViewPager2);
        assertEquals(MainActivity.PAGE_ITEM_SIZE, pager.getAdapter().getItemCount());
        assertEquals(MainActivity.PAGE_SPEEDO, pager.getCurrentItem());
        assertSame(activity.mapFragment, activity.getSupportFragmentManager().findFragmentById(R.id.containerViewMapFragment));
        assertNotNull(activity.mapFragment.getView());
    }
}
