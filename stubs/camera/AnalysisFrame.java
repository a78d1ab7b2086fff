/*
 * Part of the camera device stand-in (BackCamera): an analysis frame as ImageAnalysis hands it on
 * with RGBA_8888 output (one plane of RGBA pixels), made from the scene shown. CameraX converts its
 * frames to RGBA in a native library that exists only for Android, so frames are made here.
 */
package camera;

import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.Image;
import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.ImmutableImageInfo;
import androidx.camera.core.impl.TagBundle;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;

public final class AnalysisFrame implements ImageProxy {
    private final ByteBuffer rgba;
    private final int width, height;
    /**
     * The rotation is always 90 here, whatever the display's rotation; CameraX derives it from the
     * sensor orientation and the target rotation.
     */
    private final ImageInfo info = ImmutableImageInfo.create(TagBundle.emptyBundle(), System.nanoTime(), 90, new Matrix(), 0);
    private Rect crop;
    public boolean closed;

    /** The scene shown, as a width x height (landscape) frame. */
    public AnalysisFrame(int width, int height) {
        this.width = width;
        this.height = height;
        crop = new Rect(0, 0, width, height);
        BufferedImage frame = BackCamera.frame(width, height);
        rgba = ByteBuffer.allocateDirect(width * height * 4);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = frame.getRGB(x, y);
                rgba.put((byte) (c >> 16)).put((byte) (c >> 8)).put((byte) c).put((byte) 255);
            }
        }
        rgba.flip();
    }

    /**
     * Closing only sets the flag here and the pixels stay readable; a CameraX ImageProxy's close
     * hands the frame back to the camera.
     */
    @Override public void close() { closed = true; }
    @Override public Rect getCropRect() { return crop; }
    @Override public void setCropRect(Rect rect) { crop = rect; }
    @Override public int getFormat() { return PixelFormat.RGBA_8888; }
    @Override public int getHeight() { return height; }
    @Override public int getWidth() { return width; }
    @Override public ImageInfo getImageInfo() { return info; }
    @Override public Image getImage() { return null; }

    @Override
    public PlaneProxy[] getPlanes() {
        return new PlaneProxy[] {new PlaneProxy() {
            @Override public int getRowStride() { return width * 4; }
            @Override public int getPixelStride() { return 4; }
            @Override public ByteBuffer getBuffer() { return rgba; }
        }};
    }
}
