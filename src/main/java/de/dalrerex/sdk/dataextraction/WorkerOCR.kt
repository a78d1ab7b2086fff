package de.dalrerex.sdk.dataextraction

import java.util.LinkedList
import java.util.Queue

/**
 * A single background thread that runs OCR on queued page images until a stop is requested.
 */
object WorkerOCR : WorkerBase() {
    private var mInitDone: Boolean = false
    private var mStarted: Boolean = false
    private val mOCRItems: Queue<WorkerOCRItem> = LinkedList<WorkerOCRItem>()

    @Synchronized
    internal fun init() {
        // Synchronized together with this flag, so repeated init calls start only one thread.
        if (mInitDone) {
            return
        }

        val instance: WorkerOCR = this

        val nextThread = Thread {
            instance.doWork()
        }
        nextThread.start()

        mInitDone = true
    }

    private fun doWork() {
        if (mIsRunning) {
            return
        }
        mIsRunning = true

        while (mShouldState != WorkerBase.ThreadShouldState.SHOULD_STOP) {
            try {
                // Pages supplied by the native library take priority. The local queue is polled
                // only when the library has none.
                if (!LibHelper.nextOCRPageJPG(TextDetector)) {
                    val item = mOCRItems.poll()
                    if (item != null) {
                        if (!TextDetector.readPage(item.page, item.bytes)) {
                            Logger.error("WorkerOCRPDF doWork() readPage ${item.page} failed")
                        }
                    } else
                        Thread.sleep(100)

                    // Cleared once the queue is empty, which is what finished() reports to the
                    // renderer's wait loop.
                    mStarted = mOCRItems.size > 0
                }
            } catch (e: Exception) {
                Logger.error("WorkerOCR doWork Exception: ${e.message}")
            }
        }
        mIsRunning = false
    }

    fun addItem(item: WorkerOCRItem, setStart: Boolean = false) {
        mOCRItems.add(item)
        if (setStart)
            mStarted = true
    }

    /**
     * Becomes false after addItem with setStart, and stays false until the worker has drained the
     * queue.
     */
    fun finished() : Boolean {
        return !mStarted
    }
}
