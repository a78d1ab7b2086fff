/*
 * Callback for the end of filtering all pages: it logs any failure and always pops the filter
 * fragment's back stack.
 */
package CyvaBex.batch

import de.dalrerex.sdk.ui.FilterFragment
import de.dalrerex.sdk.ui.Logger

/**
 * Completion of filtering all pages: leaves the filter screen, and logs the failure if there was one.
 */
internal class PopBackStackOnErrorLambda(private val fragment: FilterFragment) : (Throwable?) -> Unit {
    override fun invoke(throwable: Throwable?) {
        if (throwable != null) Logger.error("FragmentFilter filterPagesAsync failed: $throwable")
        // Runs whether or not the throwable is null, so a failure still leaves the screen.
        fragment.parentFragmentManager.popBackStack()
    }
}
