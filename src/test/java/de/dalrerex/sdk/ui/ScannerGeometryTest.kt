/*
 * Checks several pieces of the scanner's geometry and state. It covers ImageManager's mapping
 * between image pixels, the reference frame and the screen, and QuadHistory's choice between old
 * and new corners. It also cuts a loaded JPEG by screen points, steps through the stability and
 * capture states of addCutRaute, and checks the defaults a DocumentScannerConfiguration pushes
 * into ImageManager and DeviceConfig. ImageManager and DeviceConfig are shared objects, so each
 * test sets the sizes, rectangle and counters it reads before acting.
 */
package de.dalrerex.sdk.ui

import CyvaBex.batch.CutRectangle
import android.graphics.Color
import android.graphics.PointF
import android.util.Size
import de.dalrerex.sdk.DalrerexSDK
import de.dalrerex.sdk.Document
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ScannerGeometryTest {
    @Before
    fun licence() {
        // Runs before every test; initSDK is expected to return false for this key.
        assertFalse(DalrerexSDK.initSDK(RuntimeEnvironment.getApplication(), "test-key"))
    }

    @Test
    fun fitToViewLetterboxesTheSideThatIsTooLong() {
        ImageManager.setImageSize(1000, 2000)
        // too tall for 1080x1920: fitted by height, bars left and right
        ImageManager.fitToView(1080, 1920)
        // The scale is min(1080 / 1000, 1920 / 2000) = 0.96, so the image is 960 wide with (1080 -
        // 960) / 2 = 60 px on each side.
        assertEquals(60, ImageManager.offsetX)
        assertEquals(0, ImageManager.offsetY)
        assertEquals(0.96f, ImageManager.fitScaleX, 1e-4f)
        assertEquals(0.96f, ImageManager.fitScaleY, 1e-4f)
        // fits by width in 1080x2400: bars above and below
        ImageManager.fitToView(1080, 2400)
        assertEquals(0, ImageManager.offsetX)
        // The scale is min(1080 / 1000, 2400 / 2000) = 1.08, so the image is 2160 high with (2400
        // - 2160) / 2 = 120 px above and below.
        assertEquals(120, ImageManager.offsetY)
        assertEquals(1.08f, ImageManager.fitScaleX, 1e-4f)
    }

    @Test
    fun getScreenPointMapsReferenceCornersOntoTheFittedImage() {
        ImageManager.setImageSize(1248, 1664)
        // The scale min(624 / 1248, 1000 / 1664) = 0.5 gives a 624x832 image with (1000 - 832) / 2
        // = 84 px above it.
        ImageManager.fitToView(624, 1000)
        // Corner 2 is set in the reference frame, the frame in which the tests' rectangles are
        // given.
        ImageManager.currentRectangle.points[2].setValue(100, 50)
        // 1248 / 312 * 100 = 400, half size; 1664 / 416 * 50 = 200, half size, below an 84 px bar
        val p = ImageManager.getScreenPoint(2)
        assertEquals(200f, p.x, 1e-4f)
        assertEquals(184f, p.y, 1e-4f)
    }

    @Test
    fun chooseStableCornersKeepsTheOldCornersOnlyWhenACornerMovesMoreThanATenth() {
        val frame = Size(1248, 1664)
        // corners in the 312x416 reference frame, scaled by 4 to image pixels; a tenth is 124.8 px
        val old = rect(0)
        val moved = rect(40) // 160 px
        // Past the tenth, the earlier rectangle object itself comes back; assertSame checks
        // identity, not equal corners.
        assertSame(old, QuadHistory.chooseStableCorners(4f, 4f, frame, old, moved))
        val near = rect(20) // 80 px
        // Within the tenth, the new rectangle is the one kept.
        assertSame(near, QuadHistory.chooseStableCorners(4f, 4f, frame, rect(0), near))
    }

    @Test
    fun cutByPointsMapsScreenPointsBackIntoTheImage() {
        // Prepared before the load; the cut then becomes page 1 of Document.
        LibHelper.initScanStapel()
        assertTrue(ImageManager.loadJpegFile(sheet(File(RuntimeEnvironment.getApplication().filesDir, "s.jpg")).readBytes()))
        ImageManager.setImageSize(600, 900)
        ImageManager.fitToView(300, 500) // half size, 25 px bar above
        // the sheet's corners on the screen: (100, 150) becomes (50, 100), (500, 750) becomes (250, 400)
        val screen = listOf(PointF(50f, 100f), PointF(250f, 100f), PointF(250f, 400f), PointF(50f, 400f))
        // Each screen point maps back as (x - 0) / 0.5 and (y - 25) / 0.5, so (50, 100) gives
        // (100, 150).
        assertTrue(ImageManager.cutByPoints(screen))
        val page = Document.getImage(1)!!
        // The cut is the 400x600 sheet, within 2 px.
        assertEquals(400f, page.width.toFloat(), 2f)
        assertEquals(600f, page.height.toFloat(), 2f)
        assertTrue(Color.red(page.getPixel(2, 2)) > 150) // no dark ground in the cut
    }

    @Test
    fun addCutRauteTriggersOnTheSecondStableCheckOnlyWithAutoCaptureAndSeesAWobble() {
        val config = DocumentScannerConfiguration()
        assertTrue(DeviceConfig.bAutomatischAusloesen)
        // Empties the history and the status, so the counts below start from nothing.
        ImageManager.cutRauteOptimizer.count = 0
        ImageManager.rectangleStatus = ImageManager.RectangleStatus.RESET
        ImageManager.currentRectangle = rect(0)
        repeat(6) { ImageManager.addCutRaute() } // five fill the history, the sixth is the first check
        // The first check finds the corners stable, but one check only draws.
        assertEquals(ImageManager.RectangleStatus.PASST, ImageManager.rectangleStatus)
        assertEquals(ImageManager.CaptureStatus.ZEICHNEN, ImageManager.captureStatus)
        ImageManager.addCutRaute()
        assertEquals(ImageManager.CaptureStatus.AUSLOESEN, ImageManager.captureStatus)
        // without automatic capture a stable page is only drawn
        config.autoCapture = false
        // Setting autoCapture on an existing configuration changes DeviceConfig at once.
        assertFalse(DeviceConfig.bAutomatischAusloesen)
        ImageManager.addCutRaute()
        assertEquals(ImageManager.CaptureStatus.ZEICHNEN, ImageManager.captureStatus)
        // one corner 16 units off the oldest entry
        ImageManager.currentRectangle = rect(16)
        ImageManager.addCutRaute()
        // The wobble marks the rectangle as unsteady, and only drawing remains.
        assertEquals(ImageManager.RectangleStatus.WACKELT, ImageManager.rectangleStatus)
        assertEquals(ImageManager.CaptureStatus.ZEICHNEN, ImageManager.captureStatus)
    }

    @Test
    fun defaultScanFilterReachesImageManagerAndANewConfigurationResetsBoth() {
        DocumentScannerConfiguration().apply { defaultScanFilter = ScanFilter.BLACKWHITE; autoCapture = false }
        // BLACKWHITE reaches ImageManager as filter 2.
        assertEquals(2, ImageManager.currentFilter)
        // A new configuration, even an unused one, resets the filter to 8 and turns automatic
        // capture back on.
        DocumentScannerConfiguration()
        assertEquals(8, ImageManager.currentFilter)
        assertTrue(DeviceConfig.bAutomatischAusloesen)
    }

    /**
     * A 190x290 quadrilateral in reference units in which only corner 1 moves right, by dx.
     */
    private fun rect(dx: Int) = CutRectangle().apply {
        points[0].setValue(10, 10); points[1].setValue(200 + dx, 10)
        points[2].setValue(10, 300); points[3].setValue(200, 300)
    }
}
