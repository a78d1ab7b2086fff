/*
 * Keeps the shared state for quadrilateral detection and cropping of the current page image, while
 * the pixel work is done by LibHelper's native calls. loadAndCalcClipping fills currentRectangle
 * and calcClipping fills previewRectangle. addCutRaute pushes currentRectangle into a five-entry
 * history in cutRauteOptimizer and sets rectangleStatus and captureStatus from how far the corners
 * move; takeCutRauten hands out that history and resets it. cutByPreviewRaute cuts with corners
 * from a passed five-entry history, and cutByPoints cuts with screen touches mapped back through
 * fitToView's scales and offsets, so fitToView must run first. Only calcClipping is synchronized;
 * the other members use the fields without locking.
 */
package de.dalrerex.sdk.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.PointF
import android.os.Build
import android.util.Size
import CyvaBex.batch.CutRectangle
import CyvaBex.batch.ErrorLogHelper
import java.nio.ByteBuffer
import kotlin.math.abs

internal object ImageManager {

    /**
     * currentFilter stores an ordinal of this enum, so reordering the entries changes which filter
     * a stored Int selects.
     */
    enum class EnFilter {
        AUTO,
        GRAY,
        SW,
        ORIGINAL,
        TEXT,
        AUTO2,
        PDF_PAGE,
        TXT_PAGE,
        ILLUSTRATION
    }


    /**
     * Gets the current page as JPEG bytes from native code and decodes them into pageBitmap,
     * reusing its memory when possible. A nonzero border draws a black frame. It then records
     * imageSize and imageScaleX/Y. With maxSize 0 the bound is maxWidth by maxHeight; otherwise it
     * is maxSize by maxSize. It returns null after any failure, with the error logged.
     */
    fun loadAktImagePage(
        border: Int,
        maxSize: Int
    ): Bitmap? {
        try {
            // A recycled bitmap must not be passed as inBitmap. The 1x1 replacement is too small
            // for any larger page, so that decode takes the fallback path below.
            if (pageBitmap?.isRecycled == true) {
                pageBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
            }

            // The cast expects an array of JPEG bytes, original width and original height, read at
            // indexes 0 to 2. A null or differently shaped result throws, and the outer catch
            // turns that into a null return.
            val imageAndOriginAndSize = LibHelper.imageAktImageJPG(
                if (maxSize == 0) maxWidth else maxSize,
                if (maxSize == 0) maxHeight else maxSize
            ) as Array<Any>


            val byteArray = imageAndOriginAndSize[0] as ByteArray

            val options = BitmapFactory.Options()
            options.inBitmap = pageBitmap
            // A Canvas can only draw on a mutable bitmap, so mutability is requested only when a
            // border will be drawn.
            options.inMutable = border != 0

            try {
                // BitmapFactory throws IllegalArgumentException when inBitmap cannot hold the
                // decoded image, for example when it is too small.
                pageBitmap = BitmapFactory.decodeByteArray(
                    byteArray,
                    0,
                    byteArray.size,
                    options
                )
            } catch (ex: IllegalArgumentException) {
                try {
                    // Retries without reuse. If this decode also fails, pageBitmap stays null and
                    // the null check below returns null.
                    pageBitmap?.recycle() // alte Bitmap recyclen
                    pageBitmap = null
                    options.inBitmap = null
                    pageBitmap = BitmapFactory.decodeByteArray(
                        byteArray,
                        0,
                        byteArray.size,
                        options
                    )
                } catch (ex2: Exception) {
                    Logger.error("ImageManager aktImagePage decodeByteArray failed within IllegalArgumentException: $ex2")
                }
            }
            // decodeByteArray returns null instead of throwing when the bytes cannot be decoded.
            if (pageBitmap == null) {
                Logger.error("ImageManager aktImagePage pageBMP is null")
                return null
            }

            // The lines run along the outermost pixels. A 2 px stroke is centred on the line, so
            // about one pixel of each side shows inside the bitmap.
            if (border != 0) {
                pageBitmap!!.also {
                    val canvas = Canvas(it)
                    val paint = Paint()
                    paint.style = Paint.Style.STROKE
                    paint.isAntiAlias = true
                    paint.color = Color.BLACK
                    paint.strokeWidth = 2F
                    // These are the indexes of the last row and column, so for a 100x50 bitmap the
                    // frame lines reach x = 99 and y = 49.
                    val iLetzteZeile: Int = it.height - 1
                    val iLetzteSpalte: Int = it.width - 1

                    canvas.drawLine(
                        0F,
                        0F,
                        0F,
                        iLetzteZeile.toFloat(),
                        paint
                    )                                   // links
                    canvas.drawLine(
                        0F,
                        iLetzteZeile.toFloat(),
                        iLetzteSpalte.toFloat(),
                        iLetzteZeile.toFloat(),
                        paint
                    )   // unten
                    canvas.drawLine(
                        iLetzteSpalte.toFloat(),
                        iLetzteZeile.toFloat(),
                        iLetzteSpalte.toFloat(),
                        0F,
                        paint
                    )   // rechts
                    canvas.drawLine(
                        iLetzteSpalte.toFloat(),
                        0F,
                        0F,
                        0F,
                        paint
                    )                   // oben
                }
            }

            //ORIGSIZE
            val iWidthOrigin: Int = imageAndOriginAndSize[1] as Int
            val iHeightOrigin: Int = imageAndOriginAndSize[2] as Int

            val bBitmap: Bitmap = pageBitmap!!
            val iWidth = bBitmap.width
            val iHeight = bBitmap.height

            // Resets to 1 so that an unknown original size (0) leaves coordinates unscaled.
            imageScaleX = 1f
            imageScaleY = 1f

            // This sets imageSize to the decoded bitmap size and replaces any value that
            // setImageSize stored.
            imageSize = Size(iWidth, iHeight)

            // For example, a 1000 px wide bitmap with an original width of 4000 gives imageScaleX
            // = 0.25; fitToView later multiplies this into fitScaleX.
            if (iWidthOrigin != 0 && iHeightOrigin != 0) {
                imageScaleX = iWidth.toFloat() / iWidthOrigin
                imageScaleY = iHeight.toFloat() / iHeightOrigin
            }
            return pageBitmap
        } catch (ex1: Exception) {
            ErrorLogHelper.logException("ImageManager aktImagePage exception: ", ex1, Logger)
        }
        return null
    }


