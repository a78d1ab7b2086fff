/*
 * Mutable holder for color mode, contrast, brightness and direction, which setValues overwrites
 * together in one call.
 */
package de.dalrerex.sdk.ui

class ColorMode {
    var mColorMode: Int = 0
    var mContrast: Int = 0
    var mBrightness: Int = 0
    var mDirection: Byte = 0

    fun setValues(colorMode: Int, contrast: Int, brightness: Int, direction: Byte) {
        this.mColorMode = colorMode
        this.mContrast = contrast
        this.mBrightness = brightness
        this.mDirection = direction
    }
}
