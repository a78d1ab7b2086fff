/*
 * Shows a bitmap scaled to fit the padded content area and draws an editable four-sided crop
 * outline over it, made of corner handles, edge-midpoint handles, connecting lines and a
 * translucent fill. setImageBitmap records the image size and attaches the view as its own touch
 * listener; setFrame then computes the fit scale and image matrix; the first onDraw derives the
 * on-screen image rectangle and loads the starting corners. On touch down the nearest corner or
 * edge midpoint is picked. Later move events drag that handle, clamped to the image rectangle.
 * While a finger is down, a 2x magnifier circle near the top of the view shows the bitmap under
 * the active point. getPointsWithNoPadding hands the corners out in content coordinates.
 */
package de.dalrerex.sdk.ui

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatImageView

import de.dalrerex.sdk.DalrerexSDK

import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * The view registers itself as its touch listener only in setImageBitmap, so touches are ignored
 * until a non-null drawable has been set.
 */
class CroppingImageView(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs), View.OnTouchListener {
    /**
     * Intrinsic drawable size, set in setImageBitmap; setFrame divides by these, so a bitmap must
     * be set before layout for the scale to be meaningful.
     */
    private var imageWidth = 0
    private var imageHeight = 0
    /**
     * View size minus padding, recomputed on every setFrame.
     */
    private var contentWidth = 0
    private var contentHeight = 0
    /**
     * Image size after imageScale; computed only while scaledWidth <= 0, so only the first
     * initCorners call sets it and the crop bounds.
     */
    private var scaledHeight = 0
    private var scaledWidth = 0
    /**
     * Fit factor, the smaller of content/image width and content/image height. Example: 3000x4000
     * into 1000x1400 gives 0.333, since 0.333*4000 = 1333 still fits.
     */
    private var imageScale = 0f
    /**
     * Magnifier centre x for the current frame, chosen in drawMagnifier between magnifierLeftX and
     * magnifierRightX.
     */
    private var magnifierX = 0f
    /**
     * Set in setFrame to r - magnifierRadius - magnifierPadding, using the frame's right
     * coordinate.
     */
    private var magnifierLeftX = 0f
    /**
     * Fixed at magnifierRadius + magnifierPadding, the same value as magnifierY.
     */
    private val magnifierRightX: Float
    private val magnifierY: Float

    /**
     * Absolute gap between the scaled image and the content area on each axis; half of it is the
     * centring margin that drawMagnifier subtracts to turn view coordinates into bitmap pixels.
     */
    private var overflowX: Double = 0.0
    private var overflowY: Double = 0.0

    /**
     * Indices of the handles picked on ACTION_DOWN, found with indexOf, which compares PointF
     * coordinates; every ACTION_MOVE reuses them until the next down.
     */
    private var nearestEdgeIndex = 0
    private var nearestCornerIndex = 0

    private val magnifierPadding: Float
    private val handleRadius: Float
    private val magnifierRadius: Float
    /**
     * Four corners in view coordinates, padding included; resetCorners orders them top-right,
     * bottom-right, bottom-left, top-left.
     */
    private val corners = ArrayList<PointF>()
    /**
     * edgeMidpoints[i] is the midpoint of corners[i] and corners[(i+1)%4], kept in step by
     * updateEdgeMidpoints.
     */
    private val edgeMidpoints = ArrayList<PointF>()
    /**
     * True when the down touch was at least as close to an edge midpoint as to a corner; it
     * switches moveNearestPoint and drawMagnifier into edge mode.
     */
    private var edgeSelected = false
    private var closestCorner = PointF(0f, 0f)
    private var closestEdge = PointF(0f, 0f)
    /**
     * Theme colour, replaced by the configured scan-polygon colour when one is set; magLinePaint
     * and fillPaint copy this colour, so it is resolved first.
     */
    private val circlePaint: Paint by lazy {
        Paint().apply {
            isAntiAlias = true
            color = DalrerexSDK.context.getThemeColorAttr(R.attr.dalrerex_colorScanPolygon)
            ActivityDalrerex.getConfiguration().colorConfig.colorScanPolygon?.let {
                color = context.getDalrerexColor(it)
            }
            strokeWidth = Helper.dpToPx(2).toFloat()
        }
    }

    private val magLinePaint: Paint by lazy {
        Paint().apply {
            isAntiAlias = true
            color = circlePaint.color
            strokeWidth = Helper.dpToPx(3).toFloat()
        }
    }
    private val cropPath = Path()
    /**
     * Same colour at alpha 60 of 255, so the image stays visible through the filled polygon.
     */
    private val fillPaint: Paint by lazy {
        Paint().apply {
            isAntiAlias = true
            color = circlePaint.color
            alpha = 60 // adjust the transparency level
        }
    }

