/*
 * Stand-in for the native library "DalrerexSDK.Android" (the SDK's C++ core, not to be had here).
 * stubs/native/dalrerex_sdk.c forwards each external fun of the LibHelper objects to the static
 * method of the same name here. Images: javax.imageio / java.awt.image; PDF: Apache PDFBox.
 * The licence check always refuses: no key passes it.
 */
package nativelib;

import de.dalrerex.sdk.Logger;
import de.dalrerex.sdk.ui.ColorMode;
import de.dalrerex.sdk.ui.DeviceConfig;
import de.dalrerex.sdk.ui.ImageDetectionPoint;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

public final class DalrerexNative {

    // LibHelper.enError ordinals
    static final int FILE_IO = 1;
    static final int DATA_NOT_FOUND = 4;
    static final int DATA_NOT_VALID = 7;
    static final int PARAMETER_ERROR = 8;

    /** Highest trace level written for each Logger.Level ordinal (DISABLE .. VERBOSE). */
    private static final int[] TRACE_LIMIT = {0, 2, 9, 20, 30, 40, Integer.MAX_VALUE};
    private static final PDRectangle[] PAPER = {null, PDRectangle.A4, PDRectangle.A4, PDRectangle.A5, PDRectangle.A5,
            PDRectangle.LETTER, PDRectangle.LETTER, PDRectangle.LEGAL, PDRectangle.LEGAL};

    static String basePath;
    static String packageName;
    static int version;
    static String clipingModelPath;
    private static int licenseOptions;
    private static int logLevel = Logger.Level.WARNING.ordinal();
    private static String lastError;

    private DalrerexNative() {
    }

    // region SDK, licence, errors, trace

    public static synchronized boolean initSDK(String licenseKey, String basePath, String packageName, int version) {
        DalrerexNative.basePath = basePath;
        DalrerexNative.packageName = packageName;
        DalrerexNative.version = version;
        licenseOptions = 0;
        // The licence server is not here: every key is refused.
        return setLastError(DATA_NOT_VALID, "license key is not valid");
    }

    /** Leaves the License object unfilled: no licence was granted. */
    public static boolean getLicense(Object license) {
        return setLastError(DATA_NOT_FOUND, "no valid license loaded");
    }

    public static synchronized boolean disableLicenseOption(int options) {
        licenseOptions &= ~options;
        return true;
    }

    public static void setClipingModelPath(String path) {
        clipingModelPath = path;
    }

    public static int version() {
        return version;
    }

    /** Keeps the error for getLastError and returns false, as the callers return it as their result. */
    public static synchronized boolean setLastError(int errorId, String text) {
        lastError = text;
        writeTrace(Logger.TraceLevel.TRACELEVEL_ERROR.getLevel(), "error " + errorId + ": " + text);
        return false;
    }

    public static synchronized String getLastError() {
        return lastError;
    }

    public static String loggerFilename() {
        return new File(basePath, "DalrerexSDK.trace").getPath();
    }

    public static synchronized void setLogLevel(int level) {
        logLevel = Math.max(0, Math.min(level, TRACE_LIMIT.length - 1));
    }

    public static synchronized void writeTrace(int traceLevel, String message) {
        if (basePath == null || traceLevel > TRACE_LIMIT[logLevel]) return;
        String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
        try (FileWriter out = new FileWriter(loggerFilename(), true)) {
            out.write(stamp + " [" + traceLevel + "] " + message + "\n");
        } catch (IOException e) {
            lastError = "trace file not writable: " + e.getMessage();
        }
    }

    /** Folder of the stand-in's temporary files. */
    static File tempDir() {
        File dir = new File(basePath, "DalrerexSDK.tmp");
        dir.mkdirs();
        return dir;
    }

    public static synchronized boolean deleteTempFiles(boolean trace) {
        File[] files = tempDir().listFiles();
        for (File f : files == null ? new File[0] : files) f.delete();
        if (trace && new File(loggerFilename()).exists()) {
            try {
                Files.write(new File(loggerFilename()).toPath(), new byte[0]);
            } catch (IOException e) {
                return setLastError(FILE_IO, "trace file not writable");
            }
        }
        return true;
    }

    // endregion

    // region data extraction (de.dalrerex.sdk.dataextraction.LibHelper)

