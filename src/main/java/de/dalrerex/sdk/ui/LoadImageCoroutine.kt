/*
 * Loads the edit fragment's image once any running import has finished. It polls isBusy, returns
 * early if importImageOnDemand set importFailed, and then calls the image view's loadImage on the
 * Default dispatcher. A false result is reported through showError, and exceptions are only
 * logged.
 */
package de.dalrerex.sdk.ui

import CyvaBex.batch.ErrorLogHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// Waits for a running import to finish, then loads the image into the editor
suspend fun loadImage(fragment: EditImageFragment, refresh: Boolean) {
    try {
        // The flag is polled every 100 ms; for an import that clears isBusy after 350 ms, the loop
        // delays four times before continuing.
        if (fragment.isBusy) {
            do {
                delay(100L)
            } while (fragment.isBusy)
        }
        if (fragment.importFailed) return
        fragment.binding.imageView.showProgress()
        withContext(Dispatchers.Default) {
            if (!fragment.binding.imageView.loadImage(refresh)) {
                // requireActivity throws when the fragment is detached, and the catch below only
                // logs that exception.
                val activity = fragment.requireActivity()
                val errorMessage = fragment.context?.getString(R.string.error_loading_page)
                GlobalScope.async {
                    showError(
                        "FragmentEditImage loadImage() failed",
                        errorMessage,
                        activity
                    )
                }.await()
            }
        }
        fragment.binding.imageView.hideProgress()
    } catch (exc: Exception) {
        ErrorLogHelper.logException("FragmentEditImage loadImage() Exception: ", exc, Logger)
    }
}
