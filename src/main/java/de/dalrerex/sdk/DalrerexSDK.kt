/*
 * Starts the SDK and forwards its public calls to the native library through LibHelper. initSDK
 * stores the Application, then hands the license key, files directory, package name and a fixed
 * version number to native init. On success it starts background copying of two bundled assets
 * into the SDK data folder, loads the license and either starts OCR or switches it off. initSDK
 * must run before anything else, because context is lateinit and getAppDataPath and both copy jobs
 * read it.
 */
package de.dalrerex.sdk

import android.app.Activity
import android.app.Application
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.jvm.JvmStatic

public object DalrerexSDK {

    lateinit var context: Application
    internal lateinit var currentActivity: Activity;

    /**
     * Returns the path to the base application data directory of Dalrerex SDK
     */
    internal fun getAppDataPath(): String {
        return context.filesDir.toString() + "/Dalrerex"
    }

    /**
     * Initializes the Dalrerex SDK
     */
    @JvmStatic
    public fun initSDK(context: Application, licenseKey: String): Boolean {
        // Assigned first, because every later step, including the background copies, reads this
        // property, and reading it before assignment throws.
        DalrerexSDK.context = context
        val basePath = context.filesDir.path
        val packageName = context.packageName
        val version = 1703

        // If native init fails, nothing else is set up: no assets, no license load, no OCR.
        if (!LibHelper.initSDK(licenseKey, basePath, packageName, version))
            return false

        // Both copy jobs are launched and not awaited, so they can still be running while the
        // license loads and after initSDK returns.
        setupClipingModel()
        setupBICMatcher()

        License.load()

        // hasOCRLicense tests bit 0x04 of the loaded options: options 5 gives 5 and 4 = 4, so OCR
        // starts; options 2 gives 0, so OCR is disabled.
        if (License.hasOCRLicense) {
            // OCR can still be disabled later inside this job if the extraction class cannot be
            // reached.
            startOCRQueue(License)
        } else {
            License.disableOCR()
        }

        // True only reports native init; failures in the copies or in OCR start show up only in
        // the trace.
        return true
    }

    @JvmStatic
    public fun deleteTempFiles(deleteTraceFileContent: Boolean): Boolean {
        return LibHelper.deleteTempFiles(deleteTraceFileContent)
    }
    
    @JvmStatic
    public fun getLastError(): String?{
       return LibHelper.getLastError()
    }

    @JvmStatic
    public fun version(): Int {
        return LibHelper.version()
    }

    // region internal

    internal fun setLastError(errorId:Int, lastError: String): Boolean {
        return LibHelper.setLastError(errorId, lastError)
    }

    // endregion internal

    // region private

    private fun setupClipingModel() = CoroutineScope(Dispatchers.IO).launch {
        try {
            val modelName = "model.tflite"
            val outputPath = "${getAppDataPath()}/${modelName}"
            // The asset is copied only once; a file already at this path is reused as it is. The
            // copy goes to a part file that is renamed when complete, so a broken copy is not reused.
            if(!File(outputPath).exists()) {
                context.assets.open(modelName).use { inputStream ->
                    FileOutputStream("$outputPath.part").use { outputStream ->
                        val buffer = ByteArray(1024)
                        var length: Int
                        // also stores each read count in length, so write sends only the bytes
                        // read in that pass; -1 ends the loop.
                        while (inputStream.read(buffer).also { length = it } != -1) {
                            outputStream.write(buffer, 0, length)
                        }
                        outputStream.flush()
                    }
                }
                File("$outputPath.part").renameTo(File(outputPath))
            }
            // The native side gets the model path only after the file is in place; after an
            // IOException this call is skipped.
            LibHelper.setClipingModelPath(outputPath)

        } catch (e: IOException) {
            // The exception is logged, not rethrown, since initSDK has already returned by then.
            Logger.error("Failed to extract tensorflow model IOException: ${e.message}")
        }
    }

    /**
     * Same copy steps as the clipping model, but the resulting path is not passed to the native
     * library here.
     */
    private fun setupBICMatcher() = CoroutineScope(Dispatchers.IO).launch {
        try {
            val modelName = "Matcher.Dat"
            val outputPath = "${getAppDataPath()}/${modelName}"
            if(!File(outputPath).exists()) {
                context.assets.open(modelName).use { inputStream ->
                    FileOutputStream("$outputPath.part").use { outputStream ->
                        val buffer = ByteArray(1024)
                        var length: Int
                        while (inputStream.read(buffer).also { length = it } != -1) {
                            outputStream.write(buffer, 0, length)
                        }
                        outputStream.flush()
                    }
                }
                File("$outputPath.part").renameTo(File(outputPath))
            }

        } catch (e: IOException) {
           Logger.error("Failed to extract BIC matcher file IOException: ${e.message}")
        }
    }

    private fun startOCRQueue(license: License) = CoroutineScope(Dispatchers.Default).launch {
        try {
            // Looked up by name at run time, so the data-extraction package stays an optional
            // dependency.
            val documentDataReader = Class.forName("de.dalrerex.sdk.dataextraction.DocumentDataReader")
            val initMethod = documentDataReader.getMethod("init");
            // The null receiver calls init as a static method; any failure here, including a
            // missing class or method, goes to the catch.
            initMethod.invoke(null);
        } catch (e: Exception) {
            //ClassNotFoundException is the most common case, but any failure disables OCR
            Logger.warning("You license has text recognition (OCR) enabled but the DataExtraction package dependency is missing, " +
                    "so OCR won't run. If you want to enable OCR, you need to add the DataExtraction package dependency. For " +
                    "more details please see: https://docs.example/docs/Android/textDetection");
            // Clears the OCR option in the native license.
            license.disableOCR()
        }
    }
    // endregion private

}
