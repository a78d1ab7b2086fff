/*
 * Converts between dp and pixels using the system display density, and tests whether a point sits
 * at the origin.
 */
package de.dalrerex.sdk.ui

import android.content.res.Resources
import android.graphics.Point
import android.util.DisplayMetrics

internal object Helper {
    fun dpToPx(dp: Int): Int {
        // Integer arithmetic truncates; at 420 dpi, 3 dp gives 3 * 420 / 160 = 7.
        return dp * Resources.getSystem().displayMetrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT
    }

    fun pxToDp(px: Double): Double {
        return px / (Resources.getSystem().displayMetrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT.toDouble())
    }

    fun pointIsEmpty(p: Point): Boolean {
        return p.x == 0 && p.y == 0
    }
}
