/*
 * Finds the Activity behind a context by unwrapping ContextWrapper layers.
 */
package CyvaBex.batch

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

object ContextHelper {
    /**
     * Walks the ContextWrapper chain up to the first Activity; null if there is none.
     */
    fun findActivity(context: Context?): Activity? {
        var current = context
        while (current != null) {
            if (current is Activity) return current
            // A context that is neither an Activity nor a ContextWrapper ends the walk with null,
            // as does a null base context.
            current = (current as? ContextWrapper)?.baseContext
        }
        return null
    }
}
