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
    private val dir get() = app.cacheDir

    @Before
    fun start() {
        DalrerexSDK.initSDK(app, "test-key")
        DocumentDataReader.init()
        LibHelper.initScanStapel()
    }

    @Test
    fun imagesByPathUriAndBytesAreRead() {
        assertTrue(DocumentDataReader.loadFile(file("a.png", image("png", "Alpha")).path))
        assertTrue(DocumentDataReader.loadFile(Uri.fromFile(file("b.jpg", image("jpg", "Bravo")))))
        assertTrue(DocumentDataReader.loadFile(image("png", "Charlie"), "png"))
        assertEquals("Bravo", DocumentDataReader.getText(2))
        assertEquals("Alpha\nBravo\nCharlie", DocumentDataReader.getText())
    }

    private fun image(format: String, vararg lines: String): ByteArray {
        val image = BufferedImage(900, 80 + 70 * lines.size, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.color = Color.WHITE
        g.fillRect(0, 0, image.width, image.height)
        g.color = Color.BLACK
        g.font = font.deriveFont(40f)
        lines.forEachIndexed { i, line -> g.drawString(line, 40, 90 + 70 * i) }
        return ByteArrayOutputStream().also { ImageIO.write(image, format, it) }.toByteArray()
    }

    private fun file(name: String, bytes: ByteArray) = File(dir, name).apply { writeBytes(bytes) }

    companion object {
        private val font: Font = PDDocument::class.java.getResourceAsStream("/org/apache/pdfbox/resources/ttf/LiberationSans-Regular.ttf")
            .use { Font.createFont(Font.TRUETYPE_FONT, it) }
    }
}
