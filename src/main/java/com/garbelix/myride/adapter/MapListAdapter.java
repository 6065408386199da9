/*
 * Shows a RecyclerView list of maps, each row with a flag, country, size, a download switch,
 * download progress and a language button whose visibility follows the item's status. User actions
 * do not change the list here. A language picker dialog and a download or delete confirmation
 * dialog report back through MapAdapterListener with the row's position, and any data change is
 * left to the listener. The list passed to the constructor is read directly by onBindViewHolder
 * and getItemCount.
 */
package com.garbelix.myride.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.garbelix.myride.R;
import com.garbelix.myride.activity.MainActivity;
import com.garbelix.myride.item.MapItem;

import java.util.List;

public class MapListAdapter extends RecyclerView.Adapter<MapListAdapter.MapViewHolder> {
    /**
     * Values passed as the state argument of onChangeMapItemSwitch: DOWNLOAD_MAP when the user
     * confirms switching a row on, DELETE_MAP when confirming switching it off.
     */
    public static final int DOWNLOAD_MAP = 0;
    public static final int DELETE_MAP = 1;
    /**
     * Used for the inflater and string lookups inside the click handlers. The dialogs themselves
     * take the clicked view's context for theming.
     */
    private Context context;
    private final MapAdapterListener mapAdapterListener;

    public MapListAdapter(List<MapItem> maps, MapAdapterListener mapAdapterListener, Context context) {
        this.maps = maps;
        this.mapAdapterListener = mapAdapterListener;
        this.context = context;
    }

    static class MapViewHolder extends RecyclerView.ViewHolder {
        private final TextView txtMapName;
        private final TextView txtMapSize;
        private final ImageView imgMapFlag;
        private final Button btnMapLanguage;
        private final ProgressBar progressBarMapDownload;
        private final TextView txtProgressMapDownload;
        private final SwitchCompat switchMapDownload;

        MapViewHolder(View itemView) {
            super(itemView);
            txtMapName = itemView.findViewById(R.id.txtMapName);
            txtMapSize = itemView.findViewById(R.id.txtMapSize);
            imgMapFlag = itemView.findViewById(R.id.imgMapFlag);
            btnMapLanguage = itemView.findViewById(R.id.btnMapLanguage);
            progressBarMapDownload = itemView.findViewById(R.id.progressBarMapDownload);
            txtProgressMapDownload = itemView.findViewById(R.id.txtProgressMapDownload);
            switchMapDownload = itemView.findViewById(R.id.switchMapDownload);
        }

        void bind(Resources res, MapItem map) {
            // Finds the flag drawable by name at run time. getIdentifier returns 0 when no
            // drawable with that name exists in the package.
            int resourceId = res.getIdentifier(map.flag, "drawable", MainActivity.PACKAGE_NAME);
            imgMapFlag.setImageResource(resourceId);

            txtMapName.setText(map.country);
            txtMapSize.setText(map.size);

            // Progress and its percent text are set for every status, but only status 1 makes them
            // visible.
            progressBarMapDownload.setProgress(map.progress);
            txtProgressMapDownload.setText(map.progress + "%");

            // Status 0 shows the switch off and nothing else. Status 1 shows it on with the
            // progress bar and percentage. Status 2 shows it on with the language button. Any
            // other value changes neither the switch nor the visibilities.
            switch (map.status){
                case 0:
                    switchMapDownload.setChecked(false);
                    btnMapLanguage.setVisibility(View.GONE);
                    progressBarMapDownload.setVisibility(View.GONE);
                    txtProgressMapDownload.setVisibility(View.GONE);
                    break;

                case 1:
                    if(!switchMapDownload.isChecked())
                        switchMapDownload.setChecked(true);

                    btnMapLanguage.setVisibility(View.GONE);
                    progressBarMapDownload.setVisibility(View.VISIBLE);
                    txtProgressMapDownload.setVisibility(View.VISIBLE);
                    break;

                case 2:
                    switchMapDownload.setChecked(true);

                    btnMapLanguage.setVisibility(View.VISIBLE);
                    progressBarMapDownload.setVisibility(View.GONE);
                    txtProgressMapDownload.setVisibility(View.GONE);
                    break;
            }
        }
    }

