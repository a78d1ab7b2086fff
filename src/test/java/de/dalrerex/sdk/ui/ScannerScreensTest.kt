/*
 * Starts ActivityDalrerex through Robolectric with whole configurations and checks what the user
 * sees. Image imports must be cut, filtered and shown with the configured title, colours and
 * buttons. The camera source must show onboarding first and a toast when no camera is there, and
 * malformed colour strings must make the start fail. sheet() writes the JPEGs that these imports
 * and ScannerGeometryTest load, while settle() idles the main looper as the import workers run on
 * their own threads.
 */
package de.dalrerex.sdk.ui

import android.Manifest
import android.content.DialogInterface
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.appbar.MaterialToolbar
import de.dalrerex.sdk.DalrerexSDK
import de.dalrerex.sdk.Document
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** A light grey sheet (100..499 x 150..749) on a dark 600x900 ground, as JPEG file. */
internal fun sheet(file: File) = file.also {
    // The image has no alpha channel, which JPEG cannot store.
    val img = BufferedImage(600, 900, BufferedImage.TYPE_INT_RGB)
    val g = img.createGraphics()
    g.color = Color(60, 50, 40); g.fillRect(0, 0, 600, 900)
    g.color = Color(200, 200, 190); g.fillRect(100, 150, 400, 600)
    // A dark bar inside the sheet gives it content; the pixel checks near the cut's corner stay
    // clear of it.
    g.color = Color.BLACK; g.fillRect(150, 300, 300, 20)
    // JPEG is lossy, so checks on these pictures use tolerances and thresholds.
    ImageIO.write(img, "jpg", it)
}

