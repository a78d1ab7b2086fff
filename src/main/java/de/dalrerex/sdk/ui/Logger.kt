/*
 * Forwards log messages to the native trace writer, using a fixed trace level for each method.
 * error returns false, so a caller can log and return a failure in one expression.
 */
package de.dalrerex.sdk.ui

internal object Logger {


    /**
     * The level values are sent, not the ordinals, and the declaration order does not follow
     * numeric order: BUG_TRACE (100) comes after TWAINSCANNEN (1111).
     */
    enum class TraceLevel(val level: Int) {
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

    internal fun error(message: String): Boolean {
        LibHelper.writeTrace(TraceLevel.TRACELEVEL_ERROR.level, message)
        return false
    }

    internal  fun debug(message: String) {
        LibHelper.writeTrace(TraceLevel.TRACELEVEL_PROGRAMM_LEVEL_2.level, message)
    }

    internal fun info(message: String) {
        LibHelper.writeTrace(TraceLevel.TRACELEVEL_PROGRAMM_LEVEL_1.level, message)
    }

    internal fun verbose(message: String) {
        LibHelper.writeTrace(TraceLevel.TRACELEVEL_PROGRAMM_LEVEL_MAX.level, message)
    }


    internal fun warning(message: String) {
        LibHelper.writeTrace(TraceLevel.TRACELEVEL_WARNING.level, message)
    }


    /**
     * This only writes a trace entry at fatal level; it neither throws nor stops execution.
     */
    internal fun assert(message: String) {
        LibHelper.writeTrace(TraceLevel.TRACELEVEL_FATAL_ERROR.level, message)
    }
}
