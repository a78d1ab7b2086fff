/*
 * Visits pages 1 to pageCount, posting percent progress to the UI thread for each one. Every page
 * except the current one is converted with fragment.colorMode, or with ImageManager.currentFilter
 * when colorMode is -1. It then returns to the starting page and reports whether that move
 * succeeded.
 */
package de.dalrerex.sdk.ui

import de.dalrerex.sdk.Document

internal fun progressUpdate(fragment: FilterFragment, pd: ProgressDialog): Boolean {
    val pageCount = Document.pageCount()
    val pageNr = LibHelper.imageNAktPage()
    for (page in 1..pageCount) {
        fragment.requireActivity().runOnUiThread {
            updateProgress(pd, page, pageCount)
        }
        if (page != pageNr) {
            LibHelper.imageGoToPage(page, false)

            var filter = fragment.colorMode
            if (filter == -1) filter = ImageManager.currentFilter

            LibHelper.imageConvert(filter)
        }
    }
    return LibHelper.imageGoToPage(pageNr, false)
}

internal fun updateProgress(pd: ProgressDialog, page: Int, pageCount: Int) {
    // For example, page 3 of 4 gives 75, and the last page gives 100.
    val progressInPercent = ((page.toDouble() / pageCount) * 100).toInt()
    pd.setProgress(progressInPercent)
}
