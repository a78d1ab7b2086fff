/*
 * Deletes the page the native library marks as current, doing the removal on Dispatchers.Default
 * behind a progress indicator. If the removal succeeds and pages remain, it reloads the image and
 * refreshes the page number; with none left the screen closes. A false result or an exception both
 * end in an error message, and the exception path reaches the view only through the nullable
 * binding.
 */
package de.dalrerex.sdk.ui

import de.dalrerex.sdk.Document

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

class DeleteCurrentPageCoroutine(private val fragment: EditImageFragment) {

    suspend fun run() {
        var deleted = false
        try {
            fragment.binding.imageView.showProgress()
            // withContext returns only after the block ends, so the flag written here is always
            // set before it is read below.
            withContext(Dispatchers.Default) { deleted = removePage() }

            fragment.binding.imageView.hideProgress(); if (deleted) {
                val nPages = Document.pageCount()
                if (nPages > 0) {
                    fragment.binding.imageView.loadImage(false)
                    fragment.binding.imageView.postPageNumberUpdate()
                } else fragment.handleClose()
            } else {
                val context = fragment.context
                val errorText = fragment.context?.getString(R.string.error_deleting_page)
                // The message names the page index the library reports after the failed removal.
                val message =
                    "FragmentEditImage deleteAktPage() ImageManager.removePage(" + LibHelper.imageNAktPage() + " failed"
                GlobalScope.async {
                    showError(message, errorText, context)
                }.await()
            }
        } catch (e: Exception) {
            fragment._binding?.imageView?.hideProgress()
            val context = fragment.context
            val errorText = fragment.context?.getString(R.string.error_deleting_page)
            val message = "FragmentEditImage deleteAktPage() Exception: " + e.message
            GlobalScope.async {
                showError(message, errorText, context)
            }.await()
        }
    }

    /**
     * Carries the library's success flag out through a shared BooleanRef rather than a return
     * value.
     */
    private class RemovePageCoroutine(private val removed: Ref.BooleanRef) {
        fun run() {
            removed.element = LibHelper.imageRemovePage(LibHelper.imageNAktPage())
        }
    }

    private fun removePage(): Boolean {
        val removed = Ref.BooleanRef()
        RemovePageCoroutine(removed).run()
        return removed.element
    }
}
