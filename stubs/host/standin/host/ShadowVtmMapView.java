/*
 * Stand-in for loading VTM's Android-only native library (vtm-jni): MapView's static init does
 * nothing, the renderer's natives are done in Java by ShadowGLMatrix. Frames are never drawn here.
 */
package standin.host;

import org.oscim.android.MapView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLSurfaceView;

@Implements(value = MapView.class, isInAndroidSdk = false)
public class ShadowVtmMapView extends ShadowGLSurfaceView {
    @Implementation
    protected static void init() {
    }
}
