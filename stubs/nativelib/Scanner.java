/*
 * Part of the stand-in for the native library "DalrerexSDK.Android": the scanner UI's functions
 * (de.dalrerex.sdk.ui.LibHelper) on the one document in Pages. The current page and the "org" image
 * being edited, corner detection, the cut by four points, filters, rotation, stamps and previews, the
 * device configuration. Corner points go out in the order the UI draws them: top right, bottom
 * right, bottom left, top left.
 */
package nativelib;

import de.dalrerex.sdk.ui.ColorMode;
import de.dalrerex.sdk.ui.DeviceConfig;
import de.dalrerex.sdk.ui.ImageDetectionPoint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Properties;

final class Scanner {

    /** Filter codes: ScanFilter.value() = ImageManager.EnFilter ordinal (6, 7 are no filters). */
    static final int AUTO = 0, GRAY = 1, SW = 2, ORIGINAL = 3, TEXT = 4, AUTO2 = 5, ILLUSTRATION = 8;
    /** LibHelper.enError.UserAbort */
    private static final int USER_ABORT = 20;
    /** The detection's reference frame: 312x416 for portrait images, 416x312 for landscape ones. */
    private static final int REF_SHORT = 312, REF_LONG = 416;
    private static final int STAMP = 256, PREVIEW = 320;
    private static final String AUTO_CAPTURE = "bAutomatischAusloesen";

    /** Current page, from 1; Document may change the store under it, so it is read through akt(). */
    private static int akt;
    /** The org image being edited; null while the current page is the akt image. */
    private static BufferedImage org;
    /** imageCut replaces the current page instead of adding one. */
    private static boolean overwrite;
    private static BufferedImage preview;
    private static volatile boolean cancel;

    private Scanner() {
    }

    // page store

    static int akt() {
        int n = Pages.pages.size();
        return Math.max(Math.min(akt, n), Math.min(1, n));
    }

    private static Pages.Page current() {
        Pages.Page p = Pages.page(akt());
        if (p == null) DalrerexNative.setLastError(DalrerexNative.DATA_NOT_FOUND, "no current page");
        return p;
    }

    private static Pages.Page page(int page) {
        Pages.Page p = Pages.page(page);
        if (p == null) DalrerexNative.setLastError(DalrerexNative.PARAMETER_ERROR, "page " + page + " not found");
        return p;
    }

    /** The image the UI edits: the org image, else the current page as cut and filtered. */
    private static BufferedImage aktImage() {
        Pages.Page p = Pages.page(akt());
        BufferedImage image = org != null ? org : p == null ? null : p.filtered;
        if (image == null) DalrerexNative.setLastError(DalrerexNative.DATA_NOT_FOUND, "no image loaded");
        return image;
    }

    /** A new scan stack: no pages, nothing loaded. */
    static boolean initScanStapel() {
        Pages.pages.clear();
        akt = 0;
        org = preview = null;
        overwrite = false;
        return true;
    }

    /** Makes the page the current one and its image the akt image, the same page or another. */
    static boolean goToPage(int page) {
        if (page(page) == null) return false;
        akt = page;
        org = null;
        return true;
    }

    /** Moves page src to position dest; the current page stays the same page. */
    static boolean movePage(int src, int dest) {
        if (page(src) == null || page(dest) == null) return false;
        Pages.Page cur = Pages.page(akt());
        Pages.pages.add(dest - 1, Pages.pages.remove(src - 1));
        akt = Pages.pages.indexOf(cur) + 1;
        return true;
    }

    /** Removing the current page makes the next one current (the previous one after the last). */
    static boolean removePage(int page) {
        Pages.Page p = page(page);
        if (p == null) return false;
        Pages.Page cur = Pages.page(akt());
        Pages.pages.remove(page - 1);
        if (cur == p) org = null;
        akt = cur == p ? Math.min(page, Pages.pages.size()) : Pages.pages.indexOf(cur) + 1;
        return true;
    }