    /** The image becomes the next page of the document, awaiting OCR. */
    public static synchronized boolean ocrLibLoad(byte[] bytes, String extension) {
        BufferedImage image = image(bytes);
        if (image == null) return false;
        FullText.queue.add(new FullText.Queued(++FullText.pageCount, image));
        return true;
    }

    public static boolean ocrLibLoadFile(String path) {
        byte[] bytes = readFile(path);
        return bytes != null && ocrLibLoad(bytes, path);
    }

    /** A PDF (fileType 1) whose pages PDFRenderer has already sent through OCR becomes the document. */
    public static boolean libLoadDocFile(String fileName, int fileType, int pages) {
        byte[] bytes = readFile(fileName);
        return bytes != null && libLoadDocFileMemory(bytes, bytes.length, fileType, pages);
    }

    public static synchronized boolean libLoadDocFileMemory(byte[] bytes, int length, int fileType, int pages) {
        if (fileType != 1 || length < 5 || !new String(bytes, 0, 5).equals("%PDF-")) return setLastError(DATA_NOT_VALID, "no PDF document");
        FullText.pageCount = pages;
        return true;
    }

    public static boolean nextOCRPageJPG(de.dalrerex.sdk.dataextraction.TextDetector textDetector) {
        return FullText.next(textDetector);
    }

    /** Starts collecting the words of the page, whose image is cols x rows pixels. */
    public static synchronized boolean fulltextOpenPage(int page, int cols, int rows) {
        if (page < 1 || cols <= 0 || rows <= 0) return setLastError(PARAMETER_ERROR, "page " + page + " of " + cols + "x" + rows);
        FullText.open(page);
        return true;
    }

    public static synchronized boolean fulltextAddWord(String text, int left, int top, int right, int bottom) {
        FullText.words.add(new FullText.Word(text, left, top, right, bottom));
        return true;
    }

    /** Keeps the open page's words as its full text and writes its text file. */
    public static synchronized boolean fulltextWriteOCRFile(int page) {
        if (page != FullText.openPage) return setLastError(PARAMETER_ERROR, "page " + page + " is not open");
        FullText.pages.put(page, FullText.words);
        FullText.open(0);
        File file = new File(tempDir(), "ocr" + page + ".txt");
        try {
            Files.writeString(file.toPath(), FullText.pageText(page));
            return true;
        } catch (IOException e) {
            return setLastError(FILE_IO, "text file not writable: " + file);
        }
    }

    /** Text of the page (from 1; -1 all pages) once the pages loaded so far are read. */
    public static synchronized String fulltextGetText(int page) {
        FullText.awaitOCR();
        return FullText.pageText(page);
    }

    /** toRead: bit 1 read BIC, bit 2 read payment state. */
    public static synchronized boolean analyzeConfig(int toRead, String ownIBAN) {
        FullText.flags = toRead;
        FullText.ownIBAN = ownIBAN;
        return true;
    }

    public static synchronized String analyze() {
        FullText.awaitOCR();
        return FullText.analyze();
    }

    public static synchronized String getOCRData() {
        FullText.awaitOCR();
        return FullText.ocrData();
    }

    // endregion

    // region document

    static byte[] readFile(String path) {
        try {
            return Files.readAllBytes(new File(path).toPath());
        } catch (IOException | RuntimeException e) {
            setLastError(FILE_IO, "file not readable: " + path);
            return null;
        }
    }

    static BufferedImage image(byte[] bytes) {
        BufferedImage image = Pages.decode(bytes);
        if (image == null && bytes != null) setLastError(DATA_NOT_VALID, "image could not be decoded");
        return image;
    }

    /** A new document whose page 1 is the image. */
    public static synchronized boolean libLoad(byte[] bytes, String extension) {
        BufferedImage image = image(bytes);
        if (image == null) return false;
        Pages.pages.clear();
        Pages.pages.add(new Pages.Page(image));
        return true;
    }

    public static boolean libLoadFile(String path) {
        byte[] bytes = readFile(path);
        return bytes != null && libLoad(bytes, path);
    }

    public static synchronized boolean libAddPage(byte[] bytes, String extension) {
        BufferedImage image = image(bytes);
        if (image == null) return false;
        Pages.pages.add(new Pages.Page(image));
        return true;
    }

    public static boolean libAddPageFile(String path) {
        byte[] bytes = path == null ? null : readFile(path);
        return bytes != null && libAddPage(bytes, path);
    }

    public static synchronized int pageCount() {
        return Pages.pages.size();
    }

