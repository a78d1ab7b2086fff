package de.dalrerex.sdk.ui

import CyvaBex.batch.CutRectangle
import android.util.Size
import de.dalrerex.sdk.DalrerexSDK
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ScannerGeometryTest {
    @Before
    fun licence() {
        assertFalse(DalrerexSDK.initSDK(RuntimeEnvironment.getApplication(), "test-key"))
    }

    @Test
    fun fitToViewLetterboxesTheSideThatIsTooLong() {
        ImageManager.setImageSize(1000, 2000)
        // too tall for 1080x1920: fitted by height, bars left and right
        ImageManager.fitToView(1080, 1920)
        assertEquals(60, ImageManager.offsetX)
        assertEquals(0, ImageManager.offsetY)
        assertEquals(0.96f, ImageManager.fitScaleX, 1e-4f)
        assertEquals(0.96f, ImageManager.fitScaleY, 1e-4f)
        // fits by width in 1080x2400: bars above and below
        ImageManager.fitToView(1080, 2400)
        assertEquals(0, ImageManager.offsetX)
        assertEquals(120, ImageManager.offsetY)
        assertEquals(1.08f, ImageManager.fitScaleX, 1e-4f)
    }

    @Test
    fun getScreenPointMapsReferenceCornersOntoTheFittedImage() {
        ImageManager.setImageSize(1248, 1664)
        ImageManager.fitToView(624, 1000)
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
        assertSame(old, QuadHistory.chooseStableCorners(4f, 4f, frame, old, moved))
        val near = rect(20) // 80 px
        assertSame(near, QuadHistory.chooseStableCorners(4f, 4f, frame, rect(0), near))
    }

    private fun rect(dx: Int) = CutRectangle().apply {
        points[0].setValue(10, 10); points[1].setValue(200 + dx, 10)
        points[2].setValue(10, 300); points[3].setValue(200, 300)
    }
}
