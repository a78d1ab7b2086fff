/*
 * Draws a four-cornered overlay polygon that glides from each corner's previous position to a new
 * target position taken from ImageManager.getScaledPoint. startAnimating creates one repeating 200
 * ms ValueAnimator from 0 to 1 and reuses it. On each repeat, shiftPoints turns the targets into
 * the starting points and fetches fresh targets. Each frame update invalidates the drawable, so
 * draw places every corner at the animated fraction of its way. Frames and shifts stop once
 * capture status reaches TAKE_PICTURE. clear sets cleared so no new targets are fetched, and
 * startAnimating resets that flag.
 */
package de.dalrerex.sdk.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.util.Log

import de.dalrerex.sdk.DalrerexSDK
import kotlin.math.abs

class CameraPathDrawable : Drawable() {
    /**
     * Reset and rebuilt from the four interpolated corners on every draw call.
     */
    val path = Path() // actual path

    // draw / fill paths & settings
    private var strokePaint: Paint
    private var fillPaint: Paint
    /**
     * One color serves both paints; the fill gets alpha 90 on top of it.
     */
    internal var strokeColor =
        DalrerexSDK.context.getThemeColorAttr(R.attr.dalrerex_colorScanPolygon)

    /**
     * Each corner index has a start (prev) and end (target) position for the current 200 ms cycle;
     * shiftPoints copies target into prev before fetching a new target.
     */
    var prevPoint0: Point
    var targetPoint0: Point
    var prevPoint1: Point
    var targetPoint1: Point
    var prevPoint2: Point
    var targetPoint2: Point
    var prevPoint3: Point
    var targetPoint3: Point
    /**
     * Distance covered so far per corner, as the absolute delta times the animated fraction.
     * Corner 1 feeds ax/ay, corner 0 feeds afterBx/afterBy, corner 2 feeds bx/by and corner 3
     * feeds cx/cy.
     */
    private var dxA: Float = 0F
    private var dxB: Float = 0F
    private var dxC: Float = 0F
    private var dxD: Float = 0F
    private var dyA: Float = 0F
    private var dyB: Float = 0F
    private var dyC: Float = 0F
    private var ax: Float = 0F
    private var ay: Float = 0F
    private var bx: Float = 0F
    private var by: Float = 0F
    private var cx: Float = 0F
    private var cy: Float = 0F
    /**
     * Guards startAnimating against starting twice; only clear resets it.
     */
    var animating = false
    var animator: ValueAnimator? = null

    var cleared = false

    private var secondPath = Path()

    fun clear() {
        // Must be set before cancel, because cancelling calls onAnimationEnd, whose cleared check
        // is what stops the animator restarting itself.
        cleared = true
        try {
            animator?.cancel()
            clearPoints()
            invalidateSelf()
            animating = false
        } catch (e: Exception) {
            Log.d("DalrerexSDK", "CameraPathDrawable clear: ", e)
        }
    }

    fun clearPoints() {
        try {
            prevPoint0 = Point(0, 0)
            prevPoint1 = Point(0, 0)
            prevPoint2 = Point(0, 0)
            prevPoint3 = Point(0, 0)
            targetPoint0 = Point(0, 0)
            targetPoint1 = Point(0, 0)
            targetPoint2 = Point(0, 0)
            targetPoint3 = Point(0, 0)
        } catch (e: Exception) {
            Log.d("DalrerexSDK", "CameraPathDrawable clearPoints: ", e)
        }
    }

    /**
     * Skipped after clear so the zeroed points stay until startAnimating runs again.
     */
    fun shiftPoints() {
        if(cleared) {
            return
        }

        prevPoint0 = targetPoint0
        prevPoint1 = targetPoint1
        prevPoint2 = targetPoint2
        prevPoint3 = targetPoint3
        targetPoint0 = ImageManager.getScaledPoint(0)
        targetPoint1 =  ImageManager.getScaledPoint(1)
        targetPoint2 = ImageManager.getScaledPoint(2)
        targetPoint3 = ImageManager.getScaledPoint(3)
    }

