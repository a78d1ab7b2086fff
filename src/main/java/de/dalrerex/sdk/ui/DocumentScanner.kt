/*
 * Builds the Intent that opens ActivityDalrerex with a scan configuration.
 */
package de.dalrerex.sdk.ui

import android.content.Context
import android.content.Intent

object DocumentScanner {
    @JvmStatic
    fun newScanIntent(context: Context, scanConfig: DocumentScannerConfiguration): Intent {
        val intent = Intent(context, ActivityDalrerex::class.java)
        // The extra's key is the configuration KClass's string, so the reading side must build the
        // same key.
        intent.putExtra(DocumentScannerConfiguration::class.toString(), scanConfig)
        return intent
    }
}
