package de.dalrerex.sdk

import kotlin.jvm.JvmStatic

/**
 * Bridge to the native library; every external function is implemented there.
 */
public object LibHelper {

    init {
        // Runs on first access to LibHelper, before any external call; a missing library throws
        // UnsatisfiedLinkError.
        System.loadLibrary("DalrerexSDK.Android");
    }

    // region external
    
    external fun loggerFilename(): String

    /**
     * The License object is passed so native code can fill it; License.load logs an error when
     * this returns false.
     */
    external fun getLicense(license: License): Boolean
    
    /**
     * Error codes of the native library.
     */
    enum class enError{
        NoError,
        FileIo,
        TechnicalOnly,
        BufferOverflow,
        DataNotFound,
        DataDuplicate,
        NullPointer,
        DataNotValid,
        ParameterError,
        NoChanges,
        NoMoreMemory,
        CryptoError,
        PasswordNotValid,
        ErrorLogin,
        DeviceNotFound,
        NoDeviceFound,
        VolltextDBNoData,
        PathNotFound,
        CreatePublicFolderNew,
        RepairAction,
        UserAbort,
        NewDBFormat,
        WarningToAppcenter,
        ConnectedData
    }

    /**
     * options is a bit mask; License.disableOCR passes its OCR bit here.
     */
    external fun disableLicenseOption(options: Int) : Boolean

    /// Initializes the native library.
    ///
    /// basePath: base path for all files
    /// packageName: package name of Application
    /// version: version number of the SDK
    external fun initSDK(licenseKey: String, basePath: String, packageName: String, version:Int, ) : Boolean;

    /**
     * Called from an IO coroutine after the model copy, so it can run after initSDK has returned.
     */
    external fun setClipingModelPath(path: String);

    external fun libLoad(bytes: ByteArray, extension: String): Boolean

    external fun libLoadFile(path: String): Boolean

    external fun libAddPageFile(path: String?): Boolean

    external fun libAddPage(bytes: ByteArray, extension: String): Boolean

   /**
     * path and fileName of the PDF to write
     */
    external fun writePDF(path: String, fileName: String, overwrite: Boolean, pageFormat: Int, maxSizeKB: Int): String?

    /**
     * filepath is path and filename as string
     */
    external fun writeImage(page: Int, filepath: String, image_format: Int): String?

    external fun getImage(page: Int, pageSourceType: Int): ByteArray;

   /**
     * returns page count as int
     */
    @JvmStatic
    external fun pageCount(): Int

   /**
     * message is trace message as string
     * traceLevel defines trace level
     */
    external fun writeTrace(traceLevel: Int, message: String)

    /**
     * level defines log level
     */
    external fun setLogLevel(level: Int)

   /**
     * deletes all (temporary) files from account
     */
    external fun deleteTempFiles(bTrace: Boolean): Boolean

   /**
     * getLastErrorText
     * function returns an error text referencing the last error if there was one
     */
    external fun getLastError(): String?

   /**
     * Stores an error inside the sdk for later reference.
     *
     * @param[in] errorId : error number
     * @param[in] lastError : error text
     * @return true, if set, false otherwise.
     */
    external fun setLastError(errorId: Int, lastError: String): Boolean

    external fun version(): Int
}
