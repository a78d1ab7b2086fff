/*
 * Logs an error and shows a non-cancelable error dialog on the UI thread of the activity behind
 * the given context, suspending the caller until that dialog is dismissed. The public suspend
 * function finds the activity, posts the private dialog builder to the UI thread, then polls a
 * shared Ref.BooleanRef. The dialog's OK button, or a failed show(), sets that flag and ends the
 * wait.
 */
package de.dalrerex.sdk.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.appcompat.app.AlertDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import CyvaBex.batch.ContextHelper
import kotlinx.coroutines.delay
import kotlin.jvm.internal.Ref

suspend fun showError(message: String, defaultMsg: String?, context: Context?): Boolean {
    // An empty message falls back to defaultMsg, so "" with "Failed" logs "Failed"; if defaultMsg
    // is also null, nothing is logged.
    val msg = if (message.isNotEmpty()) message else defaultMsg
    msg?.let {
        Logger.error(it)
    }
    if (context == null) {
        Logger.error("AlertHandler showError context is null")
        return false
    }
    // This flag is the only link between the UI-thread dialog and the waiting coroutine.
    val doneFlag = Ref.BooleanRef()
    // walk the ContextWrapper chain until an Activity is found
    var current: Context? = context
    var activity: Activity? = null
    while (current != null) {
        if (current is Activity) {
            activity = current
            break
        }
        current = (current as? ContextWrapper)?.baseContext
    }
    activity!!.runOnUiThread {
        showError(context, defaultMsg, doneFlag)
    }
    // delay suspends instead of blocking, and the loop checks the flag every 100 ms until it is
    // set.
    while (!doneFlag.element) {
        delay(100)
    }
    return false
}

private fun showError(
    context: Context, msg: String?,
    doneFlag: Ref.BooleanRef
) {
    val alert = MaterialAlertDialogBuilder(ContextHelper.findActivity(context)!!, 
        R.style.AlertDialogTheme)
        .setTitle(context.getString(de.dalrerex.sdk.R.string.error))
        .setMessage(msg)
        .setPositiveButton(context.getString(de.dalrerex.sdk.R.string.ok), { _, _ -> doneFlag.element = true })
        .setCancelable(false)
        .create()

    try {
        alert.show()
    } catch (e: Exception) {
        Logger.error("AlertHandler showError exception: $e")
        doneFlag.element = true
    }

    // The button tint is applied only when a primary color is configured; getButton runs after
    // show().
    ActivityDalrerex.getConfiguration().colorConfig.colorPrimary?.let {
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
            context.getDalrerexColor(it)
        )
    }
}
