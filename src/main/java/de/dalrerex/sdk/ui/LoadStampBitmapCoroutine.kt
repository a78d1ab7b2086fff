/*
 * Loads one row's thumbnail off the UI thread: the bound position's page number selects a stamp
 * JPEG, which is decoded into the shared Ref. Any exception, such as a position no longer in the
 * list, is logged and leaves the Ref null.
 */
package de.dalrerex.sdk.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import CyvaBex.batch.ErrorLogHelper

import kotlin.jvm.internal.Ref

internal class LoadStampBitmapCoroutine(
    private val adapter: ReorderPageItemAdapter,
    private val position: Int,
    private val bitmapRef: Ref.ObjectRef<Bitmap?>
) {
    fun run() {
        try {
            val page: Int = adapter.pages[position].pageNumber
            val buffer: ByteArray = LibHelper.getStampJPG(page)
            bitmapRef.element = BitmapFactory.decodeByteArray(buffer, 0, buffer.size)
        } catch (e: Exception) {
            ErrorLogHelper.logException(
                "ReorderPageItemAdapter onBindViewHolder() getStampJPG Exception: ",
                e,
                Logger
            )
        }
    }
}
