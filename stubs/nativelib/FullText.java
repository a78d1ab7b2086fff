/*
 * Part of the stand-in for the native library "DalrerexSDK.Android": the data extraction's
 * document (pages awaiting OCR, the recognised words of each page with their boxes) and the
 * analysis of its full text. Its callers in DalrerexNative hold DalrerexNative's lock.
 */
package nativelib;

import java.awt.image.BufferedImage;
import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import de.dalrerex.sdk.dataextraction.TextDetector;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class FullText {

    static final int READ_BIC = 1;
    static final int READ_PAYMENT_STATE = 2;

    private static final Pattern IBAN = Pattern.compile(
            "\\b[A-Z]{2}\\d{2}(?:[A-Z0-9]{11,30}|(?: [A-Z0-9]{4}){2,7}(?: [A-Z0-9]{1,4})?)\\b");
    private static final Pattern BIC = Pattern.compile("\\b[A-Z]{4}([A-Z]{2})[A-Z0-9]{2}(?:[A-Z0-9]{3})?\\b");
    private static final Pattern BIC_LABEL = Pattern.compile("\\b(?:BIC|SWIFT)\\b");
    private static final String NUMBER = "(\\d{1,3}(?:[.,]\\d{3})+[.,]\\d{2}|\\d+[.,]\\d{2})(?!\\d)";
    private static final String CURRENCY = "(EUR|USD|CHF|GBP|€|\\$|£)";
    private static final Pattern AMOUNT = Pattern.compile(
            "(?<![\\d.,])" + NUMBER + " ?" + CURRENCY + "|" + CURRENCY + " ?" + NUMBER);
    private static final Pattern PAID = Pattern.compile("(?<!nicht |not )\\b(?:bezahlt|beglichen|paid)\\b",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

    /** A recognised word and its box in the page image's pixels. */
    static final class Word {
        final String text;
        final int left, top, right, bottom;

        Word(String text, int left, int top, int right, int bottom) {
            this.text = text;
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }
    }

    /** A page waiting for the OCR worker. */
    static final class Queued {
        final int page;
        final BufferedImage image;

        Queued(int page, BufferedImage image) {
            this.page = page;
            this.image = image;
        }
    }

    static final Deque<Queued> queue = new ArrayDeque<>();
    /** Written pages: number -> words. */
    static final Map<Integer, List<Word>> pages = new TreeMap<>();
    static int pageCount;
    /** The page being read (0: none; words then come from an area read) and its words. */
    static int openPage;
    static List<Word> words = new ArrayList<>();
    /** A page is with the OCR worker. */
    static boolean busy;
    static int flags;
    static String ownIBAN = "";

    private FullText() {
    }

    static void clear() {
        queue.clear();
        pages.clear();
        pageCount = 0;
        open(0);
    }

    static void open(int page) {
        openPage = page;
        words = new ArrayList<>();
    }

    /** Hands the next page awaiting OCR to the detector, without holding the lock; false when none waits. */
    static boolean next(TextDetector textDetector) {
        Queued next;
        synchronized (DalrerexNative.class) {
            next = queue.poll();
            if (next == null) return false;
            busy = true;
        }
        try {
            textDetector.readPage(next.page, Pages.jpeg(next.image));
        } finally {
            synchronized (DalrerexNative.class) {
                busy = false;
                DalrerexNative.class.notifyAll();
            }
        }
        return true;
    }

    /**
     * Waits (on DalrerexNative's lock) until the OCR worker has read the pages loaded so far. The
     * worker asks for the next page every 100 ms; pages that no worker takes within 2 s (OCR was
     * not started) are left waiting.
     */
    static void awaitOCR() {
        long deadline = System.currentTimeMillis() + 2000;
        try {
            while (busy || !queue.isEmpty()) {
                if (busy) deadline = System.currentTimeMillis() + 2000;
                else if (System.currentTimeMillis() > deadline) return;
                DalrerexNative.class.wait(100);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Words in reading order: lines top to bottom (a word whose middle lies in a line's height joins it), words left to right. */
    static String text(List<Word> words) {
        List<Word> sorted = new ArrayList<>(words);
        sorted.sort(Comparator.comparingInt(w -> w.top + w.bottom));
        List<List<Word>> lines = new ArrayList<>();
        for (Word w : sorted) {
            List<Word> line = lines.isEmpty() ? null : lines.get(lines.size() - 1);
            int middle = (w.top + w.bottom) / 2;
            if (line == null || middle < line.get(0).top || middle > line.get(0).bottom) lines.add(line = new ArrayList<>());
            line.add(w);
        }
        StringBuilder out = new StringBuilder();
        for (List<Word> line : lines) {
            line.sort(Comparator.comparingInt(w -> w.left));
            if (out.length() > 0) out.append('\n');
            for (int i = 0; i < line.size(); i++) out.append(i > 0 ? " " : "").append(line.get(i).text);
        }
        return out.toString();
    }

    /** Text of the page (from 1), of all pages for -1, empty for a page without text. */
    static String pageText(int page) {
        if (page != -1) return pages.containsKey(page) ? text(pages.get(page)) : "";
        StringBuilder out = new StringBuilder();
        for (List<Word> p : pages.values()) out.append(out.length() > 0 ? "\n" : "").append(text(p));
        return out.toString();
    }

    /** All recognised words with their page (0: area read) and box, as a JSON array. */
    static String ocrData() {
        JSONArray out = new JSONArray();
        try {
            for (Map.Entry<Integer, List<Word>> p : pages.entrySet()) add(out, p.getKey(), p.getValue());
            add(out, openPage, words);
        } catch (JSONException e) {
            DalrerexNative.setLastError(DalrerexNative.DATA_NOT_VALID, "getOCRData: " + e.getMessage());
            return null;
        }
        return out.toString();
    }

    private static void add(JSONArray out, int page, List<Word> words) throws JSONException {
        for (Word w : words) {
            out.put(new JSONObject().put("page", page).put("text", w.text)
                    .put("left", w.left).put("top", w.top).put("right", w.right).put("bottom", w.bottom));
        }
    }

    /** The data the full text holds as a JSON object; empty when there is none. */
    static String analyze() {
        try {
            return analyzeText(pageText(-1));
        } catch (JSONException e) {
            DalrerexNative.setLastError(DalrerexNative.DATA_NOT_VALID, "analyze: " + e.getMessage());
            return null;
        }
    }

    private static String analyzeText(String text) throws JSONException {
        String own = ownIBAN.replace(" ", "").toUpperCase();
        Set<String> ibans = new LinkedHashSet<>();
        Set<String> countries = new LinkedHashSet<>();
        for (Matcher m = IBAN.matcher(text); m.find(); ) {
            // a printed IBAN's last group may be a word after it: drop groups until the checksum holds
            for (String groups = m.group(); groups.length() >= 15; groups = groups.substring(0, Math.max(0, groups.lastIndexOf(' ')))) {
                String iban = groups.replace(" ", "");
                if (validIBAN(iban)) {
                    if (!iban.equals(own)) ibans.add(iban);
                    countries.add(iban.substring(0, 2));
                    break;
                }
                if (groups.indexOf(' ') < 0) break;
            }
        }
        JSONObject out = new JSONObject();
        if (!ibans.isEmpty()) out.put("iban", new JSONArray(ibans));
        if ((flags & READ_BIC) != 0) {
            Set<String> bics = new LinkedHashSet<>();
            for (String line : text.split("\n")) {
                Matcher label = BIC_LABEL.matcher(line);
                int labelEnd = label.find() ? label.end() : Integer.MAX_VALUE;
                // the first BIC-shaped word after the label, and those of an IBAN's country
                for (Matcher m = BIC.matcher(line); m.find(); ) {
                    if (m.start() >= labelEnd || countries.contains(m.group(1))) bics.add(m.group());
                    if (m.start() >= labelEnd) labelEnd = Integer.MAX_VALUE;
                }
            }
            if (!bics.isEmpty()) out.put("bic", new JSONArray(bics));
        }
        JSONArray amounts = new JSONArray();
        Set<String> seen = new LinkedHashSet<>();
        for (Matcher m = AMOUNT.matcher(text); m.find(); ) {
            String number = m.group(1) != null ? m.group(1) : m.group(4);
            String currency = m.group(2) != null ? m.group(2) : m.group(3);
            int point = Math.max(number.lastIndexOf('.'), number.lastIndexOf(','));
            String value = number.substring(0, point).replaceAll("[.,]", "") + "." + number.substring(point + 1);
            currency = currency.equals("€") ? "EUR" : currency.equals("$") ? "USD" : currency.equals("£") ? "GBP" : currency;
            if (seen.add(value + currency)) amounts.put(new JSONObject().put("amount", value).put("currency", currency));
        }
        if (amounts.length() > 0) out.put("amounts", amounts);
        if ((flags & READ_PAYMENT_STATE) != 0) out.put("paid", PAID.matcher(text).find());
        return out.length() == 0 ? "" : out.toString();
    }

    /** ISO 13616 check: the first four characters moved to the end, letters as 10..35, mod 97 is 1. */
    static boolean validIBAN(String iban) {
        StringBuilder digits = new StringBuilder();
        for (char c : (iban.substring(4) + iban.substring(0, 4)).toCharArray()) digits.append(Character.digit(c, 36));
        return new BigInteger(digits.toString()).mod(BigInteger.valueOf(97)).intValue() == 1;
    }
}
