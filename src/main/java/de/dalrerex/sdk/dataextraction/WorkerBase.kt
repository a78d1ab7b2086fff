/*
 * Holds the state a background worker shares with its controllers. Callers post a request in
 * mShouldState, while the worker thread sets mIsRunning. Both are volatile so each thread sees the
 * other's writes; shouldAbortAkt treats pause like stop.
 */
package de.dalrerex.sdk.dataextraction

open class WorkerBase {

    enum class ThreadShouldState {
        SHOULD_WAITING,
        SHOULD_RUNNING,
        SHOULD_STOP,
        SHOULD_PAUSE
    }

    enum class ThreadRunningState {
        WAITING,
        RUNNING,
        STOPPED,
        PAUSE
    }

    @Volatile
    var mIsRunning: Boolean = false

    @Volatile
    var mShouldState: ThreadShouldState = ThreadShouldState.SHOULD_WAITING

    private var mLastError: String = ""
    val lastError: String
        get() = mLastError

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
        return if (mIsRunning)
            ThreadRunningState.RUNNING
        else
            ThreadRunningState.STOPPED
    }

    fun shouldAbortAkt(): Boolean {
        return mShouldState == ThreadShouldState.SHOULD_STOP ||
                mShouldState == ThreadShouldState.SHOULD_PAUSE
    }

    /**
     * Waits in 100 ms steps while the worker runs: 20 retries mean 19 sleeps, about 1.9 s. On
     * timeout it returns false with SHOULD_STOP still set.
     */
    fun stop(nMaxRetries: Int = 20): Boolean {
        var retries: Int = nMaxRetries
        mShouldState = ThreadShouldState.SHOULD_STOP
        while (mIsRunning) {
            if (--retries <= 0)
                break
            Thread.sleep(100)
        }

        if (mIsRunning)
            return false

        mShouldState = ThreadShouldState.SHOULD_WAITING
        return !mIsRunning
    }
}
