/*
 * Lets the user reorder page thumbnails by dragging in any direction; swiping is disabled. During
 * a drag only the adapter is told about moves, and the page order in the library changes once,
 * when the drag ends. The start position is kept in the fragment's pendingPosition between
 * onSelectedChanged and clearView.
 */
package de.dalrerex.sdk.ui

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import de.dalrerex.sdk.DalrerexSDK
import CyvaBex.batch.ErrorLogHelper

internal class ReorderTouchCallback(private val reorderFragment: ReorderPagesFragment) :
    ItemTouchHelper.SimpleCallback(
        ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.START or ItemTouchHelper.END,
        0
    ) {

    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean {
        val adapter = recyclerView.adapter as ReorderPageItemAdapter
        // Only animates the list; the library's page order is updated in clearView.
        adapter.notifyItemMoved(viewHolder.adapterPosition, target.adapterPosition)
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        //not used
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        try {
            val toPosition = viewHolder.adapterPosition
            // Dropping an item where it started changes nothing.
            if (reorderFragment.pendingPosition != null && toPosition != reorderFragment.pendingPosition) {
                // Adapter positions are 0-based and one is added to both, so dragging from
                // position 0 to 2 calls imageMovePage(1, 3).
                if (!LibHelper.imageMovePage(
                        reorderFragment.pendingPosition!! + 1,
                        toPosition + 1
                    )
                )
                    Logger.error("move page from ${reorderFragment.pendingPosition!! + 1} to ${toPosition + 1} failed, last error: ${DalrerexSDK.getLastError()}")

                val adapter = recyclerView.adapter as ReorderPageItemAdapter
                // Every item is rebound with its index as payload, because a move shifts the
                // positions of all the items in between.
                for (index in 0 until adapter.itemCount) {
                    adapter.notifyItemChanged(index, index)
                }
            }
            viewHolder.itemView.alpha = 1f
            reorderFragment.pendingPosition = null
        } catch (e: Exception) {
            ErrorLogHelper.logException("FragmentReorderPages clearView Exception: ", e, Logger)
        }
    }

    override fun onSelectedChanged(holder: RecyclerView.ViewHolder?, actionState: Int) {
        super.onSelectedChanged(holder, actionState)
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
            holder?.itemView?.alpha = 0.5f
            reorderFragment.pendingPosition = holder?.adapterPosition // Startposition merken
        }
    }
}
