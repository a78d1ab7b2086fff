package de.dalrerex.sdk.ui

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet

import androidx.constraintlayout.widget.ConstraintLayout

/**
 * Root layout that passes the maximum bitmap size of its canvas to the [ImageManager].
 */
class RootConstraintLayout(context: Context, attributeSet: AttributeSet? = null) : ConstraintLayout(context, attributeSet) {

    /**
     * Saves the maximum width and height of the canvas bitmap
     */
    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        // Set after the parent draw on every pass, so these limits exist only once the layout has
        // drawn at least once.
        ImageManager.maxWidth = canvas.maximumBitmapWidth
        ImageManager.maxHeight = canvas.maximumBitmapHeight
    }
}