    /**
     * Keeps the caller's list object itself, so changes the owner makes to it show once the
     * adapter is notified.
     */
    private final List<MapItem> maps;

    @NonNull
    @Override
    public MapViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
                                            int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.adapter_map_manager_item, parent, false);
        return new MapViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MapViewHolder holder,
                                 int position) {
        Resources res = holder.itemView.getContext().getResources();
        holder.bind(res, maps.get(position));

        holder.itemView.setOnClickListener(v -> {

        });

        holder.btnMapLanguage.setOnClickListener(v -> {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            @SuppressLint("InflateParams") View dialogView = inflater.inflate(R.layout.dialog_map_manager_languages, null);

            final NumberPicker picker = dialogView.findViewById(R.id.pickerMapLanguages);
            // Picker values 0 to length-1 map one to one onto MapLanguages entries, so the
            // language reported is an index into that array. For example, with four languages the
            // picker spans 0 to 3.
            picker.setMaxValue(MapItem.MapLanguages.length - 1);
            picker.setMinValue(0);
            picker.setValue(0);
            picker.setDisplayedValues(MapItem.MapLanguages);

            final AlertDialog dialog = new MaterialAlertDialogBuilder(v.getContext(), R.style.AlertDialog).create();
            dialog.setView(dialogView);

            // The position is read when SET is pressed, not when the row was bound, so it follows
            // the row if items moved in the meantime.
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.button_SET), (di, which) ->
                    mapAdapterListener.onClickMapItemLanguage(holder.getAbsoluteAdapterPosition(),picker.getValue()));

            // Cancel only closes the dialog; no listener callback is made.
            dialog.setButton(AlertDialog.BUTTON_NEUTRAL, context.getString(R.string.button_CANCEL), (di, which) -> {
                dialog.cancel();
            });

            dialog.show();
        });

        // The switch has already toggled when this runs, so isChecked is the state the user asked
        // for. The cancel listener puts the switch back to its previous state, for each cancel
        // button, back and a tap outside the dialog.
        holder.switchMapDownload.setOnClickListener(v -> {
            final AlertDialog dialog = new MaterialAlertDialogBuilder(v.getContext(), R.style.AlertDialog).create();

            if(holder.switchMapDownload.isChecked()) {
                dialog.setMessage(context.getString(R.string.Dialog_message_DownloadMap));

                dialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.button_DOWNLOAD), (di, which) -> {
                    // Confirming reports DOWNLOAD_MAP for the row's current position and leaves
                    // the switch on, as the user toggled it.
                    mapAdapterListener.onChangeMapItemSwitch(holder.getAbsoluteAdapterPosition(), DOWNLOAD_MAP);
                    holder.switchMapDownload.setChecked(true);
                });

                dialog.setButton(AlertDialog.BUTTON_NEUTRAL, context.getString(R.string.button_CANCEL), (di, which) -> dialog.cancel());
                dialog.setOnCancelListener(di -> holder.switchMapDownload.setChecked(false));
            }
            else{
                dialog.setMessage(context.getString(R.string.Dialog_message_DeleteMap));

                dialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.button_DELETE), (di, which) -> {
                    // Confirming reports DELETE_MAP and leaves the switch off. Only the cancel
                    // path restores the earlier state.
                    mapAdapterListener.onChangeMapItemSwitch(holder.getAbsoluteAdapterPosition(), DELETE_MAP);
                    holder.switchMapDownload.setChecked(false);
                });

                dialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.button_CANCEL), (di, which) -> dialog.cancel());
                dialog.setOnCancelListener(di -> holder.switchMapDownload.setChecked(true));
            }

            dialog.show();
        });
    }

    @Override
    public int getItemCount() {
        return maps.size();
    }

    /**
     * Positions are absolute adapter positions, language is an index into MapLanguages, and state
     * is DOWNLOAD_MAP or DELETE_MAP.
     */
    public interface MapAdapterListener {
        void onClickMapItemLanguage(int position, int language);
        void onChangeMapItemSwitch(int position, int state);
    }
}