    // die CutRauetn vom Untergrund und alle automatische Erkennungen
    internal val cutRauteOptimizer = QuadHistory()

    /**
     * Returns the five history entries and then empties the history. Each entry is cleared, its
     * point 0 is replaced, and count is reset, so the next five addCutRaute calls fill slots 0 to
     * 4 again.
     */
    fun takeCutRauten(): Array<CutRectangle> {
        val cutRauten = cutRauteOptimizer.rectangles

        // This array is built before the reset, and outside the try, so a history shorter than
        // five entries throws to the caller.
        val cutRautenCopy = arrayOf(
            CutRectangle(cutRauten[0]),
            CutRectangle(cutRauten[1]),
            CutRectangle(cutRauten[2]),
            CutRectangle(cutRauten[3]),
            CutRectangle(
                cutRauten[4]
            )
        )

        try {
            cutRauteOptimizer.rectangles.indices.forEach {
                cutRauteOptimizer.rectangles[it].clear()
                cutRauteOptimizer.rectangles[it].points[0] = ImageDetectionPoint()
            }
            cutRauteOptimizer.count = 0
        } catch (e: Exception) {
            ErrorLogHelper.logException("CutRauteOptimizer clear failed Exception: ", e, Logger)
        }

        return cutRautenCopy
    }


    /**
     * currentRectangle holds the latest corners from loadAndCalcClipping, and addCutRaute,
     * getScaledPoint and getScreenPoint read it. previewRectangle is filled by calcClipping and
     * then serves as the output object in cutByPreviewRaute.
     */
    internal var currentRectangle = CutRectangle()  // aktuelle Position
    private var previewRectangle = CutRectangle()  // Position beim priview


    enum class RectangleStatus {
        RESET,
        ZU_KLEIN,
        PERSPEKTIVE,
        PASST,
        WACKELT,
        ZU_DICHT
    }

