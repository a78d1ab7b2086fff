package de.dalrerex.sdk.dataextraction

import java.util.LinkedList
import java.util.Queue

/**
 * A single background thread that runs OCR on queued page images until a stop is requested.
 */
object WorkerOCR : WorkerBase() {
    private var mInitDone: Boolean = false
    @Volatile
    private var mStarted: Boolean = false
    // Guarded by its own lock: callers add items while the worker thread polls and sizes it.
    private val mOCRItems: Queue<WorkerOCRItem> = LinkedList<WorkerOCRItem>()

    @Synchronized
    internal fun init() {
        // Synchronized together with this flag, so repeated init calls start only one thread.
        if (mInitDone) {
            return
        }

        val nextThread = Thread {
            doWork()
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
                    val item = synchronized(mOCRItems) { mOCRItems.poll() }
                    if (item != null) {
                        if (!TextDetector.readPage(item.page, item.bytes)) {
                            Logger.error("WorkerOCRPDF doWork() readPage ${item.page} failed")
                        }
                    } else
                        Thread.sleep(100)

                    // Cleared once the queue is empty, which is what finished() reports to the
                    // renderer's wait loop. Under the queue's lock, so an item added meanwhile keeps it set.
                    synchronized(mOCRItems) { mStarted = mOCRItems.size > 0 }
                }
            } catch (e: Exception) {
                Logger.error("WorkerOCR doWork Exception: ${e.message}")
            }
        }
        mIsRunning = false
    }

    fun addItem(item: WorkerOCRItem, setStart: Boolean = false) {
        synchronized(mOCRItems) {
            mOCRItems.add(item)
            if (setStart)
                mStarted = true
        }
    }

    /**
     * Becomes false after addItem with setStart, and stays false until the worker has drained the
     * queue.
     */
    fun finished() : Boolean {
        return !mStarted
    }
}
