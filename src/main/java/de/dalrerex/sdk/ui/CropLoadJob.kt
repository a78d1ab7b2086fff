/*
 * Prepares the cropping screen in three ordered steps: store the current image as the original
 * cut, load the original, then show the preview bitmap in the crop view. The first step that
 * returns false sets cropPending and launches reloadFragmentAsync on a new main scope with a
 * step-specific debug message. The remaining steps are then skipped.
 */
package de.dalrerex.sdk.ui

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

internal suspend fun cropLoadJob(fragment: PageCroppingFragment) {
    if (!LibHelper.imageStoreAktToOrgCut()) {
        val msg = fragment.getString(R.string.error_loading_page)
        // Set before the reload is launched, so the flag is already visible when
        // reloadFragmentAsync runs.
        fragment.cropPending = true
        MainScope().launch {
            reloadFragmentAsync(
                fragment,
                msg,
                "FragmentPageCropping storeAktToOrgCut() failed"
            )
        }
        return
    }

    // Reached only when the store step succeeded.
    if (!LibHelper.imageLoadOrg()) {
        val msg = fragment.getString(R.string.error_loading_page)
        fragment.cropPending = true
        MainScope().launch {
            reloadFragmentAsync(
                fragment,
                msg,
                "FragmentPageCropping ImageManager.loadOrg() failed"
            )
        }
        return
    }

    // This last step needs no return after it because nothing follows.
    if (!fragment.binding!!.cropImage.showPreviewBitmap()) {
        val msg = fragment.getString(R.string.error_loading_page)
        fragment.cropPending = true
        MainScope().launch {
            reloadFragmentAsync(
                fragment,
                msg,
                "FragmentPageCropping cropimage.loadImage() failed"
            )
        }
    }
}