    // loading

    static boolean loadOrgJPEGFile(byte[] data) {
        return loadOrg(DalrerexNative.image(data), false);
    }

    /**
     * The camera's JPEG picture, wanted as width x height (height x width when swapped): a picture
     * of the other orientation is turned a quarter clockwise.
     */
    static boolean loadOrgJPEGCamera(ByteBuffer data, int size, int width, int height, boolean swapped,
                                     boolean overwriteAktPage) {
        if (data == null || size <= 0 || size > data.remaining())
            return DalrerexNative.setLastError(DalrerexNative.PARAMETER_ERROR, "no camera picture");
        byte[] bytes = new byte[size];
        data.duplicate().get(bytes);
        BufferedImage image = DalrerexNative.image(bytes);
        if (image != null && (image.getHeight() > image.getWidth()) != (swapped ? width > height : height > width))
            image = turn(image, 1);
        return loadOrg(image, overwriteAktPage);
    }

    /** The current page's loaded image as org image, to be cut again into the same page. */
    static boolean loadOrg() {
        Pages.Page p = current();
        return p != null && loadOrg(p.original, true);
    }

    private static boolean loadOrg(BufferedImage image, boolean overwriteAktPage) {
        if (image == null) return false;
        org = image;
        overwrite = overwriteAktPage;
        return true;
    }

    /** The store holds every change of a page: the current page becomes the akt image again. */
    static boolean storeAktToOrgCut() {
        if (current() == null) return false;
        org = null;
        return true;
    }

    // cut, filter, rotation

    /**
     * Cuts the org image by four points (org pixels, any order) with a perspective warp into a new
     * page, or into the current page when the org image came from it or a rescan. Points that
     * enclose no area cut the whole image.
     */
    static boolean cut(int[] xy) {
        if (org == null) return DalrerexNative.setLastError(DalrerexNative.DATA_NOT_FOUND, "no image loaded to cut");
        int w = org.getWidth(), h = org.getHeight();
        double[] x = new double[4], y = new double[4];
        double cx = 0, cy = 0;
        for (int i = 0; i < 4; i++) {
            x[i] = Math.max(0, Math.min(xy[2 * i], w - 1));
            y[i] = Math.max(0, Math.min(xy[2 * i + 1], h - 1));
            cx += x[i] / 4;
            cy += y[i] / 4;
        }
        // clockwise from the top left by the angle round the centre (y points down)
        Integer[] o = {0, 1, 2, 3};
        final double mx = cx, my = cy;
        Arrays.sort(o, Comparator.comparingDouble(i -> Math.atan2(y[i] - my, x[i] - mx)));
        double[] qx = {x[o[0]], x[o[1]], x[o[2]], x[o[3]]}, qy = {y[o[0]], y[o[1]], y[o[2]], y[o[3]]};
        int ow = (int) Math.round(Math.max(Math.hypot(qx[1] - qx[0], qy[1] - qy[0]),
                Math.hypot(qx[2] - qx[3], qy[2] - qy[3])));
        int oh = (int) Math.round(Math.max(Math.hypot(qx[3] - qx[0], qy[3] - qy[0]),
                Math.hypot(qx[2] - qx[1], qy[2] - qy[1])));
        BufferedImage cut = ow < 2 || oh < 2 ? null : warp(org, qx, qy, ow, oh);
        if (cut == null) {
            qx = new double[]{0, w - 1, w - 1, 0};
            qy = new double[]{0, 0, h - 1, h - 1};
            cut = warp(org, qx, qy, w, h);
        }
        Pages.Page p = overwrite ? Pages.page(akt()) : null;
        if (p == null) {
            p = new Pages.Page(org);
            Pages.pages.add(p);
            akt = Pages.pages.size();
        }
        p.original = org;
        p.cut = p.filtered = cut;
        p.filter = ORIGINAL;
        p.rotation = 0;
        p.corners = new int[]{(int) qx[1], (int) qy[1], (int) qx[2], (int) qy[2],
                (int) qx[3], (int) qy[3], (int) qx[0], (int) qy[0]};
        org = null;
        return true;
    }

