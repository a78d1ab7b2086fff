/*
 * Routes SDK messages into the native trace through LibHelper.writeTrace, each helper sending one
 * fixed TraceLevel number. setLogLevel sends a Level by its ordinal, so the order of Level
 * constants is part of the contract with the native side. getTraceFile only wraps the file name
 * the native library reports.
 */
package de.dalrerex.sdk

import java.io.File
import kotlin.jvm.JvmStatic

public object Logger {

    /**
     * Log levels, refer to Logger.setLogLevel(level: Level)
     */
    enum class Level {
        /**
         * Ordinals run from DISABLE = 0 to VERBOSE = 6; reordering these changes the number sent
         * to native code.
         */
        DISABLE,
        ASSERT,
        ERROR,
        WARNING,
        INFO,
        DEBUG,
        VERBOSE

    }

    /**
     * @internal
     */
    enum class TraceLevel(val level: Int) {
        /**
         * The level value, not the ordinal, is what gets sent, and values are not in declaration
         * order: TWAINSCANNEN is 1111 while BUG_TRACE after it is 100.
         */
        TRACELEVEL_FATAL_ERROR(1),
        TRACELEVEL_EVENTLOG_ERROR(2),
        TRACELEVEL_ERROR(3),
        TRACELEVEL_ERROR_ERWARTET(4),
        TRACELEVEL_SEND_TO_APPCENTER(10),
        TRACELEVEL_WARNING(11),
        TRACELEVEL_WORKAROUND(12),
        TRACELEVEL_EVENTLOG_WARNING(13),
        TRACELEVEL_PROGRAMM_LEVEL_1(21),
        TRACELEVEL_PROGRAMM_LEVEL_2(31),
        TRACELEVEL_EVENTLOG_INFO(33),
        TRACELEVEL_PROGRAMM_LEVEL_MAX(41),
        TRACELEVEL_EVENTLOG_DEFAULT(47),
        TRACELEVEL_NO_TIMESTAMP(55),
        TRACELEVEL_ONLY_PERFORMANCE(77),
        TRACELEVEL_PERFORMANCE(88),
        TRACELEVEL_TWAINSCANNEN(1111),
        TRACELEVEL_BUG_TRACE(100),
        TRACELEVEL_DUMP_IMAGE_FILES(22222),
        TRACELEVEL_DUMP_OBJECTS(33333)
    }

    /**
     * Returns the trace file.
     */
    @JvmStatic
    fun getTraceFile(): File {
        // The file is neither created nor checked for existence.
        return File(LibHelper.loggerFilename())
    }

    /**
     * Sets the log level of the sdk.
     */
    @JvmStatic
    fun setLogLevel(level: Logger.Level){
        // For example WARNING sends 3.
        LibHelper.setLogLevel(level.ordinal);
    }

    /**
     * @internal
     */
    internal fun assert(message: String){
        LibHelper.writeTrace(TraceLevel.TRACELEVEL_FATAL_ERROR.level, message);
    }

    /**
     * @internal
     */
    internal fun debug(message: String){
        LibHelper.writeTrace(TraceLevel.TRACELEVEL_PROGRAMM_LEVEL_2.level, message);
    }

    /**
     * @internal
     */
    internal fun error(message: String) : Boolean{
        // Sent at level 3.
        LibHelper.writeTrace(TraceLevel.TRACELEVEL_ERROR.level, message)
        // Returns false every time, so a failing path can log and return its result in one
        // expression.
        return false
    }

    /**
     * @internal
     */
    internal fun info(message: String) {
        LibHelper.writeTrace(TraceLevel.TRACELEVEL_PROGRAMM_LEVEL_1.level, message);
    }

    /**
     * @internal
     */
    internal fun verbose(message: String){
        LibHelper.writeTrace(TraceLevel.TRACELEVEL_PROGRAMM_LEVEL_MAX.level, message);
    }

    /**
     * @internal
     */
    internal fun warning(message: String){
        LibHelper.writeTrace(TraceLevel.TRACELEVEL_WARNING.level, message);
    }
}
