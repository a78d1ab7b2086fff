package CyvaBex.batch

import androidx.camera.core.ImageProxy

/**
 * A captured camera picture queued for the batch worker, with the width and height and the
 * overwrite flag it is loaded with.
 */
class CameraFrame(
    val cameraPixelBuffer: ImageProxy,
    val width: Int,
    val height: Int,
    val overwriteAktPage: Boolean
)
