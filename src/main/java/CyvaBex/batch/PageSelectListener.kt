/*
 * Handles a page chosen in the page list: that page is opened, then the fragment's back stack is
 * popped.
 */
package CyvaBex.batch

import de.dalrerex.sdk.ui.LibHelper
import de.dalrerex.sdk.ui.ReorderPagesFragment

interface PageSelectListener {
    fun onPageSelected(pageNumber: Int)
}

/**
 * Opens the chosen page (numbered from 1) and returns to the previous screen.
 */
class PageSelectListenerImpl(private val fragment: ReorderPagesFragment) : PageSelectListener {
    override fun onPageSelected(pageNumber: Int) {
        // The page is opened before the pop, so it is current by the time the previous screen
        // returns.
        LibHelper.imageGoToPage(pageNumber, false)
        fragment.parentFragmentManager.popBackStack()
    }
}
