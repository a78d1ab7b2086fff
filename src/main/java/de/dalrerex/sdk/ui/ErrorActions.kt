/*
 * Helpers for failures: each logs an error and shows a message, then returns false, rebuilds the
 * menu or closes the edit screen.
 */
package de.dalrerex.sdk.ui

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * Logs logMessage and shows message as a long toast on the main thread. Always returns false, so a
 * failing Boolean function can return it directly.
 */
internal fun showErrorToast(context: Context?, message: String, logMessage: String): Boolean {
    Logger.error(logMessage)
    if (context != null) {
        // Each call launches on a new MainScope, so the toast is shown on the main thread whatever
        // the caller's thread; a null context only logs.
        MainScope().launch { Toast.makeText(context, message, Toast.LENGTH_LONG).show() }
    }
    return false
}

/**
 * Shows the error of a failed page load, then rebuilds the cropping menu so that it follows
 * cropPending.
 */
internal suspend fun reloadFragmentAsync(fragment: PageCroppingFragment, message: String, logMessage: String) {
    showError(logMessage, message, fragment.context)
    // The menu is rebuilt only after showError has finished, since both steps run in order within
    // the suspend function.
    fragment.activity?.invalidateMenu()
}

/**
 * Shows the error of a failed import, then closes the edit screen.
 */
internal suspend fun finishFragmentWithError(fragment: EditImageFragment, message: String?, logMessage: String) {
    showError(logMessage, message, fragment.context)
    fragment.handleClose()
}
