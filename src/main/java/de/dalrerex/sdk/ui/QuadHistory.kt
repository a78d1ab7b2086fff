package de.dalrerex.sdk.ui

import android.util.Size
import CyvaBex.batch.CutRectangle
import kotlin.math.abs

class QuadHistory {
    companion object {

        // pass in new points and get the most stable points back
        fun chooseStableCorners(
            x: Float,
            y: Float,
            maxSize: Size,
            history1: CutRectangle?,
            history2: CutRectangle
        ): CutRectangle {
            // Throws if history1 is null; it is scaled even when it is returned.
            history1!!.scale(x, y)

            if (history2.isFull()) return history1

            history2.scale(x, y)

            // If any of the four corners moves more than 10% of the frame, history1 is kept. For
            // example, a move of over 100 px in a 1000 px width keeps history1.
            for (i in 0..3) {
                val ratioX =
                    abs(history1.points[i].x - history2.points[i].x).toDouble() / maxSize.width
                val ratioY =
                    abs(history1.points[i].y - history2.points[i].y).toDouble() / maxSize.height

                // somethings strange -> keep old values
                if (ratioX > 0.1) {
                    return history1
                }
                if (ratioY > 0.1) {
                    return history1
                }
            }
            return history2
        }
    }

    val rectangles = Array(5) { CutRectangle() }

    var index = 0
    var count = 0
    var diffX = 0
}
