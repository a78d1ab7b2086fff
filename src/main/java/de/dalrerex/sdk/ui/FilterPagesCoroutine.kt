/*
 * Shows a progress dialog and runs progressUpdate over all pages on a background dispatcher, then
 * hides the dialog. If anything throws, the dialog is hidden and the error is reported through
 * showError with the filtering error text.
 */
package de.dalrerex.sdk.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

suspend fun filterPagesCoroutine(fragment: FilterFragment) {

    // Kept outside the try, so the catch can hide it.
    var pd: ProgressDialog? = null
    try{
        pd = ProgressDialog(
            fragment.requireActivity(), fragment.getString(R.string.processing_pages), false
        )
        pd.show(fragment.requireActivity())
        // The caller suspends here until every page is processed, while the dialog stays on the
        // main thread.
        withContext(Dispatchers.Default) {
            progressUpdate(fragment, pd)
        }
        pd.hide(fragment.requireActivity())
    }catch (e: Exception) {
        val activity = fragment.requireActivity()
        pd?.hide(activity)
        val errString =  fragment.getString(R.string.error_filtering_page)
        val message = "FragmentFilter filterAllPagesAsync() Exception: " + e.message

        // The await makes this function return only after showError has finished.
        GlobalScope.async {
            showError(message, errString, activity)

        }.await()
    }
}