    /** The quad top left, top right, bottom right, bottom left of src mapped onto ow x oh; null if flat. */
    private static BufferedImage warp(BufferedImage src, double[] x, double[] y, int ow, int oh) {
        // projective map of the unit square onto the quad
        double dx1 = x[1] - x[2], dx2 = x[3] - x[2], dx3 = x[0] - x[1] + x[2] - x[3];
        double dy1 = y[1] - y[2], dy2 = y[3] - y[2], dy3 = y[0] - y[1] + y[2] - y[3];
        double den = dx1 * dy2 - dx2 * dy1;
        if (den == 0) return null;
        double g = (dx3 * dy2 - dx2 * dy3) / den, k = (dx1 * dy3 - dx3 * dy1) / den;
        double a = x[1] - x[0] + g * x[1], b = x[3] - x[0] + k * x[3];
        double d = y[1] - y[0] + g * y[1], e = y[3] - y[0] + k * y[3];
        int sw = src.getWidth(), sh = src.getHeight();
        int[] in = src.getRGB(0, 0, sw, sh, null, 0, sw), out = new int[ow * oh];
        for (int j = 0; j < oh; j++) {
            for (int i = 0; i < ow; i++) {
                double u = (i + 0.5) / ow, v = (j + 0.5) / oh, z = g * u + k * v + 1;
                double sx = Math.max(0, Math.min((a * u + b * v + x[0]) / z, sw - 1));
                double sy = Math.max(0, Math.min((d * u + e * v + y[0]) / z, sh - 1));
                int x0 = (int) sx, y0 = (int) sy, x1 = Math.min(x0 + 1, sw - 1), y1 = Math.min(y0 + 1, sh - 1);
                double fx = sx - x0, fy = sy - y0;
                int rgb = 0;
                for (int s = 16; s >= 0; s -= 8) {
                    double top = (in[y0 * sw + x0] >> s & 255) * (1 - fx) + (in[y0 * sw + x1] >> s & 255) * fx;
                    double bottom = (in[y1 * sw + x0] >> s & 255) * (1 - fx) + (in[y1 * sw + x1] >> s & 255) * fx;
                    rgb |= (int) Math.round(top * (1 - fy) + bottom * fy) << s;
                }
                out[j * ow + i] = rgb;
            }
        }
        return image(out, ow, oh);
    }

    static boolean convert(int mode) {
        Pages.Page p = current();
        BufferedImage filtered = p == null ? null : filter(p.cut, mode);
        if (filtered == null) return false;
        p.filtered = filtered;
        p.filter = mode;
        return true;
    }

    /** Turns the current page by quarters clockwise. */
    static boolean rotate(int quarters) {
        Pages.Page p = current();
        if (p == null) return false;
        p.cut = turn(p.cut, quarters);
        p.filtered = turn(p.filtered, quarters);
        p.rotation = Math.floorMod(p.rotation + quarters, 4);
        return true;
    }

    /** Gives the current page the filter and quarter turns it had (after a new cut). */
    static boolean loadAktPageColorMode(int filter, int direction) {
        Pages.Page p = current();
        return p != null && rotate(direction - p.rotation) && convert(filter);
    }

    static boolean colorMode(ColorMode mode) {
        Pages.Page p = current();
        if (p == null) return false;
        // no call sets contrast or brightness: they stay neutral
        mode.setValues(p.filter, 0, 0, (byte) p.rotation);
        return true;
    }

