/*
 * Reacts when every page on the reorder screen has been deleted. With a camera source it pops
 * every entry of the fragment's parent back stack. Otherwise it ends the host activity with
 * RESULT_CANCELED. Any exception is only logged.
 */
package de.dalrerex.sdk.ui

import android.app.Activity
import androidx.fragment.app.FragmentManager
import CyvaBex.batch.AllPagesDeletedCallback
import CyvaBex.batch.ErrorLogHelper

internal class AllPagesDeletedListener(private val fragment: ReorderPagesFragment) : AllPagesDeletedCallback {

    override fun onAllPagesDeleted() {
        try {
            if (ActivityDalrerex.getConfiguration().source == Source.CAMERA) {
                fragment.parentFragmentManager
                    .popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            } else {
                val activity = fragment.requireActivity() as ActivityDalrerex
                activity.setResult(Activity.RESULT_CANCELED)
                activity.finish()
            }
        } catch (e: java.lang.Exception) {
            ErrorLogHelper.logException("FragmentReorderPages onAllPagesDeleted got Exception: ", e, Logger)
        }
    }
}
