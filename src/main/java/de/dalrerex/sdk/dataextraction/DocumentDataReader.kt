package de.dalrerex.sdk.dataextraction

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import de.dalrerex.sdk.DalrerexSDK
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.util.Locale

@Suppress("unused")
object DocumentDataReader {

          private val imageFileExt = arrayOf("BMP", "JPEG", "JPG", "PNG", "TIFF", "TIF")

//  region public functions

     /**
     *  initialize the OCR worker
     */
      @JvmStatic
      public fun init() {
          WorkerOCR.init()
      }


    /**
     *  load file from Uri and add this file to internal image list
     *
     * @param     uri      the URI to the document to read
     * @param     password optional password (required for encrypted PDF documents)
     * @return    True on success or False otherwise
     */
    @JvmStatic
    @JvmOverloads
    public fun loadFile(uri: Uri, password: String? = null): Boolean
    {
        try {
            // The content resolver may have no type for this Uri, so the path extension is tried
            // next.
            var mimeType: String? = DalrerexSDK.context.contentResolver.getType(uri)

            if (mimeType == null) {
                if (uri.path != null) {
                    // no mime type from the content resolver --> use extension
                    val extension = uri.path!!.substring(uri.path!!.lastIndexOf(".") + 1)
                    // If the path has no dot, lastIndexOf gives -1 and the whole path is looked up
                    // as an extension.
                    mimeType = MimeTypeMap.getSingleton()
                        .getMimeTypeFromExtension(extension.lowercase(Locale.ROOT))
                }
            }

            if (mimeType == null) {
                return LibHelper.setLastError(
                    LibHelper.enError.DataNotValid.ordinal,
                    "filetype not supported"
                )
            }

            // map jpg mime type to jpeg
            val mime = if (mimeType.equals("image/jpg", ignoreCase = true)) "image/jpeg" else mimeType

            // The extension comes from the mapped mime type, not from the Uri, so the native
            // loader sees the type the resolver reported.
            val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime)
            if (extension == null) {
                return LibHelper.setLastError(
                    LibHelper.enError.DataNotValid.ordinal,
                    "filetype not supported"
                )
            }
            val fileType: FileType = getFileTypeFromExtension(extension)

            // Plain images go to the native loader as raw bytes. HEIC is decoded to a Bitmap and
            // re-encoded as JPEG, because the loader is only given "jpg" for it.
            if (fileType == FileType.IMAGE) {
                val inputStream = DalrerexSDK.context.contentResolver.openInputStream(uri)
                    ?: return LibHelper.setLastError(
                        LibHelper.enError.FileIo.ordinal,
                        "error opening image stream"
                    )
                val imageData = inputStream.use { it.readBytes() }

                return LibHelper.libLoad(imageData, extension)
            } else if (fileType == FileType.HEIC) {
                val bitmap: Bitmap = getBitmap(DalrerexSDK.context, uri)
                val imageData = getBytes(bitmap)
                return LibHelper.libLoad(imageData, "jpg")
            } else if (fileType == FileType.PDF) {
                val inputStream = DalrerexSDK.context.contentResolver.openInputStream(uri)
                    ?: return LibHelper.setLastError(
                        LibHelper.enError.FileIo.ordinal,
                        "error opening pdf stream"
                    )

                val pdfData = inputStream.use { it.readBytes() }

                // initScanStapel runs before every PDF render in all three overloads. Image loads
                // never call it.
                LibHelper.initScanStapel()
                return PDFRenderer.renderFile(pdfData, password)
            } else if (fileType == FileType.INVALID) {
                return LibHelper.setLastError(
                    LibHelper.enError.DataNotValid.ordinal,
                    "filetype not supported"
                )
            } else {
                return LibHelper.setLastError(LibHelper.enError.DataNotValid.ordinal, "unknown error")
            }
        } catch (e: FileNotFoundException) {
            return LibHelper.setLastError(LibHelper.enError.FileIo.ordinal, "FileNotFoundException for uri: $uri")
        } catch (e: IOException) {
            return LibHelper.setLastError(LibHelper.enError.FileIo.ordinal, "IOException for uri: $uri")
        }
    }


     /**
     *  load file from path (image or pdf) and add this file to internal image list
     *
     * @param     path     path and filename to the document
     * @param     password optional password (required for encrypted PDF documents)
     * @return    True on success or False otherwise
     */
    @JvmStatic
    @JvmOverloads
    public fun loadFile(path: String, password: String? = null): Boolean
    {
        // getFileType can return HEIC, but this overload has no HEIC branch, so HEIC paths report
        // "unknown error".
        val fileType: FileType = getFileType(path)

        if (fileType == FileType.IMAGE) {
            return LibHelper.libLoadFile(path)
        } else if (fileType == FileType.PDF) {

            // A missing or unreadable file gives false, as in the Uri overload.
            val pdfData = try {
                FileInputStream(path).use { it.readBytes() }
            } catch (e: IOException) {
                return LibHelper.setLastError(LibHelper.enError.FileIo.ordinal, "IOException for path: $path")
            }

            LibHelper.initScanStapel()
            return PDFRenderer.renderFile(pdfData, password)
        } else if (fileType == FileType.INVALID) {
            return LibHelper.setLastError(
                LibHelper.enError.DataNotValid.ordinal,
                "filetype not supported"
            )
        } else {
            return LibHelper.setLastError(LibHelper.enError.DataNotValid.ordinal, "unknown error")
        }

    }


    /**
     *  load file from byte array (image or pdf) and add this file to internal image list
     *
     * @param     bytes          byte content of the file read
     * @param     fileExtension  file type e.g. PDF or JPEG
     * @param     password       optional password (required for encrypted PDF documents)
     * @return    True on success or False otherwise
     */
    @JvmStatic
    @JvmOverloads
    public fun loadFile(bytes: ByteArray, fileExtension: String, password: String? = null): Boolean
    {
        // HEIC has no branch here either and ends in the "unknown error" branch.
        val fileType: FileType = getFileTypeFromExtension(fileExtension)

        if (fileType == FileType.IMAGE) {
            // The extension reaches the native loader as given, untrimmed and in its original
            // case.
            return LibHelper.libLoad(bytes, fileExtension)
        } else if (fileType == FileType.PDF) {
            LibHelper.initScanStapel()
            return PDFRenderer.renderFile(bytes, password)

        } else if (fileType == FileType.INVALID) {
            return LibHelper.setLastError(
                LibHelper.enError.DataNotValid.ordinal,
                "filetype not supported"
            )
        } else {
            return LibHelper.setLastError(LibHelper.enError.DataNotValid.ordinal, "unknown error")
        }

    }


    /**
     *  return all readable data from the internal image list
     *
     * @return  a string with all detected data, empty if none
     */
      @JvmStatic
      public fun analyze(): String
    {
        // A null result from the native side becomes an empty string, so callers never get null.
        return (LibHelper.analyze() ?: "")

    }


    /**
     *  return the copied text from the internal image list
     *
     * @param  pageNumber number of the wanted page (default -1)
     * @return the copied text as String
     */
    @JvmStatic
    @JvmOverloads
    public fun getText(pageNumber: Int = -1): String
    {
        return LibHelper.fulltextGetText(pageNumber)
    }


     /**
     *  Set analyze options (ReadBIC, ReadPaymentState). Default false for all options
     *
     * @param   analyzeConfiguration structure with all elements of the AnalyzeConfiguration
     * @return true on success
     */
    @JvmStatic
    public fun setAnalyzeConfiguration(analyzeConfiguration: AnalyzeConfiguration) : Boolean {
        // The unsigned flags are reinterpreted as a signed Int, and all bits are kept.
        return LibHelper.analyzeConfig(analyzeConfiguration.flags.toInt(), analyzeConfiguration.ownIBAN)
    }


