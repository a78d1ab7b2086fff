package de.dalrerex.sdk.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

suspend fun rotatePageCoroutine(fragment: EditImageFragment) {

    try {
        // Disabled so a second tap cannot start another rotation; the finally block re-enables it
        // even after an exception.
        fragment.mViewBinding!!.rotateButton.isEnabled = false

        fragment.mViewBinding!!.imageView.showProgress()

        val status22 = Ref.BooleanRef()
        // Rotation and reload run on Dispatchers.Default.
        withContext(Dispatchers.Default) {
            rotateImageCoroutine(status22, fragment)
        }

        fragment.mViewBinding!!.imageView.hideProgress()

    }catch (e: Exception) {

        val context = fragment.context
        val errString = context?.getString(R.string.error_rotating_page)
        val message = "FragmentEditImage rotatePage() Exception: " + e.message

        GlobalScope.async {
            showErrorAlert(context, message, errString)

        }.await()
    }finally {
        fragment.mViewBinding!!.rotateButton.isEnabled = true

    }
}
