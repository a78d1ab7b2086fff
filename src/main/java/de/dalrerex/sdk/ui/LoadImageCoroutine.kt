package de.dalrerex.sdk.ui

import CyvaBex.batch.ErrorLogHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// Waits for a running import to finish, then loads the image into the editor
suspend fun loadImage(f: EditImageFragment, refresh: Boolean) {
    try {
        // Polls every 100 ms while importImageOnDemand holds isBusy, so loading never overlaps an
        // import.
        if (f.isBusy) {
            do {
                delay(100L)
            } while (f.isBusy)
        }
        // A failed import leaves nothing to load, so the loader is not shown.
        if (f.importFailed) return
        f.binding.imageView.showProgress()
        withContext(Dispatchers.Default) {
            if (!f.binding.imageView.loadImage(refresh)) {
                val activity = f.requireActivity()
                val errorMessage = f.context?.getString(R.string.error_loading_page)
                GlobalScope.async {
                    showError(
                        "FragmentEditImage loadImage() failed",
                        errorMessage,
                        activity
                    )
                }.await()
            }
        }
        f.binding.imageView.hideProgress()
    } catch (exc: Exception) {
        // Exceptions are only logged here; an alert appears only when load returns false.
        ErrorLogHelper.logException("FragmentEditImage loadImage() Exception: ", exc, Logger)
    }
}