    /**
     * Maps the bitmap into the content area; rebuilt on each setFrame and installed as the image
     * matrix.
     */
    private val drawMatrix = Matrix()

    /**
     * Maps bitmap pixels into the magnifier circle; it is reset on every drawMagnifier call.
     */
    private val shaderMatrix = Matrix()
    private val magnifierPaint = Paint()
    /**
     * Built once from the drawable's bitmap on the first magnifier draw and kept after that; only
     * its local matrix changes per frame.
     */
    private var magnifierShader: BitmapShader? = null
    /**
     * Makes initCorners run once, on the first onDraw after layout has set the scale and content
     * size.
     */
    private var cornersInitialized = false

    /**
     * Last touch position, always clamped into the crop rectangle before use.
     */
    private var touchX = 0f
    private var touchY = 0f

    private var shaderOffsetX = 0f
    private var shaderOffsetY = 0f

    /**
     * The fitted image's rectangle in view coordinates; touches, and in edge mode the moved
     * corners, are kept inside it.
     */
    private var cropTop = 0f
    private var cropBottom = 0f
    private var cropLeft = 0f
    private var cropRight = 0f

    /**
     * Set by down/move and cleared by up; onDraw draws the magnifier only while it is true.
     */
    private var touching = false

    /**
     * ScaleType MATRIX makes ImageView draw with the matrix that setFrame assigns.
     */
    init {
        handleRadius = Helper.dpToPx(10).toFloat() // radius for the handle circles
        magnifierRadius = Helper.dpToPx(45).toFloat() // radius for the magnifying glass
        magnifierPadding = Helper.dpToPx(2).toFloat() // padding for the magnifying glass
        scaleType = ImageView.ScaleType.MATRIX

        magnifierY = magnifierRadius + magnifierPadding // distance from the top edge to the center of the circle
        magnifierRightX = magnifierY // distance from the left edge to the center of the circle

    }

    /**
     * Returns the corner object itself (not a copy), so indexOf in onTouch finds it; with fewer
     * than four corners it returns a fresh (0,0). Ties keep the lower index because the test is
     * strict. Example: touch (100,100), corners (200,50), (200,300), (50,300), (50,50) give 111.8,
     * 223.6, 206.2, 70.7, so index 3 wins.
     */
    private fun getClosestCornerPoint(): PointF {
        var closestCorner = PointF(0f, 0f)
        try {

            if (corners.size < 4) {
                return closestCorner
            }

            var nearestIndex = 0
            var minDistance = Float.MAX_VALUE

            // Iterate through each point to find the nearest one
            for (i in 0 until 4) {
                val distance = sqrt(
                    (corners[i].x - touchX).pow(2) + (corners[i].y - touchY).pow(2)
                )

                if (distance < minDistance) {
                    nearestIndex = i
                    minDistance = distance
                }
                // Refreshed every pass, so after the loop it holds the overall nearest corner.
                closestCorner = corners[nearestIndex]
            }
        } catch (e: Exception) {
            Logger.error("CroppingImageView getClosestCornerPoint Exception: " + e.message)

        }
        return closestCorner
    }

    /**
     * Same nearest-point search over the edge midpoints, returning the stored midpoint object.
     */
    private fun getClosestEdgePoint(): PointF {
        var closestPoint = PointF(0f, 0f)
        try {

            if (edgeMidpoints.size < 4) {
                return closestPoint
            }

            var nearestIndex = 0
            var minDistance = Float.MAX_VALUE

            // Iterate through each point to find the nearest one
            for (i in 0 until 4) {
                val distance = sqrt(

                    (edgeMidpoints[i].x - touchX).pow(2) + (edgeMidpoints[i].y - touchY).pow(2)
                )
                if (distance < minDistance) {
                    nearestIndex = i
                    minDistance = distance
                }
                // This test does not depend on i: a touchY outside cropTop..cropBottom returns the
                // (0,0) placeholder, which matches no midpoint unless one lies at the origin.
                if (touchY > cropBottom || touchY < cropTop) return closestPoint
                else closestPoint = edgeMidpoints[nearestIndex]
            }
        } catch (e: Exception) {
            Logger.error("CroppingImageView getClosestEdgePoint Exception: " + e.message)
        }
        return closestPoint
    }

