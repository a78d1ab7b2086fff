/*
 * Process-wide auto-capture flag, loaded through LibHelper when the object is first accessed and
 * saved back only by write.
 */
package de.dalrerex.sdk.ui

object DeviceConfig {
    var bAutomatischAusloesen: Boolean = true

    init {
        // A failed read is only logged, so initialization still completes.
        if (!this.read()) {
            de.dalrerex.sdk.ui.Logger.error("DeviceConfig read() failed")
        }
    }

    private fun read(): Boolean {
        return de.dalrerex.sdk.ui.LibHelper.readDeviceConfig(this)
    }

    fun setValues(automatischAusloesen: Boolean) {
        bAutomatischAusloesen = automatischAusloesen
    }

    @Synchronized
    fun write(): Boolean {
        return de.dalrerex.sdk.ui.LibHelper.writeDeviceConfig(bAutomatischAusloesen)
    }
}
