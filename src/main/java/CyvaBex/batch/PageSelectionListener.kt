package CyvaBex.batch

import androidx.lifecycle.lifecycleScope
import de.dalrerex.sdk.ui.FilterFragment
import de.dalrerex.sdk.ui.pageConvertJob
import kotlinx.coroutines.launch

interface PageSelectionListener {
    fun onPageSelected(item: PageItem)
}

/**
 * Applies the chosen filter to the current page and shows the result.
 */
class PageSelectHandler(private val fragment: FilterFragment) : PageSelectionListener {
    override fun onPageSelected(item: PageItem) {
        fragment.colorMode = item.pageNumber
        fragment.pageChanged = true
        fragment.lifecycleScope.launch { pageConvertJob(item.pageNumber, fragment) }
    }
}