    /** The filter applied to a copy of src; null for a code that is no filter. */
    static BufferedImage filter(BufferedImage src, int mode) {
        if (mode < AUTO || mode > ILLUSTRATION || mode == 6 || mode == 7) {
            DalrerexNative.setLastError(DalrerexNative.PARAMETER_ERROR, "unknown filter " + mode);
            return null;
        }
        int w = src.getWidth(), h = src.getHeight(), n = w * h;
        int[] px = src.getRGB(0, 0, w, h, null, 0, w), hist = new int[256];
        for (int c : px) hist[lum(c)]++;
        // contrast stretch between the darkest and the lightest percent, over at least a quarter of the range
        // (a plain page has next to no dark pixels); paper is lighter than Otsu's level
        int hi = level(hist, n - 1 - n / 100), lo = Math.max(0, Math.min(level(hist, n / 100), hi - 64)), t = otsu(hist);
        hi = Math.max(hi, lo + 1);
        for (int i = 0; i < n; i++) {
            int c = px[i], y = lum(c), r = c >> 16 & 255, g = c >> 8 & 255, b = c & 255;
            if (mode == GRAY || mode == TEXT) r = g = b = y;
            if (mode == SW) r = g = b = y > t ? 255 : 0;
            if (mode == AUTO || mode == AUTO2 || mode == TEXT || mode == ILLUSTRATION) {
                r = (r - lo) * 255 / (hi - lo);
                g = (g - lo) * 255 / (hi - lo);
                b = (b - lo) * 255 / (hi - lo);
            }
            if (mode == ILLUSTRATION) {
                int s = (r * 299 + g * 587 + b * 114) / 1000;
                r = s + (r - s) * 3 / 2;
                g = s + (g - s) * 3 / 2;
                b = s + (b - s) * 3 / 2;
            }
            if ((mode == TEXT || mode == AUTO2) && y > t) r = g = b = 255;
            px[i] = clamp(r) << 16 | clamp(g) << 8 | clamp(b);
        }
        return image(px, w, h);
    }

    private static int clamp(int v) {
        return Math.max(0, Math.min(v, 255));
    }

    static int lum(int c) {
        return ((c >> 16 & 255) * 299 + (c >> 8 & 255) * 587 + (c & 255) * 114) / 1000;
    }

    /** The lowest level with more than count pixels at or below it. */
    private static int level(int[] hist, int count) {
        int sum = 0;
        for (int i = 0; i < 256; i++) if ((sum += hist[i]) > count) return i;
        return 255;
    }

    /** Otsu's threshold: the level that best parts the dark class (at or below) from the light one. */
    private static int otsu(int[] hist) {
        long n = 0, sum = 0, sumDark = 0, dark = 0;
        for (int i = 0; i < 256; i++) {
            n += hist[i];
            sum += (long) i * hist[i];
        }
        double best = -1;
        int t = 0;
        for (int i = 0; i < 256 && dark < n; i++) {
            dark += hist[i];
            sumDark += (long) i * hist[i];
            if (dark == 0 || dark == n) continue;
            double diff = (double) sumDark / dark - (double) (sum - sumDark) / (n - dark);
            double between = (double) dark * (n - dark) * diff * diff;
            if (between > best) {
                best = between;
                t = i;
            }
        }
        return t;
    }

