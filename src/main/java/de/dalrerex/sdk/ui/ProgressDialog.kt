/*
 * Wraps a non-cancelable Material dialog that shows a message and a circular progress indicator.
 * The constructor, show and hide each hand their work to the activity's UI thread, and companion
 * functions do that work on the given instance. mDialog and the indicator exist only after the
 * posted createDialog has run. runOnUiThread runs it at once if the constructor is called on the
 * UI thread, and later otherwise. A dismissed flag turns repeated hides into no-ops until the next
 * show.
 */
package de.dalrerex.sdk.ui

import CyvaBex.batch.ErrorLogHelper
import android.content.Context
import android.os.Build
import android.view.LayoutInflater
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.progressindicator.CircularProgressIndicator

class ProgressDialog(
    context: FragmentActivity,
    msg: String?, indeterminate: Boolean
)
{
    lateinit var mDialog : AlertDialog
    lateinit var mCircularProgressIndicator : CircularProgressIndicator
    /**
     * True after a hide and false after a show.
     */
    private var dismissed = false

    init {
        context.runOnUiThread { createDialog(context, msg, this, indeterminate) }
    }

    fun show(context: FragmentActivity) {
        context.runOnUiThread { showDialog(this) }
    }

    fun hide(context: FragmentActivity) {
        context.runOnUiThread { hideDialog(this) }
    }

    /**
     * Runs on the calling thread without posting, so the indicator must already have been created.
     */
    fun setProgress(value : Int) {
        // The animated overload exists from API 24 onward; older versions set the value without
        // animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            mCircularProgressIndicator.setProgress(value, true)
        }
        else
        {
            mCircularProgressIndicator.setProgress(value)
        }
    }

    companion object {
        fun createDialog(
            context : Context,
            msg : String?,
            progressDialog: ProgressDialog,
            indeterminate: Boolean
        ) {
            val alertBuilder = MaterialAlertDialogBuilder(context)
            val inflater = LayoutInflater.from(context)
            // Inflated with no parent, because the dialog supplies its own container through
            // setView.
            val view = inflater.inflate(R.layout.progress_dialog, null)
            val text = view.findViewById<TextView>(R.id.loading_msg)!!
            text.text = msg

            progressDialog.mCircularProgressIndicator = view.findViewById(R.id.loader)!!
            progressDialog.mCircularProgressIndicator.isIndeterminate = indeterminate
            val colorPrimary = ActivityDalrerex.getConfiguration().colorConfig.colorPrimary
            if (colorPrimary != null)
            {
                progressDialog.mCircularProgressIndicator.setIndicatorColor(context.getDalrerexColor(colorPrimary))
            }
            alertBuilder.setView(view)
            // Back presses and outside touches can't close it; only hideDialog does.
            alertBuilder.setCancelable(false)
            progressDialog.mDialog = alertBuilder.create()
        }

        fun showDialog(progressDialog: ProgressDialog)
        {
            // Reset before showing so that the next hide dismisses again.
            progressDialog.dismissed = false
            try {
                progressDialog.mDialog.show()
            }
            catch (e: Exception)
            {
                ErrorLogHelper.logException("ProgressDialog show() Exception: ", e, Logger)
            }
        }

        fun hideDialog(progressDialog: ProgressDialog)
        {
            // A second hide without a show in between does nothing.
            if (progressDialog.dismissed)
                return
            try {
                if (progressDialog.mDialog.isShowing)
                    progressDialog.mDialog.dismiss()
            }
            catch (e: Exception)
            {
                ErrorLogHelper.logException("ProgressDialog hide() Exception: ", e, Logger)
            }
            // Set even if dismiss threw, so a failed dismiss is not retried.
            progressDialog.dismissed = true
        }
    }
}
