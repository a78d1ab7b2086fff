package de.dalrerex.sdk.ui

import CyvaBex.batch.BatchPollingLoop
import CyvaBex.batch.ErrorLogHelper
import android.app.Activity
import de.dalrerex.sdk.DalrerexSDK
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

/**
 * Finishes scanning and goes to EditImageFragment if permitted
 * - Update buttons
 * - Run async loop to wait for the batch worker to complete
 *   - Do not allow finish while processing
 *     - Show message as needed
 * - Display progress dialog while processing
 * - On errors an error alert is shown
 */
internal suspend fun ScanFragment.finishScan() {
    // Kept outside the try, so the catch can hide it.
    var pd: ProgressDialog? = null
    try {
        ready = true
        // CameraPathDrawable stops redrawing and shifting corners once captureStatus is
        // TAKE_PICTURE or later, so this freezes the live overlay before the batch is awaited.
        ImageManager.captureStatus = ImageManager.CaptureStatus.TAKE_PICTURE

        try {
            // Disabled so finish cannot be triggered again while the batch is still being
            // processed.
            binding!!.finishButton.isEnabled = false
        } catch (e: Exception) {
            Logger.error("FragmentScan enableFinishButton Exception: " + e)
        }

        overlay!!.clear()

        pd = ProgressDialog(
            requireActivity(),
            ActivityDalrerex.getConfiguration().textConfig.textScanProgress,
            true
        )
        pd.show(requireActivity())

        // Await completion of the batch worker
        GlobalScope.async {
            // The progress dialog stays up until the polling loop returns, so errorCount below
            // reflects the whole batch.
            BatchPollingLoop()()
        }.await()

        pd.hide(requireActivity())

        if (BatchWorker.errorCount > 0) {
            val errorText =
                DalrerexSDK.context.resources.getQuantityString(
                    R.plurals.error_batchscan_with_count,
                    BatchWorker.errorCount,
                    BatchWorker.errorCount
                )
            GlobalScope.async {
                showError(
                    "FragmentScan finishScan() WorkerBatch had ${BatchWorker.errorCount} errors",
                    errorText,
                    context
                )
            }.await()
        }

        try {
            binding!!.finishButton.isEnabled = true
        } catch (e: Exception) {
            Logger.error("FragmentScan enableFinishButton Exception: " + e)
        }

        // A rescan goes back to the screen that opened it instead of opening the editor.
        if (isRescan) {
            parentFragmentManager.popBackStack()
        } else {
            if (ActivityDalrerex.getConfiguration().allowPageEditing) {
                val transaction = parentFragmentManager.beginTransaction()
                transaction.setReorderingAllowed(true)
                transaction.replace(
                    R.id.fragment_container_view,
                    EditImageFragment::class.java,
                    null
                )
                transaction.addToBackStack(null)
                transaction.commit()
            } else {
                // Without page editing, any batch error returns RESULT_CANCELED to the caller
                // instead of RESULT_OK.
                if (BatchWorker.errorCount > 0) {
                    // finish this activity and give result back to caller
                    (requireActivity() as ActivityDalrerex).setResult(Activity.RESULT_CANCELED)
                    (requireActivity() as ActivityDalrerex).finish()
                } else {
                    // finish this activity and give result back to caller
                    (requireActivity() as ActivityDalrerex).setResult(Activity.RESULT_OK)
                    (requireActivity() as ActivityDalrerex).finish()
                }
            }
        }

        // Must stay after the result choice above, which reads the count. The catch path never
        // reaches this, so the count is kept there.
        BatchWorker.errorCount = 0

    } catch (e: Exception) {
        activity?.let { pd?.hide(it) }
        GlobalScope.async {
            showError(
                "FragmentScan finishScan Exception: " + e.message,
                context?.resources?.getString(R.string.error_loading_page),
                context
            )
        }
            .await()
        // Marks the fragment not ready again so scanning can resume after a failure.
        ready = false

        try {
            binding!!.finishButton.isEnabled = true
        } catch (e: Exception) {
            ErrorLogHelper.logException("FragmentScan enableFinishButton Exception: ", e, Logger)
        }
    }
}
