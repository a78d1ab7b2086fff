package de.dalrerex.sdk.ui

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.view.GestureDetectorCompat

import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.google.android.material.progressindicator.CircularProgressIndicator

import de.dalrerex.sdk.Document

import CyvaBex.batch.ErrorLogHelper

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

import kotlin.math.abs

/**
 * Defines a view for a document page that allows a zoom function and a smooth view of a large image.
 * A page number representation is also created
 */
class SubsampleImageView : FrameLayout, GestureDetector.OnGestureListener, SubsamplingScaleImageView.OnImageEventListener {

    companion object {
        const val DEFAULT_PAGE_INDEX = 0

        /**
         * Gives the SubsampleImageView the current bitmap.
         *
         * @param bitmap current bitmap
         */
        fun applyBitmap(view: SubsampleImageView, bitmap: Bitmap) {
            try {
                // When keepViewState is set, the old state keeps zoom and pan. Null resets the
                // view for the new image.
                view.mImageView.setImage(
                    ImageSource.cachedBitmap(bitmap),
                    if (view.keepViewState) view.mImageView.state else null
                )
            } catch (e: Exception) {
                // Failures are logged and swallowed so a bad bitmap does not crash the UI thread.
                ErrorLogHelper.logException("SubsampleImageView loadImage() runOnUiThread Exception: ", e, Logger)
            }
        }

        /**
         * Updates the number of the page representation
         */
        fun updatePageNumber(view: SubsampleImageView) {
            try {
                // Shows "current / total", e.g. "3 / 7". The current page is 1-based, as the
                // bounds in onFling show.
                view.mPageNumberTextView.text =
                    LibHelper.imageNAktPage().toString() + " / " + Document.pageCount()
            } catch (e: Exception) {
                ErrorLogHelper.logException(
                    "SubsampleImageView updatePageNumber() Exception: ", e,
                    Logger
                )
            }
        }
    }

    constructor(context: Context) : super(context) {
        setupViews()
    }

    /**
     * Used when the view is inflated from an XML layout.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        setupViews()
    }

    internal lateinit var mImageView: SubsamplingScaleImageView
    lateinit var mProgressIndicator: CircularProgressIndicator
    internal lateinit var mPageNumberTextView: TextView

    private lateinit var mGestureDetector: GestureDetectorCompat
    var flingDisabled = false
    private val swipeThreshold = 100
    internal var keepViewState = false
    internal val coroutineScope = MainScope()

    /**
     * Sets the current page to the selected and the page number.
     *
     * @param page the currently active page number
     */
    internal fun showPage(page: Int) {
        // launch returns at once, so showPage returns before the page switch completes.
        coroutineScope.launch {
            goToPage(this@SubsampleImageView, page)
        }
    }

    private fun setupViews() {
        mImageView = SubsamplingScaleImageView(context)
        // A double-tap followed by a drag is not treated as zoom.
        mImageView.setQuickScaleEnabled(false)
        mImageView.setOnImageEventListener(this)
        // Child order sets the z-order: the image at the bottom, then the progress indicator, then
        // the page number on top.
        addView(mImageView)

        mProgressIndicator = CircularProgressIndicator(context)
        // The theme color is the default. A configured colorPrimary, if present, overrides it
        // below.
        mProgressIndicator.setIndicatorColor(
            this.context.getThemeColorAttr(R.attr.dalrerex_colorPrimary)
        )
        ActivityDalrerex.getConfiguration()?.colorConfig?.colorPrimary?.apply {
            mProgressIndicator.setIndicatorColor(
                this@SubsampleImageView.context.getDalrerexColor(this)
            )
        }

        mProgressIndicator.isIndeterminate = true
        // Starts hidden until showProgress is called.
        mProgressIndicator.hide()
        val params = FrameLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        )
        params.gravity = Gravity.CENTER
        mProgressIndicator.layoutParams = params
        addView(mProgressIndicator)

