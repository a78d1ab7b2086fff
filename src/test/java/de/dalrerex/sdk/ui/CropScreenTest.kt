/*
 * Tests the crop screen opened from the edit screen's crop button on the current page, page 3.
 * Corner positions are derived from how the 280×480 picture is fitted and centred in the
 * CroppingImageView. Drags and menu actions move corners, and finish cuts the page in the
 * Document, after which the edit screen shows the new size. The other tests cover back without a
 * cut, a cut refused once LibHelper has dropped the picture, and going back while a cut is blocked
 * on DalrerexNative's class monitor.
 */
package de.dalrerex.sdk.ui

import android.app.Activity
import android.graphics.PointF
import androidx.appcompat.widget.Toolbar
import de.dalrerex.sdk.Document
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CropScreenTest {
    /** Opens the crop screen on the current page and looks at it: the view and its corners. */
    private fun crop(a: Activity): CroppingImageView {
        Screens.tap((Screens.screen(a) as EditImageFragment).binding.cropButton)
        val fragment = Screens.screen(a) as PageCroppingFragment
        // Waits until the fragment reports its crop as pending before the view is used.
        Screens.eventually { assertTrue(fragment.cropPending) }
        return fragment.binding!!.cropImage.also { Screens.look(it) }
    }

    private fun assertNear(e: PointF, p: PointF) {
        // Allows 5 view pixels of error on each axis, since the corners are found on the picture
        // and then scaled.
        assertEquals(e.x, p.x, 5f); assertEquals(e.y, p.y, 5f)
    }

    @Test
    fun cornersDragFullSnapAndFinishCutThePage() {
        val a = Screens.startWithImages()
        val view = crop(a)
        // page 3: the 200x400 sheet at 40,40 of a 280x480 picture, fitted into the view
        val s = minOf(view.width / 280f, view.height / 480f)
        val x0 = (view.width - 280 * s) / 2; val y0 = (view.height - 480 * s) / 2
        // The detected corners sit on the sheet: index 3 at its top left (40,40) and index 1 at
        // its bottom right (240,440), in picture pixels.
        val found = view.getPointsWithNoPadding()
        assertNear(PointF(x0 + 40 * s, y0 + 40 * s), found[3])
        assertNear(PointF(x0 + 240 * s, y0 + 440 * s), found[1])
        // Dragging corner 3 by 40,100 picture pixels moves it to 80,140.
        Screens.drag(view, found[3].x, found[3].y, 40 * s, 100 * s)
        assertNear(PointF(x0 + 80 * s, y0 + 140 * s), view.getPointsWithNoPadding()[3])
        // The full-rectangle action puts corner 3 on the picture's own top left, and the load-crop
        // action restores the detected corners.
        Screens.menu(a, R.id.action_full_rect)
        assertNear(PointF(x0, y0), view.getPointsWithNoPadding()[3])
        Screens.menu(a, R.id.action_load_crop)
        assertNear(found[3], view.getPointsWithNoPadding()[3])
        // the top edge 100 px down, and finish: the page is cut so, and the edit screen shows it
        Screens.drag(view, (found[3].x + found[0].x) / 2, found[3].y, 0f, 100 * s)
        Screens.menu(a, R.id.action_finish)
        Screens.eventually {
            val page = Document.getImage(3)!!
            assertEquals(200f, page.width.toFloat(), 6f)
            assertEquals(300f, page.height.toFloat(), 6f)
            val shown = (Screens.screen(a) as EditImageFragment).binding.imageView.mImageView
            // The edit screen's image view must report the new page size as its source size.
            assertEquals(page.width to page.height, shown.sWidth to shown.sHeight)
        }
    }

    @Test
    fun backLeavesThePageAndAFailedCutIsReported() {
        val a = Screens.startWithImages()
        var view = crop(a)
        val before = Document.getImage(3)!!
        val corner = view.getPointsWithNoPadding()[3]
        Screens.drag(view, corner.x, corner.y, 40f, 60f)
        // Back discards the dragged corner: the edit screen returns, and page 3 is pixel for pixel
        // the same.
        Screens.back(a)
        assertTrue(Screens.screen(a) is EditImageFragment)
        assertTrue(Document.getImage(3)!!.sameAs(before))
        // the page store drops the picture being cut: the stand-in refuses the cut
        view = crop(a)
        LibHelper.imageStoreAktToOrgCut()
        Screens.menu(a, R.id.action_finish)
        // The failure shows the cropping error toast, and the crop screen stays open.
        Screens.eventually { assertEquals(a.getString(R.string.error_cropping_page), ShadowToast.getTextOfLatestToast()) }
        assertTrue(Screens.screen(a) is PageCroppingFragment)
    }

    @Test
    fun leavingWhileTheCutRunsStaysOnTheEditScreen() {
        val a = Screens.startWithImages()
        crop(a)
        val thrown = mutableListOf<Throwable>()
        // Background threads report their exceptions through the default handler, so it is swapped
        // for one that collects them and then restored in finally.
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> thrown.add(e) }
        try {
            // the cut waits for the native library while the user goes back
            synchronized(nativelib.DalrerexNative::class.java) {
                // Finish is started directly through the toolbar menu, and back is pressed while
                // the cut is still blocked on the monitor.
                a.findViewById<Toolbar>(R.id.toolbar)!!.menu.performIdentifierAction(R.id.action_finish, 0)
                Screens.back(a)
            }
            // Once the monitor is released, the cut can finish. Settling lets its result arrive
            // after the crop screen has already been left.
            Screens.settle()
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
        // No thread may have thrown, and the edit screen must still be the current one.
        assertEquals(listOf<Throwable>(), thrown)
        assertTrue(Screens.screen(a) is EditImageFragment)
    }
}
