/*
 * Reacts to a chosen filter item on the filter screen: the fragment's colour mode is set and the
 * page is marked changed before the page conversion is launched.
 */
package CyvaBex.batch

import androidx.lifecycle.lifecycleScope
import de.dalrerex.sdk.ui.FilterFragment
import de.dalrerex.sdk.ui.pageConvertJob
import kotlinx.coroutines.launch

interface FilterSelectionListener {
    fun onFilterSelected(item: FilterItem)
}

/**
 * Applies the chosen filter to the current page and shows the result.
 */
class FilterSelectHandler(private val fragment: FilterFragment) : FilterSelectionListener {
    override fun onFilterSelected(item: FilterItem) {
        fragment.colorMode = item.filter
        fragment.pageChanged = true
        // The conversion runs in the fragment's lifecycleScope, so it is cancelled once the
        // fragment is destroyed.
        fragment.lifecycleScope.launch { pageConvertJob(item.filter, fragment) }
    }
}
