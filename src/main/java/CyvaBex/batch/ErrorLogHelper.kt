/*
 * Writes a message and an exception as one error line through the given logger.
 */
package CyvaBex.batch

import de.dalrerex.sdk.ui.Logger

internal object ErrorLogHelper {
    /**
     * Writes the message followed by the exception to the trace at error level.
     */
    fun logException(message: String, e: Throwable, logger: Logger) {
        // The Throwable joins the message through its toString, with no separator and no stack
        // trace.
        logger.error(message + e)
    }
}
