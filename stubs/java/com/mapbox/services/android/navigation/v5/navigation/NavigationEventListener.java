// Stand-in for the Mapbox navigation library's running-state listener.
package com.mapbox.services.android.navigation.v5.navigation;

public interface NavigationEventListener {
    void onRunning(boolean running);
}
