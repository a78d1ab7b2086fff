/*
 * Supplies the toolbar menu of the cropping screen and acts on its items. All three action items
 * stay disabled until PageCroppingFragment sets cropPending after the page has loaded and
 * invalidates the menu, which makes onPrepareMenu run again. The actions read and change the
 * fragment's cropImage view and the shared ImageManager state. The finish action hands the actual
 * cut to the fragment's cropPage.
 */
package de.dalrerex.sdk.ui

import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import androidx.core.view.MenuProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.withStarted
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class CroppingMenuProvider(private val fragment: PageCroppingFragment) : MenuProvider {

    override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
        try {
            when (menuItem.itemId) {
                android.R.id.home -> {
                    // Moves the library back to its current page before leaving the screen, as the
                    // fragment's back callback also does.
                    LibHelper.imageGoToPage(LibHelper.imageNAktPage(), true)
                    fragment.parentFragmentManager.popBackStack()
                }

                R.id.action_full_rect -> {
                    fragment.binding!!.cropImage.resetCorners()
                    fragment.binding!!.cropImage.invalidate()
                }

                R.id.action_load_crop -> {
                    ImageManager.updateImageSize()
                    ImageManager.currentRectangle.reset()
                    // Passes the four corner points of the freshly reset currentRectangle to
                    // imageCalcCliping. A false result is only logged, and the view corners are
                    // reset to their default anyway.
                    if (!LibHelper.imageCalcCliping(
                            ImageManager.currentRectangle.points[0],
                            ImageManager.currentRectangle.points[1],
                            ImageManager.currentRectangle.points[2],
                            ImageManager.currentRectangle.points[3]
                        )
                    )
                        Logger.error("FragmentCroppingPage menu load crop ImageManager.calcCliping() failed")

                    fragment.binding!!.cropImage.resetCornersToDefault()
                    fragment.binding!!.cropImage.invalidate()
                }

                R.id.action_finish -> {
                    // Disabled at once so that a second tap cannot start another crop while this
                    // one runs.
                    menuItem.isEnabled = false
                    fragment.binding!!.progressBar.show()
                    // cropPage runs on the IO dispatcher; a throw counts as a failure. The result is
                    // handled on the UI thread while the screen is shown, and dropped once it is left.
                    // On failure, the progress bar and the item are restored.
                    fragment.viewLifecycleOwner.lifecycleScope.launch {
                        val cropped = withContext(Dispatchers.IO) { runCatching { fragment.cropPage() }.getOrDefault(false) }
                        fragment.viewLifecycleOwner.lifecycle.withStarted {
                            if (cropped)
                                fragment.parentFragmentManager.popBackStack()
                            else {
                                fragment.binding!!.progressBar.hide()
                                menuItem.isEnabled = true
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Logger.error("FragmentPageCropping onMenuItemSelected id: ${menuItem.itemId} Exception: $e")
        }
        // Every selection is reported as handled, including unknown ids and selections that threw.
        return true
    }

    override fun onPrepareMenu(menu: Menu) {
        super.onPrepareMenu(menu)
        // cropPending is false from onViewCreated until loading finishes, so every action item
        // stays greyed out in the meantime.
        menu.findItem(R.id.action_full_rect).isEnabled = fragment.cropPending
        menu.findItem(R.id.action_load_crop).isEnabled = fragment.cropPending
        menu.findItem(R.id.action_finish).isEnabled = fragment.cropPending
    }

    override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
        menuInflater.inflate(R.menu.crop_menu, menu)
        // The look of each item comes from the configured button settings, not from the menu
        // resource alone.
        val config = ActivityDalrerex.getConfiguration().buttonConfig

        val expandButton = menu.findItem(R.id.action_full_rect)
        ActivityDalrerex.styleToolbarItem(expandButton, fragment.requireContext(), config.buttonCropExpand)

        val resetButton = menu.findItem(R.id.action_load_crop)
        ActivityDalrerex.styleToolbarItem(resetButton, fragment.requireContext(), config.buttonCropSnap)

        val finishButton = menu.findItem(R.id.action_finish)
        ActivityDalrerex.styleToolbarItem(finishButton, fragment.requireContext(), config.buttonCropFinish)
    }
}
