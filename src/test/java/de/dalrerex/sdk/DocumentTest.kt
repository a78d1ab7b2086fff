/*
 * Drives Document, DalrerexSDK and Logger through real image files written into the application's
 * files directory. Each test runs after initSDK has stored the context. The tests load or append
 * pages from a path, a Uri or bytes with a type, and read pages back by 1-based index. They write
 * PDFs, checked with PDFBox, and single images, and verify the error text left by refused inputs.
 * A further test checks which trace lines Logger keeps for a given level.
 */
package de.dalrerex.sdk

import android.net.Uri
import org.apache.pdfbox.Loader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class DocumentTest {

    private lateinit var dir: File

    /**
     * Draws a white w×h picture with a blue rectangle covering its middle half (for 40×30: 20×15
     * at 10,7). It saves the picture in the given ImageIO format, so each page's pixel size is
     * known exactly.
     */
    private fun image(name: String, w: Int, h: Int, format: String): File {
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.color = Color.WHITE; g.fillRect(0, 0, w, h)
        g.color = Color.BLUE; g.fillRect(w / 4, h / 4, w / 2, h / 2)
        return File(dir, name).also { ImageIO.write(img, format, it) }
    }

    /**
     * Runs before every test. initSDK is expected to return false for this key, yet it still
     * stores the application as DalrerexSDK.context, and the page operations below work anyway.
     */
    @Before
    fun initSdk() {
        val app = RuntimeEnvironment.getApplication()
        dir = app.filesDir
        assertFalse(DalrerexSDK.initSDK(app, "any-key"))
        assertEquals(app, DalrerexSDK.context)
    }

    @Test
    fun initSdkRefusesTheLicence() {
        assertEquals("license key is not valid", DalrerexSDK.getLastError())
        assertEquals(1703, DalrerexSDK.version())
    }

    @Test
    fun loadAndAddPagesThenGetImages() {
        // Three ways to fill the document: load starts it, and both add calls append. The
        // upper-case ".BMP" type with a dot is accepted too.
        assertTrue(Document.loadFile(image("a.jpg", 40, 30, "jpg").path))
        assertTrue(Document.addPageFile(image("b.png", 20, 50, "png").path))
        assertTrue(Document.addPage(image("c.bmp", 10, 10, "bmp").readBytes(), ".BMP"))
        assertEquals(3, Document.pageCount())
        // Page numbers start at 1, so page 2 is b.png, which is 20×50.
        val page2 = Document.getImage(2, null, Document.PageSourceType.ORIGINAL)!!
        assertEquals(20, page2.width)
        assertEquals(50, page2.height)
        // Asking for a page past the count (4 of 3) yields null rather than throwing.
        assertNull(Document.getImageBytes(4))
        // a new load starts a new document
        assertTrue(Document.loadFile(image("d.png", 8, 8, "png").readBytes(), "png"))
        assertEquals(1, Document.pageCount())
    }

    @Test
    fun loadFromUri() {
        assertTrue(Document.loadFile(Uri.fromFile(image("u.png", 12, 16, "png"))))
        assertEquals(16, Document.getImage(1)!!.height)
    }

    @Test
    fun writePdfAndImage() {
        Document.loadFile(image("a.jpg", 400, 300, "jpg").path)
        Document.addPageFile(image("b.png", 300, 400, "png").path)
        val pdf = Document.writePDF(File(dir, "out.pdf"))!!
        Loader.loadPDF(pdf).use { doc ->
            assertEquals(2, doc.numberOfPages)
            // PDFBox pages are 0-based, so getPage(0) is the 400×300 a.jpg, and its media box is
            // 400 units wide, matching its pixel width.
            assertEquals(400f, doc.getPage(0).mediaBox.width)
        }
        // With the A4 landscape format, every page gets a box about 842 wide, within 1 unit, even
        // page 2, which comes from the portrait 300×400 image.
        val a4 = Document.writePDF(File(dir, "a4.pdf"), true, Document.PDFPageFormat.A4_LANDSCAPE)!!
        Loader.loadPDF(a4).use { assertEquals(842f, it.getPage(1).mediaBox.width, 1f) }
        val jpg = Document.writeImage(1, File(dir, "p1.jpg"))!!
        assertEquals(400, ImageIO.read(jpg).width)
    }

    @Test
    fun writePdfKeepsExistingFileAndMaxSize() {
        // Random pixels from a fixed seed make an 800×800 picture that compresses poorly, so the
        // 100 KB limit can only be met if writePDF shrinks the output.
        val noisy = BufferedImage(800, 800, BufferedImage.TYPE_INT_RGB)
        val random = java.util.Random(1)
        for (y in 0 until 800) for (x in 0 until 800) noisy.setRGB(x, y, random.nextInt())
        val file = File(dir, "noisy.png").also { ImageIO.write(noisy, "png", it) }
        Document.loadFile(file.path)
        val out = File(dir, "small.pdf")
        assertNotNull(Document.writePDF(out, maxSizeKB = 100))
        assertTrue(out.length() <= 100 * 1024)
        // With overwrite false, the file from the previous call blocks the write, and the result
        // is null plus an error text beginning "file exists".
        assertNull(Document.writePDF(out, overwrite = false))
        assertTrue(DalrerexSDK.getLastError()!!.startsWith("file exists"))
    }

    @Test
    fun rejectsUnsupportedAndMissingFiles() {
        // Refused inputs return false: a GIF type, a blank type string, a PDF added as a page, a
        // path that does not exist, and three bytes that are not a JPEG.
        assertFalse(Document.loadFile(File(dir, "x.gif").path))
        assertEquals("filetype not supported", DalrerexSDK.getLastError())
        assertFalse(Document.loadFile(ByteArray(4), " "))
        assertFalse(Document.addPageFile(File(dir, "x.pdf").path))
        assertTrue(DalrerexSDK.getLastError()!!.startsWith("pdf is only supported"))
        assertFalse(Document.loadFile(File(dir, "missing.jpg").path))
        assertFalse(Document.loadFile(byteArrayOf(1, 2, 3), "jpg"))
    }

    @Test
    fun traceFollowsLogLevel() {
        val trace = Logger.getTraceFile()
        // Empties the trace file first, so only the lines logged below are compared.
        DalrerexSDK.deleteTempFiles(true)
        Logger.setLogLevel(Logger.Level.ERROR)
        Logger.warning("not written")
        Logger.error("written")
        Logger.setLogLevel(Logger.Level.VERBOSE)
        Logger.verbose("verbose")
        val lines = trace.readLines()
        // Each line loses everything up to its second space, leaving the bracketed level tag and
        // the message. At level ERROR the warning is dropped and the error kept; at VERBOSE the
        // verbose line is kept.
        assertEquals(listOf("[3] written", "[41] verbose"), lines.map { it.substringAfter(" ").substringAfter(" ") })
        DalrerexSDK.deleteTempFiles(true)
        // Deleting temp files with true truncates the trace file to zero bytes.
        assertEquals(0L, trace.length())
    }
}
