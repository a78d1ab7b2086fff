/*
 * A single background thread processes camera frames in pairs with their cut rectangles. The two
 * queues are matched by position: mBatchElements[i] goes with mRautenElements[i]. startWorker
 * creates both lists once and starts the thread, so the lists must not be touched before it runs.
 * Each pass, under batchLock, takes the head of both lists and decodes the frame's JPEG plane. It
 * then computes clipping, cuts by the rectangle and applies the current filter, adding to
 * errorCount on any failure. Both heads are removed and the thread sleeps 100 ms before the next
 * pass.
 */
package de.dalrerex.sdk.ui

import CyvaBex.batch.CameraFrame
import CyvaBex.batch.CutRectangle
import java.util.concurrent.Semaphore

class BatchWorker : WorkerBase() {
    companion object {

        /**
         * Both lists are lateinit and are only assigned in startWorker, so reading them before
         * that call throws UninitializedPropertyAccessException.
         */
        lateinit var mBatchElements: ArrayList<CameraFrame>
        lateinit var mRautenElements: ArrayList<Array<CutRectangle>>
        /**
         * One frame can add more than one error, for example a load failure and then a failed
         * removal; nothing shown resets the count.
         */
        var errorCount = 0

        private val instance = BatchWorker()

        /**
         * Set after the first start, so later startWorker calls neither replace the lists nor
         * start a second thread.
         */
        private var started = false

        /**
         * One permit makes this a mutex around each pass; it is released in the finally block.
         */
        private val batchLock = Semaphore(1)

        @Synchronized
        fun startWorker() {
            if (started) return
            mBatchElements = ArrayList()
            mRautenElements = ArrayList()
            Thread {
                processBatches()
            }.start()
            started = true
        }

        // Takes the oldest queued camera frame, loads it and cuts it by its matching rectangle
        private fun processBatches() {
            // A second call returns at once while a loop is already running on the shared
            // instance.
            if (instance.mIsRunning) return

            instance.mIsRunning = true

            while (instance.mShouldState != WorkerBase.ThreadShouldState.SHOULD_STOP) {
                try {
                    batchLock.acquire()
                    // A pass needs an entry in both lists; if either is empty, the thread only
                    // releases the lock and sleeps.
                    if (mBatchElements.size != 0 && mRautenElements.size != 0) {

                        val batchElement = mBatchElements[0]
                        val currentCutRaute = mRautenElements[0]

                        try {
                            // True for landscape frames; for example 1920x1080 gives true and
                            // 1080x1920 gives false.
                            val swap: Boolean = batchElement.width > batchElement.height
                            // Closed as soon as loading returns or throws, whether it succeeded or
                            // not, so the camera buffer is freed before the slower cut and filter steps.
                            val imageLoadOrg = try {
                                // Only the first plane is read, and its remaining() byte count is
                                // passed as the size.
                                val buffer = batchElement.cameraPixelBuffer.planes[0].buffer
                                val bufferSize = buffer.remaining()

                                LibHelper.imageLoadOrgJPEGCamera(
                                    buffer,
                                    bufferSize,
                                    batchElement.width,
                                    batchElement.height,
                                    swap,
                                    batchElement.overwriteAktPage
                                )
                            } finally {
                                batchElement.cameraPixelBuffer.close()
                            }

                            // If loading fails, no cut or filter is attempted and one error is
                            // counted.
                            if (imageLoadOrg) {
                                ImageManager.calcClipping()

                                // The || short-circuits, so imageConvert runs only after a
                                // successful cut; either failure adds one error.
                                if (!ImageManager.cutByPreviewRaute(currentCutRaute) ||
                                    !LibHelper.imageConvert(ImageManager.currentFilter)
                                ) errorCount++
                            } else {
                                errorCount++
                            }
                        } catch (e: java.lang.Exception) {
                            Logger.error("WorkerBatch Place 1 Exception: " + e.message)
                            errorCount++
                        }
                        try {
                            // Both heads are removed even after a failure, so a bad frame is not
                            // processed again; remove drops the first equal element.
                            mBatchElements.remove(batchElement)
                            mRautenElements.remove(currentCutRaute)
                        } catch (e: java.lang.Exception) {
                            Logger.error("WorkerBatch Place 2 Exception: " + e.message)
                            errorCount++
                        }
                    }
                } catch (ex: java.lang.Exception) {

                    Logger.error("WorkerBatch Place 3 Exception: " + ex.message)
                    errorCount++
                } finally {
                    batchLock.release()
                }
                // The sleep runs after the permit is released, so the lock is free between passes.
                Thread.sleep(100)
            }
            // started stays true, so startWorker will not start a new thread after this loop ends.
            instance.mIsRunning = false
        }
    }
}
