/*
 * Deletes every scanned page on Dispatchers.Default behind a progress indicator, then closes the
 * edit screen. On failure it hides the indicator through the nullable binding, since the view may
 * already be gone. It then shows a localized error; context and text are captured first, because
 * showError runs in a separate awaited coroutine.
 */
package de.dalrerex.sdk.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

class DeleteAllPagesCoroutine(private val fragment: EditImageFragment) {

    suspend fun run() {
        try {
            fragment.binding.imageView.showProgress()
            withContext(Dispatchers.Default) {
                FreeScannedPagesCoroutine().run()
            }
            fragment.binding.imageView.hideProgress()
            fragment.handleClose()
        } catch (e: Exception) {
            fragment._binding?.imageView?.hideProgress()
            val context = fragment.context
            val errorText = fragment.context?.getString(R.string.error_deleting_page)
            val message = "FragmentEditImage deleteAllPages() Exception: " + e.message
            GlobalScope.async {
                showError(message, errorText, context)
            }.await()
        }
    }

    internal class FreeScannedPagesCoroutine {
        fun run() {
            LibHelper.imageFreeAllScannedPages()
        }
    }
}