    /**
     * Within this object only addCutRaute changes it, and only to PASST or WACKELT. It stays
     * unchanged while any history entry reports isEmpty().
     */
    var rectangleStatus: RectangleStatus = RectangleStatus.RESET


    /**
     * The order matters: loadAndCalcClipping compares ordinals with TAKE_PICTURE, so inserted
     * entries must keep the capture states from TAKE_PICTURE onward at the end.
     */
    enum class CaptureStatus {
        UNGUELTIG,
        ZEICHNEN,
        ZU_KLEIN,
        PERSPEKTIVE,
        NAECHSTER_LOEST_AUS,
        AUSLOESEN,
        TAKE_PICTURE,
        PICTURE_STORED
    }

    /**
     * addCutRaute overwrites this on every call with ZEICHNEN or AUSLOESEN, even when it held
     * TAKE_PICTURE or PICTURE_STORED.
     */
    var captureStatus: CaptureStatus = CaptureStatus.UNGUELTIG

    enum class ClipingCalcStatus {
        WAITING,  //Bild kann neu geladen werden
        RUNNING,  //erkennung läuft
        READY,    // erkennung hat ein ergebnis, muss aber noch nicht angezeigt werden
        ABORT     //Ergebnis macht keinen Sinn, daher nicht mehr anzeigen

    }
    var clipingCalcStatus: ClipingCalcStatus = ClipingCalcStatus.WAITING


    /**
     * This is the coordinate frame of the detected corners: getScreenPoint and setImageSize divide
     * by it. updateImageSize swaps it to 416x312 for landscape images.
     */
    private var referenceSize: Size = Size(312, 416)

    private var previewSize: Size = Size(0,0)
    private var screenSize: Size = Size(0,0)

    /**
     * It stays 0x0 until setImageSize or loadAktImagePage sets it; while it is zero, fitToView
     * only resets the offsets.
     */
    private var imageSize = Size(0, 0)
    var imageScaleX: Float = 1F
    var imageScaleY: Float = 1F // berechnet aus Bildgröße und AktOrigBildgröße, bei werten != 0/0. Immer wenn Bild geladen wird

    internal var previewScaleX: Float = 1f  //  berechnet aus Bildgröße und Korrektur Größe 312/416, nur für Preview
    internal var previewScaleY: Float = 1f

    /**
     * fitToView sets these, and cutByPoints and getScreenPoint use them together with offsetX and
     * offsetY.
     */
    var fitScaleX: Float = 1F // skalierung für erzwungenes Zoompassung
    var fitScaleY: Float = 1F

    var offsetX = 0 // "Schwarz Raum" rechts und links vom angezeigten Bild bei erzwungenem Zoompassung
    var offsetY = 0 // "Schwarz Raum" oben atnd unten vom angezeigten Bild bei erzwungenem Zoommpassung

    /**
     * setScreenSizes sets these, and only getScaledPoint reads them.
     */
    var scaleX: Float = 1F   //skalieriung von ArmBildgröße bei berechnen des abschneiens
    var scaleY: Float = 1F

    var currentFilter: Int = EnFilter.ILLUSTRATION.ordinal

    /**
     * loadAktImagePage uses these only when it is called with maxSize 0.
     */
    var maxWidth = 0
    var maxHeight = 0
    /**
     * This bitmap is kept across calls so that the next decode can reuse its memory.
     */
    var pageBitmap: Bitmap? = null

    /**
     * The armv7 flag is true exactly when the device reports no 64-bit ABIs.
     */
    fun loadJpegFile(data: ByteArray): Boolean {
        return LibHelper.imageLoadOrgJPEGFile(
            data,
            Build.SUPPORTED_64_BIT_ABIS.isEmpty()
        )
    }


