/*
 * Declares the native (JNI) entry points that the dataextraction code calls to load images and
 * PDFs, analyze, fill and read full-text pages, run OCR, write traces and record the last error.
 */
package de.dalrerex.sdk.dataextraction

import androidx.annotation.Keep

@Keep
@Suppress("KotlinJniMissingFunction", "FunctionName")
internal object LibHelper {

    /**
     * Callers pass enError.X.ordinal as the errorId of setLastError, so each entry's position is
     * the number sent to native code; inserting or reordering entries changes those codes.
     */
    enum class enError {
        NoError, FileIo, TechnicalOnly, BufferOverflow, DataNotFound, DataDuplicate, NullPointer, DataNotValid,
        ParameterError, NoChanges, NoMoreMemory, CryptoError, PasswordNotValid, ErrorLogin, DeviceNotFound,
        NoDeviceFound, VolltextDBNoData, PathNotFound, CreatePublicFolderNew, RepairAction, UserAbort,
        NewDBFormat, WarningToAppcenter, ConnectedData
    }

    external fun libLoad(bytes: ByteArray, extension: String): Boolean
    external fun libLoadFile(path: String): Boolean
    external fun libLoadDocFileMemory(byteArray: ByteArray, length:Int, fileType:Int, pages:Int): Boolean
    external fun libLoadDocFile(fileName: String, fileType:Int, pages:Int): Boolean
    external fun analyze(): String?
    external fun fulltextWriteOCRFile(page: Int): Boolean
    external fun analyzeConfig(toRead: Int, ownIBAN: String): Boolean
    external fun fulltextGetText(page: Int): String
    external fun fulltextAddWord(text: String, left: Int, top: Int, right: Int, bottom: Int): Boolean
    external fun fulltextOpenPage(page: Int, cols: Int, rows: Int): Boolean
    external fun setLastError(errorId: Int, lastError: String): Boolean
    external fun initScanStapel(): Boolean
    external fun nextOCRPageJPG(textDetector: TextDetector?): Boolean
    external fun getOCRData(): String
    external fun writeTrace(traceLevel:Int,message:String)

}