    /**
     * Per index it draws the corner handle, the edge handle and the line to the next corner, then
     * fills the polygon. The fill indexes all four corners directly; with fewer corners the
     * exception goes to onDraw's catch.
     */
    private fun drawCropOverlay(canvas: Canvas?) {
        for (i in 0 until 4) {
            var j = i + 1
            // Wraps so the fourth line closes the shape from corners[3] back to corners[0].
            j = if (i < 3) j else 0

            if (corners.size > i)
                canvas?.drawCircle(
                    corners[i].x,
                    corners[i].y,
                    handleRadius,
                    circlePaint
                )
            if (edgeMidpoints.size > i)
                canvas?.drawCircle(
                    edgeMidpoints[i].x,
                    edgeMidpoints[i].y,
                    handleRadius,
                    circlePaint
                )
            if (corners.size <= j) continue
            canvas?.drawLine(
                corners[i].x,
                corners[i].y,
                corners[j].x,
                corners[j].y,
                circlePaint
            )
        }
        // Draw the shaded polygon
        cropPath.reset()
        cropPath.moveTo(corners[0].x, corners[0].y)
        cropPath.lineTo(corners[1].x, corners[1].y)
        cropPath.lineTo(corners[2].x, corners[2].y)
        cropPath.lineTo(corners[3].x, corners[3].y)
        cropPath.close()
        canvas?.drawPath(cropPath, fillPaint)
    }

