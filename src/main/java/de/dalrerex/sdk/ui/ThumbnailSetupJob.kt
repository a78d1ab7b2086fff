/*
 * Prepares the filter screen's data on an IO coroutine by storing the current image as the
 * original cut and then loading the preview image. The first step that reports false, or any
 * exception, goes to FilterFragment.showError. That sets loadFailed, so ColorModeScrollCallback,
 * which runs when this job completes, skips building the thumbnail strip.
 */
package de.dalrerex.sdk.ui

internal suspend fun thumbnailSetupJob(
    fragment: FilterFragment
) {
    try {
        if (!LibHelper.imageStoreAktToOrgCut()) {
            val msg = fragment.getString(R.string.error_loading_page)
            FilterFragment.showError(
                fragment,
                msg,
                "FragmentFilter storeAktToOrgCut() failed"
            )
            return
        }
        if (!LibHelper.libLoadPreviewImage()) {
            val msg = fragment.getString(R.string.error_loading_page)
            FilterFragment.showError(
                fragment,
                msg,
                "FragmentFilter loadPreviewImage() failed"
            )
            return
        }
    } catch (e: Exception) {
        // The exception is reported rather than rethrown, so the job still completes normally and
        // the completion callback receives a null cause.
        val msg = fragment.getString(R.string.error_loading_page)
        FilterFragment.showError(
            fragment,
            msg,
            "FragmentFilter setupThumbnailView Exception in CoroutineScope: $e"
        )
    }
}