@RunWith(RobolectricTestRunner::class)
class ScannerScreensTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun licence() {
        // Expected to return false for this key; every test runs after it.
        assertFalse(DalrerexSDK.initSDK(app, "test-key"))
    }

    /**
     * setup() takes the activity through create, start and resume before the activity is returned.
     */
    private fun start(config: DocumentScannerConfiguration) =
        Robolectric.buildActivity(ActivityDalrerex::class.java, DocumentScanner.newScanIntent(app, config)).setup().get()

    /** Runs the main looper until the condition holds (the workers run on their own threads). */
    private fun settle(until: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (System.currentTimeMillis() < end) {
            // idle() runs only what is already due and leaves the looper's clock where it is.
            shadowOf(Looper.getMainLooper()).idle()
            if (until()) break
            Thread.sleep(10)
        }
        // Runs once more after success or after the deadline; a timeout does not fail here, but
        // the asserts after it do.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun imageSourceImportsBothPagesCutAndFilteredWithTheConfiguredToolbarAndButtons() {
        val config = DocumentScannerConfiguration().apply {
            source = Source.IMAGE
            // Two identical 600x900 pictures, each holding a 400x600 sheet.
            sourceImages = listOf(sheet(File(app.filesDir, "a.jpg")), sheet(File(app.filesDir, "b.jpg")))
            textConfig.textDocumentTitle = "Invoice"
            // The title's text colour is taken from the first string, as the assert on it shows.
            colorConfig.colorTopBarTitle = DalrerexColor("#FF0000", "#00FF00")
            colorConfig.colorBottomBarForeground = DalrerexColor("#0000FF", "#FFFFFF")
            // Turns the arrange button off; retake stays off unless pageEditConfig allows it.
            pageEditConfig.allowPageArrangement = false
        }
        val activity = start(config)
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_container_view) as EditImageFragment
        settle { fragment.buttonsEnabled }
        // each import is cut to the detected sheet and gets the default filter: the grey sheet turns white
        assertEquals(2, Document.pageCount())
        for (page in 1..2) {
            val image = Document.getImage(page)!!
            // The pages are cut by the detected edges rather than by given points, hence a wider
            // tolerance than in the geometry test.
            assertEquals(400f, image.width.toFloat(), 12f)
            assertEquals(600f, image.height.toFloat(), 12f)
            assertTrue(Color(image.getPixel(5, 5)).red > 245)
        }
        // Fills a ColorMode with the current page's mode.
        val mode = ColorMode().also { LibHelper.imageGetColorModeAktPage(it) }
        assertEquals(ScanFilter.ILLUSTRATION.value(), mode.mColorMode)
        // the last import is the current page; a swipe to the right goes back to page 1
        val imageView = fragment.binding.imageView
        assertEquals("2 / 2", imageView.mPageNumberTextView.text)
        // Calls onFling directly, bypassing the gesture detector, with a 200 px move to the right
        // over 100 ms and an x velocity of 2000.
        imageView.onFling(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50f, 200f, 0),
            MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 250f, 200f, 0), 2000f, 0f)
        settle { imageView.mPageNumberTextView.text == "1 / 2" }
        assertEquals("1 / 2", imageView.mPageNumberTextView.text)
        // toolbar and bottom buttons follow the configuration
        val title = activity.findViewById<TextView>(R.id.toolbar_title)!!
        assertEquals("Invoice", title.text)
        // The first colour string, as ARGB with full alpha.
        assertEquals(0xFFFF0000.toInt(), title.currentTextColor)
        val menu = activity.findViewById<MaterialToolbar>(R.id.toolbar)!!.menu
        assertEquals(app.getString(R.string.delete), menu.findItem(R.id.action_delete).title.toString())
        assertTrue(menu.findItem(R.id.action_finish).isEnabled)
        assertEquals(View.GONE, fragment.binding.orderPageButton.visibility)
        assertEquals(View.GONE, fragment.binding.retakeButton.visibility)
        assertEquals(View.VISIBLE, fragment.binding.cropButton.visibility)
        // The first string of the bottom bar's foreground colours the crop button's text.
        assertEquals(0xFF0000FF.toInt(), fragment.binding.cropButton.currentTextColor)
    }

    @Test
    fun cameraSourceShowsTheScanScreenWithOnboardingFirstAndToastsTheMissingCamera() {
        // The permission is granted up front, so only onboarding stands between the start and the
        // camera.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val activity = start(DocumentScannerConfiguration())
        // With a condition that always holds, this is a single idle of the main looper.
        settle { true }
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_container_view) as ScanFragment
        assertEquals(View.VISIBLE, fragment.binding!!.cameraButton.visibility)
        assertEquals(View.VISIBLE, fragment.binding!!.torchButton.visibility)
        // A first start shows onboarding, since no flag has been stored yet.
        val onboarding = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(onboarding.isShowing)
        // Its title comes from the configuration's text settings.
        assertEquals(ActivityDalrerex.getConfiguration().textConfig.textOnboardingTitle, onboarding.findViewById<TextView>(R.id.title)!!.text)
        // closing it starts the camera: there is none, and the scan screen says the page cannot be loaded
        onboarding.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Waits for the toast the scan screen shows when the camera cannot deliver a page.
        settle { ShadowToast.getLatestToast() != null }
        assertEquals(app.getString(R.string.error_loading_page), ShadowToast.getTextOfLatestToast())
        // no onboarding on the next start
        start(DocumentScannerConfiguration())
        settle { true }
        // Shown dialogs are counted across both starts, and the only one is the first onboarding.
        assertEquals(1, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun malformedColourStringsFailTheStart() {
        fun failing(set: ColorConfiguration.() -> Unit) = DocumentScannerConfiguration().apply {
            // The IMAGE source keeps the camera and the permission out of it before the colours
            // are read.
            source = Source.IMAGE
            colorConfig.set()
        }
        // The exception reaches the caller of start, so building the activity fails outright.
        assertThrows(IllegalArgumentException::class.java) {
            start(failing { colorTopBarBackground = DalrerexColor("#12G456", "#000000") })
        }
        assertThrows(IllegalArgumentException::class.java) {
            start(failing { colorBottomBarBackground = DalrerexColor("blue-ish", "#000000") })
        }
    }
}
