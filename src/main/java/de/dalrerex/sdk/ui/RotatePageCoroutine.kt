package de.dalrerex.sdk.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

/**
 * Disables the rotate button and shows a progress indicator. It then runs rotateImageCoroutine on
 * a background dispatcher and hides the indicator. Exceptions are reported through showError.
 */
suspend fun rotatePageCoroutine(fragment: EditImageFragment) {

    try {
        fragment.binding.rotateButton.isEnabled = false

        fragment.binding.imageView.showProgress()

        val rotated = Ref.BooleanRef()
        withContext(Dispatchers.Default) {
            rotateImageCoroutine(rotated, fragment)
        }

        fragment.binding.imageView.hideProgress()

    }catch (e: Exception) {
        // The nullable _binding is used here, so hiding the progress indicator does not throw when
        // the view is already gone.
        fragment._binding?.imageView?.hideProgress()

        val context = fragment.context
        val errString = context?.getString(R.string.error_rotating_page)
        val message = "FragmentEditImage rotatePage() Exception: " + e.message

        GlobalScope.async {
            showError(message, errString, context)

        }.await()
    }finally {
        // This runs both after success and after an exception, so the button is enabled again in
        // either case.
        fragment.binding.rotateButton.isEnabled = true

    }
}