    /**
     * Without the animating guard, a second call would shift points again and restart a running
     * animator.
     */
    fun startAnimating() {
        if(animating) {
            return
        }

        animating = true
        cleared = false
        try {
            shiftPoints()

            // The animator and its listeners are created only once, so later calls just start it
            // again.
            if (animator == null) {
                animator = ValueAnimator.ofFloat(0f, 1f)
                animator!!.setFloatValues(0f, 1f)
                animator!!.duration = 200
                // With INFINITE repeats, onAnimationEnd fires only when the animator is cancelled
                // or ended. onAnimationRepeat provides the new target every 200 ms.
                animator!!.repeatCount = ValueAnimator.INFINITE
                animator!!.addUpdateListener {
                    try {
                        // Skipping invalidateSelf freezes the polygon at its last drawn frame
                        // while the picture is taken.
                        if(ImageManager.captureStatus >= ImageManager.CaptureStatus.TAKE_PICTURE) {
                            return@addUpdateListener
                        }

                        invalidateSelf()
                    } catch (e: Exception) {
                        Log.d("DalrerexSDK", "CameraPathDrawable onAnimationUpdate: ", e)
                    }
                }
                animator!!.addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        if(ImageManager.captureStatus >= ImageManager.CaptureStatus.TAKE_PICTURE) {
                            return
                        }

                        if (cleared) return
                        shiftPoints()
                        animator?.start()
                    }

                    override fun onAnimationRepeat(animation: Animator) {
                        if(ImageManager.captureStatus >= ImageManager.CaptureStatus.TAKE_PICTURE) {
                            return
                        }

                        if (cleared) return
                        shiftPoints()
                    }
                })
            }
            animator!!.start()
        } catch (e: Exception) {
            Log.d("DalrerexSDK", "CameraPathDrawable startAnimating: ", e)
        }
    }

    override fun draw(canvas: Canvas) {
        // Nothing is drawn before the first startAnimating, because animatedValue comes from the
        // animator.
        if (animator == null) return

        try {
            if (((Helper.pointIsEmpty(targetPoint0) && Helper.pointIsEmpty(targetPoint1) && Helper.pointIsEmpty(targetPoint2) && Helper.pointIsEmpty(
                    targetPoint3
                )) ||
                        (Helper.pointIsEmpty(prevPoint0) && Helper.pointIsEmpty(prevPoint1) && Helper.pointIsEmpty(
                            prevPoint2
                        ) && Helper.pointIsEmpty(prevPoint3))
                    )
            ) {
                // Hides the polygon when Helper.pointIsEmpty holds for all four targets or all
                // four prev points; the path is still built but is invisible.
                strokePaint.color = Color.TRANSPARENT
                fillPaint.color = Color.TRANSPARENT
            } else {
                strokePaint.color = strokeColor
                fillPaint.color = strokeColor
                // Setting color also overwrites alpha, so the fill alpha must be applied after the
                // color.
                fillPaint.alpha = 90
            }

            path.reset()
            secondPath.reset()

            // Runs from 0 to 1 over each 200 ms cycle.
            val animatedValue = animator!!.animatedValue as Float

            dxA = abs(targetPoint1.x - prevPoint1.x) * animatedValue
            dyA = abs(targetPoint1.y - prevPoint1.y) * animatedValue
            dxB = abs(targetPoint0.x - prevPoint0.x) * animatedValue
            dyB = abs(targetPoint0.y - prevPoint0.y) * animatedValue

            dxC = abs(targetPoint2.x - prevPoint2.x) * animatedValue
            dyC = abs(targetPoint2.y - prevPoint2.y) * animatedValue

            dxD = abs(targetPoint3.x - prevPoint3.x) * animatedValue
            val dyD = abs(targetPoint3.y - prevPoint3.y) * animatedValue

            // Adds or subtracts the covered distance toward the target. Example: prev1 (100,50),
            // target1 (60,80) at 0.25 gives dxA 10 and dyA 7.5, so the corner is at (90, 57.5).
            // Equal coordinates leave prev unchanged.
            ax = if (prevPoint1.x < targetPoint1.x) {
                (prevPoint1.x + dxA)
            } else {
                (prevPoint1.x - dxA)
            }
            ay = if (prevPoint1.y < targetPoint1.y) {
                (prevPoint1.y + dyA)
            } else {
                (prevPoint1.y - dyA)
            }
            val afterBx = if (prevPoint0.x < targetPoint0.x) {
                prevPoint0.x + dxB
            } else {
                prevPoint0.x - dxB
            }
            val afterBy = if (prevPoint0.y < targetPoint0.y) {
                prevPoint0.y + dyB
            } else {
                prevPoint0.y - dyB
            }
            bx = if (prevPoint2.x < targetPoint2.x) {
                (prevPoint2.x + dxC)
            } else {
                (prevPoint2.x - dxC)
            }
            by = if (prevPoint2.y < targetPoint2.y) {
                (prevPoint2.y + dyC)
            } else {
                (prevPoint2.y - dyC)
            }
            cx = if (prevPoint3.x < targetPoint3.x) {
                (prevPoint3.x + dxD)
            } else {
                (prevPoint3.x - dxD)
            }
            cy = if (prevPoint3.y < targetPoint3.y) {
                (prevPoint3.y + dyD)
            } else {
                (prevPoint3.y - dyD)
            }

            // The outline is traced through corners 0, 1, 2, 3 and closed back to corner 0.
            path.moveTo(afterBx, afterBy)
            path.lineTo(ax, ay)
            path.lineTo(bx, by)
            path.lineTo(cx, cy)
            path.close()

            // The 4 dp outline is drawn first, then the translucent fill over the same path.
            canvas.drawPath(path, strokePaint)
            canvas.drawPath(path, fillPaint)
        } catch (e: java.lang.Exception) {
            Log.d("DalrerexSDK", "CameraPathDrawable draw: ", e)
        }
    }

    /**
     * Alpha requests are ignored; the alpha comes only from the paints.
     */
    override fun setAlpha(alpha: Int) {
    }

    /**
     * Color filter requests are ignored.
     */
    override fun setColorFilter(colorFilter: ColorFilter?) {
    }

    override fun getOpacity(): Int {
        // TRANSLUCENT because the fill is partly transparent.
        return PixelFormat.TRANSLUCENT
    }

    /**
     * Both paints take the themed strokeColor, and all eight points start at (0,0).
     */
    init {
        strokePaint = Paint()
        strokePaint.setStyle(Paint.Style.STROKE)
        strokePaint.setAntiAlias(true)
        strokePaint.color = strokeColor
        strokePaint.strokeWidth = Helper.dpToPx(4).toFloat()
        fillPaint = Paint()
        fillPaint.setStyle(Paint.Style.FILL)
        fillPaint.color = strokeColor
        fillPaint.alpha = 90
        prevPoint0 = Point(0, 0)
        targetPoint0 = Point(0, 0)
        prevPoint1 = Point(0, 0)
        targetPoint1 = Point(0, 0)
        prevPoint2 = Point(0, 0)
        targetPoint2 = Point(0, 0)
        prevPoint3 = Point(0, 0)
        targetPoint3 = Point(0, 0)
    }
}
