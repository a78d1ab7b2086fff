/*
 * Exercises DocumentDataReader's text reading and analysis on images and PDFs generated in the
 * test itself. Every picture and PDF is drawn with the Liberation Sans font shipped inside PDFBox,
 * so the recognized text matches the strings given. Before each test, the SDK, the reader and
 * LibHelper's page stack are initialised in that order. Pages are read by 1-based number or all
 * together. analyze returns JSON whose fields depend on the AnalyzeConfiguration. Refused inputs
 * leave their message in DalrerexSDK.getLastError.
 */
package de.dalrerex.sdk.dataextraction

import android.net.Uri
import de.dalrerex.sdk.DalrerexSDK
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.encryption.AccessPermission
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy
import org.apache.pdfbox.pdmodel.font.PDType0Font
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class DocumentDataReaderTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so the cache directory is looked up on each use instead of once at construction.
     */
    private val dir get() = app.cacheDir

    @Before
    fun start() {
        // Order matters: the SDK needs the context before the reader and the page stack are set
        // up. Running this before each test also resets the document between tests.
        DalrerexSDK.initSDK(app, "test-key")
        DocumentDataReader.init()
        LibHelper.initScanStapel()
    }

    @Test
    fun imagesByPathUriAndBytesAreRead() {
        // Each load appends a page, so after path, Uri and bytes the document holds Alpha, Bravo
        // and Charlie as pages 1 to 3.
        assertTrue(DocumentDataReader.loadFile(file("a.png", image("png", "Alpha")).path))
        assertTrue(DocumentDataReader.loadFile(Uri.fromFile(file("b.jpg", image("jpg", "Bravo")))))
        assertTrue(DocumentDataReader.loadFile(image("png", "Charlie"), "png"))
        assertEquals("Bravo", DocumentDataReader.getText(2))
        // Without an argument, the texts of all pages are joined with "\n" in page order.
        assertEquals("Alpha\nBravo\nCharlie", DocumentDataReader.getText())
    }

    @Test
    fun pdfPagesAreRead() {
        assertTrue(DocumentDataReader.loadFile(file("two.pdf", pdf(null, "Seite eins", "Seite zwei")).path))
        assertEquals("Seite zwei", DocumentDataReader.getText(2))
        // -1 gives the same joined text of all pages as the call without an argument.
        assertEquals("Seite eins\nSeite zwei", DocumentDataReader.getText(-1))
    }

    @Test
    fun protectedPdfOpensOnlyWithItsPassword() {
        val bytes = pdf("geheim", "Vertraulich")
        // A missing password and a wrong one each throw SecurityException, with different
        // messages. Only the user password set in pdf() opens the file.
        for ((password, message) in listOf(null to "Password is empty. Please provide a valid password.", "falsch" to "The entered password is invalid.")) {
            val e = assertThrows(SecurityException::class.java) { DocumentDataReader.loadFile(bytes, "pdf", password) }
            assertEquals(message, e.message)
        }
        assertTrue(DocumentDataReader.loadFile(bytes, "pdf", "geheim"))
        assertEquals("Vertraulich", DocumentDataReader.getText())
    }

    @Test
    fun analyzeFindsIbanBicAmountAndPaymentState() {
        // Before any page is loaded in this test, analyze returns an empty string rather than
        // empty JSON.
        assertEquals("", DocumentDataReader.analyze())
        val own = "DE02 1203 0000 0000 2020 51"
        assertTrue(DocumentDataReader.loadFile(image("png", "IBAN DE89 3704 0044 0532 0130 00", "BIC COBADEFFXXX",
            "Betrag 123,45 EUR", "Konto $own", "Rechnung bezahlt"), "png"))
        // With the default configuration, both IBANs appear with spaces removed, in document
        // order. The amount uses a dot as the decimal separator, and there is no "bic" or "paid"
        // field.
        assertEquals("{\"iban\":[\"DE89370400440532013000\",\"DE02120300000000202051\"],\"amounts\":[{\"amount\":\"123.45\",\"currency\":\"EUR\"}]}",
            DocumentDataReader.analyze())
        // Turning on BIC and payment-state reading, and naming the second IBAN as the own account,
        // so analyze should drop it from the results.
        val configuration = AnalyzeConfiguration().apply { readBIC = true; readPaymentState = true; ownIBAN = own.replace(" ", "") }
        assertTrue(DocumentDataReader.setAnalyzeConfiguration(configuration))
        // Now the own IBAN is gone, "bic" is added, and "paid" is true for the word "bezahlt".
        assertEquals("{\"iban\":[\"DE89370400440532013000\"],\"bic\":[\"COBADEFFXXX\"],\"amounts\":[{\"amount\":\"123.45\",\"currency\":\"EUR\"}],\"paid\":true}",
            DocumentDataReader.analyze())
    }

    @Test
    fun readPageAreaReadsAFileThroughTheFileProvider() {
        val path = file("area.png", image("png", "Bereich")).path
        var read = false
        // readPageArea runs on its own thread. join waits for it, so read holds its result before
        // the assertion.
        Thread { read = TextDetector.readPageArea(path) }.apply { start(); join() }
        assertTrue(read)
        // The OCR result is fetched afterwards as JSON text from LibHelper, and the drawn word
        // must appear as a "text" value.
        assertTrue(LibHelper.getOCRData().contains("\"text\":\"Bereich\""))
    }

    @Test
    fun unsupportedAndBlankTypesAreRefused() {
        // A .txt path and a Uri whose file has no extension are refused, and so is a blank type
        // string. A missing PDF fails with an IOException message that names the path.
        assertFalse(DocumentDataReader.loadFile(file("notes.txt", byteArrayOf(1)).path))
        assertEquals("filetype not supported", DalrerexSDK.getLastError())
        assertFalse(DocumentDataReader.loadFile(Uri.fromFile(file("noextension", byteArrayOf(1)))))
        assertFalse(DocumentDataReader.loadFile(byteArrayOf(1), " "))
        assertEquals("filetype not supported", DalrerexSDK.getLastError())
        val missing = File(dir, "missing.pdf").path
        assertFalse(DocumentDataReader.loadFile(missing))
        assertEquals("IOException for path: $missing", DalrerexSDK.getLastError())
    }

    /**
     * Builds a PDF in memory with one page per string, each written once at 28 pt from 72,700.
     * With a password, it is set as the user password, "owner" as the owner password, and default
     * permissions apply.
     */
    private fun pdf(password: String?, vararg pages: String): ByteArray = PDDocument().use { doc ->
        val pdfFont = PDType0Font.load(doc, fontFile())
        for (text in pages) {
            val page = PDPage().also { doc.addPage(it) }
            PDPageContentStream(doc, page).use {
                it.beginText(); it.setFont(pdfFont, 28f); it.newLineAtOffset(72f, 700f); it.showText(text); it.endText()
            }
        }
        if (password != null) doc.protect(StandardProtectionPolicy("owner", password, AccessPermission()))
        ByteArrayOutputStream().also { doc.save(it) }.toByteArray()
    }

    private fun image(format: String, vararg lines: String): ByteArray {
        // Height grows 70 px per line, so three lines give 290 px. The first baseline is at 90,
        // and each following one is 70 lower.
        val image = BufferedImage(900, 80 + 70 * lines.size, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.color = Color.WHITE
        g.fillRect(0, 0, image.width, image.height)
        g.color = Color.BLACK
        // The shared font at 40 px keeps the text large enough for recognition.
        g.font = font.deriveFont(40f)
        lines.forEachIndexed { i, line -> g.drawString(line, 40, 90 + 70 * i) }
        return ByteArrayOutputStream().also { ImageIO.write(image, format, it) }.toByteArray()
    }

    /**
     * Writes the bytes to a file in the cache directory, replacing any earlier file of that name,
     * and returns the file.
     */
    private fun file(name: String, bytes: ByteArray) = File(dir, name).apply { writeBytes(bytes) }

    companion object {
        /**
         * Opens a new stream on each call, because PDType0Font.load and Font.createFont each
         * consume one.
         */
        private fun fontFile() = PDDocument::class.java.getResourceAsStream("/org/apache/pdfbox/resources/ttf/LiberationSans-Regular.ttf")!!
        /**
         * Loaded once for the class, so image drawing and the PDF pages use the same typeface.
         */
        private val font: Font = fontFile().use { Font.createFont(Font.TRUETYPE_FONT, it) }
    }
}
