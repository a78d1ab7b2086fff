/*
 * Declares the native functions behind page loading, detection, cutting, filters, page management,
 * configuration and tracing; none has a Kotlin body, so the JNI library must be loaded before the
 * first call or the call throws UnsatisfiedLinkError. Several functions act on native current-page
 * state instead of taking an image. Detection calls report corners by filling the
 * ImageDetectionPoint objects passed in, which ImageManager reads after the call.
 */
package de.dalrerex.sdk.ui

import java.nio.ByteBuffer

@Suppress("KotlinJniMissingFunction")
internal object LibHelper {

    enum class enError {
        NoError,                    //erfolgreich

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

    external fun readDeviceConfig(
        deviceConfig: DeviceConfig
    ): Boolean

    external fun getStampJPG(nPage: Int): ByteArray

    external fun imageCut(
        x1: Int,
        y1: Int,
        x2: Int,
        y2: Int,
        x3: Int,
        y3: Int,
        x4: Int,
        y4: Int
    ): Boolean

    external fun getAktDokuPagePath(page: Int): String

    external fun writeAktImagePageLocalFile(path: String): Boolean

    external fun imageLoadAktPageColorMode(filter: Int, direction: Byte): Boolean

    external fun imageGetColorModeAktPage(colorMode: ColorMode): Boolean

    external fun imageConvert(mode: Int): Boolean

    /**
     * ImageManager reads index 0 as width and index 1 as height.
     */
    external fun getSizeAktImage(): IntArray

    external fun imageStoreAktToOrgCut(): Boolean

    external fun writeDeviceConfig(bAutomatischAusloesen: Boolean): Boolean

    /**
     * ImageManager casts the result to an array of JPEG bytes, original width and original height.
     */
    external fun imageAktImageJPG(maxWidth: Int, maxHeight: Int): Any?

    external fun imageCalcCliping(
        upperLeft: ImageDetectionPoint,
        upperRight: ImageDetectionPoint,
        lowerLeft: ImageDetectionPoint,
        lowerRight: ImageDetectionPoint
    ): Boolean

    external fun imageRotate(direction: Int): Boolean

    external fun imageCancelCalcCliping()

    /**
     * The corner parameters follow the same order as in imageCalcCliping and
     * imageLoadAndCalcClipingColor.
     */
    external fun imageGetCornerPoints(
        eType: Int,
        upperLeft: ImageDetectionPoint,
        upperRight: ImageDetectionPoint,
        lowerLeft: ImageDetectionPoint,
        lowerRight: ImageDetectionPoint
    ): Boolean

    external fun libLoadPreviewImage(): Boolean

    external fun libGetFilterPreviewImage(filter: Int): String

    external fun imageLoadAndCalcClipingColor(
        byteBuffer: ByteBuffer,
        width: Int,
        height: Int,
        upperLeft: ImageDetectionPoint,
        upperRight: ImageDetectionPoint,
        lowerLeft: ImageDetectionPoint,
        lowerRight: ImageDetectionPoint,
        bJPEGFormat: Boolean
    ): Boolean

    external fun setLastError(errorId: Int, lastError: String): Boolean

    external  fun initScanStapel(): Boolean
    /**
     * ImageManager passes true for armv7 when the device reports no 64-bit ABIs.
     */
    external fun imageLoadOrgJPEGFile(
        data: ByteArray,
        armv7: Boolean
    ): Boolean

    external fun imageLoadOrg(): Boolean

    /**
     * Logger sends its TraceLevel level values through this function.
     */
    external fun writeTrace(traceLevel: Int, message: String?)

    external fun imageLoadOrgJPEGCamera(
        data: ByteBuffer?,
        size: Int,
        width: Int,
        height: Int,
        bSwappedDimensions: Boolean,
        bOverwriteAktPage: Boolean
    ): Boolean

    external fun imageMovePage(nSrcPage: Int, nDestPage: Int): Boolean

    external fun imageFreeAllScannedPages()

    external fun imageRemovePage(page: Int): Boolean

    external fun imageGoToPage(page: Int, ignoreSamePage: Boolean): Boolean

    external  fun imageNAktPage(): Int
}
