/*
 * Turns the package manager's launcher activities into list items that carry an icon, a label, a
 * package name, a launch intent and a selection flag that can be changed later. Both factories
 * build every item through the private constructor, which loads the icon and label and looks up
 * the launch intent right away, so each item costs several package-manager calls up front. One
 * factory walks all launcher activities and marks those whose package is in the selection list.
 * The other walks the selection list itself, so its result keeps that list's order.
 */
package com.garbelix.myride.item;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/**
 * A launchable app of the device, as shown in the apps grid and the favourites strip.
 */
public class AppItem {

    private final Drawable appIcon;
    private final String appName;
    private final String packageName;
    private final Intent appStartIntent;
    private boolean isSelected;

    private AppItem(PackageManager packageManager, ResolveInfo info, boolean isSelected) {
        appIcon = info.loadIcon(packageManager);
        appName = info.loadLabel(packageManager).toString();
        packageName = info.activityInfo.packageName;
        // The intent is fetched again for the whole package instead of being built from this
        // ResolveInfo. Per the platform API it can be null for a package with no launchable
        // activity, so callers should check it before starting it.
        appStartIntent = packageManager.getLaunchIntentForPackage(packageName);
        this.isSelected = isSelected;
    }

    /** Every app with a MAIN/LAUNCHER activity; the selected packages are marked. */
    public static ArrayList<AppItem> listOfInstalledApps(PackageManager packageManager, ArrayList<String> selectedPackages) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ArrayList<AppItem> list = new ArrayList<>();
        // contains is a linear scan, so this loop costs one scan of the selection per launcher
        // activity. A package that has two launcher activities yields two items, and both get the
        // same selection mark.
        for (ResolveInfo info : packageManager.queryIntentActivities(intent, 0))
            list.add(new AppItem(packageManager, info, selectedPackages.contains(info.activityInfo.packageName)));
        return list;
    }

    /** The selected packages that are still installed and launchable, in the given order. */
    public static ArrayList<AppItem> listOfSelectedApps(PackageManager packageManager, ArrayList<String> selectedPackages) {
        ArrayList<AppItem> list = new ArrayList<>();
        for (String packageName : selectedPackages) {
            Intent intent = packageManager.getLaunchIntentForPackage(packageName);
            // A package that was uninstalled, or that lost its launch entry, gives a null intent
            // or resolve result and is skipped without notice. The result can therefore be shorter
            // than the selection. A package name listed twice gives two items.
            ResolveInfo info = (intent != null) ? packageManager.resolveActivity(intent, 0) : null;
            if (info != null)
                list.add(new AppItem(packageManager, info, true));
        }
        return list;
    }

    public Drawable getAppIcon() {
        return appIcon;
    }

    public String getAppName() {
        return appName;
    }

    public String getPackageName() {
        return packageName;
    }

    public Intent getAppStartIntent() {
        return appStartIntent;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setIsSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }
}
