/*
 * Part of the camera device stand-in (BackCamera): the display surface of a SurfaceView, which
 * Robolectric's SurfaceView shadow never creates. A holder given a fixed size (as CameraX's
 * PreviewView asks for the camera's preview stream) gets a surface of that size and tells its
 * callbacks that it was created and changed.
 */
package camera;

import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.util.LinkedHashSet;
import java.util.Set;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class PreviewSurface extends ShadowSurfaceView {

    private final Holder holder = new Holder();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    static final class Holder implements SurfaceHolder {
        private final Set<Callback> callbacks = new LinkedHashSet<>();
        private ImageReader reader;
        private int format = PixelFormat.RGBA_8888;

        @Override public void addCallback(Callback callback) { callbacks.add(callback); }
        @Override public void removeCallback(Callback callback) { callbacks.remove(callback); }
        @Override public boolean isCreating() { return false; }
        @Override public void setType(int type) { }
        @Override public void setSizeFromLayout() { }
        @Override public void setFormat(int format) { this.format = format; }
        @Override public void setKeepScreenOn(boolean screenOn) { }
        /**
         * Always null here, so nothing can be drawn on the surface; a SurfaceView's holder gives a
         * Canvas once its surface exists.
         */
        @Override public Canvas lockCanvas() { return null; }
        @Override public Canvas lockCanvas(Rect dirty) { return null; }
        @Override public void unlockCanvasAndPost(Canvas canvas) { }
        @Override public Rect getSurfaceFrame() { return reader == null ? new Rect() : new Rect(0, 0, reader.getWidth(), reader.getHeight()); }
        @Override public Surface getSurface() { return reader == null ? null : reader.getSurface(); }

        @Override
        public void setFixedSize(int width, int height) {
            boolean created = reader != null;
            // The surface always has RGBA_8888 pixels and room for two buffers, whatever format
            // setFormat was given.
            reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
            new Handler(Looper.getMainLooper()).post(() -> {
                for (Callback c : new LinkedHashSet<>(callbacks)) {
                    if (!created) c.surfaceCreated(this);
                    c.surfaceChanged(this, format, width, height);
                }
            });
        }
    }
}
