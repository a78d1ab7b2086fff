/*
 * Backs the page-reordering list: one PageItem per document page, whose index in pages is its row
 * position. A full bind wires the click handlers, tags the image view with a fresh Ref and starts
 * LoadStampBitmapCoroutine; BindCompletionHandler later posts the bitmap into the row if the tag
 * still matches. A row's delete button removes the page in the native library first, then from
 * pages. It then renumbers the rest and rebinds them with index payloads, or reports that no pages
 * remain.
 */
package de.dalrerex.sdk.ui

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.floatingactionbutton.FloatingActionButton

import de.dalrerex.sdk.Document

import CyvaBex.batch.AllPagesDeletedCallback
import CyvaBex.batch.ErrorLogHelper
import CyvaBex.batch.PageItem
import CyvaBex.batch.PageSelectListener
import CyvaBex.batch.PageSelectListenerImpl

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

import kotlin.jvm.internal.Ref

internal class ReorderPageItemAdapter(
    clickListener: PageSelectListenerImpl,
    allPagesDeletedListener: AllPagesDeletedListener
) : RecyclerView.Adapter<ReorderPageItemAdapter.PageItemViewHolder>() {
    /**
     * Row position equals list index; pageNumber is the 1-based number handed to the library and
     * listeners, set to index + 1 at start and after every delete.
     */
    val pages = mutableListOf<PageItem>()
    val allPagesDeletedCallback: AllPagesDeletedCallback?
    val pageSelectListener: PageSelectListener?

    init {
        this.pageSelectListener = clickListener
        this.allPagesDeletedCallback = allPagesDeletedListener
        val nPages: Int = Document.pageCount()
        // Numbers start at 1, so a three-page document gives items 1, 2 and 3.
        for (i in 0 until nPages) pages.add(PageItem(i + 1))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageItemViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val rowView = inflater.inflate(R.layout.reorder_page_item, parent, false)
        return PageItemViewHolder(rowView)
    }

    override fun onBindViewHolder(holder: PageItemViewHolder, position: Int) {
        try {
            addClickListener(holder, position)
            val bitmapRef = Ref.ObjectRef<Bitmap?>()
            // Marks the holder's latest load, so an earlier load that ends later is dropped.
            holder.imageView.tag = bitmapRef

            // Each bind gets its own MainScope, but the job is launched on Dispatchers.Default, so
            // the JPEG fetch and decode stay off the UI thread.
            val coroutineScope = MainScope()
            coroutineScope.launch(Dispatchers.Default) {
                LoadStampBitmapCoroutine(this@ReorderPageItemAdapter, position, bitmapRef).run()
            }.invokeOnCompletion(BindCompletionHandler(holder, bitmapRef, this))
        } catch (e: Exception) {
            ErrorLogHelper.logException("ReorderPageItemAdapter onBindViewHolder() Exception: ", e, Logger)
        }
    }

    override fun onBindViewHolder(
        holder: PageItemViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        // Only the latest payload counts, since RecyclerView may merge several queued
        // notifyItemChanged calls into one list; an empty list means a full rebind.
        val payload = if ((payloads.isEmpty())) null else payloads[payloads.size - 1]
        if (payload is Int) {
            // The payload is the item index; only the page number needs refreshing
            addClickListener(holder, position)
            // After deleting the 2nd of 4 pages, the remaining page at index 1 arrives with
            // payload 1, giving page number 2 and the label "2 / 3".
            val pageNumber = (payload + 1)
            pages[payload].pageNumber = pageNumber
            holder.pageNumberText.text = pageNumber.toString() + " / " + pages.size
        } else {
            // Any non-Int payload takes the same path as the full bind and loads the thumbnail
            // again.
            try {
                addClickListener(holder, position)
                val bitmapRef = Ref.ObjectRef<Bitmap?>()
                holder.imageView.tag = bitmapRef

                val coroutineScope = MainScope()
                coroutineScope.launch(Dispatchers.Default) {
                    LoadStampBitmapCoroutine(
                        this@ReorderPageItemAdapter,
                        position,
                        bitmapRef
                    ).run()
                }.invokeOnCompletion(BindCompletionHandler(holder, bitmapRef, this))
            } catch (e: Exception) {
                ErrorLogHelper.logException("ReorderPageItemAdapter onBindViewHolder() Exception: ", e, Logger)
            }
        }
    }

    override fun onViewRecycled(holder: PageItemViewHolder) {
        super.onViewRecycled(holder)

        try {
            // Frees the bitmap's memory when the row is recycled, then detaches it from the view
            // so a recycled bitmap is never drawn; the next bind loads a new one.
            val drawable = holder.imageView.drawable
            if (drawable is BitmapDrawable) {
                val bitmap = drawable.bitmap
                if (!bitmap.isRecycled) bitmap.recycle()
            }
            holder.imageView.setImageBitmap(null)
        } catch (e: Exception) {
            ErrorLogHelper.logException(
                "ReorderPageItemAdapter onBindViewHolder() onViewRecycled() Exception: ",
                e,
                Logger
            )
        }
    }

    override fun getItemCount(): Int {
        return pages.size
    }

    inner class PageItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: ImageView = itemView.findViewById(R.id.imageView)!!
        val pageNumberText: TextView = itemView.findViewById(R.id.textViewPageNumber)!!
        val deleteButton: FloatingActionButton = itemView.findViewById(R.id.deleteButton)!!

        init {
            // Both flags are read from the global configuration each time a holder is created; the
            // delete button only gets a listener when it is visible.
            if (ActivityDalrerex.getConfiguration().pageEditConfig.pageArrangementShowDeleteButton) this.deleteButton.visibility =
                View.VISIBLE

            if (!ActivityDalrerex.getConfiguration().pageEditConfig.pageArrangementShowPageNumber) this.pageNumberText.visibility =
                View.GONE
        }
    }

    /**
     * position is captured in the closures, so it stays correct only because every delete rebinds
     * all remaining rows, which calls this again.
     */
    private fun addClickListener(pageItemViewHolder: PageItemViewHolder, position: Int) {
        try {
            // Clear the listener and selection of a previous bind before setting the new one
            pageItemViewHolder.itemView.setOnClickListener(null)
            pageItemViewHolder.itemView.isSelected = false
            pageItemViewHolder.itemView.setOnClickListener(View.OnClickListener { view ->
                this@ReorderPageItemAdapter.onItemClick(
                    position,
                    view
                )
            })
            if (pageItemViewHolder.deleteButton.visibility == View.VISIBLE) {
                pageItemViewHolder.deleteButton.setOnClickListener(null)
                pageItemViewHolder.deleteButton.setOnClickListener(View.OnClickListener { view ->
                    this@ReorderPageItemAdapter.onDeleteButtonClick(
                        position,
                        view
                    )
                })
            }
        } catch (e: Exception) {
            ErrorLogHelper.logException("ReorderPageItemAdapter addClickListener() Exception: ", e, Logger)
        }
    }

    private fun onItemClick(position: Int, view: View) {
        try {
            // A view that is already selected ignores further clicks until it is bound again.
            if (view.isSelected) return
            if (this.pageSelectListener != null) {
                // The listener receives the 1-based page number, not the row index.
                pageSelectListener.onPageSelected(pages[position].pageNumber)
            }
            view.isSelected = true
        } catch (e: Exception) {
            ErrorLogHelper.logException("ReorderPageItemAdapter clicklistener Exception: ", e, Logger)
        }
    }

    private fun onDeleteButtonClick(position: Int, view: View) {
        try {
            val pageToDelete: Int = pages[position].pageNumber
            // The library is changed first; if it refuses, pages is left untouched, so the list
            // and the document stay in step.
            val ok: Boolean = LibHelper.imageRemovePage(pageToDelete)
            if (!ok) {
                Logger.error(
                    "ReorderPageItemAdapter deleteButton removePage " + pageToDelete + " failed"
                )
                return
            }
            // removeAt shifts every later item down one index.
            pages.removeAt(position)
            if (pages.size == 0) {
                // With nothing left, the callback fires and no notify calls are made.
                allPagesDeletedCallback?.onAllPagesDeleted()
                return
            }
            // Renumbering from 1 closes the gap: numbers 1, 3, 4 become 1, 2, 3.
            var pageNumber = 1
            for (pageItem in pages) {
                pageItem.pageNumber = pageNumber
                pageNumber++
            }

            // Rebind every remaining item with its index as payload
            notifyItemRemoved(position)
            for (i in 0 until pages.size) {
                // The payload is each row's own index, which the payload bind turns into its page
                // number and uses to recapture click positions.
                notifyItemChanged(i, i)
            }
        } catch (e: Exception) {
            ErrorLogHelper.logException(
                "ReorderPageItemAdapter deleteButton clicklistener Exception: ",
                e,
                Logger
            )
        }
    }
}
