/*
 * Stand-in for a pdfium page (see PdfiumCore): draws the page with Apache PDFBox.
 */
package de.dalrerex.sdk.dataextraction.pdfium;

import android.graphics.Bitmap;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;

public class PdfPage {

    private PDFRenderer renderer;
    private final int index;
    private final PDPage page;

    PdfPage(PDFRenderer renderer, int index, PDPage page) {
        this.renderer = renderer;
        this.index = index;
        this.page = page;
    }

    /** Draws the page on white over the bitmap's pixels, scaled into the rectangle (x, y, width, height). */
    public void renderPageBitmap(Bitmap bitmap, int x, int y, int width, int height) throws IOException {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, w, h, pixels, 0, w);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // the page's white paper first: Robolectric's legacy Canvas leaves the caller's white fill undrawn
        g.setBackground(Color.WHITE);
        g.clearRect(x, y, width, height);
        g.translate(x, y);
        PDRectangle box = page.getCropBox();
        boolean turned = page.getRotation() % 180 != 0;
        float shownWidth = turned ? box.getHeight() : box.getWidth(), shownHeight = turned ? box.getWidth() : box.getHeight();
        renderer.renderPageToGraphics(index, g, width / shownWidth, height / shownHeight);
        g.dispose();
        image.getRGB(0, 0, w, h, pixels, 0, w);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    public void close() {
        renderer = null;
    }
}
