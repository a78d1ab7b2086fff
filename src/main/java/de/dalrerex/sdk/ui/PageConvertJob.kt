/*
 * Applies a filter to the current page. It shows the image view's progress indicator, converts the
 * page with the library on the Default dispatcher, reloads the view and then hides the indicator.
 * A conversion or reload that reports false shows an error and waits for it, so the indicator is
 * still hidden afterwards.
 */
package de.dalrerex.sdk.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

internal suspend fun pageConvertJob(filter: Int, fragment: FilterFragment) {
    fragment.mViewBinding!!.imageView.showProgress()
    // withContext suspends until the conversion finishes, so hideProgress runs only after it.
    withContext(Dispatchers.Default) {
        convertImageJob(filter, fragment)
    }
    fragment.mViewBinding!!.imageView.hideProgress()
}

private suspend fun convertImageJob(filter: Int, fragment: FilterFragment) {
    // -1 falls back to the image manager's default color mode
    if (!LibHelper.imageConvert(if (filter == -1) ImageManager.currentFilter else filter)) {
        // The activity and message are taken before the error coroutine starts.
        val activity = fragment.requireActivity()
        val error = fragment.getString(R.string.error_loading_page)
        // The error display runs in GlobalScope and is awaited, so this job does not return until
        // showError returns.
        GlobalScope.async {
            showError(
                "FragmentFilter convertAktImage($filter) failed",
                error,
                activity
            )
        }.await()
    } else if (!fragment.mViewBinding!!.imageView.loadImage(false)) {
        // Reached only when conversion succeeded but reloading the converted image into the view
        // failed.
        val activity = fragment.requireActivity()
        val error = fragment.getString(R.string.error_loading_page)
        GlobalScope.async {
            showError(
                "FragmentFilter loadFilter() imageView.loadImage() failed",
                error,
                activity
            )
        }.await()
    }
}
