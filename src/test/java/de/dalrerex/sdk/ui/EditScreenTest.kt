/*
 * Tests the edit screen: paging by swipe, rotation, the delete menu, finish and back, and which
 * buttons the page-edit settings show. The scanner is started through Screens with three images
 * and opens on the last page. The page label is read from the image view's page-number text.
 * Screens.eventually polls for state that changes off the main thread. Finishing with pages gives
 * RESULT_OK, while back, or deleting the last page, gives RESULT_CANCELED. Hint texts are compared
 * with the active configuration's textConfig.
 */
package de.dalrerex.sdk.ui

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import androidx.appcompat.app.AlertDialog
import de.dalrerex.sdk.Document
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class EditScreenTest {
    private fun edit(a: Activity) = Screens.screen(a) as EditImageFragment
    private fun pageText(a: Activity) = edit(a).binding.imageView.mPageNumberTextView.text.toString()
    /**
     * A getter, so the text configuration of whatever scanner was last started is read.
     */
    private val text get() = ActivityDalrerex.getConfiguration().textConfig

    @Test
    fun swipesShowTheNextOrPreviousPageAndTheHintsAtTheEnds() {
        val a = Screens.startWithImages()
        val view = edit(a).binding.imageView
        // The screen starts on the last of the three pages.
        Screens.eventually { assertEquals("3 / 3", pageText(a)) }
        // A negative swipe asks for the next page. On the last page, only the last-page hint toast
        // appears.
        Screens.swipe(view, -200f)
        assertEquals(text.textLastPageHint, ShadowToast.getTextOfLatestToast())
        // Positive swipes go back one page each, down to page 1. One more swipe there shows the
        // first-page hint.
        Screens.swipe(view, 200f)
        Screens.eventually { assertEquals("2 / 3", pageText(a)) }
        Screens.swipe(view, 200f)
        Screens.eventually { assertEquals("1 / 3", pageText(a)) }
        Screens.swipe(view, 200f)
        assertEquals(text.textFirstPageHint, ShadowToast.getTextOfLatestToast())
        Screens.swipe(view, -200f)
        Screens.eventually { assertEquals("2 / 3", pageText(a)) }
    }

    @Test
    fun rotateTurnsThePageAndDeleteAsksUntilOnePageIsLeft() {
        val a = Screens.startWithImages()
        val shown = edit(a).binding.imageView.mImageView
        val before = Document.getImage(3)!!
        Screens.tap(edit(a).binding.rotateButton)
        Screens.eventually {
            val after = Document.getImage(3)!!
            // Rotation swaps width and height in the document, and the shown view takes on the new
            // size.
            assertEquals(before.width to before.height, after.height to after.width)
            assertEquals(after.width to after.height, shown.sWidth to shown.sHeight)
        }
        // delete: current page / all pages / cancel
        Screens.menu(a, R.id.action_delete)
        var dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The delete dialog offers two choices: the current page or all pages. Its negative button
        // cancels and keeps all three pages.
        assertEquals(2, dialog.listView.adapter.count)
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); Screens.settle()
        assertEquals(3, Document.pageCount())
        // Choosing item 0, the current page, twice leaves 2 and then 1 page, and the label moves
        // to the new last page each time.
        for (left in listOf(2, 1)) {
            Screens.menu(a, R.id.action_delete)
            dialog = ShadowDialog.getLatestDialog() as AlertDialog
            dialog.listView.performItemClick(null, 0, 0); Screens.settle()
            Screens.eventually {
                assertEquals(left, Document.pageCount())
                assertEquals("$left / $left", pageText(a))
            }
        }
        Screens.swipe(edit(a).binding.imageView, 200f)
        // With one page, a swipe shows the one-page hint instead of moving.
        assertEquals(text.textOnePageHint, ShadowToast.getTextOfLatestToast())
        // the last page goes without asking, and the screen with it
        Screens.menu(a, R.id.action_delete)
        // The latest dialog is still the old one, so no new dialog was shown. The last page is
        // deleted at once, and the activity finishes cancelled with an empty document.
        assertEquals(dialog, ShadowDialog.getLatestDialog())
        Screens.eventually { assertTrue(a.isFinishing) }
        assertEquals(0, Document.pageCount())
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).resultCode)
    }

    @Test
    fun deletingAllPagesLeavesTheScreen() {
        val a = Screens.startWithImages()
        Screens.menu(a, R.id.action_delete)
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1); Screens.settle()
        Screens.eventually { assertTrue(a.isFinishing) }
        assertEquals(0, Document.pageCount())
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).resultCode)
    }

    @Test
    fun finishReturnsOkDirectlyOrAfterTheConfirmationAndBackCancels() {
        var a = Screens.startWithImages()
        Screens.menu(a, R.id.action_finish)
        assertTrue(a.isFinishing)
        // Without confirmPages, finish ends the activity immediately with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        // With confirmPages, the first finish opens the arrangement screen in confirmation mode,
        // and only the second returns RESULT_OK.
        a = Screens.startWithImages { confirmPages = true }
        Screens.menu(a, R.id.action_finish)
        assertTrue((Screens.screen(a) as ReorderPagesFragment).isConfirmation)
        Screens.menu(a, R.id.action_finish)
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        a = Screens.startWithImages()
        // Back cancels, but the document keeps its three pages.
        Screens.back(a)
        assertTrue(a.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).resultCode)
        assertEquals(3, Document.pageCount())
    }

    @Test
    fun eachPageEditSwitchHidesItsButton() {
        val a = Screens.startWithImages {
            pageEditConfig.allowPageRotation = false
            pageEditConfig.allowPageCropping = false
            // Retake is allowed here, yet its button stays hidden, so the source must be the
            // camera for it to show.
            pageEditConfig.allowPageRetake = true // camera source only
        }
        val b = edit(a).binding
        assertEquals(listOf(View.GONE, View.GONE, View.VISIBLE, View.VISIBLE, View.GONE),
            listOf(b.rotateButton, b.cropButton, b.filterButton, b.orderPageButton, b.retakeButton).map { it.visibility })
        // With all four edit switches off, the whole bottom toolbar is hidden.
        val c = Screens.startWithImages {
            pageEditConfig.allowPageFilter = false
            pageEditConfig.allowPageArrangement = false
            pageEditConfig.allowPageRotation = false
            pageEditConfig.allowPageCropping = false
        }
        assertEquals(View.GONE, edit(c).binding.toolbarBottom.visibility)
    }
}
