/*
 * Holds four detected corner points and whether they have been scaled. clear() or reset() returns
 * it to all-zero and unscaled, scale() multiplies the corners, and the copy constructor duplicates
 * both.
 */
package CyvaBex.batch

import de.dalrerex.sdk.ui.ImageDetectionPoint

/**
 * The four corners of a detected page (upper left, upper right, lower left, lower right), as the
 * native corner detection fills them. All corners at 0,0 mean nothing was detected.
 */
class CutRectangle() {
    val points = Array(4) { ImageDetectionPoint() }

    // true once scale() has scaled the corners to full image size
    private var full = false

    constructor(other: CutRectangle) : this() {
        // Copies the values into this rectangle's own points, so later changes to other do not
        // reach the copy.
        for (i in points.indices) {
            points[i].x = other.points[i].x
            points[i].y = other.points[i].y
        }
        full = other.full
    }

    fun clear() {
        for (p in points) {
            p.x = 0
            p.y = 0
        }
        full = false
    }

    fun reset() = clear()

    /**
     * True while the rectangle is in its reset state: every corner at 0,0.
     */
    fun isEmpty(): Boolean = points.all { it.x == 0 && it.y == 0 }

    fun isFull(): Boolean = full

    /**
     * Scales the corners by x and y, e.g. from the 312x416 reference frame to image pixels.
     */
    fun scale(x: Float, y: Float) {
        for (p in points) {
            // Math.round rounds the float product half up: x 100 scaled by 2.5 gives 250, and 3 by
            // 0.5 gives 2.
            p.x = Math.round(p.x * x)
            p.y = Math.round(p.y * y)
        }
        // full becomes true even for a scale of 1,1; only clear() and reset() set it back to
        // false.
        full = true
    }
}