    static BufferedImage turn(BufferedImage src, int quarters) {
        int q = Math.floorMod(quarters, 4), w = src.getWidth(), h = src.getHeight();
        if (q == 0) return src;
        int[] in = src.getRGB(0, 0, w, h, null, 0, w), out = new int[w * h];
        int ow = q == 2 ? w : h;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = in[y * w + x];
                if (q == 1) out[x * ow + h - 1 - y] = c;
                else if (q == 2) out[(h - 1 - y) * ow + w - 1 - x] = c;
                else out[(w - 1 - x) * ow + y] = c;
            }
        }
        return image(out, ow, w * h / ow);
    }

    private static BufferedImage image(int[] rgb, int w, int h) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, w, h, rgb, 0, w);
        return image;
    }

    private static BufferedImage scaleTo(BufferedImage image, int w, int h) {
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, w, h, null);
        g.dispose();
        return out;
    }

    /** The image scaled down to fit maxWidth x maxHeight; 0 leaves a side unlimited. */
    private static BufferedImage fit(BufferedImage image, int maxWidth, int maxHeight) {
        return DalrerexNative.scaled(image, Math.min(maxWidth > 0 ? (double) maxWidth / image.getWidth() : 1,
                maxHeight > 0 ? (double) maxHeight / image.getHeight() : 1));
    }

    // corner detection

    /** Corners of the akt image in its reference frame. */
    static boolean calcCliping(ImageDetectionPoint[] points) {
        BufferedImage image = aktImage();
        return image != null && detect(image, points);
    }

    /**
     * Corners of an analysis frame (RGBA pixels, rows of buffer.remaining() / height bytes). A
     * landscape frame is shown turned a quarter clockwise, so the corners are in the portrait frame.
     */
    static boolean loadAndCalcClipingColor(ByteBuffer buffer, int width, int height, ImageDetectionPoint[] points) {
        int stride = buffer == null || height <= 0 ? 0 : buffer.remaining() / height;
        if (width <= 0 || stride < width * 4)
            return DalrerexNative.setLastError(DalrerexNative.PARAMETER_ERROR, "frame buffer too small");
        int[] rgb = new int[width * height];
        for (int y = 0, at = buffer.position(); y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = at + y * stride + x * 4;
                rgb[y * width + x] =
                        (buffer.get(i) & 255) << 16 | (buffer.get(i + 1) & 255) << 8 | buffer.get(i + 2) & 255;
            }
        }
        return detect(turn(image(rgb, width, height), width > height ? 1 : 0), points);
    }

    static void cancelCalcCliping() {
        cancel = true;
    }

    /** The corners the current page was cut by, else those detected, in its loaded image's pixels. */
    static boolean cornerPoints(ImageDetectionPoint[] points) {
        Pages.Page p = current();
        if (p == null) return false;
        if (p.corners != null) {
            for (int i = 0; i < 4; i++) {
                points[i].x = p.corners[2 * i];
                points[i].y = p.corners[2 * i + 1];
            }
            return true;
        }
        int w = p.original.getWidth(), h = p.original.getHeight();
        if (!detect(p.original, points)) return false;
        for (ImageDetectionPoint q : points) {
            q.x = q.x * w / (w > h ? REF_LONG : REF_SHORT);
            q.y = q.y * h / (w > h ? REF_SHORT : REF_LONG);
        }
        return true;
    }

    /**
     * The light page against a darker ground in the image scaled to its reference frame: Otsu's
     * level parts light from dark, the corners are the light pixels (with light neighbours) furthest
     * along the diagonals. No page (too little light, too little contrast) leaves the points at 0.
     */
    private static boolean detect(BufferedImage image, ImageDetectionPoint[] points) {
        cancel = false;
        boolean landscape = image.getWidth() > image.getHeight();
        int w = landscape ? REF_LONG : REF_SHORT, h = landscape ? REF_SHORT : REF_LONG;
        int[] px = scaleTo(image, w, h).getRGB(0, 0, w, h, null, 0, w), hist = new int[256];
        for (int i = 0; i < px.length; i++) hist[px[i] = lum(px[i])]++;
        int t = otsu(hist), light = 0;
        long sumLight = 0, sumAll = 0;
        // top right max x-y, bottom right max x+y, bottom left max y-x, top left max -x-y
        int[] best = new int[4], at = new int[4];
        Arrays.fill(best, Integer.MIN_VALUE);
        for (ImageDetectionPoint q : points) q.x = q.y = 0;
        for (int y = 0; y < h; y++) {
            if (cancel) return DalrerexNative.setLastError(USER_ABORT, "corner detection cancelled");
            int up = Math.max(y - 1, 0) * w, down = Math.min(y + 1, h - 1) * w;
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                sumAll += px[i];
                if (px[i] <= t || px[y * w + Math.max(x - 1, 0)] <= t || px[y * w + Math.min(x + 1, w - 1)] <= t
                        || px[up + x] <= t || px[down + x] <= t) continue;
                light++;
                sumLight += px[i];
                int[] along = {x - y, x + y, y - x, -x - y};
                for (int c = 0; c < 4; c++) {
                    if (along[c] > best[c]) {
                        best[c] = along[c];
                        at[c] = i;
                    }
                }
            }
        }
        int dark = px.length - light;
        if (light < px.length / 20
                || dark > 0 && (double) sumLight / light - (double) (sumAll - sumLight) / dark < 32) return false;
        for (int c = 0; c < 4; c++) {
            points[c].x = at[c] % w;
            points[c].y = at[c] / w;
        }
        return true;
    }

    // images out

    static int[] sizeAktImage() {
        BufferedImage image = aktImage();
        return image == null ? new int[2] : new int[]{image.getWidth(), image.getHeight()};
    }

    /** {JPEG of the akt image fitted into maxWidth x maxHeight, its full width, its full height} */
    static Object aktImageJPG(int maxWidth, int maxHeight) {
        BufferedImage image = aktImage();
        return image == null ? null
                : new Object[]{Pages.jpeg(fit(image, maxWidth, maxHeight)), image.getWidth(), image.getHeight()};
    }

    static byte[] stampJPG(int page) {
        Pages.Page p = page(page);
        return p == null ? null : Pages.jpeg(fit(p.filtered, STAMP, STAMP));
    }

    /** A small copy of the current page's cut for the filter previews. */
    static boolean loadPreviewImage() {
        Pages.Page p = current();
        if (p == null) return false;
        preview = fit(p.cut, PREVIEW, PREVIEW);
        return true;
    }

    /** Path of a JPEG of the preview with the filter applied. */
    static String filterPreviewImage(int filter) {
        if (preview == null) {
            DalrerexNative.setLastError(DalrerexNative.DATA_NOT_FOUND, "no preview image loaded");
            return null;
        }
        BufferedImage image = filter(preview, filter);
        return image == null ? null : write(image, new File(DalrerexNative.tempDir(), "filter" + filter + ".jpg").getPath());
    }

    /** Path of a JPEG of the page as cut and filtered. */
    static String aktDokuPagePath(int page) {
        Pages.Page p = page(page);
        return p == null ? null : write(p.filtered, new File(DalrerexNative.tempDir(), "page" + page + ".jpg").getPath());
    }

    static boolean writeAktImagePageLocalFile(String path) {
        BufferedImage image = aktImage();
        return image != null && write(image, path) != null;
    }

    private static String write(BufferedImage image, String path) {
        try {
            Files.write(new File(path).toPath(), Pages.jpeg(image));
            return path;
        } catch (IOException e) {
            DalrerexNative.setLastError(DalrerexNative.FILE_IO, "image not writable: " + path);
            return null;
        }
    }

    // device configuration, a properties file under basePath

    private static File deviceConfigFile() {
        return new File(DalrerexNative.basePath, "DalrerexSDK.device");
    }

    static boolean readDeviceConfig(DeviceConfig config) {
        Properties values = new Properties();
        try (FileInputStream in = new FileInputStream(deviceConfigFile())) {
            values.load(in);
        } catch (IOException e) {
            return DalrerexNative.setLastError(DalrerexNative.DATA_NOT_FOUND, "no device config stored");
        }
        config.setValues(Boolean.parseBoolean(values.getProperty(AUTO_CAPTURE, "true")));
        return true;
    }

    static boolean writeDeviceConfig(boolean autoCapture) {
        Properties values = new Properties();
        values.setProperty(AUTO_CAPTURE, Boolean.toString(autoCapture));
        try (FileOutputStream out = new FileOutputStream(deviceConfigFile())) {
            values.store(out, "DalrerexSDK device config");
            return true;
        } catch (IOException e) {
            return DalrerexNative.setLastError(DalrerexNative.FILE_IO, "device config not writable");
        }
    }
}
