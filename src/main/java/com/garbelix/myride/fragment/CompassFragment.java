package com.garbelix.myride.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garbelix.myride.R;
import com.garbelix.myride.activity.MainActivity;

import java.util.Locale;

/**
 * Shows the heading carried by location broadcasts as a rotating dial and a whole-degree text.
 */
public class CompassFragment extends Fragment {

    private static final String TAG = CompassFragment.class.getSimpleName();

    // Instance of MainActivity
    private MainActivity mainActivity;
    private Context context;

    // GUI
    private ImageView imgDashCompass = null;
    private TextView  txtDashCompass = null;

    public CompassFragment() {}

    public static CompassFragment newInstance() {
        return new CompassFragment();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        this.context     = context;
        this.mainActivity = (MainActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The last two arguments ensure LayoutParams are inflated properly.
        View view = inflater.inflate(R.layout.fragment_compass, container, false);

        // Referencing UI elements
        imgDashCompass = view.findViewById(R.id.imgDashCompass);
        txtDashCompass = view.findViewById(R.id.txtDashCompass);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is registered only while the fragment is resumed, and onPause unregisters
        // it, so updates stop while it is not in front.
        Log.d(TAG, "onResume....");

        // Register my receiver for callbacks
        LocalBroadcastManager.getInstance(mainActivity).registerReceiver(LocationServiceReceiver, LocationServiceIntentFilter());
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause....");

        // Stop receiving location data
        LocalBroadcastManager.getInstance(mainActivity).unregisterReceiver(LocationServiceReceiver);
    }

    /* ------------------------------------------------------------------------------------------ *
     * method      LocationServiceIntentFilter
     * @param      none
     * @returns    IntentFilter
     * brief       Creates an IntentFilter instance from string broadcast
     * ------------------------------------------------------------------------------------------ */
    private static IntentFilter LocationServiceIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        // This action string must match the sender's action and the check in onReceive.
        intentFilter.addAction("com.garbelix.myride.ACTION_LOCATION_DATA");

        return intentFilter;
    }

    // Here we handle the process of receiving information from the Service
    private final BroadcastReceiver LocationServiceReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Here we receive the information from the service via the Intent.
            // Based on the information received we will trigger different methods
            final String action = intent.getAction();

            if ("com.garbelix.myride.ACTION_LOCATION_DATA".equals(action)) {
                // A missing extra defaults to 0, so a broadcast without a heading turns the dial
                // to 0.
                final float COMPASS_HEADING = intent.getFloatExtra("INTENT_LOCATION_COMPASS_HEADING", 0);
                final float COMPASS_OLD_HEADING = intent.getFloatExtra("INTENT_LOCATION_COMPASS_OLD_HEADING", 0);

                // Updating UI with location data
                mainActivity.runOnUiThread(() -> updateUIwithCompass(COMPASS_HEADING, COMPASS_OLD_HEADING));
            }
        }
    };

    /* ------------------------------------------------------------------------------------------ *
     * method      updateUIwithCompass
     * @param      float, float
     * @returns    void
     * brief       Set image rotation to heading angle and set corresponding heading text
     * ------------------------------------------------------------------------------------------ */
    private void updateUIwithCompass(float heading, float oldHeading) {
        // Angles are negated so the image turns against the heading. With heading 90 the image
        // ends at -90, a quarter turn counter-clockwise, and pivots about its own centre (0.5,
        // 0.5). The animation runs from the old angle to the new one: 350 to 10 goes from -350 to
        // -10, a 340° sweep.
        RotateAnimation compassAnimation = new RotateAnimation(
                -oldHeading,
                -heading,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
        );
        compassAnimation.setDuration(500);
        // fillAfter keeps the final rotation after the 500 ms animation. Without it the image
        // would jump back to 0°.
        compassAnimation.setFillAfter(true);
        imgDashCompass.startAnimation(compassAnimation);
        // Locale.ENGLISH keeps ASCII digits, and %.0f rounds the value, so 359.6 is shown as
        // "360".
        txtDashCompass.setText(
                String.format(Locale.ENGLISH,"%.0f", heading)
        );
    }

}
