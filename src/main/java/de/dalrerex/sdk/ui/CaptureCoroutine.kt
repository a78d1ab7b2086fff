/*
 * Runs one capture attempt for a ScanFragment: it gates on the pause flag and the shared
 * ImageManager capture status, waits for focus and exposure off the main thread, optionally meters
 * on the preview centre, and then asks CameraX for an in-memory image. On success the frame and
 * its ImageManager data are queued for BatchWorker. The code then either finishes the scan or
 * resets the capture state for the next page. Failures at any stage are logged, shown as a toast
 * and enable the finish button. The camera button is re-enabled in the finally block, even after
 * an early return.
 */
package de.dalrerex.sdk.ui

import android.view.View
import android.widget.Toast
import androidx.camera.core.DisplayOrientedMeteringPointFactory
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.concurrent.futures.await
import CyvaBex.batch.CameraFrame
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

// Takes a picture, optionally focusing on the preview center first.
// The capture button is disabled while this runs and enabled again afterwards.
suspend fun captureCoroutine(fragment: ScanFragment, resetFlag: Boolean) { with(fragment) { try{
        binding!!.cameraButton.isEnabled = false

        LibHelper.imageCancelCalcCliping()

        // A true resetFlag clears the pause first, so this call can go on to capture even if an
        // earlier attempt left scanPaused set.
        if(resetFlag){
            scanPaused = false
        }

        // While paused, the attempt is only rescheduled. The return still passes through finally,
        // so the button is enabled again.
        if(scanPaused){ // warte bis Bild bearbeitet wurde
            resetCapturingDelayedPost()
            return
        }
        else {
            // Pause Scan
            scanPaused = true

            // Wait till Focus and Exposure are finished
            if(ImageManager.captureStatus < ImageManager.CaptureStatus.TAKE_PICTURE) {
                ImageManager.captureStatus = ImageManager.CaptureStatus.TAKE_PICTURE
                withContext(Dispatchers.Default) {
                    waitForFocusAndExposure()
                }
            }
            else{
                return
            }

            // Focusing is skipped when ready is already set. A failed or cancelled focus is only
            // logged, and the capture still goes ahead.
            if(!ready) {
                try {
                    if (ActivityDalrerex.getConfiguration().preCaptureFocus) {
                        // The factory maps preview pixels to camera coordinates, so halving the
                        // preview size gives the centre; a 1080 by 1920 preview yields the point
                        // 540, 960.
                        val autoFocusPoint = DisplayOrientedMeteringPointFactory(
                            binding!!.previewView.display,
                            camera!!.cameraInfo,
                            binding!!.previewView.width.toFloat(),
                            binding!!.previewView.height.toFloat()
                        ).createPoint(
                            binding!!.previewView.width / 2f,
                            binding!!.previewView.height / 2f
                        )

                        val autoFocusAction = FocusMeteringAction.Builder(
                            autoFocusPoint
                        ).build()

                        showFocusToast()

                        // This suspends until CameraX reports that the focus and metering action
                        // has finished or failed.
                        camera!!.cameraControl.startFocusAndMetering(autoFocusAction).await()
                    }
                }
                catch (e: Exception) {
                    Logger.error("Pre capture camera focus canceled")
                    hideFocusToast()
                }
            }

            // Checked again because ready may have changed while this coroutine was suspended in
            // the waits above.
            if(ready) return

            // Both callbacks run on cameraExecutor, not on the main thread, so the view changes
            // are posted with runOnUiThread.
            imageCapture!!.takePicture(cameraExecutor,
                object : ImageCapture.OnImageCapturedCallback() {
                    override fun onCaptureSuccess(image: ImageProxy) {
                        super.onCaptureSuccess(image)
                        try {
                            requireActivity().runOnUiThread {
                                if (ActivityDalrerex.getConfiguration().multiPage) {
                                    // The page count grows before the visibility test; going from
                                    // 0 to 1 shows the finish layout unless this is a rescan.
                                    pageBadge!!.number += 1

                                    binding!!.finishButtonLayout.visibility =
                                        if (pageBadge!!.number > 0 && !isRescan) View.VISIBLE else View.INVISIBLE
                                }
                                hideFocusToast()
                                showShutter()
                                overlay!!.clear()
                            }

                            // If ready was set while capturing, the frame is not queued for the
                            // batch worker and its buffer is given back.
                            if(ready) {
                                image.close()
                                return
                            }

                            // The image size is recorded before the cut data is taken and the
                            // frame is queued. CameraFrame receives the height before the width.
                            ImageManager.setImageSize(image.width, image.height)
                            BatchWorker.startWorker()
                            BatchWorker.mRautenElements.add(ImageManager.takeCutRauten())
                            BatchWorker.mBatchElements.add(CameraFrame(image, image.height, image.width, isRescan))

                            // Single page mode and rescans finish at once. Multi page mode resets
                            // the capture state and drops pending handler callbacks before it
                            // schedules the scan to resume.
                            if (!ActivityDalrerex.getConfiguration().multiPage || isRescan) {
                                // start pause screen with image
                                scope.async { finishScan() }
                            } else {
                                // Setting the status back to UNGUELTIG puts it below TAKE_PICTURE
                                // again, so the next call can claim a capture.
                                capturing = false
                                ImageManager.captureStatus =
                                    ImageManager.CaptureStatus.UNGUELTIG
                                handler.removeCallbacksAndMessages(null)
                                scheduleResumeScan()
                            }
                        } catch (e: Exception) {
                            // Context and message are read once, before the blocking call.
                            // runBlocking holds the camera executor thread until the toast has
                            // been posted on Main.
                            val errorContext = context
                            val message = context?.getString(R.string.error_capture_try_again)
                            val debugMessage = "FragmentScan onCaptureSuccess Exception: " + e.message
                            runBlocking {
                                Logger.error(debugMessage)
                                withContext(Dispatchers.Main) {
                                    if (errorContext != null && message != null) {
                                        Toast.makeText(errorContext, message, Toast.LENGTH_LONG).show()
                                    }
                                }
                                true
                            }
                            // Runs after the log and toast have completed, because runBlocking
                            // returns only when its block is done.
                            enableFinishButton()
                        }
                    }

                    override fun onError(error: ImageCaptureException) {
                        // ERROR_CAMERA_CLOSED gets no log or toast, but every error enables the
                        // finish button.
                        if (error.imageCaptureError != ImageCapture.ERROR_CAMERA_CLOSED) {
                            val errorContext = context
                            val message = context?.getString(R.string.error_capture_try_again)
                            val debugMessage = "FragmentScan OnImageCapturedCallback onError Code: " + error.imageCaptureError + " Message: " + error.message
                            runBlocking {
                                Logger.error(debugMessage)
                                withContext(Dispatchers.Main) {
                                    if (errorContext != null && message != null) {
                                        Toast.makeText(errorContext, message, Toast.LENGTH_LONG).show()
                                    }
                                }
                                true
                            }
                        }
                        enableFinishButton()
                    }
                })
        }
    } catch (e: Exception) {
        val errorContext = context
        val message = context?.getString(R.string.error_capture_try_again)
        val debugMessage = "FragmentScan takePicture Excpetion: " + e.message
        // Awaiting the GlobalScope job suspends this coroutine until the log and toast are done,
        // so the finish button is enabled only after them.
        GlobalScope.async {
            Logger.error(debugMessage)
            withContext(Dispatchers.Main) {
                if (errorContext != null && message != null) {
                    Toast.makeText(errorContext, message, Toast.LENGTH_LONG).show()
                }
            }
        }.await()
        enableFinishButton()
    } finally {
        // Safe calls are used because binding may be null by the time this runs.
        binding?.cameraButton?.isEnabled = true
    }
} }