    /**
     * Native code detects the four corners in the frame buffer and writes them into a new
     * rectangle; the final true tells it the data is JPEG. The corners are copied into
     * currentRectangle, even when native reports failure, but only while captureStatus is before
     * TAKE_PICTURE, so the outline freezes once a picture is being taken. It returns the native
     * result either way.
     */
    fun loadAndCalcClipping(
        buffer: ByteBuffer,
        width: Int,
        height: Int
    ): Boolean {
        val recNew = CutRectangle()

        // Corner order follows the native parameter names: index 0 is upper left, 1 upper right, 2
        // lower left and 3 lower right.
        val bResult = LibHelper.imageLoadAndCalcClipingColor(
            buffer,
            width,
            height,
            recNew.points[0],
            recNew.points[1],
            recNew.points[2],
            recNew.points[3],
            true
        )

        if (captureStatus.ordinal < CaptureStatus.TAKE_PICTURE.ordinal)
            currentRectangle =
                (CutRectangle(recNew))


        return bResult
    }

    /**
     * Synchronized on ImageManager. It first refreshes imageSize, referenceSize and the preview
     * scales from the native current image, then lets native code fill previewRectangle's corners.
     * The native return value is ignored.
     */
    @Synchronized
    fun calcClipping() {
        updateImageSize()
        previewRectangle.clear()
        LibHelper.imageCalcCliping(
            previewRectangle.points[0],
            previewRectangle.points[1],
            previewRectangle.points[2],
            previewRectangle.points[3]
        )
    }

    /**
     * This picks the newest history entry whose isEmpty() is false, checking from index 4 down to 0.
     * If all five report isEmpty(), previewRectangle is cleared, and because stableRectangle is the
     * same object, the cut uses its cleared corners. Needs at least five entries.
     */
    fun cutByPreviewRaute(previewRauten: Array<CutRectangle>): Boolean {
        // chooseStableCorners receives this object as its last argument, and its result becomes
        // the rectangle used for the cut.
        var stableRectangle = previewRectangle// Object füllen

        if (previewRauten[4].isEmpty()) {
            stableRectangle = if (!previewRauten[3].isEmpty()) {
                QuadHistory.chooseStableCorners(
                    previewScaleX,   // Korrektur bei Vorschau
                    previewScaleY,
                    imageSize,
                    previewRauten[3],
                    stableRectangle
                )
            } else {
                if (!previewRauten[2].isEmpty()) {
                    QuadHistory.chooseStableCorners(
                        previewScaleX,   // Korrektur bei Vorschau
                        previewScaleY,
                        imageSize,
                        previewRauten[2],
                        stableRectangle
                    )
                } else {
                    if (!previewRauten[1].isEmpty()) {
                        QuadHistory.chooseStableCorners(
                            previewScaleX,   // Korrektur bei Vorschau
                            previewScaleY,
                            imageSize,
                            previewRauten[1],
                            stableRectangle
                        )
                    } else {
                        if (previewRauten[0].isEmpty()) {
                            previewRectangle.clear()
                            stableRectangle // markieren mit Null Werte
                        } else {
                            QuadHistory.chooseStableCorners(
                                previewScaleX,   // Korrektur bei Vorschau
                                previewScaleY,
                                imageSize,
                                previewRauten[0],
                                stableRectangle
                            )
                        }
                    }
                }
            }
        } else {
            stableRectangle = QuadHistory.chooseStableCorners(
                previewScaleX,   // Korrektur bei Vorschau
                previewScaleY,
                imageSize,
                previewRauten[4],
                stableRectangle
            )
        }

        // The chosen corners are kept, so the next call passes them to chooseStableCorners.
        previewRectangle = stableRectangle

        return LibHelper.imageCut(
            stableRectangle.points[0].getX(),
            stableRectangle.points[0].getY(),
            stableRectangle.points[1].getX(),
            stableRectangle.points[1].getY(),
            stableRectangle.points[2].getX(),
            stableRectangle.points[2].getY(),
            stableRectangle.points[3].getX(),
            stableRectangle.points[3].getY()
        )
    }


    /**
     * Undoes fitToView's mapping: it subtracts the offset, divides by the fit scale and truncates
     * to Int. With offsetY 100 and fitScaleY 0.5, a touch at y = 300 becomes 400. It needs at
     * least four points, and any extra points are ignored.
     */
    fun cutByPoints(points: List<PointF>): Boolean {
        // Bildschirmpunkte zurück in Bildkoordinaten umrechnen
        val imagePoints = Array(4) {
            Point(
                ((points[it].x - offsetX) / fitScaleX).toInt(),
                ((points[it].y - offsetY) / fitScaleY).toInt()
            )
        }

        return LibHelper.imageCut(
            imagePoints[0].x,
            imagePoints[0].y,
            imagePoints[1].x,
            imagePoints[1].y,
            imagePoints[2].x,
            imagePoints[2].y,
            imagePoints[3].x,
            imagePoints[3].y
        )
    }

