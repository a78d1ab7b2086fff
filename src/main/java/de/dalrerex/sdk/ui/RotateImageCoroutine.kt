/*
 * Rotates the current page by one step and then reloads the image view. If either step fails,
 * showError is called with a message that names the failed step. The localized error text is null
 * when the fragment has no context.
 */
package de.dalrerex.sdk.ui

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlin.jvm.internal.Ref

internal suspend fun rotateImageCoroutine(rotated: Ref.BooleanRef, fragment: EditImageFragment) {
    // Rotates by one step; the result is stored in rotated for the caller.
    rotated.element = LibHelper.imageRotate(1)

    if (rotated.element){
        val imageView = fragment.binding.imageView
        // A false result here means the rotation was applied, but the view could not show the new
        // image.
        if (!imageView.loadImage(false)){
            val context = fragment.context
            // context is null when the fragment is detached; errString is then null and is passed
            // on as is.
            val errString = context?.getString(R.string.error_rotating_page)
            // await suspends until showError has returned.
            GlobalScope.async {
                showError(
                    "FragmentEditImage rotatePage() imageView.loadImage() returned false",
                    errString,
                    context
                )
            }.await()
        }
    }else{
        val context = fragment.context
        val errString = context?.getString(R.string.error_rotating_page)
        GlobalScope.async {
            showError( "FragmentEditImage rotatePage() ImageManager.rotatePage(1) returned false", errString, context
            )
        }.await()
    }
}
