/*
 * Part of the camera device stand-in (BackCamera): ImageReader on Robolectric's native ImageReader
 * shadow, whose images of a camera stream have no data here. A JPEG reader that a still capture
 * targets gets the picture of the scene (one plane holding the JPEG bytes) and its listener is told.
 */
package camera;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;
import android.view.Surface;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Map;
import java.util.WeakHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNativeImageReader;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(value = ImageReader.class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
public class FrameReader extends ShadowNativeImageReader {

    private static final Map<Surface, ImageReader> readers = new WeakHashMap<>();
    @RealObject private ImageReader reader;
    private final ArrayDeque<Image> pictures = new ArrayDeque<>();

    @Implementation
    @Override
    protected Surface getSurface() {
        Surface s = super.getSurface();
        synchronized (readers) {
            readers.put(s, reader);
        }
        return s;
    }

    @Implementation
    protected Image acquireNextImage() {
        synchronized (pictures) {
            // Queued pictures are handed out without counting against maxImages. A device's
            // ImageReader throws IllegalStateException once that many images are acquired.
            if (!pictures.isEmpty()) return pictures.poll();
        }
        return reflector(Direct_.class, reader).acquireNextImage();
    }

    @Implementation
    protected Image acquireLatestImage() {
        synchronized (pictures) {
            Image last = null;
            while (!pictures.isEmpty()) {
                if (last != null) last.close();
                last = pictures.poll();
            }
            if (last != null) return last;
        }
        return reflector(Direct_.class, reader).acquireLatestImage();
    }

    /** A still capture's picture into the target surface, if it is a JPEG reader's. */
    static void deliver(Surface target, long time) {
        ImageReader r;
        synchronized (readers) {
            r = readers.get(target);
        }
        // Only JPEG readers get a picture; readers of other formats get no image from a capture
        // here, while a device fills every target of the request.
        if (r == null || r.getImageFormat() != ImageFormat.JPEG) return;
        FrameReader shadow = Shadow.extract(r);
        synchronized (shadow.pictures) {
            shadow.pictures.add(new Picture(BackCamera.takePicture(r.getWidth(), r.getHeight()), r.getWidth(), r.getHeight(), time));
        }
        ReflectionHelpers.callStaticMethod(ImageReader.class, "postEventFromNative",
                ClassParameter.from(Object.class, new WeakReference<>(r)));
    }

    @ForType(ImageReader.class)
    interface Direct_ {
        @Direct
        Image acquireNextImage();

        @Direct
        Image acquireLatestImage();
    }

    /** A JPEG picture: one plane with the bytes. */
    static final class Picture extends Image {
        private final ByteBuffer data;
        private final int width, height;
        private final long time;

        Picture(byte[] jpeg, int width, int height, long time) {
            this.data = ByteBuffer.wrap(jpeg);
            this.width = width;
            this.height = height;
            this.time = time;
            mIsImageValid = true;
        }

        @Override public int getFormat() { return ImageFormat.JPEG; }
        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        @Override public long getTimestamp() { return time; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public void close() { mIsImageValid = false; }

        @Override
        public Plane[] getPlanes() {
            return new Plane[] {new Plane() {
                @Override public int getRowStride() { return 0; }
                @Override public int getPixelStride() { return 0; }
                @Override public ByteBuffer getBuffer() { return data; }
            }};
        }
    }
}
