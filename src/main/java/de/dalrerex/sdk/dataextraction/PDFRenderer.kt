/*
 * Turns PDF bytes into per-page JPEG images for text recognition, then hands the whole file to the
 * native library. renderFile opens the document with the shared PdfiumCore and renders each page
 * into a white bitmap sized by ImportHelper. It queues each page's JPEG bytes on WorkerOCR, blocks
 * until WorkerOCR reports its queue drained, then copies the input into a cache file and passes
 * that path with the page count to LibHelper. saveBitmap stores a bitmap as a new MediaStore image
 * under DCIM.
 */
package de.dalrerex.sdk.dataextraction

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore

import de.dalrerex.sdk.DalrerexSDK
import de.dalrerex.sdk.dataextraction.pdfium.PdfDocument
import de.dalrerex.sdk.dataextraction.pdfium.PdfPage
import de.dalrerex.sdk.dataextraction.pdfium.PdfPasswordException
import de.dalrerex.sdk.dataextraction.pdfium.PdfiumCore

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException

object PDFRenderer {

    /**
     * Created on first use of this object, so DalrerexSDK.context must already be set by then.
     */
    private var mPdfiumCore: PdfiumCore = PdfiumCore(DalrerexSDK.context)

    /**
     * Returns the URI of the new MediaStore record. Any IOException from creating, opening or
     * writing it is rethrown after the half-made record is removed.
     */
    private fun saveBitmap(
        context: Context,
        bitmap: Bitmap, format: Bitmap.CompressFormat, mimeType: String,
        displayName: String
    ): Uri? {
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, displayName)
            put(MediaStore.Images.Media.MIME_TYPE, mimeType)
            put(
                MediaStore.Images.Media.RELATIVE_PATH,
                Environment.DIRECTORY_DCIM
            )
        }

        val resolver = context.contentResolver
        var uri: Uri? = null

        try {
            uri = resolver.insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                values
            )
                ?: throw IOException("Failed to create new MediaStore record.")

            resolver.openOutputStream(uri)?.use {
                // A false result from compress becomes an IOException, so the cleanup in the catch
                // below also runs for a failed write.
                if (!bitmap.compress(format, 95, it))
                    throw IOException("Failed to save bitmap.")
            } ?: throw IOException("Failed to open output stream.")

            return uri

        } catch (e: IOException) {
            // uri is still null when insert itself failed, so only a record that was actually
            // created gets deleted.
            uri?.let { orphanUri ->
                resolver.delete(orphanUri, null, null)
            }
            throw e
        }
    }

    /**
     * Blocks the calling thread until all rendered pages have been read by the OCR worker. A
     * password problem surfaces as SecurityException; other exceptions are logged and
     * Logger.error's result is returned.
     */
    fun renderFile(bytes: ByteArray, password: String? = null): Boolean {
        var pdfDocument: PdfDocument? = null
        try {
            pdfDocument = mPdfiumCore.newDocument(bytes, password)
            val nPages = pdfDocument.pageCount
            for (i in 0 until nPages) {
                var pdfBmp: Bitmap? = null
                var page: PdfPage? = null
                // Failures are handled per page: a page that throws is logged and skipped, and the
                // later pages are still rendered and queued. Its bitmap and page are released either way.
                try {
                    page = pdfDocument.openPage(i)
                    val pageSize = mPdfiumCore.getPageSize(pdfDocument, i)
                    // The bitmap gets ImportHelper's size for this page rather than pdfium's page
                    // size directly, and the page is rendered to fill the whole bitmap.
                    val destSize = ImportHelper.scaleSizeToImportSize(pageSize.width, pageSize.height)

                    pdfBmp = Bitmap.createBitmap(
                        destSize.width,
                        destSize.height,
                        Bitmap.Config.ARGB_8888
                    )
                    val canvas = Canvas(pdfBmp)
                    // Filled white first so areas the page leaves transparent come out white in
                    // the JPEG, which has no alpha channel.
                    canvas.drawColor(Color.WHITE)
                    canvas.drawBitmap(pdfBmp, 0F, 0F, null)

                    page.renderPageBitmap(
                        pdfBmp, 0, 0, pdfBmp.width, pdfBmp.height
                    )

                    val byteArrayOutputStream = ByteArrayOutputStream()
                    pdfBmp.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream)
                    val byteArray: ByteArray = byteArrayOutputStream.toByteArray()
                    // The OCR item numbers pages from 1 while pdfium indexes them from 0. setStart
                    // marks the worker busy, so the wait loop below cannot return before this item
                    // is read.
                    WorkerOCR.addItem(WorkerOCRItem(i + 1, byteArray), true)
                    byteArrayOutputStream.close()

                } catch (e: OutOfMemoryError) {
                    Logger.error("PDFRenderer renderFile renderPage $i failed due to OutOfMemoryError")
                } catch (e: Exception) {
                    Logger.error("PDFRenderer renderFile renderPage $i failed due to Exception: ${e.message}")
                } finally {
                    pdfBmp?.recycle()
                    page?.close()
                }
            }

            // wait until the OCR worker has processed all queued pages
            while (!WorkerOCR.finished())
            {
                Thread.sleep(100)
            }

            var isError = false
            // The original PDF bytes, not the rendered images, go to a fixed file name in the
            // cache directory; mode "wt" truncates, so each call overwrites the previous copy.
            val pathTempFile = DalrerexSDK.context.cacheDir
            val fileUri = Uri.fromFile(File(pathTempFile, "TempPDF.pdf"))

            DalrerexSDK.context.contentResolver.openOutputStream(fileUri, "wt")?.use { it.write(bytes) }
                ?: {
                    isError = true

                    Logger.error("PDFRenderer renderFile openOutputStream null")
                }

            if(isError) {
                return false
            }

            return LibHelper.libLoadDocFile(fileUri.path!!, DocumentDataReader.FileType.PDF.ordinal, nPages)
        } catch (e: PdfPasswordException) {
            // A null or blank password gets the "empty" message; a non-blank one that pdfium
            // rejected gets the "invalid" one.
            if (password == null || password.isBlank()) {
                throw SecurityException("Password is empty. Please provide a valid password.")
            } else {
                throw SecurityException("The entered password is invalid.")
            }
        } catch (e: IOException) {
            return Logger.error("PDFRenderer renderFile IOException: ${e.message}")
        } catch (e: Exception) {
            return Logger.error("PDFRenderer renderFile Exception: ${e.message}")
        } finally {
            // Closed on every path once opened, also when a later step throws.
            pdfDocument?.close()
        }
    }
}
