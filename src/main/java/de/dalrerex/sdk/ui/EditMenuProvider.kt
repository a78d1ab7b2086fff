/*
 * Supplies the toolbar menu for EditImageFragment. onCreateMenu inflates editimage_menu and styles
 * the delete and finish items from the shared configuration. onPrepareMenu enables or disables
 * both items from fragment.buttonsEnabled each time the menu is prepared. Selections are routed to
 * the fragment's delete dialog, to close handling, or to finishing. When confirmPages is set,
 * finishing pushes a ReorderPagesFragment in confirmation mode; otherwise it ends the activity
 * with RESULT_OK.
 */
package de.dalrerex.sdk.ui

import android.app.Activity
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import androidx.core.view.MenuProvider
import androidx.fragment.app.FragmentTransaction

class EditMenuProvider(private val fragment: EditImageFragment) : MenuProvider {
     override fun onMenuItemSelected(menuItem: MenuItem): Boolean {

                        // Every branch, and any unmatched id, ends in return true, so the host
                        // treats each selection as handled.
                        when (menuItem.itemId) {
                            R.id.action_delete -> {
                                fragment.showDeleteDialog()
                            }
                            R.id.action_finish -> {

                                // The activity result is set before finish so the caller receives
                                // RESULT_OK.
                                if (ActivityDalrerex.getConfiguration().confirmPages) {
                                    // display fragment reorder, set as confirmation
                                    val fragmentReorderPages = ReorderPagesFragment()
                                    fragmentReorderPages.isConfirmation = true

                                    val fragmentTransaction: FragmentTransaction =
                                        fragment.parentFragmentManager.beginTransaction()
                                    // Reordering is allowed so the fragment manager may optimise
                                    // the replace transaction.
                                    fragmentTransaction.setReorderingAllowed(true)
                                    fragmentTransaction.replace(
                                        R.id.fragment_container_view,
                                        fragmentReorderPages
                                    )
                                    // Putting the transaction on the back stack lets Back return
                                    // from the reorder screen to editing.
                                    fragmentTransaction.addToBackStack(null)
                                    fragmentTransaction.commit()
                                } else {
                                    // default non confirm pages anymore
                                    (fragment.requireActivity() as ActivityDalrerex).setResult(
                                        Activity.RESULT_OK
                                    )
                                    (fragment.requireActivity() as ActivityDalrerex).finish()
                                }
                            }
                            android.R.id.home -> {
                                fragment.handleClose()
                            }
                        }
                        return true
                    }

                override fun onPrepareMenu(menu: Menu) {
                    super.onPrepareMenu(menu)

                    // Both lookups assume the ids exist in the inflated editimage_menu; a missing
                    // item would make findItem return null and throw here.
                    menu.findItem(R.id.action_delete).isEnabled = fragment.buttonsEnabled
                    menu.findItem(R.id.action_finish).isEnabled = fragment.buttonsEnabled
                }

                override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                    menuInflater.inflate(R.menu.editimage_menu, menu)
                    val config = ActivityDalrerex.getConfiguration()

                    val deleteBtn = menu.findItem(R.id.action_delete)

                    ActivityDalrerex.styleToolbarItem(
                        deleteBtn,
                        fragment.requireContext(),
                        config.buttonConfig.buttonEditDelete
                    )

                    // The title is changed only while it still equals the default text, so a
                    // custom title is kept. Because this writes to the shared configuration, later
                    // inflations already see the changed title and leave it unchanged.
                    if (ActivityDalrerex.getConfiguration().confirmPages &&
                        config.buttonConfig.buttonEditFinish.title == config.buttonConfig.buttonEditFinishDefaultText
                    ) {
                        config.buttonConfig.buttonEditFinish.title =
                            fragment.getString(R.string.next)
                    }

                    val btnFinish = menu.findItem(R.id.action_finish)


                    // Styling runs after the title change, so the finish item shows the updated
                    // title.
                    ActivityDalrerex.styleToolbarItem(
                        btnFinish,
                        fragment.requireContext(),
                        config.buttonConfig.buttonEditFinish
                    )
                }
            }
