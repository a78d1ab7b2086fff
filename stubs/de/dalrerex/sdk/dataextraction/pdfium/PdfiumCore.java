/*
 * Stand-in for the PDF renderer the SDK bundles natively (pdfium): only the members PDFRenderer
 * calls, handing on to Apache PDFBox.
 */
package de.dalrerex.sdk.dataextraction.pdfium;

import android.content.Context;
import android.util.Size;
import java.io.IOException;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;

public class PdfiumCore {

    public PdfiumCore(Context context) {
    }

    /** Opens the PDF with the password (none: empty); a missing or wrong one gives PdfPasswordException. */
    public PdfDocument newDocument(byte[] data, String password) throws IOException {
        try {
            return new PdfDocument(Loader.loadPDF(data, password == null ? "" : password));
        } catch (InvalidPasswordException e) {
            throw new PdfPasswordException(e.getMessage());
        }
    }

    /** The page's size in points, turned as the page is shown. */
    public Size getPageSize(PdfDocument document, int index) {
        PDRectangle box = document.document.getPage(index).getCropBox();
        int w = Math.round(box.getWidth()), h = Math.round(box.getHeight());
        return document.document.getPage(index).getRotation() % 180 == 0 ? new Size(w, h) : new Size(h, w);
    }
}