    /** JPEG of the page: sourceType 0 ORIGINAL, 1 CUT_FILTER, 2 CUT_ONLY. */
    public static synchronized byte[] getImage(int page, int sourceType) {
        Pages.Page p = Pages.page(page);
        if (p == null) {
            setLastError(PARAMETER_ERROR, "page " + page + " not found");
            return null;
        }
        return Pages.jpeg(sourceType == 0 ? p.original : sourceType == 2 ? p.cut : p.filtered);
    }

    public static synchronized String writeImage(int page, String filepath, int imageFormat) {
        byte[] jpeg = getImage(page, 1);
        if (jpeg == null) return null;
        try {
            Files.write(new File(filepath).toPath(), jpeg);
            return filepath;
        } catch (IOException e) {
            setLastError(FILE_IO, "image not writable: " + filepath);
            return null;
        }
    }

    public static synchronized String writePDF(String path, String fileName, boolean overwrite, int pageFormat, int maxSizeKB) {
        File file = new File(path, fileName);
        if (file.exists() && !overwrite) {
            setLastError(FILE_IO, "file exists: " + file);
            return null;
        }
        if (Pages.pages.isEmpty()) {
            setLastError(DATA_NOT_FOUND, "no document loaded");
            return null;
        }
        if (pageFormat < 0 || pageFormat >= PAPER.length) {
            setLastError(PARAMETER_ERROR, "unknown page format " + pageFormat);
            return null;
        }
        try {
            float quality = 0.9f;
            double scale = 1;
            byte[] pdf = pdf(pageFormat, quality, scale);
            // lower the quality first, then the scale, until the file fits
            while (maxSizeKB > 0 && pdf.length > maxSizeKB * 1024L && scale > 0.02) {
                if (quality > 0.35f) quality -= 0.15f;
                else scale *= 0.7;
                pdf = pdf(pageFormat, quality, scale);
            }
            Files.write(file.toPath(), pdf);
            return file.getAbsolutePath();
        } catch (IOException e) {
            setLastError(FILE_IO, "pdf not writable: " + file);
            return null;
        }
    }

