/*
 * Supplies the reorder screen's toolbar menu: a finish action, inflated only in confirmation mode,
 * and handling of the home button. Finish sets RESULT_OK and closes the hosting activity. Home
 * jumps the image view back to the current page and pops the fragment off the back stack, the same
 * steps the fragment's back-press callback takes.
 */
package de.dalrerex.sdk.ui

import android.app.Activity
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import androidx.core.view.MenuProvider

class ReorderMenuProvider(val fragment: ReorderPagesFragment) : MenuProvider {
    override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
        // Outside confirmation mode nothing is inflated, so only the home item can reach
        // onMenuItemSelected.
        if (fragment.isConfirmation) {
            menuInflater.inflate(R.menu.order_pages_menu, menu)
            val buttonConfig = ActivityDalrerex.getConfiguration().buttonConfig
            val finishItem = menu.findItem(R.id.action_finish)
            ActivityDalrerex.styleToolbarItem(finishItem, fragment.requireContext(), buttonConfig.buttonConfirmationFinish)
        }
    }

    override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            R.id.action_finish -> {
                (fragment.requireActivity() as ActivityDalrerex).setResult(Activity.RESULT_OK)
                (fragment.requireActivity() as ActivityDalrerex).finish()
            }

            android.R.id.home -> {
                LibHelper.imageGoToPage(LibHelper.imageNAktPage(), true)
                fragment.parentFragmentManager.popBackStack()
            }
        }
        // Returns true for any item, including ids not matched above, so every selection counts as
        // consumed.
        return true
    }
}
