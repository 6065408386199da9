package com.garbelix.myride.fragment;

import android.app.Activity;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.garbelix.myride.R;

import es.dmoral.toasty.Toasty;

/**
 * Hosts one home-screen app widget in a dashboard slot. The widget id is kept per slot, so the
 * widget comes back after a restart.
 */
public class WidgetFragment extends Fragment {

    private static final String TAG = "WidgetFragment";
    private static final String ARG_SLOT = "SLOT";

    // PREFERENCES (one key per slot: WIDGET_ID_1, WIDGET_ID_2; -1: no widget)
    private static final String WIDGET_ID = "WIDGET_ID_";
    private static final int NO_WIDGET = -1;

    /**
     * Each slot has its own host id, so both slots can listen for widget updates at once.
     */
    private static final int APPWIDGET_HOST_ID = 1000;

    private static SharedPreferences prefs;
    private Context context;
    private int slot;
    private AppWidgetManager appWidgetManager;
    private AppWidgetHost appWidgetHost;
    private int pendingAppWidgetId = NO_WIDGET;
    private ActivityResultLauncher<Intent> pickWidgetLauncher;
    private ActivityResultLauncher<Intent> configureWidgetLauncher;

    // UI Layout
    private FrameLayout widgetFrameLayout = null;
    private TextView txtAddWidget = null;
    private AppWidgetHostView appWidgetHostView = null;

    public static WidgetFragment newInstance(int slot) {
        WidgetFragment fragment = new WidgetFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SLOT, slot);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        appWidgetManager = AppWidgetManager.getInstance(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        slot = requireArguments().getInt(ARG_SLOT);
        appWidgetHost = new AppWidgetHost(context.getApplicationContext(), APPWIDGET_HOST_ID + slot);

        // DashboardFragment re-adds the same instance, so the launchers are registered on every
        // create rather than once in the constructor.
        pickWidgetLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onWidgetPicked);
        configureWidgetLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == Activity.RESULT_OK) {
                setWidget(pendingAppWidgetId);
            } else {
                appWidgetHost.deleteAppWidgetId(pendingAppWidgetId);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_widget, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG, "onViewCreated....slot " + slot);

        widgetFrameLayout = view.findViewById(R.id.WidgetFrameLayout);
        txtAddWidget = view.findViewById(R.id.txtAddWidget);
        appWidgetHostView = null;
        txtAddWidget.setOnClickListener(v -> pickWidget());
        updateUIwithWidget();
    }

    @Override
    public void onStart() {
        super.onStart();
        appWidgetHost.startListening();
    }

    @Override
    public void onStop() {
        super.onStop();
        appWidgetHost.stopListening();
    }

    /**
     * Deletes the slot's widget and frees its id. DashboardFragment calls this before it puts
     * its own page back into the slot.
     */
    public void removeWidget() {
        Log.d(TAG, "removeWidget....slot " + slot);
        int appWidgetId = prefs.getInt(WIDGET_ID + slot, NO_WIDGET);
        if (appWidgetId != NO_WIDGET) {
            appWidgetHost.deleteAppWidgetId(appWidgetId);
            prefs.edit().remove(WIDGET_ID + slot).apply();
        }
    }

    private void pickWidget() {
        pendingAppWidgetId = appWidgetHost.allocateAppWidgetId();
        Intent pickIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_PICK);
        pickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, pendingAppWidgetId);
        pickWidgetLauncher.launch(pickIntent);
    }

    /**
     * The system picker binds the chosen widget to the id it was given. A widget with a
     * configuration activity is configured before it is shown.
     */
    private void onWidgetPicked(ActivityResult result) {
        if (result.getResultCode() != Activity.RESULT_OK) {
            appWidgetHost.deleteAppWidgetId(pendingAppWidgetId);
            return;
        }
        AppWidgetProviderInfo info = appWidgetManager.getAppWidgetInfo(pendingAppWidgetId);
        if (info != null && info.configure != null) {
            Intent configureIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
            configureIntent.setComponent(info.configure);
            configureIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, pendingAppWidgetId);
            configureWidgetLauncher.launch(configureIntent);
        } else {
            setWidget(pendingAppWidgetId);
        }
    }

    private void setWidget(int appWidgetId) {
        if (appWidgetManager.getAppWidgetInfo(appWidgetId) == null) {
            // Nothing was bound to the id
            appWidgetHost.deleteAppWidgetId(appWidgetId);
            Toasty.error(context, R.string.WIDGET_ErrorOnAddWidget, Toast.LENGTH_LONG).show();
            return;
        }
        prefs.edit().putInt(WIDGET_ID + slot, appWidgetId).apply();
        updateUIwithWidget();
    }

    private void updateUIwithWidget() {
        int appWidgetId = prefs.getInt(WIDGET_ID + slot, NO_WIDGET);
        AppWidgetProviderInfo info = appWidgetManager.getAppWidgetInfo(appWidgetId);
        if (appWidgetHostView != null) {
            widgetFrameLayout.removeView(appWidgetHostView);
            appWidgetHostView = null;
        }
        if (info != null) {
            appWidgetHostView = appWidgetHost.createView(context.getApplicationContext(), appWidgetId, info);
            widgetFrameLayout.addView(appWidgetHostView);
        }
        // "Tap to add" shows only while the slot is empty
        txtAddWidget.setVisibility(appWidgetHostView == null ? View.VISIBLE : View.GONE);
    }
}