        // attachToRoot is false so the view is added explicitly after the indicator, which keeps
        // it on top.
        mPageNumberTextView = LayoutInflater.from(context)
            .inflate(R.layout.pagenumber_textview, this, false) as TextView
        addView(mPageNumberTextView)

        // Posted so the text is set on the UI thread after setup finishes.
        postPageNumberUpdate()
        // The detector only sees events passed to it from onInterceptTouchEvent.
        mGestureDetector = GestureDetectorCompat(context, this)
    }

    /**
     * Switches to the next or previous page on a horizontal swipe.
     *
     * @param e1 the last down motion event
     * @param e2 the last move motion event
     * @param velocityX the speed of the finger in pixels per second along the x-axis. Taken from
     * the average movement per sub-event
     * @param velocityY the speed of the finger in pixels per second along the y-axis. Taken from
     * the average movement per sub-event
     */
    @Suppress("NAME_SHADOWING", "SENSELESS_COMPARISON")
    override fun onFling(
        e1: MotionEvent?,
        e2: MotionEvent,
        velocityX: Float,
        velocityY: Float
    ): Boolean {
        try {
            if (flingDisabled) {
                return true
            }
            // Without a down event there is no start point, so the fling is consumed and ignored.
            var e1 = e1 ?: return true;
            
            // When zoomed in, the fling is left unconsumed so the image view can pan. The 0.001
            // tolerance absorbs float error. Scale 0 or a fixed scale range counts as not zoomed.
            if (abs(mImageView.scale - mImageView.minScale) > 0.001 &&
                (mImageView.scale != 0f && mImageView.minScale < mImageView.maxScale)
            ) {
                return false
            }
            // Detection rectangles are reset before a page switch.
            reset()

            // Only horizontal distance counts, and velocities are ignored. A finger moving left by
            // more than 100 px goes to the next page, and 100 px or less does nothing.
            if ((e1.x - e2.x) > swipeThreshold) {
                val newIndex = LibHelper.imageNAktPage() + 1
                val pageCount = Document.pageCount()
                // Pages are 1-based, so the last page equals pageCount. For example, on page 3 of
                // 3, newIndex 4 shows a hint instead.
                if (newIndex <= pageCount) {
                    showPage(newIndex)
                    return true;
                } else if (pageCount == 1) ActivityDalrerex.getConfiguration()?.textConfig?.textOnePageHint.apply {
                    if (this.isNullOrBlank()) return@apply

                    Toast.makeText(
                        context,
                        this,
                        Toast.LENGTH_SHORT
                    ).show()
                    return true;
                }
                else ActivityDalrerex.getConfiguration()?.textConfig?.textLastPageHint.apply {
                    if (this.isNullOrBlank()) return@apply
                    Toast.makeText(
                        context,
                        this,
                        Toast.LENGTH_SHORT
                    ).show()
                    return true;
                }
            } else if ((e2.x - e1.x) > swipeThreshold) {
                val newIndex = LibHelper.imageNAktPage() - 1
                // Page 1 has no predecessor, so newIndex 0 shows a hint instead.
                if (newIndex > 0) {
                    showPage(newIndex)
                    return true;
                } else {
                    val pageCount = Document.pageCount()
                    // A one-page document gets its own hint in both swipe directions.
                    if (pageCount == 1) ActivityDalrerex.getConfiguration()?.textConfig?.textOnePageHint.apply {
                        if (this.isNullOrBlank()) return@apply
                        Toast.makeText(
                            context,
                            this,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    else ActivityDalrerex.getConfiguration()?.textConfig?.textFirstPageHint.apply {
                        if (this.isNullOrBlank()) return@apply
                        Toast.makeText(
                            context,
                            this,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        } catch (e: Exception) {
            // Errors are logged, and the fling is still reported as consumed.
            ErrorLogHelper.logException("SubsampleImageView OnFling Exception: ", e, Logger)
        }
        return true;
    }

    /**
     * Does not consume the down event.
     */
    override fun onDown(e: MotionEvent) = false

    /**
     * Long presses are not handled.
     */
    override fun onLongPress(e: MotionEvent) {}

    /**
     * Scroll events are not handled.
     */
    override fun onScroll(
        e1: MotionEvent?,
        e2: MotionEvent,
        distanceX: Float,
        distanceY: Float
    ) = false

    /**
     * Show press events are not handled.
     */
    override fun onShowPress(e: MotionEvent) {}

    /**
     * Single taps are not handled.
     */
    override fun onSingleTapUp(e: MotionEvent) = false

    /**
     * Resets the detection rectangles. A failure here is logged and does not stop the caller.
     */
    fun reset() {
        val cutRauteOptimizer = ImageManager.cutRauteOptimizer
        try {
            for (i in cutRauteOptimizer.rectangles.indices) {
                cutRauteOptimizer.rectangles[i].clear()
                // Each rectangle must still have an index 0 after clear().
                cutRauteOptimizer.rectangles[i].points[0] = ImageDetectionPoint()
            }
            cutRauteOptimizer.count = 0
        } catch (e: Exception) {
            Logger.error("CutRauteOptimizer clear failed Exception: ${e.message}")
        }
        ImageManager.currentRectangle.clear()
    }

    /**
     * Hides the image progress indication.
     */
    fun hideProgress() {
        mProgressIndicator.hide()
    }

    /**
     * Loads the image from the current page as long as no errors occur.
     *
     * @param updatePage also updates the page number when true
     */
    fun loadImage(updatePage: Boolean = true): Boolean {
        // On failure the result is whatever Logger.error returns.
        var isSuccessfulLibCall = true
        try {
            val bitmap = ImageManager.loadAktImagePage(0, 0)
            if (bitmap == null) {
                return Logger.error("SubsampleImageView loadImage bitmap is null")
            }
            (context as Activity).runOnUiThread {
                applyBitmap(this@SubsampleImageView, bitmap)
            }
            if (updatePage) {
                postPageNumberUpdate()
            }
        } catch (e: Exception) {
            isSuccessfulLibCall = Logger.error("SubsampleImageView loadImage() Exception: ${e.message}")
        }
        return isSuccessfulLibCall
    }

    /**
     * Shows the image progress indication.
     */
    fun showProgress() {
        mProgressIndicator.show()
    }

    /**
     * posts page updates
     */
    fun postPageNumberUpdate() {
        mPageNumberTextView.post { updatePageNumber(this) }
    }

    /**
     * Draws the SubsampleImageView.
     *
     * @param canvas access the layout of the element
     */
    override fun draw(canvas: Canvas) {
        super.draw(canvas)
    }

    /**
     * Not used.
     */
    override fun onReady() {
    }

    /**
     * Not used.
     */
    override fun onImageLoaded() {
    }

    /**
     * Not used.
     *
     * @param e description of the error
     */
    override fun onPreviewLoadError(e: Exception?) {
    }

    /**
     * Not used.
     *
     * @param e description of the error
     */
    override fun onImageLoadError(e: Exception?) {
    }

    /**
     * Not used.
     *
     * @param e description of the error
     */
    override fun onTileLoadError(e: Exception?) {
    }

    override fun onPreviewReleased() {
    }

    /**
     * Intercepts the current touch gesture at the screen.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        // Only single-finger gestures reach the fling detector. Pinches go straight to default
        // handling, so zooming is not read as a swipe. ev must not be null.
        if (ev!!.pointerCount == 1) {
            val consumed = mGestureDetector.onTouchEvent(ev)

            // Once onFling consumes a gesture, it is intercepted and the image view stops
            // receiving it.
            return if (consumed) {
                true
            } else {
                super.onInterceptTouchEvent(ev)
            }
        } else {
            return super.onInterceptTouchEvent(ev)
        }
    }

}
