/*
 * Runs the one-time import for an EditImageFragment. When fromGallery is set, it reads each
 * selected URI or each configured source file on the IO dispatcher and passes every byte array to
 * cropAndConvert. HEIC files are first re-encoded as JPEG, and rejected sources are counted for
 * reportImportErrors. isBusy is raised during the import, so loadImage in LoadImageCoroutine.kt
 * polls until it drops, and isLocked makes later calls return at once. Exceptions set importFailed
 * and finish the fragment with an error on the main scope.
 */
package de.dalrerex.sdk.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Imports the configured source images once, then locks the fragment against further imports
suspend fun importImageOnDemand(fragment: EditImageFragment) {
    // Any exception sets importFailed, which makes loadImage return without loading, and hands the
    // error to finishFragmentWithError on the main scope.
    try {
        // Early out
        if (fragment.isLocked) return
        // The progress bar is shown even when fromGallery is false; in that case the fragment is
        // only locked and the progress is hidden again.
        fragment.binding.imageView.showProgress()
        if (fragment.fromGallery) {
            // isBusy is set before the IO work so that a concurrent loadImage waits in its delay
            // loop until the flag is cleared after the import.
            fragment.isBusy = true
            // Counts sources that cropAndConvert rejected; with 3 selected and 1 rejected,
            // reportImportErrors gets (1, 3).
            var failed = 0
            withContext(Dispatchers.IO) {
                // Import from gallery
                if (
                    ActivityDalrerex.getConfiguration()
                        .source == Source.GALLERY ||
                    ActivityDalrerex.getConfiguration()
                        .source == Source.GALLERY_MULTIPLE
                ) {
                    // forEachIndexed ignores the index, and each URI is read fully into memory
                    // before conversion.
                    ActivityDalrerex.selectedUris.forEachIndexed { _, uri ->
                        var thisFailed = true
                        // A null activity or stream leaves bs null, and it is still passed to
                        // cropAndConvert; the source counts as failed whenever cropAndConvert
                        // returns false.
                        val stream = fragment.activity?.contentResolver?.openInputStream(uri)
                        val bs = stream?.use { it.readBytes() }
                        if (fragment.cropAndConvert(bs)) thisFailed = false
                        if (thisFailed) {
                            ++failed
                        }
                    }
                    // Import Images
                    fragment.reportImportErrors(failed, ActivityDalrerex.selectedUris.size)
                }
                // Import from source image files
                else {
                    ActivityDalrerex.getConfiguration()
                        .sourceImages.withIndex().forEach { indexedFile ->
                            var thisFailed = true
                            val pictureFile = indexedFile.value
                            // The extension is uppercased before the comparison, so photo.heic and
                            // photo.HEIC both take the JPEG path.
                            val extension = pictureFile.extension.uppercase()
                            if (extension == "HEIC") {
                                // decodeFile returns null for a file it cannot decode; bytes then
                                // stays null and cropAndConvert decides the outcome.
                                val bitmap = BitmapFactory.decodeFile(pictureFile.absolutePath)
                                // Convert to JPEG
                                var bytes: ByteArray? = null
                                if (bitmap != null) {
                                    val stream = ByteArrayOutputStream()
                                    // Quality 100 is the highest JPEG setting, so the re-encoding
                                    // loses as little as the format allows.
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
                                    bitmap.recycle()
                                    bytes = stream.toByteArray()
                                    stream.close()
                                }
                                if (fragment.cropAndConvert(bytes)) thisFailed = false
                                // clean up
                                bitmap?.recycle()
                            } else {
                                // Files with any other extension pass their raw bytes unchanged.
                                if (fragment.cropAndConvert(pictureFile.readBytes())) thisFailed = false
                            }
                            if (thisFailed) {
                                ++failed
                            }
                        }
                    // Import Images
                    fragment.reportImportErrors(failed, ActivityDalrerex.getConfiguration().sourceImages.size)
                }
            }
        }
        // This line is also reached when fromGallery is false, which ends any loadImage that is
        // waiting on isBusy.
        fragment.isBusy = false
        // Lock against repeated imports
        fragment.isLocked = true
        fragment.binding.imageView.hideProgress()
    }
    catch (exc: Exception) {
        // fragment.context is null when the fragment is detached, which leaves errorMessage null.
        val errorMessage = fragment.context?.getString(R.string.error_loading_page)
        val logMessage = "FragmentEditImage importImageOnDemand() Exception: $exc"
        fragment.importFailed = true
        // finishFragmentWithError is launched on the main scope and not awaited, so this function
        // returns before the fragment is finished.
        MainScope().launch {
            finishFragmentWithError(fragment, errorMessage, logMessage)
        }
    }
}