    /**
     * Scales corner pos (0 to 3) of currentRectangle by the factors from setScreenSizes and
     * truncates the result.
     */
    fun getScaledPoint(pos: Int): Point {
        return Point(
            (currentRectangle.points[pos].getX() * scaleX).toInt(),
            (currentRectangle.points[pos].getY() * scaleY).toInt()
        )
    }

    /**
     * Maps corner pos from the reference frame to the screen. Image pixels are imageSize times
     * coord divided by referenceSize, in integer division, then multiplied by the fit scale, and
     * the offset is added. With width 1000, reference 312 and x = 100: 100000 / 312 = 320, times
     * 0.5 is 160, plus offset 20 gives 180.
     */
    fun getScreenPoint(pos: Int): PointF {
        return PointF(
            imageSize.width.times(currentRectangle.points[pos].getX()) / referenceSize.width * fitScaleX + offsetX,
            imageSize.height.times(currentRectangle.points[pos].getY()) / referenceSize.height * fitScaleY + offsetY
        )
    }

    /**
     * getSizeAktImage must return at least width and height. A square image counts as portrait.
     * referenceSize is set before setImageSize because the preview scales divide by it: 1600x1200
     * gives 416x312 and preview scales of about 3.85.
     */
    internal fun updateImageSize() {
        val imageSizeValue = LibHelper.getSizeAktImage()

        val imageSize = Size(imageSizeValue[0], imageSizeValue[1])

        referenceSize = if (imageSize.width > imageSize.height) {
            Size(416, 312)
        } else
            Size(312, 416)

        setImageSize(imageSize.width, imageSize.height)
    }

    /**
     * With preview 1080x1920 (ratio 1.78), screen width 1080 and a 640x480 detection image: scaleY
     * = 1080 / 1.78 / 640 ≈ 0.95 and scaleX = 1080 / 480 = 2.25. The division is in floats, so
     * zero sizes give Infinity or NaN rather than an exception.
     */
    fun setScreenSizes(calcClipingImageSize: Size, previewSize: Size, screenSize: Size) {


        this.previewSize = previewSize
        this.screenSize = screenSize

        val ratioPreview = previewSize.height.toFloat() / previewSize.width.toFloat()
        scaleY = screenSize.width.toFloat() / ratioPreview / calcClipingImageSize.width
        scaleX = screenSize.width.toFloat() / calcClipingImageSize.height
    }

    /**
     * Resets imageScaleX/Y and recomputes the preview scales from the current referenceSize, so
     * referenceSize must already match the image's orientation.
     */
    internal fun setImageSize(width: Int, height: Int) {
        imageScaleX = 1f
        imageScaleY = 1f
        imageSize = Size(width, height)
        previewScaleX = imageSize.width / referenceSize.width.toFloat()
        previewScaleY = imageSize.height / referenceSize.height.toFloat()
    }

    /**
     * Fits the image inside the view with its aspect ratio kept. It first tries full width; if the
     * scaled height overflows, it uses full height and centres horizontally. For a 1000x2000 image
     * in a 1080x1920 view, the height would be 2160, so factorY is 0.96, the width is 960 and
     * offsetX is 60. The fit scales include imageScaleX/Y, and they keep their old values while
     * imageSize is zero.
     */
    fun fitToView(screenViewWidth: Int, screenViewHeight: Int) {
        offsetY = 0
        offsetX = 0

        if (imageSize.width != 0 && imageSize.height != 0) {
            val factorX = screenViewWidth / imageSize.width.toFloat()
            val iScaledHeight = (imageSize.height * factorX).toInt()
            if (iScaledHeight <= screenViewHeight) {
                offsetY = (screenViewHeight - iScaledHeight) / 2

                fitScaleX = iScaledHeight / imageSize.height.toFloat() * imageScaleX
                fitScaleY = screenViewWidth / imageSize.width.toFloat() * imageScaleY
            } else {
                val factorY: Float = screenViewHeight / imageSize.height.toFloat()
                val iScaledWidth: Int = (imageSize.width * factorY).toInt()

                fitScaleX = iScaledWidth / imageSize.width.toFloat() * imageScaleX
                fitScaleY = screenViewHeight / imageSize.height.toFloat() * imageScaleY

                if (iScaledWidth <= screenViewWidth) {
                    offsetX = (screenViewWidth - iScaledWidth) / 2
                }

            }
        }
    }

