/*
 * Builds and handles the scan screen's toolbar menu for the given fragment. Creating the menu
 * shows the capture-mode item only when the configuration allows it, and styles it from the shared
 * DeviceConfig flag. Selecting that item flips the flag, restyles the item and saves the flag in
 * the background. Home either pops back during a rescan or cancels and finishes the activity.
 */
package de.dalrerex.sdk.ui

import android.app.Activity
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import androidx.core.view.MenuProvider
import de.dalrerex.sdk.ui.ActivityDalrerex.Companion.styleToolbarItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ScanMenuProvider(val fragment: ScanFragment) : MenuProvider {
    override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
        // When this setting is off, the menu stays empty and action_captureMode never appears.
        if (ActivityDalrerex.getConfiguration().allowCaptureModeSetting) {
            menuInflater.inflate(R.menu.scan_menu, menu)
            val captureModeItem = menu.findItem(R.id.action_captureMode)
            ActivityDalrerex.getConfiguration().buttonConfig.apply {
                styleToolbarItem(
                    captureModeItem,
                    fragment.requireContext(),
                    if (DeviceConfig.bAutomatischAusloesen) {
                        buttonScanAutoCaptureOn
                    } else {
                        buttonScanAutoCaptureOff
                    },
                )
            }
        }
    }

    override fun onMenuItemSelected(item: MenuItem) = when (item.itemId) {
        android.R.id.home -> {
            // During a rescan, popping returns to the earlier fragment instead of ending the
            // activity.
            if (fragment.isRescan){
                fragment.parentFragmentManager.popBackStack()
            } else {
                (fragment.requireActivity() as ActivityDalrerex).setResult(Activity.RESULT_CANCELED)
                (fragment.requireActivity() as ActivityDalrerex).finish()
            }
            true
        }
        R.id.action_captureMode -> {
            // The flag is toggled before styling so the icon shows the new mode.
            DeviceConfig.bAutomatischAusloesen = !DeviceConfig.bAutomatischAusloesen
            ActivityDalrerex.getConfiguration().buttonConfig.apply {
                styleToolbarItem(
                    item,
                    fragment.requireContext(),
                    if (DeviceConfig.bAutomatischAusloesen) {
                        buttonScanAutoCaptureOn
                    } else {
                        buttonScanAutoCaptureOff
                    },
                )
            }
            // Writing runs on IO; a failed write is only logged, and the toggled value stays in
            // memory.
            CoroutineScope(Dispatchers.IO).launch {
                if (!DeviceConfig.write()) {
                    Logger.error("FragmentScan DeviceConfig.write() failed")
                }
            }
            true
        }

        else -> true
    }
}
