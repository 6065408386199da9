/*
 * Lists MapFragment GPX entries as RecyclerView rows, with each row's layout chosen by the entry's
 * one-letter type. Type "F" rows show only the name on a light grey background. Type "P" rows show
 * the name with the rounded size in parentheses, plus a visibility switch. Types "R" and "T" show
 * the name, the size as a distance in the user's units, a colour swatch from the track, and the
 * switch. Taps on the swatch and the switch go to NavGpxItemListener with the row's current
 * position; the adapter itself never changes the entries.
 */
package com.garbelix.myride.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.garbelix.myride.R;
import com.garbelix.myride.activity.MainActivity;
import com.garbelix.myride.fragment.MapFragment;

import java.util.List;
import java.util.Locale;

public class NavGpxItemListAdapter extends RecyclerView.Adapter<NavGpxItemListAdapter.NavGpxItemListViewHolder> {
    /**
     * Context passed into bind for colour resources and unit strings.
     */
    private Context context;
    private final NavGpxItemListener navGpxItemListener;

    public NavGpxItemListAdapter(List<MapFragment.GpxItem> gpxItemList, Context context, NavGpxItemListener navGpxItemListener) {
        this.context = context;
        this.gpxItemList = gpxItemList;
        this.navGpxItemListener = navGpxItemListener;
    }

    static class NavGpxItemListViewHolder extends RecyclerView.ViewHolder {
        private ConstraintLayout layoutNavGpxItem;
        private TextView txtNavGpxItemName;
        private TextView txtNavGpxItemSize;
        private View viewNavGpxItemColor;
        private SwitchCompat switchNavGpxItemVisible;

        NavGpxItemListViewHolder(View itemView) {
            super(itemView);
            layoutNavGpxItem = itemView.findViewById(R.id.layoutNavGpxItem);
            txtNavGpxItemName = itemView.findViewById(R.id.txtNavGpxItemName);
            txtNavGpxItemSize = itemView.findViewById(R.id.txtNavGpxItemSize);
            viewNavGpxItemColor = itemView.findViewById(R.id.viewNavGpxItemColor);
            switchNavGpxItemVisible = itemView.findViewById(R.id.switchNavGpxItemVisible);
        }

        void bind(Context context, MapFragment.GpxItem gpxItem) {
            // Each case sets the visibility of all three optional views and the background.
            // Holders are reused across types, so a row moving from "R" to "F" would otherwise
            // keep the swatch and switch.
            switch (gpxItem.type) {
                case "F":
                    txtNavGpxItemSize.setVisibility(View.GONE);
                    viewNavGpxItemColor.setVisibility(View.GONE);
                    switchNavGpxItemVisible.setVisibility(View.GONE);
                    layoutNavGpxItem.setBackgroundColor(context.getColor(R.color.color_Nav_Track_LIGHT_GREY));

                    txtNavGpxItemName.setText(gpxItem.name);
                    break;

                case "P":
                    txtNavGpxItemSize.setVisibility(View.GONE);
                    viewNavGpxItemColor.setVisibility(View.GONE);
                    switchNavGpxItemVisible.setVisibility(View.VISIBLE);
                    layoutNavGpxItem.setBackgroundColor(Color.TRANSPARENT);

                    // Math.round gives a long, which %d accepts; for example, size 12.6 shows as
                    // "name (13)". Locale.ENGLISH keeps the digits the same on every device
                    // locale.
                    txtNavGpxItemName.setText(String.format(Locale.ENGLISH, "%s (%d)", gpxItem.name, Math.round(gpxItem.size)));
                    switchNavGpxItemVisible.setChecked(gpxItem.visible);
                    break;

                case "R":
                case "T":
                    txtNavGpxItemSize.setVisibility(View.VISIBLE);
                    viewNavGpxItemColor.setVisibility(View.VISIBLE);
                    switchNavGpxItemVisible.setVisibility(View.VISIBLE);
                    layoutNavGpxItem.setBackgroundColor(Color.TRANSPARENT);

                    txtNavGpxItemName.setText(gpxItem.name);

                    // Unit 0 shows the size as kilometres. Unit 1 converts it to miles with
                    // 0.621371, so 100 km shows as 62 followed by the miles label. Other unit
                    // values leave the text as it was last set.
                    if(MainActivity.deviceData.unitsDistance == 0)
                        txtNavGpxItemSize.setText(String.format(Locale.ENGLISH, "%d %s", Math.round(gpxItem.size), context.getString(R.string.Distance_KM)));
                    else if(MainActivity.deviceData.unitsDistance == 1)
                        txtNavGpxItemSize.setText(String.format(Locale.ENGLISH, "%d %s", Math.round(gpxItem.size * 0.621371f), context.getString(R.string.Distance_MI)));

                    // The swatch colour comes from the entry's track, which is given the magenta
                    // colour resource as its argument.
                    viewNavGpxItemColor.setBackgroundColor(gpxItem.track.getColor(context.getColor(R.color.color_Nav_Track_MAGENTA)));

                    switchNavGpxItemVisible.setChecked(gpxItem.visible);
                    break;

                default:
                    break;
            }
        }
    }

    @NonNull
    @Override
    public NavGpxItemListViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.adapter_nav_gpx_item, parent, false);
        return new NavGpxItemListViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull NavGpxItemListViewHolder holder, int position) {
        Resources res = holder.itemView.getContext().getResources();
        // Binds with the adapter's stored context, not the row view's resources.
        holder.bind(context, gpxItemList.get(position));

        holder.itemView.setOnClickListener(v -> {

        });

        holder.viewNavGpxItemColor.setOnClickListener(v -> {
            // The position is read at tap time, so it stays correct after items move.
            navGpxItemListener.onClickNavGpxItemColor(holder.getAbsoluteAdapterPosition());
        });

        holder.switchNavGpxItemVisible.setOnClickListener(v -> {
            // The switch has already toggled when the click arrives, so isChecked is the new state
            // the user asked for. The switch is not reverted here.
            navGpxItemListener.onChangeNavGpxItemVisible(holder.getAbsoluteAdapterPosition(), holder.switchNavGpxItemVisible.isChecked());
        });
    }

    @Override
    public int getItemCount() {
        return gpxItemList.size();
    }

    public interface NavGpxItemListener {
        void onClickNavGpxItemColor(int position);
        void onChangeNavGpxItemVisible(int position, boolean visible);
    }

    /**
     * The caller's list is kept as is, and positions and count come straight from it.
     */
    private List<MapFragment.GpxItem> gpxItemList;
}
