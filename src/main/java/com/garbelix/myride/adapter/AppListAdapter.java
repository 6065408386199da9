/*
 * Renders each AppItem as a row in an ArrayAdapter-backed list, with the row's look set by the
 * mode string passed at construction. In "INSTALLED_APPS" mode a row shows the icon, the name and
 * a selection marker driven by isSelected. In "SELECTED_APPS" mode it shows only the icon, widened
 * to 70 dp. Rows are reused through convertView, so every bind sets what it shows.
 */
package com.garbelix.myride.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbelix.myride.R;
import com.garbelix.myride.item.AppItem;

import java.util.ArrayList;

public class AppListAdapter extends ArrayAdapter<AppItem> {
    /**
     * The mode is compared with equals on every getView call, so it must be non-null.
     */
    private String filterAppsToList;

    public AppListAdapter(Context context, ArrayList<AppItem> apps, String filterAppsToList) {
        // Passes 0 as the layout resource because getView inflates and fills its own layout
        // instead of ArrayAdapter's default text binding.
        super(context, 0, apps);
        this.filterAppsToList = filterAppsToList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.adapter_app_item, parent, false);
        }

        final AppItem appItem = getItem(position);

        ImageView iconApp = convertView.findViewById(R.id.iconApp);
        ImageView iconAppSelected = convertView.findViewById(R.id.iconAppSelected);
        TextView txtAppName = convertView.findViewById(R.id.txtAppName);

        if(this.filterAppsToList.equals("INSTALLED_APPS")) {
            iconApp.setImageDrawable(appItem.getAppIcon());

            // Visibility is set both ways because a reused row may still show the marker from an
            // item bound to it earlier.
            if(appItem.isSelected())
                iconAppSelected.setVisibility(View.VISIBLE);
            else
                iconAppSelected.setVisibility(View.GONE);

            txtAppName.setText(appItem.getAppName());
        }
        else if(this.filterAppsToList.equals("SELECTED_APPS")) {
            ViewGroup.LayoutParams params = iconApp.getLayoutParams();
            // Converts 70 dp to pixels with the display density; for example, at density 2.0 this
            // gives 140 px, and the int cast drops any fraction.
            params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70, getContext().getResources().getDisplayMetrics());

            iconApp.setLayoutParams(params);

            iconApp.setImageDrawable(appItem.getAppIcon());
            iconAppSelected.setVisibility(View.GONE);
            txtAppName.setVisibility(View.GONE);
        }

        // Return the completed view to render on screen
        return convertView;
    }
}
