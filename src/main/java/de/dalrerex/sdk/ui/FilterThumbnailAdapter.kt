/*
 * Shows a horizontal list of image filters, each with a label and a preview thumbnail, and tracks
 * which filter is selected. The constructor builds a fixed filter list and finds the start
 * position from a filter ordinal. Each bind marks the item's selection and sets a click listener
 * that notifies the listener and moves the selection. Each bind also decodes a preview image on a
 * background dispatcher and posts it back to the view. selectedPosition and selectedHolder are
 * shared by binds and clicks, and recycling a holder frees its bitmap.
 */
package de.dalrerex.sdk.ui

import CyvaBex.batch.ErrorLogHelper
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.progressindicator.CircularProgressIndicator
import de.dalrerex.sdk.DalrerexSDK
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import CyvaBex.batch.FilterItem
import CyvaBex.batch.FilterSelectHandler
import CyvaBex.batch.FilterSelectionListener

class FilterThumbnailAdapter(listener : FilterSelectHandler,
                             selectedFilter : Int
) :
    RecyclerView.Adapter<FilterThumbnailAdapter.ThumbnailViewHolder>() {

    /**
     * Array order sets what each adapter position shows; each item's filter field holds an enum
     * ordinal, which need not equal its position.
     */
    internal val filters : Array<FilterItem>
    private val listener: FilterSelectionListener? = listener
    /**
     * Adapter position of the selected filter, or -1 when none is selected; a click replaces it.
     */
    private var selectedPosition: Int = -1
    /**
     * The holder that shows the selected state, kept so a click can clear its selection directly
     * without asking the adapter to rebind.
     */
    private var selectedHolder: ThumbnailViewHolder? = null

    init {

        // Seven items, read from string resources through the SDK-wide context, so that context
        // must be set before the adapter is built.
        filters = arrayOf(
            FilterItem(
                ImageManager.EnFilter.ORIGINAL.ordinal,
                DalrerexSDK.context.getString(R.string.filter_original)
            ),
            FilterItem(
                ImageManager.EnFilter.ILLUSTRATION.ordinal,
                DalrerexSDK.context.getString(R.string.filter_illustration)
            ),
            FilterItem(
                ImageManager.EnFilter.AUTO.ordinal,
                DalrerexSDK.context.getString(R.string.filter_auto)
            ),
            FilterItem(
                ImageManager.EnFilter.AUTO2.ordinal,
                DalrerexSDK.context.getString(R.string.filter_auto2)
            ),
            FilterItem(
                ImageManager.EnFilter.TEXT.ordinal,
                DalrerexSDK.context.getString(R.string.filter_text)
            ),
            FilterItem(
                ImageManager.EnFilter.GRAY.ordinal,
                DalrerexSDK.context.getString(R.string.filter_gray)
            ),
            FilterItem(
                ImageManager.EnFilter.SW.ordinal,
                DalrerexSDK.context.getString(R.string.filter_sw)
            ),
        )

        // If no filter has that ordinal, find gives null and indexOf
        // gives -1, so no item starts selected.
        val filter = filters.find { it.filter == selectedFilter }
        selectedPosition = filters.indexOf(filter)
    }

    /**
     * Colors are applied once, when the holder is created, and a recycled holder keeps them.
     */
    class ThumbnailViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val thumbnail: ImageView = view.findViewById(R.id.imageView)!!
        val label: TextView = view.findViewById(R.id.textView)!!
        val progressIndicator: CircularProgressIndicator = view.findViewById(R.id.progressIndicator)!!

        init {
            val colorConfig = ActivityDalrerex.getConfiguration().colorConfig
            val colorPrimary = colorConfig.colorPrimary
            if (colorPrimary != null)
                progressIndicator.setIndicatorColor(view.context.getDalrerexColor(colorPrimary))
            val colorSecondary = colorConfig.colorSecondary
            if (colorSecondary != null)
                // Only set when a secondary color is configured: the selected state gets that
                // color and every other state gets darker gray.
                thumbnail.backgroundTintList = ColorStateList(
                    arrayOf(
                        intArrayOf(android.R.attr.state_selected),
                        intArrayOf(-android.R.attr.state_selected)
                    ),
                    intArrayOf(
                        view.context.getDalrerexColor(colorSecondary),
                        ContextCompat.getColor(view.context, android.R.color.darker_gray)
                    )
                )
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ThumbnailViewHolder {
        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.filter_thumbnail, viewGroup, false)
        return ThumbnailViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ThumbnailViewHolder, position: Int) {
        try {
            // Set on every bind, so a reused holder drops the selection of the item it showed
            // before.
            viewHolder.itemView.isSelected = position == selectedPosition
            // Only the first holder bound at the selected position is recorded, so the first click
            // can clear the start selection.
            if (selectedHolder == null && viewHolder.itemView.isSelected)
                selectedHolder = viewHolder
            viewHolder.itemView.setOnClickListener {
                try
                {
                    // Clicking the selected item again neither notifies the listener nor changes
                    // state.
                    if (it.isSelected)
                        return@setOnClickListener
                    if (listener != null)
                        // The listener is called before the selection moves; if it or the lookup
                        // throws, for example when adapterPosition is -1, the catch logs it and
                        // the old selection stays.
                        listener.onFilterSelected(filters[viewHolder.adapterPosition])
                    selectedHolder?.itemView?.isSelected = false
                    selectedPosition = viewHolder.adapterPosition
                    selectedHolder = viewHolder
                    it.isSelected = true
                }
                catch (e: Exception) {
                    ErrorLogHelper.logException("FilterThumbnailAdapter onBindViewHolder() click listener Exception: ", e, Logger)
                }
            }

            // The spinner stays visible until the posted block below hides it.
            viewHolder.progressIndicator.show()
            viewHolder.label.text = filters[position].title
            var bmp : Bitmap? = null
            val scope = MainScope()
            // Decoding runs off the main thread: LibHelper gives a file path for the filter's
            // ordinal, and decodeFile returns null when it can't decode, which leaves bmp null.
            scope.launch(Dispatchers.Default) {
                //generate thumbnail
                try {
                    bmp = BitmapFactory.decodeFile(LibHelper.libGetFilterPreviewImage(filters[position].filter))
                }
                catch (e: Exception) {
                    ErrorLogHelper.logException("FilterThumbnailAdapter onBindViewHolder() getFilterPreviewImage Exception: ", e, Logger)
                }
            }.invokeOnCompletion {
                try {
                    viewHolder.thumbnail.post {
                        // A holder bound to another filter meanwhile shows that one's thumbnail.
                        if (viewHolder.adapterPosition != position) return@post
                        viewHolder.progressIndicator.hide()
                        viewHolder.thumbnail.setImageBitmap(bmp)
                        viewHolder.thumbnail.visibility = View.VISIBLE
                        val animation: Animation = AnimationUtils.loadAnimation(viewHolder.thumbnail.context, android.R.anim.fade_in)
                        viewHolder.thumbnail.startAnimation(animation)
                    }
                }
                catch (e: Exception)
                {
                    ErrorLogHelper.logException("FilterThumbnailAdapter onBindViewHolder() setImageBitmap() Exception: ", e, Logger)
                }
            }
        }
        catch (e: Exception) {
            ErrorLogHelper.logException("FilterThumbnailAdapter onBindViewHolder() Exception: ", e, Logger)
        }
    }

    /**
     * The filter list is fixed, so this is always seven.
     */
    override fun getItemCount(): Int {
        return filters.size
    }

    override fun onViewRecycled(holder: ThumbnailViewHolder) {
        super.onViewRecycled(holder)
        try {
            // Free the bitmap of the thumbnail
            val imageDrawable = holder.thumbnail.drawable
            // Recycling makes the bitmap unusable, so the image is cleared right after to keep the
            // view from drawing it.
            if (imageDrawable != null && imageDrawable is BitmapDrawable) {
                if (!imageDrawable.bitmap.isRecycled)
                    imageDrawable.bitmap.recycle()
            }
            holder.thumbnail.setImageBitmap(null) // Clear the image

        } catch (e: Exception) {
            ErrorLogHelper.logException("FilterThumbnailAdapter onBindViewHolder() onViewRecycled() Exception: ", e, Logger)
        }
    }


}
