/*
 * Stand-in for loading VTM's Android-only native library (vtm-jni): MapView's static init does
 * nothing, the renderer's natives are done in Java by ShadowGLMatrix. Frames are never drawn here;
 * ShadowVtmFrames ends them.
 */
package standin.host;

import org.oscim.android.MapView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = MapView.class, isInAndroidSdk = false)
public class ShadowVtmMapView extends ShadowVtmFrames {
    @Implementation
    protected static void init() {
    }
}
