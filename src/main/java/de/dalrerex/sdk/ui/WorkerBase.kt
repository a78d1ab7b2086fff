/*
 * Holds cooperative control flags for a worker thread, with both fields volatile so they can be
 * shared across threads. The request methods only write mShouldState and stop nothing themselves.
 * A worker must poll shouldAbortAkt and clear mIsRunning for stop to succeed.
 */
package de.dalrerex.sdk.ui

open class WorkerBase {
    enum class ThreadRunningState {
        WAITING,
        RUNNING,
        STOPPED,
        PAUSE,
    }

    enum class ThreadShouldState {
        SHOULD_WAITING,
        SHOULD_RUNNING,
        SHOULD_STOP,
        SHOULD_PAUSE,
    }

    @Volatile
    var mShouldState= ThreadShouldState.SHOULD_WAITING

    @Volatile
    var mIsRunning=false

    private var mLastError = ""

    val lastError: String
        get() = mLastError

    // region actions
    fun requestContinue() {
        mShouldState = ThreadShouldState.SHOULD_RUNNING
    }

    fun requestPause() {
        mShouldState = ThreadShouldState.SHOULD_PAUSE
    }

    fun requestStop() {
        mShouldState = ThreadShouldState.SHOULD_STOP
    }

    fun runningState(): ThreadRunningState {
        // Only RUNNING or STOPPED is reported here, derived from mIsRunning alone.
        return if (mIsRunning) ThreadRunningState.RUNNING else ThreadRunningState.STOPPED
    }

    fun shouldAbortAkt(): Boolean {
        // A pause request also counts as a reason to abort the current step.
        return mShouldState == ThreadShouldState.SHOULD_STOP ||
                mShouldState == ThreadShouldState.SHOULD_PAUSE
    }

    // Stops Thread
    // Returns true if thread has stopped
    fun stop(nMaxRetries: Int = 20):Boolean {
        var n = nMaxRetries
        mShouldState = ThreadShouldState.SHOULD_STOP
        // Because of the pre-decrement, the default of 20 allows at most 19 sleeps (about 1.9 s),
        // and a value of 1 or less never sleeps.
        while(mIsRunning && --n>0) {
            Thread.sleep(100)
        }
        if(mIsRunning) {
            return false
        } else {
            // The stop request is cleared only once the worker has stopped; after a timeout it
            // stays set.
            mShouldState = ThreadShouldState.SHOULD_WAITING
        }
        return mIsRunning==false
    }
    // endregion
}