    /**
     * Runs on the first draw. It first fixes the crop rectangle from the fit scale, then loads
     * corners from the library unless corners already exist.
     */
    private fun initCorners(){

        if (scaledWidth <= 0) {
            scaledWidth = (imageWidth * imageScale).toInt()
            scaledHeight = (imageHeight * imageScale).toInt()


            // Centres the scaled image in the content area using integer division. Example:
            // paddingLeft 20, contentWidth 1000, scaledWidth 600 gives cropRight 820 and cropLeft
            // 220; paddingTop 10, contentHeight 1400, scaledHeight 900 gives cropTop 260 and
            // cropBottom 1160.
            cropRight =
                (paddingLeft + (contentWidth + scaledWidth) / 2).toFloat()                // define cropping area
            cropTop = (paddingTop + (contentHeight - scaledHeight) / 2).toFloat()
            cropLeft = cropRight - scaledWidth
            cropBottom = cropTop + scaledHeight
        }

        /**
         * If the corners have already been initialized. Update the edge midpoints
         * and break out of the initCorners function
         */

        if (corners.size > 0) {
            // Corners set before the first draw (for example by resetCorners) are kept; only their
            // midpoints are built.
            updateEdgeMidpoints()
        } else {
            // get the corner points from the library
            val corner1 = ImageDetectionPoint()
            val corner2 = ImageDetectionPoint()
            val corner3 = ImageDetectionPoint()
            val corner4 = ImageDetectionPoint()
            // The library fills the four points and reports success. Each point is then mapped
            // into content coordinates with ImageManager's fit scale and offset and truncated to
            // Int.
            val cornersFound = LibHelper.imageGetCornerPoints(-1, corner1, corner2, corner3, corner4)

            // scale the corner points to the view
            corner1.setValue(
                (corner1.x * ImageManager.fitScaleX + ImageManager.offsetX).toInt(),
                (corner1.y * ImageManager.fitScaleY + ImageManager.offsetY).toInt()
            )
            corner2.setValue(
                (corner2.x * ImageManager.fitScaleX + ImageManager.offsetX).toInt(),
                (corner2.y * ImageManager.fitScaleY + ImageManager.offsetY).toInt()
            )
            corner3.setValue(
                (corner3.x * ImageManager.fitScaleX + ImageManager.offsetX).toInt(),
                (corner3.y * ImageManager.fitScaleY + ImageManager.offsetY).toInt()
            )

            corner4.setValue(
                (corner4.x * ImageManager.fitScaleX + ImageManager.offsetX).toInt(),
                (corner4.y * ImageManager.fitScaleY + ImageManager.offsetY).toInt()
            )
            // A failed lookup is only logged; the mapped points are still added and left to
            // resetCornersIfInvalid.
            if( !cornersFound ){
                Logger.error("CroppingImageView imageGetCornerPointsScaledForCroppingImageView returned false")
            }

            // add the padding to the corner points
            corners.add(PointF(corner1.x.toFloat() + paddingLeft, corner1.y.toFloat() + paddingTop))

            // Adding padding converts content coordinates to view coordinates, the space that
            // touches and drawing use.
            corners.add(PointF(corner2.x.toFloat() + paddingLeft, corner2.y.toFloat() + paddingTop))

            corners.add(PointF(corner3.x.toFloat() + paddingLeft, corner3.y.toFloat() + paddingTop))

            corners.add(PointF(corner4.x.toFloat() + paddingLeft, corner4.y.toFloat() + paddingTop))


            // Validation comes first so the midpoints are built from the final corner set.
            resetCornersIfInvalid()
            updateEdgeMidpoints()

        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Calls the superclass directly, so the override's size update and listener attachment are
        // skipped and the stored image size stays as it was.
        super.setImageBitmap(null)
    }

    /**
     * Any exception during drawing is logged and the rest of the frame is skipped. If initCorners
     * throws, the flag stays false and the next draw tries again.
     */
    override fun onDraw(canvas: Canvas) {
        try {
            super.onDraw(canvas)

            if (!cornersInitialized) {
                initCorners()
                cornersInitialized = true
            }

            drawCropOverlay(canvas)

            //event indicator
            if (touching) {
                drawMagnifier(canvas)
            }
        } catch (e: Exception) {
            Logger.error("CroppingImageView OnDraw Exception: " + e.message)
        }
    }

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        // Every path returns true, so the view keeps receiving the rest of the gesture.
        if (event == null) return true
        when (event.action) {

            MotionEvent.ACTION_DOWN -> {
                touching = true

                // Example: with cropLeft 220, a touch at x 150 is treated as x 220, so handles
                // cannot be dragged outside the image.
                touchX = event.x
                touchY = event.y

                // constrain the touch point to the crop area
                if (touchX <= cropLeft) {
                    touchX = cropLeft
                }
                if (touchX >= cropRight) {
                    touchX = cropRight
                }
                if (touchY <= cropTop) {
                    touchY = cropTop
                }
                if (touchY >= cropBottom) {
                    touchY = cropBottom
                }

                // find the corner and edge drag points closest to the touch point
                closestCorner = getClosestCornerPoint()
                // indexOf yields -1 when the placeholder (0,0) came back and no corner sits at the
                // origin.
                nearestCornerIndex = corners.indexOf(closestCorner)
                closestEdge = getClosestEdgePoint()
                nearestEdgeIndex = edgeMidpoints.indexOf((closestEdge))

                // get the distance from the touch point to the closest corner
                val cornerDistance = sqrt(
                    (closestCorner.x - touchX).pow(2)
                            + (closestCorner.y - touchY).pow(2)
                )

                // get the distance from the touch point to the closest edge midpoint
                val edgeDistance = sqrt(
                    (closestEdge.x - touchX).pow(2)
                            + (closestEdge.y - touchY).pow(2)
                )

                // prefer the edge point when it is at least as close as the corner
                edgeSelected = edgeDistance <= cornerDistance

                // move the selected point to the touch point
                moveNearestPoint()

            }

            // The invalidate below redraws without the magnifier.
            MotionEvent.ACTION_UP -> touching = false

            // Moves do not pick a new handle; they keep dragging the one chosen on ACTION_DOWN.
            MotionEvent.ACTION_MOVE -> {
                touching = true
                touchX = event.x
                touchY = event.y

                // constrain the touch point to the crop area
                if (touchX <= cropLeft) {
                    touchX = cropLeft
                }
                if (touchX >= cropRight) {
                    touchX = cropRight
                }
                if (touchY <= cropTop) {
                    touchY = cropTop
                }
                if (touchY >= cropBottom) {
                    touchY = cropBottom
                }

                moveNearestPoint()
            }

            else -> return true
        }
        this.invalidate()
        return true
    }


