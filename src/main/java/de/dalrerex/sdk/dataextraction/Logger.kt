package de.dalrerex.sdk.dataextraction

/**
 * All levels go through the native writeTrace.
 */
object Logger {

    // trace levels passed to writeTrace:
    // 1  -- assert
    // 3  -- error
    // 11 -- warning
    // 21 -- info
    // 31 -- debug
    // 41 -- verbose

    internal fun verbose (message: String) {
        LibHelper.writeTrace(41, message)
    }

    internal fun debug (message: String) {
        LibHelper.writeTrace(31, message)
    }

    internal fun info (message: String) {
        LibHelper.writeTrace(21, message)
    }

    internal fun warning (message: String) {
        LibHelper.writeTrace(11, message)
    }

    /**
     * Returns false so callers can write "return Logger.error(...)" on failure paths.
     */
    internal fun error (message: String): Boolean {
        LibHelper.writeTrace(3, message)
        return false
    }

    internal fun assert (message: String) {
        LibHelper.writeTrace(1, message)
    }

}