//  endregion

//  region Private functions

    enum class FileType {
        IMAGE,
        PDF,
        HEIC,
        INVALID
    }

    private fun getBitmap(context: Context, source: android.net.Uri): Bitmap {
        // ImageDecoder exists from API 28 (P). Older devices use
        // MediaStore.Images.Media.getBitmap.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ImageDecoder.decodeBitmap(ImageDecoder.createSource(context.contentResolver, source))
        } else
            MediaStore.Images.Media.getBitmap(context.contentResolver, source)
    }


    private fun getBytes(bitmap: Bitmap): ByteArray {
        val byteArrayOutputStream = ByteArrayOutputStream()
        // The bitmap is compressed as JPEG at quality 100 and then recycled, so it can't be used
        // after this call.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream)
        bitmap.recycle()
        val byteArray = byteArrayOutputStream.toByteArray()
        byteArrayOutputStream.close()
        return byteArray
    }


    private fun getFileType(fileName: String): FileType {
        // File.extension is the text after the last dot, or empty if there is none, which gives
        // INVALID. Locale.ROOT keeps uppercasing independent of the device locale.
        val extension = File(fileName).extension.uppercase(Locale.ROOT)

        if (imageFileExt.contains(extension)) {
            return FileType.IMAGE
        } else if (extension == "HEIC") {
            return FileType.HEIC
        } else if (extension == "PDF") {
            return FileType.PDF
        } else {
            return FileType.INVALID
        }
    }

    private fun getFileTypeFromExtension(fileExtension: String): FileType {
        // A blank extension is rejected before trimming.
        if (fileExtension.isBlank()) return FileType.INVALID

        // trim leading and trailing characters up to '.' (spaces, dots, ...)
        val extension: String = fileExtension.uppercase(Locale.ROOT).trim { it <= '.' }

        // After the trim, ".pdf " becomes "PDF" and " jpg." becomes "JPG".
        if (imageFileExt.contains(extension)) {
            return FileType.IMAGE
        } else if (extension == "HEIC") {
            return FileType.HEIC
        } else if (extension == "PDF") {
            return FileType.PDF
        } else {
            return FileType.INVALID
        }
    }

//  endregion

}
