/*
 * Routes internal log messages to the native trace writer, with each method passing one TraceLevel
 * value from the SDK Logger as the level.
 */
package de.dalrerex.sdk.dataextraction

import de.dalrerex.sdk.Logger.TraceLevel

object Logger {

    // trace levels passed to writeTrace:
    // 1  -- assert
    // 3  -- error
    // 11 -- warning
    // 21 -- info
    // 31 -- debug
    // 41 -- verbose

    internal fun verbose (message: String) {
        LibHelper.writeTrace(TraceLevel.TRACELEVEL_PROGRAMM_LEVEL_MAX.level, message)
    }

    internal fun debug (message: String) {
        LibHelper.writeTrace(TraceLevel.TRACELEVEL_PROGRAMM_LEVEL_2.level, message)
    }

    internal fun info (message: String) {
        LibHelper.writeTrace(TraceLevel.TRACELEVEL_PROGRAMM_LEVEL_1.level, message)
    }

    internal fun warning (message: String) {
        LibHelper.writeTrace(TraceLevel.TRACELEVEL_WARNING.level, message)
    }

    /**
     * Returns false so a caller can log and fail in one statement, for example return
     * Logger.error("...").
     */
    internal fun error (message: String): Boolean {
        LibHelper.writeTrace(TraceLevel.TRACELEVEL_ERROR.level, message)
        return false
    }

    internal fun assert (message: String) {
        LibHelper.writeTrace(TraceLevel.TRACELEVEL_FATAL_ERROR.level, message)
    }

}