    /**
     * In corner mode the chosen corner jumps to the touch point. In edge mode both corners of the
     * chosen edge shift by the touch's offset from the current midpoint, each along its adjacent
     * edge, via computeOffsetPoint. Because midpoints and closestEdge are refreshed at the end,
     * each move applies only the change since the last event.
     */
    private fun moveNearestPoint() {
        try {

            if (corners.size < 4) return
            // move the closest corner point and it's described rectangle to the touch point
            if (!edgeSelected) {
                // A new PointF is stored and closestCorner points to it, so it keeps matching the
                // list entry.
                closestCorner = PointF(touchX, touchY)
                corners[nearestCornerIndex] = closestCorner
            } else {

                // move an edge point by adjusting it's described rectangle
                val dy = touchY - closestEdge.y
                // Only dx matters for edges 0 and 2 and only dy for edges 1 and 3. With
                // resetCorners' order these are the right, bottom, left and top sides.
                val dx = touchX - closestEdge.x

                when (nearestEdgeIndex) {
                    0 -> {
                        // The dragged corner is point1 and its neighbour on the adjacent edge is
                        // point2. rev=true swaps axes so the offset acts horizontally; for an
                        // axis-aligned rectangle the result is (dx, 0).
                        val leftOffset = computeOffsetPoint(
                            dx, corners[0], corners[3], closestEdge, true
                        )
                        val rightOffset = computeOffsetPoint(
                            dx, corners[1], corners[2], closestEdge, true
                        )
                        corners[0] =
                            PointF(corners[0].x + leftOffset.x, corners[0].y + leftOffset.y)
                        corners[1] =
                            PointF(corners[1].x + rightOffset.x, corners[1].y + rightOffset.y)

                        // prevent points from going beyond bounds
                        if (corners[0].x > cropRight) {
                            // Example: cropRight 820, corner x 810 and dx 30 give 840, which is
                            // pulled back to 820.
                            corners[0] = PointF(cropRight, corners[0].y)
                        }
                        if (corners[1].x > cropRight) {
                            corners[1] = PointF(cropRight, corners[1].y)
                        }
                        if (corners[0].y < cropTop) {
                            corners[0] = PointF(corners[0].x, cropTop)
                        }
                        if (corners[1].y > cropBottom) {
                            corners[1] = PointF(corners[1].x, cropBottom)
                        }
                    }

                    // Bottom edge: corners 2 and 1 move vertically by dy, sliding along the edges
                    // toward corners 3 and 0.
                    1 -> {
                        val leftOffset = computeOffsetPoint(
                            dy, corners[2], corners[3], closestEdge, false
                        )
                        val rightOffset = computeOffsetPoint(
                            dy, corners[1], corners[0], closestEdge, false
                        )
                        corners[2] =
                            PointF(corners[2].x + leftOffset.x, corners[2].y + leftOffset.y)
                        corners[1] =
                            PointF(corners[1].x + rightOffset.x, corners[1].y + rightOffset.y)

                        // prevent points from going beyond bounds
                        if (corners[1].x > cropRight) {
                            corners[1] = PointF(cropRight, corners[1].y)
                        }
                        if (corners[2].x < cropLeft) {
                            corners[2] = PointF(cropLeft, corners[2].y)
                        }
                        if (corners[1].y > cropBottom) {
                            corners[1] = PointF(corners[1].x, cropBottom)
                        }
                        if (corners[2].y > cropBottom) {
                            corners[2] = PointF(corners[2].x, cropBottom)
                        }

                    }
                    // Left edge: corners 3 and 2 move horizontally, sliding along the edges toward
                    // corners 0 and 1.
                    2 -> {
                        val leftOffset = computeOffsetPoint(
                            dx, corners[3], corners[0], closestEdge, true
                        )
                        val rightOffset = computeOffsetPoint(
                            dx, corners[2], corners[1], closestEdge, true
                        )
                        corners[3] =
                            PointF(corners[3].x + leftOffset.x, corners[3].y + leftOffset.y)
                        corners[2] =
                            PointF(corners[2].x + rightOffset.x, corners[2].y + rightOffset.y)

                        // prevent points from going beyond bounds
                        if (corners[2].x < cropLeft) {
                            corners[2] = PointF(cropLeft, corners[2].y)
                        }
                        if (corners[3].x < cropLeft) {
                            corners[3] = PointF(cropLeft, corners[3].y)
                        }
                        if (corners[2].y > cropBottom) {
                            corners[2] = PointF(corners[2].x, cropBottom)
                        }
                        if (corners[3].y < cropTop) {
                            corners[3] = PointF(corners[3].x, cropTop)
                        }
                    }
                    // Top edge: corners 3 and 0 move vertically, sliding along the edges toward
                    // corners 2 and 1.
                    3 -> {
                        val leftOffset = computeOffsetPoint(
                            dy, corners[3], corners[2], closestEdge, false
                        )
                        val rightOffset = computeOffsetPoint(
                            dy, corners[0], corners[1], closestEdge, false
                        )
                        corners[3] =
                            PointF(corners[3].x + leftOffset.x, corners[3].y + leftOffset.y)
                        corners[0] =
                            PointF(corners[0].x + rightOffset.x, corners[0].y + rightOffset.y)

                        // prevent points from going beyond bounds
                        if (corners[0].x > cropRight) {
                            corners[0] = PointF(cropRight, corners[0].y)
                        }
                        if (corners[3].x < cropLeft) {
                            corners[3] = PointF(cropLeft, corners[3].y)
                        }
                        if (corners[0].y < cropTop) {
                            corners[0] = PointF(corners[0].x, cropTop)
                        }
                        if (corners[3].y < cropTop) {
                            corners[3] = PointF(corners[3].x, cropTop)
                        }
                    }
                }
            }
            // Runs in both modes so the midpoint handles and closestEdge follow the moved corners.
            updateEdgeMidpoints()
        } catch (e: Exception) {
            Logger.error("CroppingImageView findNearestPoint Exception: " + e.message)
        }
    }


