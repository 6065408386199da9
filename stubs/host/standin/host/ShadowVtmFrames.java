/*
 * Stand-in for the frames of VTM's GL render thread, which never runs here: a render request of the
 * MapView becomes a frame 16 ms later on the main looper that draws nothing but ends the frame as the
 * renderer does, so the map keeps updating and its animations reach their positions. The frame clock
 * is the looper's clock, which org.oscim.map and org.oscim.renderer (instrumented, see
 * robolectric.properties) also read.
 */
package standin.host;

import android.opengl.GLSurfaceView;
import android.os.SystemClock;

import org.oscim.android.MapView;
import org.oscim.renderer.MapRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowGLSurfaceView;

@Implements(GLSurfaceView.class)
public class ShadowVtmFrames extends ShadowGLSurfaceView {
    @RealObject
    private GLSurfaceView view;

    @Implementation
    protected void requestRender() {
        if (view instanceof MapView)
            view.postDelayed(() -> {
                MapRenderer.frametime = SystemClock.uptimeMillis();
                ((MapView) view).map().beginFrame();
                ((MapView) view).map().doneFrame(false);
            }, 16);
    }
}
