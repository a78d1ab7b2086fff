/*
 * Stand-in for the camera device (a phone's back camera) under Robolectric, on Robolectric's camera2
 * shadows: CameraX (the real library) finds it through CameraManager. It shows image files: each
 * still capture takes the picture shown (then the next one is shown), as a JPEG of the capture
 * stream's size; the analysis frames (RGBA) are made from it for ScanFragment.analyzeImage.
 * The sensor is landscape, turned a quarter (SENSOR_ORIENTATION 90) against the portrait screen.
 */
package camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.util.Size;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

public final class BackCamera {

    /** HAL format of JPEG streams */
    private static final int BLOB = 0x21;
    private static final Size[] SIZES = {new Size(4000, 3000), new Size(3264, 2448), new Size(1440, 1080),
            new Size(640, 480), new Size(320, 240)};

    private static final List<BufferedImage> scenes = new ArrayList<>();
    private static int shown;
    /** Still captures taken. */
    public static int captures;
    /** Still captures fail. */
    public static volatile boolean failing;

    private BackCamera() {
    }

    /** Adds the back camera "0" (with or without a flash unit) showing the given image files. */
    public static void install(boolean flash, List<File> images) throws IOException {
        scenes.clear();
        for (File f : images) scenes.add(ImageIO.read(f));
        shown = 0;
        captures = 0;
        failing = false;
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        for (Size s : SIZES) {
            map.addOutputSize(BLOB, s);
            map.addOutputSize(ImageFormat.YUV_420_888, s);
            map.addOutputSize(ImageFormat.PRIVATE, s);
        }
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics sc = Shadow.extract(c);
        sc.set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_BACK);
        sc.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        sc.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
        sc.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        sc.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        sc.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        ((ShadowCameraManager) Shadow.extract(manager)).addCamera("0", c);
    }

    /**
     * The scene shown, as the landscape sensor sees it (width x height): the image fitted into the
     * portrait view on a black ground, turned a quarter counter-clockwise.
     */
    static BufferedImage frame(int width, int height) {
        BufferedImage scene = scenes.get(shown % scenes.size());
        BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setColor(Color.BLACK);
        g.fillRect(0, 0, width, height);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        // portrait view: height x width; turned back into the sensor's landscape frame
        double scale = Math.min((double) height / scene.getWidth(), (double) width / scene.getHeight());
        AffineTransform t = new AffineTransform();
        t.translate(0, height);
        t.rotate(-Math.PI / 2);
        t.translate((height - scene.getWidth() * scale) / 2, (width - scene.getHeight() * scale) / 2);
        t.scale(scale, scale);
        g.drawImage(scene, t, null);
        g.dispose();
        return out;
    }

    /** The picture shown as JPEG of the given size; the next image is shown afterwards. */
    static byte[] takePicture(int width, int height) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // ImageIO writes no EXIF block, so this JPEG carries no orientation tag, unlike a
            // device's pictures.
            ImageIO.write(frame(width, height), "jpg", out);
            shown++;
            captures++;
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
