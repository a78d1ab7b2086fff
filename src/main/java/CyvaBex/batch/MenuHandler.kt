/*
 * Supplies a toolbar menu provider that contributes no items and turns the home button into a back
 * press, leaving all other items to other providers.
 */
package CyvaBex.batch

import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import androidx.core.view.MenuProvider
import de.dalrerex.sdk.ui.FilterFragment

/**
 * Toolbar of the filter screen. It adds no items; the home button goes the way of the back key.
 */
class MenuHandler(private val fragment: FilterFragment) : MenuProvider {
    override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) = Unit

    override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
        // Returning false for any other item lets other menu providers handle it.
        if (menuItem.itemId != android.R.id.home) return false
        // The dispatcher runs the registered back callbacks, as the back key would.
        fragment.requireActivity().onBackPressedDispatcher.onBackPressed()
        return true
    }
}
