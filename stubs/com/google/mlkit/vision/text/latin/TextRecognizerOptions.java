/*
 * Stand-in for ML Kit's Latin-script recognizer options (see TextRecognition): the tesseract
 * languages to read.
 */
package com.google.mlkit.vision.text.latin;

public class TextRecognizerOptions {

    /**
     * German and English only, unlike ML Kit's Latin-script recognizer.
     */
    public static final TextRecognizerOptions DEFAULT_OPTIONS = new TextRecognizerOptions("deu+eng");

    public final String languages;

    private TextRecognizerOptions(String languages) {
        this.languages = languages;
    }
}
