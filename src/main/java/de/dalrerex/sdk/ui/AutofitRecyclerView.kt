package de.dalrerex.sdk.ui

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.max

/**
 * Grid whose column count follows its measured width.
 */
class AutofitRecyclerView : RecyclerView {
    private var gridLayoutManager: GridLayoutManager? = null

    private var columnWidth: Int = -1

    constructor(context: Context) : super(context) {
        setupLayout()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        setupLayout()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        setupLayout()
    }

    private fun setupLayout() {
        // The configured width is in dp. This reads the configuration, so the view must be created
        // after ActivityDalrerex has set it.
        columnWidth = Helper.dpToPx(ActivityDalrerex.getConfiguration().pageEditConfig.pageArrangementColumnWidth)
        gridLayoutManager = GridLayoutManager(getContext(), 1)
        layoutManager = gridLayoutManager
    }

    fun getColumnWidth(): Int {
        return columnWidth
    }

    /**
     * The value is in pixels and takes effect on the next measure pass.
     */
    fun setColumnWidth(newColumnWidth: Int) {
        columnWidth = newColumnWidth
    }

    // Fits as many columns of columnWidth as the measured width allows
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // A width of zero or less leaves the span count unchanged, 1 at first.
        if (columnWidth > 0) {
            // For example, 1080 px / 300 px gives 3 columns, and a view narrower than one column
            // still gets 1.
            val spanCount = max(1, measuredWidth / columnWidth)
            gridLayoutManager!!.spanCount = spanCount
        }
    }
}