    // fall back to the full crop area when there are not four corners
    // or the first two corners both lie on the image's left offset
    private fun resetCornersIfInvalid() {
        // Matching is done on truncated Int x values. An image x of 0 maps to exactly offsetX +
        // paddingLeft, so two such corners trigger the full-rectangle fallback below.
        if ((corners.size != 4) ||
            (corners[0].x.toInt() == (ImageManager.offsetX + paddingLeft) &&
                        corners[1].x.toInt() == (ImageManager.offsetX + paddingLeft)))
        {

            // Same order as resetCorners, so the edge indices keep their side meaning.
            corners.clear()
            corners.add(PointF(cropRight, cropTop))
            corners.add(PointF(cropRight, cropBottom))
            corners.add(PointF(cropLeft, cropBottom))
            corners.add(PointF(cropLeft, cropTop))
        }
    }

    /**
     * Draws the bitmap under the active point at twice bitmap-pixel scale (2/imageScale relative
     * to the displayed image), plus a cross marking the centre.
     */
    private fun drawMagnifier(canvas: Canvas?) {

        // transformation matrix for the magnifying glass
        shaderMatrix.reset()

        // deciding whether to draw the magnifying glass on the left or right side
        magnifierX = if (touchX < (cropRight - cropLeft) / 2 && touchY < (cropBottom - cropTop) / 2) {
            // Checks the absolute touch against half the crop width and height. When both are
            // below, the circle moves to magnifierLeftX so it does not sit under the finger.
            magnifierLeftX
        } else magnifierRightX

        // constrain the touch point to the crop area
        if (touchX <= cropLeft) {
            // Touch is clamped again here because drawing reads touchX/touchY directly.
            touchX = cropLeft
        }
        if (touchX >= cropRight) {
            touchX = cropRight
        }
        if (touchY <= cropTop) {
            touchY = cropTop
        }
        if (touchY >= cropBottom) {
            touchY = cropBottom
        }

        // In edge mode the magnifier follows the midpoint, not the finger, since that is the
        // handle that actually moves.
        if (edgeSelected) {
            // set transformation matrix for magnifying glass so that it follows the touch point
            shaderOffsetX =
                (-((closestEdge.x - (overflowX / 2) - paddingLeft) / imageScale - (magnifierX / 2))).toFloat()
            shaderOffsetY =
                (-((closestEdge.y - (overflowY / 2) - paddingTop) / imageScale - (magnifierY / 2))).toFloat()
        } else {
            // (touch - overflow/2 - padding) / imageScale is the bitmap pixel under the touch, p.
            // After preTranslate and postScale(2), that pixel lands at 2*(p - p + magnifierX/2) =
            // magnifierX, the circle centre; the same holds for y with magnifierY.
            shaderOffsetX =
                (-((touchX - (overflowX / 2) - paddingLeft) / imageScale - (magnifierX / 2))).toFloat()
            shaderOffsetY =
                (-((touchY - (overflowY / 2) - paddingTop) / imageScale - (magnifierY / 2))).toFloat()
        }
        shaderMatrix.preTranslate(shaderOffsetX, shaderOffsetY)
        shaderMatrix.postScale(2f, 2f)

        // Requires the drawable to be a BitmapDrawable, as setImageBitmap produces. CLAMP repeats
        // the border pixels when the lens reaches past the image.
        if (magnifierShader == null) {

            magnifierShader =
                BitmapShader(
                    (drawable as BitmapDrawable).bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP
                ).also {
                    magnifierPaint.shader = it
                }
        }
        // apply the transformation matrix to the magnifying glass
        magnifierPaint.shader.setLocalMatrix(shaderMatrix)

        // drawing the magnifying glass
        canvas?.drawCircle(magnifierX, magnifierY, magnifierRadius, magnifierPaint)

        // plus sign for the magnifying glass
        canvas?.drawLine(
            magnifierX - magnifierRadius / 2,
            magnifierY,
            magnifierX + magnifierRadius / 2,
            magnifierY,
            magLinePaint
        )
        // Together with the previous line this forms a cross of half-radius arms at the lens
        // centre.
        canvas?.drawLine(
            magnifierX,
            magnifierY - magnifierRadius / 2,
            magnifierX,
            magnifierY + magnifierRadius / 2,
            magLinePaint
        )
    }

