package de.dalrerex.sdk.ui

import android.graphics.Bitmap
import android.view.View

import CyvaBex.batch.ErrorLogHelper

import kotlin.jvm.internal.Ref

/**
 * Runs when the bitmap load ends, including on failure or cancellation. The throwable is ignored,
 * so a failed load puts a null bitmap on the view.
 */
internal class BindCompletionHandler(
    private val pageViewHolder: ReorderPageItemAdapter.PageItemViewHolder,
    private val bitmapRef: Ref.ObjectRef<Bitmap?>,
    private val adapter: ReorderPageItemAdapter,
    private val position: Int
) :
    Function1<Throwable?, Unit> {
    override fun invoke(throwable: Throwable?) {
        postBitmapUpdate()
    }

    private fun postBitmapUpdate() {
        try {
            // Completion may run on a background thread. post moves the view updates onto the
            // view's thread.
            pageViewHolder.imageView.post {
                updateViewHolder()
            }
        } catch (e: Exception) {
            ErrorLogHelper.logException(
                "ReorderPageItemAdapter onBindViewHolder() setImageBitmap() Exception: ",
                e,
                Logger
            )
        }
    }

    private fun updateViewHolder() {
        pageViewHolder.imageView.setImageBitmap(bitmapRef.element)
        // Reads the current list using the position captured at bind time.
        val pageNumber = adapter.pages[position].pageNumber
        pageViewHolder.pageNumberText.text =
            pageNumber.toString() + " / " + adapter.pages.size
        pageViewHolder.itemView.visibility = View.VISIBLE
    }
}
