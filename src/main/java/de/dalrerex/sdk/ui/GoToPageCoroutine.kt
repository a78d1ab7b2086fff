/*
 * Switches the view to another page by showing the progress indicator, then calling
 * LibHelper.imageGoToPage on the Default dispatcher and, if that succeeds, the view's loadImage.
 * Each failure is sent to showError, which runs in a GlobalScope coroutine and is awaited. The
 * page number update is posted after the background block returns, and the indicator is hidden on
 * both the normal and the exception path.
 */
package de.dalrerex.sdk.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

// Loads the page with the given index into the image view
suspend fun goToPage(view: SubsampleImageView, index: Int) {
    try {
        view.mProgressIndicator.show()
        var wentToPage = true
        // wentToPage starts true, so the page number update is skipped only when imageGoToPage
        // returns false; a failed loadImage still posts it.
        withContext(Dispatchers.Default) {
            // actually load page
            wentToPage = LibHelper.imageGoToPage(index, false)
            // The message is read on the Default dispatcher and passed to showError with the
            // context. await holds goToPage until showError returns.
            if (!wentToPage) {
                val context = view.context
                val errorMessage = view.context.getString(R.string.error_loading_page)
                val logMessage = "SubsampleImageView goToPage($index) failed"
                GlobalScope.async {
                    showError(
                        logMessage,
                        errorMessage,
                        context
                    )
                }.await()
            } else {
                // loadImage runs only after the page switch succeeded.
                val loaded = view.loadImage(false)
                if (!loaded) {
                    val context = view.context
                    val errorMessage = view.context.getString(R.string.error_loading_page)
                    val logMessage = "SubsampleImageView goToPage($index) loadImage() failed"
                    GlobalScope.async {
                        showError(
                            logMessage,
                            errorMessage,
                            context
                        )
                    }.await()
                }
            }
        }
        // This runs after withContext returns, so the update is posted from the caller's
        // dispatcher, not from Default.
        if (wentToPage) {
            view.postPageNumberUpdate()
        }
        view.mProgressIndicator.hide()
    } catch (exc: Exception) {
        // Hiding before the error report keeps the indicator from staying visible while showError
        // runs.
        view.mProgressIndicator.hide()
        val context = view.context
        val errorMessage = view.context.getString(R.string.error_loading_page)
        val logMessage = "SubsampleImageView goToPage($index) Exception: ${exc.message}"
        GlobalScope.async {
            showError(
                logMessage,
                errorMessage,
                context
            )
        }.await()
    }
}
