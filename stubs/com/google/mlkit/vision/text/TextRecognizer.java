/*
 * Stand-in for ML Kit's TextRecognizer (see TextRecognition): runs Debian's tesseract
 * (tesseract-ocr, -eng, -deu) on the image and builds the Text from its TSV output.
 */
package com.google.mlkit.vision.text;

import android.graphics.Rect;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.imageio.ImageIO;

public class TextRecognizer {

    private final String languages;

    TextRecognizer(String languages) {
        this.languages = languages;
    }

    /** Recognises the words; the Task is complete when it is returned. */
    public Task<Text> process(InputImage image) {
        // Recognition blocks the calling thread, the main thread included, until tesseract exits;
        // ML Kit recognises off the caller's thread.
        File png = null;
        try {
            png = File.createTempFile("ocr", ".png");
            ImageIO.write(image.image, "png", png);
            ProcessBuilder builder = new ProcessBuilder("tesseract", png.getPath(), "stdout", "-l", languages, "tsv");
            builder.environment().put("OMP_THREAD_LIMIT", "1");
            Process process = builder.redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String tsv = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (process.waitFor() != 0) throw new IOException("tesseract failed with exit code " + process.exitValue());
            return Tasks.forResult(parse(tsv));
        } catch (IOException | InterruptedException e) {
            return Tasks.forException(e);
        } finally {
            if (png != null) png.delete();
        }
    }

    /** TSV columns: level page block par line word left top width height conf text; level 5 is a word. */
    private static Text parse(String tsv) {
        Text text = new Text();
        Map<String, Text.TextBlock> blocks = new LinkedHashMap<>();
        Map<String, Text.Line> lines = new LinkedHashMap<>();
        for (String row : tsv.split("\n")) {
            String[] c = row.split("\t", -1);
            if (c.length < 12 || !c[0].equals("5") || c[11].isBlank()) continue;
            Text.TextBlock block = blocks.computeIfAbsent(c[2], k -> {
                Text.TextBlock b = new Text.TextBlock();
                text.textBlocks.add(b);
                return b;
            });
            // Words share a line when their block, paragraph and line numbers match, so a block's
            // paragraphs are merged into one block.
            Text.Line line = lines.computeIfAbsent(c[2] + " " + c[3] + " " + c[4], k -> {
                Text.Line l = new Text.Line();
                block.lines.add(l);
                return l;
            });
            int left = Integer.parseInt(c[6]), top = Integer.parseInt(c[7]);
            line.elements.add(new Text.Element(c[11].trim(),
                    new Rect(left, top, left + Integer.parseInt(c[8]), top + Integer.parseInt(c[9]))));
        }
        return text;
    }
}
