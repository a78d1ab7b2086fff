/*
 * Stand-in for ML Kit text recognition (com.google.mlkit:text-recognition), whose recognizer runs
 * only on a device: gives the TextRecognizer that hands images to Debian's tesseract.
 */
package com.google.mlkit.vision.text;

import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

public final class TextRecognition {

    private TextRecognition() {
    }

    public static TextRecognizer getClient(TextRecognizerOptions options) {
        return new TextRecognizer(options.languages);
    }
}
