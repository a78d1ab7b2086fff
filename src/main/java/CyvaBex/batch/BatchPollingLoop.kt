package CyvaBex.batch

import de.dalrerex.sdk.ui.BatchWorker
import kotlinx.coroutines.delay

class BatchPollingLoop {
    // polls every 100 ms as long as both element lists are non-empty
    suspend operator fun invoke() {
        // Returns as soon as either list is empty, so an empty list on entry returns at once.
        while (BatchWorker.mBatchElements.size > 0 && BatchWorker.mRautenElements.size > 0){
            delay(100)
        }
    }
}