    /**
     * The first five calls fill the history. After that it acts as a sliding window with the
     * newest entry at index 4. The wobble check runs only when no entry reports isEmpty().
     */
    fun addCutRaute() {
        // This aliases currentRectangle; the history stores new CutRectangle objects built from
        // it.
        val raute = currentRectangle
        var aufnahmeStatusZuEnde = CaptureStatus.ZEICHNEN

        try {
            if (cutRauteOptimizer.count < 5) {
                cutRauteOptimizer.rectangles[cutRauteOptimizer.count] =
                    CutRectangle(raute)
                cutRauteOptimizer.count += 1
            } else {
                //eine interne Liste von Rauten, halten
                cutRauteOptimizer.rectangles[0] =
                    cutRauteOptimizer.rectangles[1]
                // Slots 0 to 3 take over their neighbour's object reference, the oldest entry is
                // dropped, and only slot 4 receives a newly built rectangle.
                cutRauteOptimizer.rectangles[1] =
                    cutRauteOptimizer.rectangles[2]
                cutRauteOptimizer.rectangles[2] =
                    cutRauteOptimizer.rectangles[3]
                cutRauteOptimizer.rectangles[3] =
                    cutRauteOptimizer.rectangles[4]
                cutRauteOptimizer.rectangles[4] =
                    CutRectangle(raute)       // wird fortlaufent übenommen

                // nur prüfen, wenn keine der Rauten isEmpty() liefert
                if (!cutRauteOptimizer.rectangles.any { it.isEmpty() }) {
                    // Only the oldest and the newest entries are compared, corner by corner; a
                    // change above 15 in x or y on any corner counts as wobbling. For example, x =
                    // 100 against 118 differs by 18 and gives WACKELT.
                    var bWackelt = false

                    // nun die Ecken der ältesten und der neuesten Raute auf Differenz prüfen
                    for (i in 0..3) {
                        // diffX is kept on the optimizer and ends up holding the last x difference
                        // that was checked.
                        cutRauteOptimizer.diffX =
                            abs(cutRauteOptimizer.rectangles[0].points[i].getX() - cutRauteOptimizer.rectangles[4].points[i].getX())
                        val iDiffY =
                            abs(cutRauteOptimizer.rectangles[0].points[i].getY() - cutRauteOptimizer.rectangles[4].points[i].getY())
                        if (cutRauteOptimizer.diffX > 15) {
                            bWackelt = true
                            break
                        }
                        if (iDiffY > 15) {
                            bWackelt = true
                            break
                        }
                    }

                    // The first stable window only sets PASST. While the status stays PASST, each
                    // later stable call yields AUSLOESEN when automatic triggering is on.
                    if (!bWackelt) {                // alles gut
                        if (rectangleStatus == RectangleStatus.PASST) {
                            if (DeviceConfig.bAutomatischAusloesen) {
                                aufnahmeStatusZuEnde = CaptureStatus.AUSLOESEN
                            }
                        } else {
                            rectangleStatus = RectangleStatus.PASST
                        }
                    } else {
                        rectangleStatus = RectangleStatus.WACKELT
                    }
                }
            }
        } catch (ex: java.lang.Exception) {
            ErrorLogHelper.logException("AufnahmeAktPara.AufnahmeStatus addRaute() Exception: ", ex, Logger)
            // On any exception the capture state falls back to ZEICHNEN.
            aufnahmeStatusZuEnde = CaptureStatus.ZEICHNEN
        }

        captureStatus = aufnahmeStatusZuEnde
    }
}
