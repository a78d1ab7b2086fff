/*
 * Stand-in for pdfium's exception for a missing or wrong password (see PdfiumCore).
 */
package de.dalrerex.sdk.dataextraction.pdfium;

import java.io.IOException;

public class PdfPasswordException extends IOException {

    public PdfPasswordException(String message) {
        super(message);
    }
}
