/*
 * Finishes one row's thumbnail load. Once the background job ends, successfully or not, it posts
 * to the image view and shows the decoded bitmap, which stays null if loading failed, with an "n /
 * total" label. The shared Ref is both the result slot and the token kept in the view's tag, so
 * only the row's latest bind applies its result.
 */
package de.dalrerex.sdk.ui

import android.graphics.Bitmap
import android.view.View
import androidx.recyclerview.widget.RecyclerView

import CyvaBex.batch.ErrorLogHelper

import kotlin.jvm.internal.Ref

internal class BindCompletionHandler(
    private val pageViewHolder: ReorderPageItemAdapter.PageItemViewHolder,
    private val bitmapRef: Ref.ObjectRef<Bitmap?>,
    private val adapter: ReorderPageItemAdapter
) :
    Function1<Throwable?, Unit> {
    override fun invoke(throwable: Throwable?) {
        postBitmapUpdate()
    }

    private fun postBitmapUpdate() {
        try {
            // invokeOnCompletion runs this on the thread that ended the job, a background worker
            // here, so all view changes are posted to the view's thread.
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
        // The holder's current position: pages may have been deleted or moved since the bind. A
        // holder gone from the list, or bound again meanwhile, keeps what it shows.
        val current = pageViewHolder.bindingAdapterPosition
        if (current == RecyclerView.NO_POSITION || pageViewHolder.imageView.tag !== bitmapRef) return
        pageViewHolder.imageView.setImageBitmap(bitmapRef.element)
        val pageNumber = adapter.pages[current].pageNumber
        pageViewHolder.pageNumberText.text =
            pageNumber.toString() + " / " + adapter.pages.size
        pageViewHolder.itemView.visibility = View.VISIBLE
    }
}
