package de.dalrerex.sdk

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.webkit.MimeTypeMap

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.util.Locale

/**
 * General class, for Document management (loading). <br>
 * You can manage one active document, the current loaded document. To get access to the active document
 * use this class methods.<br>
 */
object Document {

    /// Supported image file types by SDK
    private val imageFileExt = arrayOf("BMP", "JPEG", "JPG", "PNG", "TIFF", "TIF")

    /** Load a document
     *
     * @param uri - URI pointing to image file, HEIC image file or pdf document
     * @param password - optional password, currently unused
     * @return true, if the URI was interpreted successfully
     */
    @JvmStatic
    @JvmOverloads
    fun loadFile(uri: Uri, password: String? = null): Boolean {
        try {
            val context = DalrerexSDK.context
            val contentResolver = context.contentResolver
            // The resolver can return null for this URI, so the path's suffix is used as a
            // fallback.
            var ext = contentResolver.getType(uri)
            // With no dot in the path, lastIndexOf gives -1 and the whole path is looked up as an
            // extension, so the MIME lookup then yields null.
            if (ext == null && uri.path != null) {
                ext = uri.path!!.substring(uri.path!!.lastIndexOf(".") + 1)
                // For example "/x/scan.PNG" gives "png" and then "image/png". Locale.ROOT keeps
                // case mapping independent of the device locale.
                ext = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.lowercase(Locale.ROOT))
            }
            if (ext == null) {
                return LibHelper.setLastError(LibHelper.enError.DataNotValid.ordinal, "filetype not supported")
            }
            // "image/jpg" is rewritten to the registered type "image/jpeg" before the reverse
            // lookup below.
            if (ext.equals("image/jpg", true)) {
                ext = "image/jpeg"
            }
            //get file extension
            ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(ext)
            if (ext == null) {
                return LibHelper.setLastError(LibHelper.enError.DataNotValid.ordinal, "filetype not supported")
            }

            val fileType = getFileTypeFromExtension(ext)

            if (fileType == FileType.IMAGE){
                val input = contentResolver.openInputStream(uri)
                if (input == null) {
                    return LibHelper.setLastError(LibHelper.enError.FileIo.ordinal, "error opening image stream")
                }
                // The whole stream is read into memory before loading.
                val bytes = input.use { it.readBytes() }
                return LibHelper.libLoad(bytes, ext)
            } else if (fileType == FileType.HEIC) {
                // HEIC is not in imageFileExt, so it is decoded to a bitmap and re-encoded as
                // JPEG, and libLoad is told "jpg".
                var bmp = getBitmap(context, uri);
                val bytes = getBytes(bmp);
                return LibHelper.libLoad(bytes, "jpg")
            } else if (fileType == FileType.PDF) {
                return LibHelper.setLastError(LibHelper.enError.DataNotValid.ordinal,
                    "pdf is only supported in dataextraction package, use DocumentDataReader")
            } else if (fileType == FileType.INVALID) {
                return LibHelper.setLastError(LibHelper.enError.DataNotValid.ordinal, "filetype not supported")
            }
            else {
                return LibHelper.setLastError(LibHelper.enError.DataNotValid.ordinal, "unknown error")
            }
        } catch (e: FileNotFoundException) {
            return LibHelper.setLastError(LibHelper.enError.FileIo.ordinal, "FileNotFoundException for uri: $uri")
        } catch (e: IOException) {
            return LibHelper.setLastError(LibHelper.enError.FileIo.ordinal, "IOException for uri: $uri")
        }
    }

    /** Load a document
     *
     * @param path - path to image file, HEIC image file or pdf document
     * @param password - optional password, currently unused
     * @return true, if the file was interpreted successfully
     */
    @JvmStatic
    @JvmOverloads
    fun loadFile(path: String, password: String? = null): Boolean {
        // Only the name's extension decides the type, case-insensitively; the file's content is
        // not inspected.
        val filetype = getFileType(path)
        if (filetype == FileType.IMAGE){
            return LibHelper.libLoadFile(path)
        } else if (filetype == FileType.HEIC) {
            // As in loadFile(uri), HEIC is decoded to a bitmap and handed on as JPEG.
            val bmp = BitmapFactory.decodeFile(path)
                ?: return LibHelper.setLastError(LibHelper.enError.FileIo.ordinal, "error decoding heic image")
            return LibHelper.libLoad(getBytes(bmp), "jpg")
        } else if (filetype == FileType.PDF){
            return LibHelper.setLastError(LibHelper.enError.DataNotValid.ordinal,
                "pdf is only supported in dataextraction package, use DocumentDataReader")
        } else if (filetype == FileType.INVALID) {
            return LibHelper.setLastError(LibHelper.enError.DataNotValid.ordinal, "filetype not supported")
        } else {
            return LibHelper.setLastError(LibHelper.enError.DataNotValid.ordinal, "unknown error")
        }
    }

    /** Load a document
     *
     * @param bytes - bytes of image file, HEIC image file or pdf document
     * @param fileExtension - the file extension, which can be "bmp", "jpg", "jpeg", "png", "tiff", "tif", "heic" or "pdf"
     * @param password - optional password, currently unused
     * @return true, if the file was interpreted successfully
     */
    @JvmStatic
    @JvmOverloads
    fun loadFile(bytes: ByteArray, fileExtension: String, password: String? = null): Boolean {
        // The type check trims and uppercases, but libLoad receives fileExtension exactly as
        // given.
        val filetype = getFileTypeFromExtension(fileExtension)
        if (filetype == FileType.IMAGE){
            return LibHelper.libLoad(bytes, fileExtension)
        } else if (filetype == FileType.HEIC) {
            // As in loadFile(uri), HEIC is decoded to a bitmap and handed on as JPEG.
            val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                ?: return LibHelper.setLastError(LibHelper.enError.DataNotValid.ordinal, "error decoding heic image")
            return LibHelper.libLoad(getBytes(bmp), "jpg")
        } else if (filetype == FileType.PDF){
            return LibHelper.setLastError(LibHelper.enError.DataNotValid.ordinal,
                "pdf is only supported in dataextraction package, use DocumentDataReader")
        } else if (filetype == FileType.INVALID) {
            return LibHelper.setLastError(LibHelper.enError.DataNotValid.ordinal, "filetype not supported")
        } else {
            return LibHelper.setLastError(LibHelper.enError.DataNotValid.ordinal, "unknown error")
        }
    }

    /** Add a page
     *
     * @param bytes - bytes of image file or HEIC image file
     * @param fileExtension - the file extension, which can be "bmp", "jpg", "jpeg", "png", "tiff", "tif" or "heic"
     * @return true, if the file was interpreted successfully
     */
    @JvmStatic
    fun addPage(bytes: ByteArray, fileExtension: String): Boolean {
        val filetype = getFileTypeFromExtension(fileExtension)
        if (filetype == FileType.IMAGE){
            return LibHelper.libAddPage(bytes, fileExtension)
        } else if (filetype == FileType.HEIC) {
            // As in loadFile(uri), HEIC is decoded to a bitmap and handed on as JPEG.
            val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                ?: return LibHelper.setLastError(LibHelper.enError.DataNotValid.ordinal, "error decoding heic image")
            return LibHelper.libAddPage(getBytes(bmp), "jpg")
        } else if (filetype == FileType.PDF){
            return LibHelper.setLastError(LibHelper.enError.DataNotValid.ordinal,
                "pdf is only supported in dataextraction package, use DocumentDataReader")
        } else if (filetype == FileType.INVALID) {
            return LibHelper.setLastError(LibHelper.enError.DataNotValid.ordinal, "filetype not supported")
        } else {
            return LibHelper.setLastError(LibHelper.enError.DataNotValid.ordinal, "unknown error")
        }
    }

    /** Add a page
     *
     * @param path - path to image file or HEIC image file
     * @return true, if the file was interpreted successfully
     */
    @JvmStatic
    fun addPageFile(path: String): Boolean {
        val filetype = getFileType(path)
        if (filetype == FileType.IMAGE){
            return LibHelper.libAddPageFile(path)
        } else if (filetype == FileType.HEIC) {
            // As in loadFile(uri), HEIC is decoded to a bitmap and handed on as JPEG.
            val bmp = BitmapFactory.decodeFile(path)
                ?: return LibHelper.setLastError(LibHelper.enError.FileIo.ordinal, "error decoding heic image")
            return LibHelper.libAddPage(getBytes(bmp), "jpg")
        } else if (filetype == FileType.PDF){
            return LibHelper.setLastError(LibHelper.enError.DataNotValid.ordinal,
                "pdf is only supported in dataextraction package, use DocumentDataReader")
        } else if (filetype == FileType.INVALID) {
            return LibHelper.setLastError(LibHelper.enError.DataNotValid.ordinal, "filetype not supported")
        } else {
            return LibHelper.setLastError(LibHelper.enError.DataNotValid.ordinal, "unknown error")
        }
    }

    /** Returns the number of pages loaded
     *
     * @return number of pages or 0 if there is an error
     */
    @JvmStatic
    fun pageCount(): Int {
        return LibHelper.pageCount()
    }

    /** Writes the pdf version of the document to a PDF file
     *
     * @param  file - the target file
     * @param  overwrite - overwrite existing file (default is 'true')
     * @param  pageFormat - format of the written pdf
     * @param  maxSizeKB - maximum file size in kilobyte. If set, no image will take up more space than calculated. Disabled if 0.
     * @return file for written pdf or null on error
     */
    @JvmStatic
    @JvmOverloads
    fun writePDF(
        file: File,
        overwrite: Boolean = true,
        pageFormat: PDFPageFormat = PDFPageFormat.FIT_TO_PAGES,
        maxSizeKB: Int = 0
    ): File? {
        // file must have a parent directory; a bare File("out.pdf") has a null parent and throws
        // here. A null or empty result from LibHelper means failure.
        val res = LibHelper.writePDF(file.parent!!, file.name, overwrite, pageFormat.ordinal, maxSizeKB)
        if (res.isNullOrEmpty()) return null
        return File(res)
    }

    /** Writes an the jpeg version of the document to a image file
     *
     * @param  page - this page will be written.
     * @param  file - the target file
     * @return file for written image
     */
    @JvmStatic
    fun writeImage(page: Int, file: File): File? {
        val res = LibHelper.writeImage(page, file.absolutePath, 1)
        if (res == null) return null
        // The returned file uses the path reported by LibHelper, not necessarily the one passed
        // in.
        return File(res)
    }

    /** Returns an document page visualized as a bitmap.
     *
     * @param page - the page number to be cut.
     * @param options - [android.graphics.BitmapFactory.Options]
     * @param pageSourceType - the page source type to be used. <br>Note: CUT_FILTER and CUT_ONLY are intended for further data processing together with a DataExtractor and isn't recommended for visual output.
     * @return the current image or null, if there is no active document
     */
    @JvmStatic
    @JvmOverloads
    fun getImage(
        page: Int,
        options: BitmapFactory.Options? = null,
        pageSourceType: PageSourceType = PageSourceType.CUT_FILTER
    ): Bitmap? {
        val bytes = LibHelper.getImage(page, pageSourceType.ordinal)
        if (bytes == null) return null
        // decodeByteArray returns null when the bytes cannot be decoded, so null does not only
        // mean no active document.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
    }

    /** Returns an document page as a byte array
     *
     * @param page - the page number to be cut.
     * @param pageSourceType - the page source type to be used. <br>Note: CUT_FILTER and CUT_ONLY are intended for further data processing together with a DataExtractor and isn't recommended for visual output.
     * @return the current image or null, if there is no active document
     */
    @JvmStatic
    @JvmOverloads
    fun getImageBytes(
        page: Int,
        pageSourceType: PageSourceType = PageSourceType.CUT_FILTER
    ): ByteArray? {
        return LibHelper.getImage(page, pageSourceType.ordinal)
    }

    //Private Section
    //----------------------------------------------------------------------------------------------
    private fun getBitmap(context: Context, uri: Uri): Bitmap {
        val contentResolver = context.getContentResolver()
        // ImageDecoder needs API 28 or higher. Older devices use the deprecated MediaStore call.
        // IOExceptions from either are caught in loadFile.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ImageDecoder.decodeBitmap(ImageDecoder.createSource(contentResolver, uri))
        } else {
            @Suppress("DEPRECATION")
            MediaStore.Images.Media
                .getBitmap(contentResolver, uri)
        }
    }

    private fun getBytes(bitmap: Bitmap): ByteArray {
        val stream = ByteArrayOutputStream()
        // JPEG at quality 100 keeps re-encoding loss low for the HEIC conversion.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
        // The bitmap is recycled here and must not be used by the caller afterwards.
        bitmap.recycle()
        val res = stream.toByteArray()
        stream.close()
        return res
    }

    private fun getFileType(fileName: String): FileType {
        // File.extension is the text after the last dot of the name, or empty if there is none,
        // which gives INVALID. For example "scan.Jpg" gives IMAGE.
        val fileExtension = File(fileName).extension.uppercase(Locale.ROOT)
        if (imageFileExt.contains(fileExtension)) return FileType.IMAGE
        if (fileExtension == "HEIC") return FileType.HEIC
        if (fileExtension == "PDF") return FileType.PDF
        return FileType.INVALID
    }

    private fun getFileTypeFromExtension(extension: String): FileType {
        // A blank extension is rejected early, so the trim below never has to handle an
        // all-whitespace string.
        if (extension.isBlank()) return FileType.INVALID;
        // strips leading/trailing whitespace, dots and other chars up to '.'
        val trimmed = extension.uppercase(Locale.ROOT).trim { it <= '.' };

        // For example ".jpg" or " png " become "JPG" and "PNG". Only the ends are trimmed, so
        // "a.jpg" stays INVALID.
        if (imageFileExt.contains(trimmed)) return FileType.IMAGE
        if (trimmed == "HEIC") return FileType.HEIC
        if (trimmed == "PDF") return FileType.PDF
        return FileType.INVALID
    }

    enum class FileType{
        IMAGE,
        PDF,
        HEIC,
        INVALID
    }

    /**
     * The ordinal is passed to LibHelper.getImage, so reordering these values changes which source
     * is requested.
     */
    enum class PageSourceType{
        ORIGINAL,
        CUT_FILTER,
        CUT_ONLY
    }

    /**
     * The ordinal is passed to LibHelper.writePDF, so the order of these values must not change.
     */
    enum class PDFPageFormat{
        FIT_TO_PAGES,
        A4,
        A4_LANDSCAPE,
        A5,
        A5_LANDSCAPE,
        LETTER,
        LETTER_LANDSCAPE,
        LEGAL,
        LEGAL_LANDSCAPE
    }
}
