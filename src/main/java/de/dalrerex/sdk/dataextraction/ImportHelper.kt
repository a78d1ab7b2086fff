package de.dalrerex.sdk.dataextraction

import android.util.Size
import kotlin.math.max

internal object ImportHelper {

    /**
     * Target length in pixels for the longer side of an imported image.
     */
    private const val mWantedSize = 3508.0

    // scale the size so that the longer side matches mWantedSize
    fun scaleSizeToImportSize(currentWidth: Int, currentHeight: Int): Size {
        // Smaller images are scaled up and larger ones down. Example: 1000x500 gives scale 3.508
        // and size 3508x1754.
        val scale = mWantedSize / max(currentWidth, currentHeight).toDouble()
        return Size((currentWidth.toDouble() * scale).toInt(), (currentHeight.toDouble() * scale).toInt())
    }

}
