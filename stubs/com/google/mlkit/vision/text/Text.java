/*
 * Stand-in for ML Kit's recognised Text (see TextRecognition): blocks of lines of words (elements)
 * with their boxes in the image's pixels.
 */
package com.google.mlkit.vision.text;

import android.graphics.Rect;
import java.util.ArrayList;
import java.util.List;

public class Text {

    final List<TextBlock> textBlocks = new ArrayList<>();

    public List<TextBlock> getTextBlocks() {
        return textBlocks;
    }

    /**
     * Blocks and lines here hold only their children, with no text or box of their own; ML Kit's
     * also offer getText and getBoundingBox.
     */
    public static class TextBlock {
        final List<Line> lines = new ArrayList<>();

        public List<Line> getLines() {
            return lines;
        }
    }

    public static class Line {
        final List<Element> elements = new ArrayList<>();

        public List<Element> getElements() {
            return elements;
        }
    }

    public static class Element {
        private final String text;
        private final Rect boundingBox;

        Element(String text, Rect boundingBox) {
            this.text = text;
            this.boundingBox = boundingBox;
        }

        public String getText() {
            return text;
        }

        public Rect getBoundingBox() {
            return boundingBox;
        }
    }
}
