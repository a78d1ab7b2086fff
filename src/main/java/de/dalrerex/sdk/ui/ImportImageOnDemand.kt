package de.dalrerex.sdk.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Imports the configured source images once, then locks the fragment against further imports
suspend fun importImageOnDemand(f: EditImageFragment) {
    // Any exception sets importFailed, which makes loadImage return without loading, and hands the
    // error to finishFragmentWithError on the main scope.
    try {
        // Early out
        if (f.isLocked) return
        f.binding.imageView.showProgress()
        if (f.fromGallery) {
            // isBusy stays true for the whole IO block, so loadImage keeps polling until it is
            // cleared below.
            f.isBusy = true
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
                    ActivityDalrerex.selectedUris.forEachIndexed { _, uri ->
                        var thisFailed = true
                        // A missing activity or stream yields null bytes; that source counts as
                        // failed unless cropAndConvert accepts null.
                        val stream = f.activity?.contentResolver?.openInputStream(uri)
                        val bs = stream?.use { it.readBytes() }
                        if (f.cropAndConvert(bs)) thisFailed = false
                        if (thisFailed) {
                            ++failed
                        }
                    }
                    // Import Images
                    f.reportImportErrors(failed, ActivityDalrerex.selectedUris.size)
                }
                // Import from source image files
                else {
                    ActivityDalrerex.getConfiguration()
                        .sourceImages.withIndex().forEach { indexedFile ->
                            var thisFailed = true
                            val pictureFile = indexedFile.value
                            val extension = pictureFile.extension.uppercase()
                            // The extension check ignores case; HEIC is decoded and re-encoded as
                            // JPEG at quality 100, and a failed decode passes null on.
                            if (extension == "HEIC") {
                                val bitmap = BitmapFactory.decodeFile(pictureFile.absolutePath)
                                // Convert to JPEG
                                var bytes: ByteArray? = null
                                if (bitmap != null) {
                                    val stream = ByteArrayOutputStream()
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
                                    bitmap.recycle()
                                    bytes = stream.toByteArray()
                                    stream.close()
                                }
                                if (f.cropAndConvert(bytes)) thisFailed = false
                                // clean up
                                bitmap?.recycle()
                            } else {
                                // Every other extension is passed on as the raw file bytes.
                                if (f.cropAndConvert(pictureFile.readBytes())) thisFailed = false
                            }
                            if (thisFailed) {
                                ++failed
                            }
                        }
                    // Import Images
                    f.reportImportErrors(failed, ActivityDalrerex.getConfiguration().sourceImages.size)
                }
            }
        }
        f.isBusy = false
        // Lock against repeated imports
        f.isLocked = true
        f.binding.imageView.hideProgress()
    }
    catch (exc: Exception) {
        val errorMessage = f.context?.getString(R.string.error_loading_page)
        val logMessage = "FragmentEditImage importImageOnDemand() Exception: $exc"
        f.importFailed = true
        MainScope().launch {
            finishFragmentWithError(f, errorMessage, logMessage)
        }
    }
}
