/*
 * Tests the filter screen opened from the edit screen. It shows a strip of seven thumbnails, one
 * per ImageManager.EnFilter value, matched by ordinal. Tapping a thumbnail filters the current
 * page. The page's filter is read back through LibHelper's colour mode, and the result through the
 * page's pixels. With the apply-to-all box ticked, back filters every page behind a progress
 * dialog. If the pages are freed under the screen, the filter fails and an error dialog appears.
 */
package de.dalrerex.sdk.ui

import android.app.Activity
import android.graphics.Color
import android.view.View
import androidx.appcompat.app.AlertDialog
import de.dalrerex.sdk.Document
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class FilterScreenTest {
    private fun filter(a: Activity): FilterFragment {
        Screens.tap((Screens.screen(a) as EditImageFragment).binding.filterButton)
        val f = Screens.screen(a) as FilterFragment
        // Waits until the thumbnail strip has an adapter before the fragment is used.
        Screens.eventually { assertTrue(f.mViewBinding!!.thumbnailView.adapter != null) }
        return f
    }

    /** Scrolls the thumbnail strip to the filter and taps it. */
    private fun tapFilter(f: FilterFragment, filter: ImageManager.EnFilter) {
        val strip = f.mViewBinding!!.thumbnailView
        // Finds the strip position whose filter number equals the enum's ordinal.
        val at = (strip.adapter as FilterThumbnailAdapter).filters.indexOfFirst { it.filter == filter.ordinal }
        // Scrolling and settling first makes sure the view holder at that position is bound, so
        // the lookup that follows does not return null.
        strip.scrollToPosition(at); Screens.settle()
        Screens.tap(strip.findViewHolderForAdapterPosition(at)!!.itemView)
    }

    private fun filterOf(page: Int): Int {
        // Makes the page current without the second option, then reads that page's colour mode as
        // its filter.
        LibHelper.imageGoToPage(page, false)
        return ColorMode().also { LibHelper.imageGetColorModeAktPage(it) }.mColorMode
    }

    /**
     * A pixel counts as gray when red and blue differ by less than 10. Pure blue, 0,0,255, differs
     * by 255.
     */
    private fun isGray(page: Int) = Document.getImage(page)!!.getPixel(40, 50).let { Math.abs(Color.red(it) - Color.blue(it)) < 10 }

    @Test
    fun aTappedThumbnailFiltersThePageAndApplyToAllFiltersEveryPageOnBack() {
        val a = Screens.startWithImages()
        val f = filter(a)
        val strip = f.mViewBinding!!.thumbnailView
        // Seven thumbnails. Only position 1, the default filter, starts selected.
        assertEquals(7, strip.adapter!!.itemCount)
        val selected = (0 until strip.childCount).filter { strip.getChildAt(it).isSelected }
        assertEquals(listOf(1), selected) // the default filter, illustration
        Screens.eventually {
            // Thumbnails render asynchronously, so the first one's drawable is polled for.
            assertTrue((strip.findViewHolderForAdapterPosition(0) as FilterThumbnailAdapter.ThumbnailViewHolder).thumbnail.drawable != null)
        }
        tapFilter(f, ImageManager.EnFilter.GRAY)
        // Only page 3, the current one, turns gray. Page 1 keeps its colour until the apply-to-all
        // step.
        Screens.eventually { assertTrue(isGray(3)) }
        assertEquals(ImageManager.EnFilter.GRAY.ordinal, ColorMode().also { LibHelper.imageGetColorModeAktPage(it) }.mColorMode)
        assertTrue(!isGray(1))
        assertEquals(View.VISIBLE, f.mViewBinding!!.checkboxFilterAllLayout.visibility)
        Screens.tap(f.mViewBinding!!.checkboxFilterAll)
        a.onBackPressedDispatcher.onBackPressed()
        // A few idles of the main looper, with short sleeps, let the progress dialog appear before
        // its message is read.
        repeat(3) { org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertEquals(a.getString(R.string.processing_pages),
            ShadowDialog.getLatestDialog().findViewById<android.widget.TextView>(R.id.loading_msg)?.text?.toString())
        Screens.eventually { assertTrue(Screens.screen(a) is EditImageFragment) }
        // After the screen returns to edit, all three pages carry the gray filter.
        assertEquals(List(3) { ImageManager.EnFilter.GRAY.ordinal }, (1..3).map(::filterOf))
    }

    @Test
    fun aFilterTheStandInRefusesIsReported() {
        val a = Screens.startWithImages()
        val f = filter(a)
        // the pages go away under the screen: the stand-in has no page to filter
        LibHelper.imageFreeAllScannedPages()
        tapFilter(f, ImageManager.EnFilter.SW)
        Screens.eventually { assertTrue(ShadowDialog.getLatestDialog() is AlertDialog) }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        // The refusal is shown as a dialog with the page-loading error, not as a toast.
        assertEquals(a.getString(R.string.error_loading_page), dialog.findViewById<android.widget.TextView>(android.R.id.message)!!.text)
    }
}