    /**
     * With exactly four corners it rewrites the midpoints in place, or creates them on the first
     * call. Example: corners (820,260) and (820,1160) give midpoint (820,710).
     */
    private fun updateEdgeMidpoints() {
        if (corners.size != 4) return

        // if the edge midpoints have already been initialized
        // set their new positions
        if (edgeMidpoints.size == 4) {
            for (i in 0..3) {
                var next = i + 1

                // connect the last point to the first point
                if (i == 3) next = 0
                edgeMidpoints[i] = PointF(
                    (corners[i].x + corners[next].x) / 2,
                    (corners[i].y + corners[next].y) / 2
                )
            }
            // closestEdge is re-pointed at the new object so the next move measures dx/dy from the
            // updated midpoint.
            if (nearestEdgeIndex != -1) {
                closestEdge = edgeMidpoints[nearestEdgeIndex]
            }
        } else {
            // if they have not been initialized yet
            // get their initial positions
            edgeMidpoints.add(
                PointF(
                    (corners[0].x + corners[1].x) / 2,
                    (corners[0].y + corners[1].y) / 2
                )
            )
            edgeMidpoints.add(
                PointF(
                    (corners[1].x + corners[2].x) / 2,
                    (corners[1].y + corners[2].y) / 2
                )
            )
            edgeMidpoints.add(
                PointF(
                    (corners[2].x + corners[3].x) / 2,
                    (corners[2].y + corners[3].y) / 2
                )
            )
            edgeMidpoints.add(
                PointF(
                    (corners[3].x + corners[0].x) / 2,
                    (corners[3].y + corners[0].y) / 2
                )
            )
        }
    }

    /**
     * Uses the crop bounds set on the first draw, so it gives the full image rectangle only after
     * initCorners has run.
     */
    fun resetCorners() {
        corners.clear()
        corners.add(PointF(cropRight, cropTop))
        corners.add(PointF(cropRight, cropBottom))
        corners.add(PointF(cropLeft, cropBottom))
        corners.add(PointF(cropLeft, cropTop))

        updateEdgeMidpoints()
    }

    /**
     * Returns Logger.error's result on failure. Otherwise it returns true at once, while the
     * bitmap is set through runOnUiThread; the context must be an Activity.
     */
    fun showPreviewBitmap(): Boolean {
        val bitmap = ImageManager.loadAktImagePage(1, 1500)
        if( bitmap == null ){
            return Logger.error("CroppingImageView getting bitmap failed")
        } else {
            (context as Activity).runOnUiThread {
                // Goes through the override, so the image size and touch listener are updated too.
                setImageBitmap(bitmap)
            }
            return true
        }
    }

    /**
     * Takes the corners from ImageManager.getScreenPoint, adds padding, and then applies the same
     * validation and midpoint steps as initCorners.
     */
    fun resetCornersToDefault() {
        corners.clear()
        for (i in 0..3) {
            ImageManager.getScreenPoint(i).run {
                corners.add(PointF(x + paddingLeft, y + paddingTop ))
            }
        }

        resetCornersIfInvalid()
        updateEdgeMidpoints()
    }

    // get the corner points without padding
    internal fun getPointsWithNoPadding(): MutableList<PointF> {

        // Returns new copies in content coordinates, so callers cannot move the on-screen handles;
        // it expects four corners.
        var listPointF = ArrayList<PointF>()
        for (i in 0 until 4) {
            listPointF.add(PointF(
               corners[i].x - paddingLeft,corners[i].y - paddingTop
            ))
        }

        return listPointF
    }

