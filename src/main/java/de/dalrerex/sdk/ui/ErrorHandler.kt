/*
 * Records or clears LibHelper's last error, passing the error enum as its ordinal.
 */
package de.dalrerex.sdk.ui

internal object ErrorHandler {
    fun resetLastError(): Boolean {
        return de.dalrerex.sdk.ui.LibHelper.setLastError(de.dalrerex.sdk.ui.LibHelper.enError.NoError.ordinal, "")
    }

    /**
     * Ordinals follow enError declaration order.
     */
    fun setLastError(enError: LibHelper.enError, message: String): Boolean {
        return de.dalrerex.sdk.ui.LibHelper.setLastError(enError.ordinal, message)
    }
}
