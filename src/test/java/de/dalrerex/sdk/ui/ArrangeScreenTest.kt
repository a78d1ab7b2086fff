/*
 * Tests the page-arrangement screen, reached from the edit screen's order button. Its RecyclerView
 * shows one stamp per page with a "n / total" label. The scanner is started through Screens with
 * three images, and page order is read back from Document. Each page's identity comes from its
 * width rounded to hundreds. Drags, taps and delete buttons change the document, and the labels
 * must stay numbered. The last test holds DalrerexNative's class monitor so that a deletion
 * happens while the stamps are still loading.
 */
package de.dalrerex.sdk.ui

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import de.dalrerex.sdk.Document
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ArrangeScreenTest {
    /**
     * Taps the order button, then expects the arrangement fragment to be the current screen and
     * returns its grid.
     */
    private fun arrange(a: Activity): RecyclerView {
        Screens.tap((Screens.screen(a) as EditImageFragment).binding.orderPageButton)
        return (Screens.screen(a) as ReorderPagesFragment).binding!!.recyclerView
    }

    /**
     * Reads every position's page label, so all view holders must already be bound, or the !!
     * throws.
     */
    private fun labels(grid: RecyclerView) = (0 until grid.adapter!!.itemCount).map {
        grid.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.textViewPageNumber)!!.text.toString()
    }

    /** The pages by their sheets: portrait 300x400, landscape 400x300, narrow 200x400. */
    private fun order() = (1..Document.pageCount()).map { Document.getImage(it)!!.let { b -> (b.width + 50) / 100 } }

    @Test
    fun draggingAStampMovesThePageAndTappingOneOpensIt() {
        val a = Screens.startWithImages()
        val grid = arrange(a)
        // The labels are filled asynchronously, so they are polled until they are set. At the
        // start, the order is portrait, landscape, narrow.
        Screens.eventually { assertEquals(listOf("1 / 3", "2 / 3", "3 / 3"), labels(grid)) }
        assertEquals(listOf(3, 4, 2), order())
        // two columns: stamp 3 goes up to the second place, then to the first
        val w = grid.findViewHolderForAdapterPosition(0)!!.itemView.width.toFloat()
        val h = grid.findViewHolderForAdapterPosition(0)!!.itemView.height.toFloat()
        // Position 2 sits in the first column of the second row. Moving it one stamp width right
        // and almost one height up lands it on position 1.
        Screens.dragItem(grid, 2, w + 5, -h + 2)
        assertEquals(listOf(3, 2, 4), order())
        // Then, moving position 1 one width left puts that page first. The labels stay 1 to 3,
        // because they follow position and not the page.
        Screens.dragItem(grid, 1, -w - 5, 0f)
        assertEquals(listOf(2, 3, 4), order())
        assertEquals(listOf("1 / 3", "2 / 3", "3 / 3"), labels(grid))
        // Tapping a stamp returns to the edit screen showing that page.
        Screens.tap(grid.findViewHolderForAdapterPosition(1)!!.itemView)
        Screens.eventually {
            assertEquals("2 / 3", (Screens.screen(a) as EditImageFragment).binding.imageView.mPageNumberTextView.text.toString())
        }
    }

    @Test
    fun theDeleteButtonRemovesPagesAndTheLastOneLeaves() {
        val a = Screens.startWithImages { pageEditConfig.pageArrangementShowDeleteButton = true }
        val grid = arrange(a)
        Screens.eventually { assertTrue(labels(grid).none(String::isEmpty)) }
        // Taps the delete button inside the stamp at the given position.
        fun delete(pos: Int) = Screens.tap(grid.findViewHolderForAdapterPosition(pos)!!.itemView.findViewById(R.id.deleteButton)!!)
        delete(0)
        assertEquals(listOf(4, 2), order())
        assertEquals(listOf("1 / 2", "2 / 2"), labels(grid))
        // Deleting the remaining two empties the document. The activity then finishes with
        // RESULT_CANCELED.
        delete(1)
        delete(0)
        assertEquals(0, Document.pageCount())
        assertTrue(a.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).resultCode)
    }

    @Test
    fun aPageDeletedWhileTheStampsLoadLeavesTheOthersNumbered() {
        val a = Screens.startWithImages { pageEditConfig.pageArrangementShowDeleteButton = true }
        lateinit var grid: RecyclerView
        // the stamps' loads wait for the native library while the first page is deleted
        synchronized(nativelib.DalrerexNative::class.java) {
            // While the monitor is held, the grid binds and the first page is deleted, but the
            // stamp loads cannot complete until the block ends.
            grid = arrange(a)
            Screens.eventually { assertTrue((0..2).all { grid.findViewHolderForAdapterPosition(it) != null }) }
            grid.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.deleteButton)!!.performClick()
        }
        // After the loads resume, the two remaining pages are numbered 1 and 2, and the landscape
        // and narrow pages are kept in order.
        Screens.eventually { assertEquals(listOf("1 / 2", "2 / 2"), labels(grid)) }
        assertEquals(listOf(4, 2), order())
    }
}
