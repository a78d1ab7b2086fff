/*
 * Runs ML Kit Latin text recognition on page images and feeds each recognized word with its
 * bounding box to LibHelper. readPage takes a bitmap or encoded image bytes, waits synchronously
 * for the result, and wraps the words in LibHelper's open-page and write-OCR-file calls for that
 * page number. readPageArea uses a separate recognizer on an image file and only adds words. The
 * public methods catch exceptions, log them and return Logger.error's result.
 */
package de.dalrerex.sdk.dataextraction

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import androidx.core.content.FileProvider

import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions

import de.dalrerex.sdk.DalrerexSDK

import java.io.File

object TextDetector {

    /**
     * Both clients are created on first use by their init methods and then reused.
     */
    private var mTextRecognizer: TextRecognizer? = null
    private var mTextRecognizerArea: TextRecognizer? = null

    fun readPage(page: Int, bitmap: Bitmap): Boolean {
        try {
            if (!initOnDemand()) {
                return Logger.error("TextDetector readPage Bitmap initOnDemand() failed")
            }
            return readPageInternal(page, bitmap)
        } catch (e: Exception) {
            return Logger.error("TextDetector readPage Bitmap Exception: ${e.message}")
        }
    }

    fun readPage(page: Int, bytes: ByteArray): Boolean {
        try {
            if (!initOnDemand()) {
                return Logger.error("TextDetector readPage ByteArray initOnDemand() failed")
            }

            // decodeByteArray returns null for undecodable bytes. Passing that on fails Kotlin's
            // non-null parameter check and ends in the catch below.
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            return readPageInternal(page, bitmap, true)
        } catch (e: Exception) {
            return Logger.error("TextDetector readPage ByteArray Exception: ${e.message}")
        }
    }

    /**
     * Walks blocks, lines and elements in ML Kit's order, passing each word with left, top, right
     * and bottom. A missing bounding box throws, leaving earlier words already added. It always
     * returns true.
     */
    private fun addFulltextWords(detectedText: Text): Boolean {
        for (block in detectedText.textBlocks) {
            for (line in block.lines) {
                for (element in line.elements) {
                    LibHelper.fulltextAddWord(
                        element.text, element.boundingBox!!.left, element.boundingBox!!.top,
                        element.boundingBox!!.right, element.boundingBox!!.bottom
                    )
                }
            }
        }
        return true
    }

    private fun addTextToLib(
        detectedText: Text, page: Int,
        imageWidth: Int, imageHeight: Int
    ): Boolean {
        // If the library refuses the page, nothing is added or written for it.
        if (!LibHelper.fulltextOpenPage(page, imageWidth, imageHeight)) {
            return false
        }

        addFulltextWords(detectedText)

        return LibHelper.fulltextWriteOCRFile(page)
    }

    private fun initAreaReaderOnDemand(): Boolean {
        if (mTextRecognizerArea == null) {
            mTextRecognizerArea = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
        }
        return mTextRecognizerArea != null
    }

    private fun initOnDemand(): Boolean {
        if (mTextRecognizer == null) {
            mTextRecognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
        }
        return mTextRecognizer != null
    }

    private fun readPageInternal(
        page: Int,
        bitmap: Bitmap,
        needBitmapRecycle: Boolean = false
    ): Boolean {
        val image = InputImage.fromBitmap(bitmap, 0)
        // The !! holds because both readPage overloads call initOnDemand first. Tasks.await
        // blocks, so this must not run on the main thread.
        val result = mTextRecognizer!!.process(image)
        try {
            Tasks.await(result)
        } finally {
            // Also when the wait throws on a failed recognition.
            if (needBitmapRecycle)
                bitmap.recycle()
        }

        if (result.isSuccessful) {
            return addTextToLib(result.result, page, bitmap.width, bitmap.height)
        }
        return Logger.error("TextDetector readPage process not successful Exception: ${result.exception}")
    }

    fun readPageArea(filePath :String): Boolean
    {
        try {
            if (!initAreaReaderOnDemand()) {
                return Logger.error("TextDetector readPageArea() initAreaReaderOnDemand() failed")
            }

            // getUriForFile throws for a path outside the provider's configured paths; the catch
            // below logs it.
            val photoUri = FileProvider.getUriForFile(
                DalrerexSDK.context,
                "de.dalrerex.sdk.dataextraction.attachments",
                File(filePath)
            )

            val image = InputImage.fromFilePath(DalrerexSDK.context, photoUri)
            val result = mTextRecognizerArea!!.process(image)
            Tasks.await(result)
            if (result.isSuccessful) {
                // Only words are added here; unlike readPage, no page is opened and no OCR file is
                // written.
                return addFulltextWords(result.result)
            }

            return Logger.error("TextDetector readPageArea process not successful Exception: ${result.exception}")
        }catch (e: Exception)
        {
            return Logger.error("TextDetector readPageArea Exception: ${e.message}")
        }
    }
}
