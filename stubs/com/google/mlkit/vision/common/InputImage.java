/*
 * Stand-in for ML Kit's InputImage (com.google.mlkit:vision-common), whose recognizers run only on a
 * device: just the factories TextDetector calls, keeping the picture for TextRecognizer.
 */
package com.google.mlkit.vision.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

public class InputImage {

    public final BufferedImage image;

    private InputImage(BufferedImage image) {
        this.image = image;
    }

    /** The callers pass upright bitmaps (rotation 0). */
    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        // rotationDegrees is ignored here; ML Kit uses it to turn the image upright before
        // recognition.
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, w, h, pixels, 0, w);
        return new InputImage(image);
    }

    public static InputImage fromFilePath(Context context, Uri uri) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            BufferedImage image = in == null ? null : ImageIO.read(in);
            if (image == null) throw new IOException("no image at " + uri);
            return new InputImage(image);
        }
    }
}
