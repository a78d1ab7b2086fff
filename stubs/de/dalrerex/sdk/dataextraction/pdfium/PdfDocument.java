/*
 * Stand-in for the pdfium document (see PdfiumCore): an Apache PDFBox document.
 */
package de.dalrerex.sdk.dataextraction.pdfium;

import java.io.IOException;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

public class PdfDocument {

    final PDDocument document;
    private final PDFRenderer renderer;

    PdfDocument(PDDocument document) {
        this.document = document;
        renderer = new PDFRenderer(document);
    }

    public int getPageCount() {
        return document.getNumberOfPages();
    }

    public PdfPage openPage(int index) {
        return new PdfPage(renderer, index, document.getPage(index));
    }

    public void close() throws IOException {
        document.close();
    }
}