     override fun setFrame(l: Int, t: Int, r: Int, b: Int): Boolean {

        // nothing to lay out for a frame without width
         if (l == r) return true

        // Recomputed per layout because it depends on the frame's right coordinate.
        magnifierLeftX = r - magnifierRadius - magnifierPadding
        contentWidth = (r - l) - paddingLeft - paddingRight             // size of the content area without padding
        contentHeight = (b - t) - paddingTop - paddingBottom
        drawMatrix.reset()                                                      // reset to the identity matrix
        // scale ( == the scale factor of the image to fit it in the view)
        imageScale =
            contentWidth.toFloat() / imageWidth                     // calculate the scale to fit the image in the view
        // Width-first fit falls back to height when the scaled height would overflow. Example:
        // 3000x4000 into 1000x1400 keeps 0.333, giving overflowX 0 and overflowY 66.7.
        if ((imageScale * imageHeight) > contentHeight) {           // if the scaled image height is too large
            // scale based on the height of the view instead
            imageScale = contentHeight.toFloat() / imageHeight
        }

        /**
         * src is the rectangle of the image (image width and height)
         * and dst is the rectangle of the content area of the view
         */
        val src = RectF(
            0f, 0f, imageWidth.toFloat(),
            imageHeight.toFloat()
        )
        // CENTER scales uniformly with the same fit factor and centres the image, which matches
        // the overflow/2 margin used elsewhere.
        val dst = RectF(
            0f, 0f, contentWidth.toFloat(),
            contentHeight.toFloat()
        )
        // map the image rect onto the view rect
        drawMatrix.setRectToRect(
            src,
            dst,
            Matrix.ScaleToFit.CENTER
        )
        // ImageManager.fitToView gets the same content size here during layout, before the first
        // onDraw reads ImageManager's fit scale and offset in initCorners.
        imageMatrix = drawMatrix

        // difference between the scaled image and the content area
        ImageManager.fitToView(contentWidth, contentHeight)
        overflowX = abs((imageWidth * imageScale) - contentWidth).toDouble()
        overflowY = abs((imageHeight * imageScale) - contentHeight).toDouble()

        // Only one axis normally has a nonzero overflow, because the fit fills the other axis.
        return super.setFrame(l, t, r, b)
    }

    override fun setImageBitmap(bm: Bitmap?) {
        super.setImageBitmap(bm)
        // updates image size variables when the image is being changed
        if (drawable != null) {
            // Size and listener are updated only for a non-null drawable; clearing the image keeps
            // the previous values.
            imageWidth = drawable.intrinsicWidth
            imageHeight = drawable.intrinsicHeight
            setOnTouchListener(this)
        }
    }

    companion object {
        /**
         * point2 is the point that stays constant
         * point1 is the point that is offset
         */
        fun computeOffsetPoint(
            offset: Float, point1: PointF, point2: PointF, point3: PointF, rev: Boolean
        ): PointF {
            // Computes the displacement for point1 when the midpoint point3 moves by offset along
            // y (or along x when rev is true), keeping point1 on its line toward point2.
            var strPoint1 = point1
            var strPoint2 = point2
            var strPoint3 = point3

            // Swapping x and y lets the same formulas handle horizontal drags; the result is
            // swapped back at the end.
            if (rev) {
                strPoint1 = PointF(point1.y, point1.x)
                strPoint2 = PointF(point2.y, point2.x)
                strPoint3 = PointF(point3.y, point3.x)
            }

            // find the angle of the line between the two points
            val alpha = atan(((strPoint2.x - strPoint1.x) / (strPoint2.y - strPoint1.y)).toDouble()).toFloat()
            // alpha is the angle of point1→point2 from the y axis and beta the angle of
            // point3→point1 from the x axis.
            val beta = atan(((strPoint1.y - strPoint3.y) / (strPoint1.x - strPoint3.x)).toDouble()).toFloat()

            // get the length of the hypotenuse
            val adjustedOffset = tan(alpha) * offset

            // calculate the angles needed to get the height of the new point
            val v: Float = if (strPoint1.x > strPoint2.x || strPoint2.y > strPoint1.y) {
                (Math.PI / 2 + abs(alpha)).toFloat()
            } else {
                ((Math.PI / 2 - abs(alpha)).toFloat())
            }
            // v and g are the remaining triangle angles; the law of sines (sin v / sin g) scales
            // the tangent-based offset into the length of the sideways correction.
            val g: Float = ((Math.PI - abs(v) - abs(beta)).toFloat())

            // get the height of the new point and make sure it's positive
            val newPointY = abs((sin(v)/ sin(g) * adjustedOffset))

            // calculate the final offset point
            var offsetPoint = PointF()
            // The correction is split along beta, then given a sign by the three tests below.
            offsetPoint.x = abs(cos(beta) * newPointY)
            offsetPoint.y = abs(sin(beta) * newPointY)

            // Each test negates both components, so two true tests cancel each other.
            if (strPoint1.x > strPoint2.x) {
                offsetPoint.x = -offsetPoint.x
                offsetPoint.y = -offsetPoint.y
            }
            if (strPoint2.y > strPoint1.y) {
                offsetPoint.x = -offsetPoint.x
                offsetPoint.y = -offsetPoint.y
            }
            if (offset > 0) {
                offsetPoint.y = -offsetPoint.y
                offsetPoint.x = -offsetPoint.x
            }

            // The main axis always gets the full offset. For axis-aligned lines alpha and beta are
            // 0, the correction is 0, and the result is (0, offset).
            offsetPoint.y += offset

            offsetPoint =
                if (rev) PointF(offsetPoint.y, offsetPoint.x) else offsetPoint

            return offsetPoint
        }
    }
}
