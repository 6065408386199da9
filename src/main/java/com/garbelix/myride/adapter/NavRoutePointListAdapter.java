/*
 * Displays the markers of an oscim ItemizedLayer as a list of route points. Each row gets an icon
 * chosen by the marker's title and uses the marker's description as its text. The adapter keeps
 * only the layer reference and reads its items on every bind and count, so the list follows the
 * layer's current contents after a notify call.
 */
package com.garbelix.myride.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.garbelix.myride.R;

import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerInterface;
import org.oscim.layers.marker.MarkerItem;

public class NavRoutePointListAdapter extends RecyclerView.Adapter<NavRoutePointListAdapter.NavRoutePointListViewHolder> {
    private static final String TAG = "NavRoutePointListAdapter";
    private Context context;

    public NavRoutePointListAdapter(ItemizedLayer pointMarkers, Context context) {
        this.pointMarkers = pointMarkers;
        this.context = context;
    }

    static class NavRoutePointListViewHolder extends RecyclerView.ViewHolder {
        private final ImageView imgNavRoutePoint;
        private final TextView txtNavRoutePoint;

        NavRoutePointListViewHolder(View itemView) {
            super(itemView);
            imgNavRoutePoint = itemView.findViewById(R.id.imgNavRoutePointType);
            txtNavRoutePoint = itemView.findViewById(R.id.txtNavRoutePoint);
        }

        void bind(Resources res, MarkerInterface markerInterface) {
            // Assumes every item in the layer is a MarkerItem; any other MarkerInterface type
            // throws ClassCastException here.
            MarkerItem markerItem = (MarkerItem) markerInterface;

            // Only the titles "Destination" and "Viapoint" set an icon. equals is called on
            // getTitle, so every marker needs a non-null title.
            if(markerItem.getTitle().equals("Destination"))
                imgNavRoutePoint.setImageResource(R.drawable.ic_nav_route_point_destination);
            else if(markerItem.getTitle().equals("Viapoint"))
                imgNavRoutePoint.setImageResource(R.drawable.ic_nav_route_point_waypoint);

            txtNavRoutePoint.setText(markerItem.description);
        }
    }

    @NonNull
    @Override
    public NavRoutePointListViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.adapter_nav_route_point_item, parent, false);
        return new NavRoutePointListViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull NavRoutePointListViewHolder holder, int position) {
        Resources res = holder.itemView.getContext().getResources();
        // The row position indexes the layer's item list directly, so rows keep the markers' order
        // in the layer.
        holder.bind(res, (MarkerInterface) pointMarkers.getItemList().get(position));

        holder.itemView.setOnClickListener(v -> {

        });
    }

    @Override
    public int getItemCount() {
        // The count comes from the layer, which must match the length of getItemList for the
        // indexing in onBindViewHolder to stay in range.
        return pointMarkers.size();
    }

    private final ItemizedLayer pointMarkers;
}
