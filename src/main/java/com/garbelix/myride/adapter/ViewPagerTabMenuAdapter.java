/*
 * Supplies the ViewPager2 pages of the main tab menu, creating for each position the fragment
 * named by MainActivity.tabItems at that index. The page count is fixed by
 * MainActivity.PAGE_ITEM_SIZE, so tabItems needs at least that many entries. FragmentStateAdapter
 * calls createFragment whenever a page must be built, and a name not listed yields a
 * BlankFragment.
 */
package com.garbelix.myride.adapter;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.garbelix.myride.activity.MainActivity;
import com.garbelix.myride.fragment.AppsFragment;
import com.garbelix.myride.fragment.BlankFragment;
import com.garbelix.myride.fragment.ControlPanelFragment;
import com.garbelix.myride.fragment.DashboardFragment;
import com.garbelix.myride.fragment.InfoFragment;
import com.garbelix.myride.fragment.QuitFragment;
import com.garbelix.myride.fragment.RoadbookFragment;
import com.garbelix.myride.fragment.SettingsFragment;
import com.garbelix.myride.fragment.SpeedoFragment;

public class ViewPagerTabMenuAdapter extends FragmentStateAdapter {
    private static final String TAG = "ViewPagerTabMenuAdapter";

    public ViewPagerTabMenuAdapter(FragmentActivity fragmentActivity) {
        super(fragmentActivity);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        Log.d(TAG, "createFragment: " + position);

        // For example, if tabItems[2] is "APPS", page 2 becomes an AppsFragment created with
        // "INSTALLED_APPS", the same mode string AppListAdapter checks.
        switch (MainActivity.tabItems[position]) {
            case "SPEEDO":
                // The speedo page is always created in its NORMAL mode from this menu.
                return SpeedoFragment.newInstance(SpeedoFragment.NORMAL);
            case "ROADBOOK":
                return RoadbookFragment.newInstance();
            case "INFO":
                return InfoFragment.newInstance();
            case "CONTROLPANEL":
                return ControlPanelFragment.newInstance();
            case "APPS":
                return AppsFragment.newInstance("INSTALLED_APPS");
            case "SETTINGS":
                return SettingsFragment.newInstance();
            case "QUIT":
                return QuitFragment.newInstance();
            case "DASHBOARD":
                return DashboardFragment.newInstance();
            default:
                return BlankFragment.newInstance();
        }
    }

    @Override
    public int getItemCount() {
        return MainActivity.PAGE_ITEM_SIZE;
    }
}
