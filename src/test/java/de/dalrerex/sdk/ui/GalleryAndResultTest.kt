/*
 * Tests the gallery sources and the ScanResult contract. pick starts the scanner and checks the
 * system photo-picker request. It then answers that request with file URIs, or with a cancel, and
 * lets the screen settle. Unreadable picks are counted in a toast, and if nothing is readable the
 * activity finishes cancelled. The last test starts the scanner from a caller activity through
 * ScanResult and replays the activity result. It then checks the boolean outcome and the document
 * left after finish and after back.
 */
package de.dalrerex.sdk.ui

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import de.dalrerex.sdk.DalrerexSDK
import de.dalrerex.sdk.Document
import org.apache.pdfbox.Loader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class GalleryAndResultTest {
    /**
     * Picture and text files are written to the application's files directory.
     */
    private val dir = RuntimeEnvironment.getApplication().filesDir

    /** Starts the scanner with the gallery source, and the system picker hands back [picked] (null: closed). */
    private fun pick(source: Source, picked: List<File>?): ActivityDalrerex {
        val a = Screens.start { this.source = source }
        val request = shadowOf(a).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_PICK_IMAGES, request.intent.action)
        // Only the multiple-gallery source sets the pick-limit extra on the request.
        assertEquals(source == Source.GALLERY_MULTIPLE, request.intent.hasExtra(MediaStore.EXTRA_PICK_IMAGES_MAX))
        val data = picked?.let { files ->
            val uris = files.map { Uri.fromFile(it) }
            // The first URI is the intent's data, and the clip data lists all of them, so single
            // and multiple readers both find the picks.
            Intent().setData(uris[0]).apply {
                clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
            }
        }
        // A null list is answered as a cancel with no data, and a list as RESULT_OK.
        shadowOf(a).receiveResult(request.intent, if (picked == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, data)
        Screens.settle()
        return a
    }

    @Test
    fun picksAreImportedAndUnreadableOnesCountedInTheToast() {
        var a = pick(Source.GALLERY, listOf(Screens.image(dir, "a.jpg")))
        assertTrue(Screens.screen(a) is EditImageFragment)
        Screens.eventually { assertEquals(1, Document.pageCount()) }
        val text = File(dir, "notes.txt").apply { writeText("no picture") }
        // Of three picks, the text file cannot be read. The toast counts that one failure, the two
        // pictures become the pages, and the activity stays open.
        a = pick(Source.GALLERY_MULTIPLE, listOf(Screens.image(dir, "a.jpg"), text, Screens.image(dir, "b.jpg")))
        Screens.eventually {
            assertEquals(a.resources.getQuantityString(R.plurals.error_batchscan_with_count, 1, 1), ShadowToast.getTextOfLatestToast())
        }
        assertEquals(2, Document.pageCount())
        assertFalse(a.isFinishing)
    }

    @Test
    fun noReadablePickOrNoPickCancels() {
        val text = File(dir, "notes.txt").apply { writeText("no picture") }
        // With no readable pick, the activity finishes cancelled and shows the page-loading error.
        // A closed picker also cancels.
        var a = pick(Source.GALLERY_MULTIPLE, listOf(text, text))
        Screens.eventually { assertTrue(a.isFinishing) }
        assertEquals(a.getString(R.string.error_loading_page), ShadowToast.getTextOfLatestToast())
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).resultCode)
        a = pick(Source.GALLERY, null)
        assertTrue(a.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).resultCode)
    }

    @Test
    fun theCallerOfScanResultGetsTheOutcomeAndTheEditedDocument() {
        DalrerexSDK.initSDK(RuntimeEnvironment.getApplication(), "test-key")
        val caller = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val results = mutableListOf<Boolean>()
        // ScanResult turns the activity result into a boolean, and each callback is collected in
        // order.
        val launcher = caller.activityResultRegistry.register("scan", ScanResult()) { results += it }
        // The second image is 400×300, so it is landscape.
        val images = listOf(Screens.image(dir, "a.jpg"), Screens.image(dir, "b.jpg", 400, 300))
        for (finish in listOf(true, false)) {
            launcher.launch(DocumentScannerConfiguration().apply { source = Source.IMAGE; sourceImages = images })
            val request = shadowOf(caller).nextStartedActivityForResult
            // Robolectric does not start the requested activity itself, so it is built from the
            // captured intent.
            val a = Robolectric.buildActivity(ActivityDalrerex::class.java, request.intent).setup().get()
            val edit = Screens.screen(a) as EditImageFragment
            // The buttons are enabled only after the pages have loaded, so the test waits before
            // using them.
            Screens.eventually { assertTrue(edit.buttonsEnabled) }
            if (finish) {
                val before = Document.getImage(2)!!.width
                Screens.tap(edit.binding.rotateButton)
                // The width must change, meaning page 2 has turned.
                Screens.eventually { assertTrue(Document.getImage(2)!!.width != before) }
                Screens.menu(a, R.id.action_finish)
            } else Screens.back(a)
            // Feeding the scanner's result back to the caller fires the registered callback.
            shadowOf(caller).receiveResult(request.intent, shadowOf(a).resultCode, shadowOf(a).resultIntent)
            if (finish) {
                // page 2, the landscape sheet, turned upright
                val pdf = Document.writePDF(File(dir, "scan.pdf"))!!
                Loader.loadPDF(pdf).use { doc ->
                    assertEquals(2, doc.numberOfPages)
                    val box = doc.getPage(1).mediaBox
                    // PDFBox's page 1 is page 2, and after rotation it is taller than wide.
                    assertTrue(box.height > box.width)
                }
            }
        }
        assertEquals(listOf(true, false), results)
        // The finished run gives true and the back run false. Back leaves the document as loaded,
        // with two pages.
        assertEquals(2, Document.pageCount())
    }
}
