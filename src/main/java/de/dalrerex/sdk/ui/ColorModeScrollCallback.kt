/*
 * Runs after the thumbnail setup coroutine completes. Unless loading failed, it switches to the UI
 * thread, reads the current page's color mode, builds the filter thumbnail adapter around that
 * mode and scrolls the strip to it. Any failure there goes through FilterFragment.showError, which
 * sets loadFailed and shows the message on the fragment's main scope.
 */
package de.dalrerex.sdk.ui

import CyvaBex.batch.FilterSelectHandler

internal class ColorModeScrollCallback(
    private val fragment: FilterFragment
) : (Throwable?) -> Unit {

    /**
     * Receives the job's completion cause but ignores it; whether to continue depends only on the
     * fragment's loadFailed flag.
     */
    override fun invoke(throwable: Throwable?) {
        scheduleScroll()
    }

    fun scheduleScroll() {
        // loadFailed is set by FilterFragment.showError, for example when thumbnailSetupJob could
        // not store the page or load its preview.
        if (fragment.loadFailed) {
            return
        }
        // The completion callback can run on the IO thread that finished the job, while adapter
        // and scroll calls must happen on the main thread.
        fragment.requireActivity().runOnUiThread {
            scrollToColorMode()
        }
    }

    private fun scrollToColorMode() {
        try {
            val colorMode = ColorMode()
            // The library fills the ColorMode holder in place and reports success as a boolean; on
            // false the holder's value is not used.
            if (!LibHelper.imageGetColorModeAktPage(colorMode)) {
                val msg = fragment.getString(R.string.error_loading_page)
                FilterFragment.showError(
                    fragment,
                    msg,
                    "FragmentFilter getColorModeAktPage($colorMode) failed"
                )
                return
            }
            fragment.colorMode = colorMode.mColorMode
            val thumbnailAdapter = FilterThumbnailAdapter(
                FilterSelectHandler(fragment),
                fragment.colorMode
            )
            fragment.mViewBinding!!.thumbnailView.adapter = thumbnailAdapter
            // Scrolls to the first adapter entry whose filter equals the stored color mode.
            fragment.mViewBinding!!.thumbnailView
                .smoothScrollToPosition(
                    thumbnailAdapter.filters.indexOf(
                        thumbnailAdapter.filters.firstOrNull { it.filter == fragment.colorMode }
                    )
                )
        } catch (e: Exception) {
            // Any exception is reported the same way as a failed color-mode read, including a
            // NullPointerException if onDestroyView cleared the binding before this ran.
            val msg = fragment.getString(R.string.error_loading_page)
            FilterFragment.showError(
                fragment,
                msg,
                "FragmentFilter setupThumbnailView() Exception on UI Thread: $e"
            )
        }
    }
}
