package de.dalrerex.sdk.ui

import CyvaBex.batch.ContextHelper
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.appcompat.app.AlertDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

/**
 * Shows an error alert for user to acknowledge
 * @param context Interface to global Android environment
 * @param message Error string to be displayed
 * @param buttonLabel Label of the positive button, the default OK label is used if empty
 * @param resultFlag Set to true on the positive button, false on the negative button
 * @param doneFlag Set to true once the user pressed a button
 */
private fun showErrorDialog(
    context: Context,
    message: String,
    buttonLabel: String,
    resultFlag: Ref.BooleanRef,
    doneFlag: Ref.BooleanRef
) {
    // Throws if the context is not backed by an Activity.
    val hostActivity = ContextHelper.findActivity(context)!!

    val dialog = MaterialAlertDialogBuilder(
        hostActivity,
        R.style.AlertDialogTheme
    )
        .setTitle(context.getString(de.dalrerex.sdk.R.string.error))
        .setMessage(message)
        .setPositiveButton(
            buttonLabel.ifEmpty { context.getString(de.dalrerex.sdk.R.string.ok) }
        ) { _, _ ->
            resultFlag.element = true
            // resultFlag is set before doneFlag, so the waiting loop sees the final result once it
            // sees done.
            doneFlag.element = true
        }
        .setNegativeButton(context.getString(de.dalrerex.sdk.R.string.cancel)) { _, _ ->
            resultFlag.element = false
            doneFlag.element = true
        }
        .setCancelable(false)
        .create()

    // The dialog buttons are only available after show(), so their colors are set afterwards.
    dialog.show()

    val dalrerexColor =
        ActivityDalrerex.getConfiguration().colorConfig.colorPrimary
    if (dalrerexColor != null) {
        val color = context.getDalrerexColor(dalrerexColor)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(color)
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(color)
    }
}


/**
 * Logs an error message and shows an error alert for user to acknowledge
 * @return True, if the user pressed the positive button. False if the user pressed the negative button.
 * @param context Interface to global Android environment
 * @param message Error string to be logged and displayed
 * @param buttonLabel Label of the positive button
 */
public suspend fun awaitErrorDialog(
    context: Context,
    message: String,
    buttonLabel: String
): Boolean {
    Logger.info(message)

    // Shared with the click handlers that run on the UI thread.
    val doneFlag = Ref.BooleanRef()
    val resultFlag  = Ref.BooleanRef()

    // walk up the ContextWrapper chain to find the hosting activity
    var current: Context? = context
    var hostActivity: Activity? = null
    // Stops at the first Activity. If none is found, hostActivity stays null and the call below
    // throws.
    while (current != null) {
        if (current is Activity) {
            hostActivity = current
            break
        }
        current = (current as? ContextWrapper)?.baseContext
    }

    // The dialog is built on the UI thread while this coroutine keeps polling.
    hostActivity!!.runOnUiThread {
        showErrorDialog(context, message, buttonLabel, resultFlag, doneFlag)
    }

    // The dialog cannot be cancelled, so only a button press ends this wait. It notices the press
    // within about 100 ms.
    while (!doneFlag.element) {
        delay(100L)
    }
    return resultFlag.element
}