    private static byte[] pdf(int pageFormat, float quality, double scale) throws IOException {
        try (PDDocument pdf = new PDDocument()) {
            for (Pages.Page p : Pages.pages) {
                BufferedImage image = p.filtered;
                PDRectangle box = PAPER[pageFormat] == null ? new PDRectangle(image.getWidth(), image.getHeight())
                        : pageFormat % 2 == 0 ? new PDRectangle(PAPER[pageFormat].getHeight(), PAPER[pageFormat].getWidth())
                        : PAPER[pageFormat];
                float fit = Math.min(box.getWidth() / image.getWidth(), box.getHeight() / image.getHeight());
                float w = image.getWidth() * fit, h = image.getHeight() * fit;
                PDPage page = new PDPage(box);
                pdf.addPage(page);
                PDImageXObject x = JPEGFactory.createFromByteArray(pdf, Pages.jpeg(scaled(image, scale), quality));
                try (PDPageContentStream content = new PDPageContentStream(pdf, page)) {
                    content.drawImage(x, (box.getWidth() - w) / 2, (box.getHeight() - h) / 2, w, h);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            pdf.save(out);
            return out.toByteArray();
        }
    }

    static BufferedImage scaled(BufferedImage image, double scale) {
        if (scale >= 1) return image;
        int w = Math.max(1, (int) (image.getWidth() * scale)), h = Math.max(1, (int) (image.getHeight() * scale));
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        out.createGraphics().drawImage(image, 0, 0, w, h, null);
        return out;
    }

    // endregion

    // region scanner UI (de.dalrerex.sdk.ui.LibHelper)

    // thin entries: the work is done in Scanner

    /** A new empty document, for the scanner and the data extraction alike. */
    public static synchronized boolean initScanStapel() {
        FullText.clear();
        return Scanner.initScanStapel();
    }

    public static synchronized int imageNAktPage() {
        return Scanner.akt();
    }

    /** Goes to the page whether or not it is the current one already. */
    public static synchronized boolean imageGoToPage(int page, boolean ignoreSamePage) {
        return Scanner.goToPage(page);
    }

    public static synchronized boolean imageMovePage(int nSrcPage, int nDestPage) {
        return Scanner.movePage(nSrcPage, nDestPage);
    }

    public static synchronized boolean imageRemovePage(int page) {
        return Scanner.removePage(page);
    }

    public static synchronized void imageFreeAllScannedPages() {
        Scanner.initScanStapel();
    }

    /** armv7 (a 32-bit device's memory limit) has no meaning on the JVM. */
    public static synchronized boolean imageLoadOrgJPEGFile(byte[] data, boolean armv7) {
        return Scanner.loadOrgJPEGFile(data);
    }

    public static synchronized boolean imageLoadOrgJPEGCamera(ByteBuffer data, int size, int width, int height,
                                                              boolean bSwappedDimensions, boolean bOverwriteAktPage) {
        return Scanner.loadOrgJPEGCamera(data, size, width, height, bSwappedDimensions, bOverwriteAktPage);
    }

    public static synchronized boolean imageLoadOrg() {
        return Scanner.loadOrg();
    }

    public static synchronized boolean imageStoreAktToOrgCut() {
        return Scanner.storeAktToOrgCut();
    }

    /** Not synchronized: it runs on the camera's analysis frames beside the page work. */
    public static boolean imageLoadAndCalcClipingColor(ByteBuffer byteBuffer, int width, int height,
                                                       ImageDetectionPoint upperLeft, ImageDetectionPoint upperRight,
                                                       ImageDetectionPoint lowerLeft, ImageDetectionPoint lowerRight,
                                                       boolean bJPEGFormat) {
        return Scanner.loadAndCalcClipingColor(byteBuffer, width, height,
                new ImageDetectionPoint[]{upperLeft, upperRight, lowerLeft, lowerRight});
    }

    public static synchronized boolean imageCalcCliping(ImageDetectionPoint upperLeft, ImageDetectionPoint upperRight,
                                                        ImageDetectionPoint lowerLeft, ImageDetectionPoint lowerRight) {
        return Scanner.calcCliping(new ImageDetectionPoint[]{upperLeft, upperRight, lowerLeft, lowerRight});
    }

    /** Stops a detection running on another thread. */
    public static void imageCancelCalcCliping() {
        Scanner.cancelCalcCliping();
    }

    /** eType -1, the only one passed: the corners of the current page in its loaded image. */
    public static synchronized boolean imageGetCornerPoints(int eType, ImageDetectionPoint upperLeft,
                                                            ImageDetectionPoint upperRight, ImageDetectionPoint lowerLeft,
                                                            ImageDetectionPoint lowerRight) {
        return Scanner.cornerPoints(new ImageDetectionPoint[]{upperLeft, upperRight, lowerLeft, lowerRight});
    }

    public static synchronized boolean imageCut(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        return Scanner.cut(new int[]{x1, y1, x2, y2, x3, y3, x4, y4});
    }

    public static synchronized boolean imageConvert(int mode) {
        return Scanner.convert(mode);
    }

    public static synchronized boolean imageRotate(int direction) {
        return Scanner.rotate(direction);
    }

    public static synchronized boolean imageGetColorModeAktPage(ColorMode colorMode) {
        return Scanner.colorMode(colorMode);
    }

    public static synchronized boolean imageLoadAktPageColorMode(int filter, byte direction) {
        return Scanner.loadAktPageColorMode(filter, direction);
    }

    public static synchronized int[] getSizeAktImage() {
        return Scanner.sizeAktImage();
    }

    public static synchronized Object imageAktImageJPG(int maxWidth, int maxHeight) {
        return Scanner.aktImageJPG(maxWidth, maxHeight);
    }

    public static synchronized byte[] getStampJPG(int nPage) {
        return Scanner.stampJPG(nPage);
    }

    public static synchronized boolean libLoadPreviewImage() {
        return Scanner.loadPreviewImage();
    }

    public static synchronized String libGetFilterPreviewImage(int filter) {
        return Scanner.filterPreviewImage(filter);
    }

    public static synchronized String getAktDokuPagePath(int page) {
        return Scanner.aktDokuPagePath(page);
    }

    public static synchronized boolean writeAktImagePageLocalFile(String path) {
        return Scanner.writeAktImagePageLocalFile(path);
    }

    public static synchronized boolean readDeviceConfig(DeviceConfig deviceConfig) {
        return Scanner.readDeviceConfig(deviceConfig);
    }

    public static synchronized boolean writeDeviceConfig(boolean bAutomatischAusloesen) {
        return Scanner.writeDeviceConfig(bAutomatischAusloesen);
    }

    // endregion
}
