package de.dalrerex.sdk.ui

import android.app.Activity
import android.content.Context
import android.content.Intent

import androidx.activity.result.contract.ActivityResultContract

/**
 * ScanResult is returned to the registered Activity after the scan is completed.
 *
 * Returns true if the scan process was completed successfully.
 *
 */
class ScanResult : ActivityResultContract<DocumentScannerConfiguration, Boolean>() {
    override fun createIntent(context: Context, scanConfig: DocumentScannerConfiguration): Intent {
        val intent = Intent(context, ActivityDalrerex::class.java)
        // The extra key is the KClass string form. The reading side must build the same key to get
        // the configuration back.
        intent.putExtra(DocumentScannerConfiguration::class.toString(), scanConfig)
        return intent
    }

    /**
     * Any result other than RESULT_OK, including a cancel, maps to false.
     */
    override fun parseResult(resultCode: Int, intent: Intent?) : Boolean = resultCode == Activity.RESULT_OK
}
