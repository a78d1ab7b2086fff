/*
 * Part of the stand-in for the native library "DalrerexSDK.Android": the one document of pages
 * that Document, the scanner UI and the data extraction share. Images are javax.imageio /
 * java.awt.image pictures.
 */
package nativelib;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

final class Pages {

    /**
     * One page: its image as loaded, as cut (turned by rotation), and as cut and filtered; the filter
     * code, the quarter turns clockwise, and the corners it was cut by in the loaded image (x, y of
     * top right, bottom right, bottom left, top left; null when never cut).
     */
    static final class Page {
        BufferedImage original;
        BufferedImage cut;
        BufferedImage filtered;
        int filter = Scanner.ORIGINAL;
        int rotation;
        int[] corners;

        Page(BufferedImage image) {
            original = image;
            cut = image;
            filtered = image;
        }
    }

    static final List<Page> pages = new ArrayList<>();

    private Pages() {
    }

    /** The page numbered from 1, or null. */
    static Page page(int number) {
        return number >= 1 && number <= pages.size() ? pages.get(number - 1) : null;
    }

    /** Decodes image file bytes into an RGB picture; null when they are no image. */
    static BufferedImage decode(byte[] bytes) {
        try {
            BufferedImage read = bytes == null ? null : ImageIO.read(new ByteArrayInputStream(bytes));
            return read == null ? null : rgb(read);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    static BufferedImage rgb(BufferedImage image) {
        if (image.getType() == BufferedImage.TYPE_INT_RGB) return image;
        BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        rgb.createGraphics().drawImage(image, 0, 0, java.awt.Color.WHITE, null);
        return rgb;
    }

    static byte[] jpeg(BufferedImage image, float quality) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("jpeg");
            ImageWriter writer = writers.next();
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(quality);
            try (MemoryCacheImageOutputStream stream = new MemoryCacheImageOutputStream(out)) {
                writer.setOutput(stream);
                writer.write(null, new IIOImage(rgb(image), null, null), param);
            }
            writer.dispose();
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] jpeg(BufferedImage image) {
        return jpeg(image, 0.9f);
    }
}
