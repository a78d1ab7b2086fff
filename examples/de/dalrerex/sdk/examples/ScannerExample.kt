/*
 * Drives the document scanner's UI end to end under Robolectric. The arguments become a source,
 * image files, configuration switches and steps, and ActivityDalrerex is started with the scan
 * intent. A gallery picker request, if one was started, is answered, and then user actions
 * alternate with settle() and a PNG of the window. scan() pumps the main looper while the camera
 * screen is shown, settle() waits until the current screen is idle, and show() prints and renders
 * that screen. The steps share the activity, the main looper and Document's page count, which
 * capture and auto read before acting and poll afterwards.
 */
package de.dalrerex.sdk.examples

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.ClipData
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.view.Gravity
import android.view.View.MeasureSpec
import android.view.WindowManager
import android.os.Looper
import android.widget.TextView
import camera.AnalysisFrame
import camera.BackCamera
import de.dalrerex.sdk.DalrerexSDK
import de.dalrerex.sdk.Document
import de.dalrerex.sdk.Logger
import de.dalrerex.sdk.ui.ActivityDalrerex
import de.dalrerex.sdk.ui.CroppingImageView
import de.dalrerex.sdk.ui.FilterThumbnailAdapter
import de.dalrerex.sdk.ui.ImageManager
import de.dalrerex.sdk.ui.ScanFilter
import de.dalrerex.sdk.ui.ScanFragment
import de.dalrerex.sdk.ui.ScanResult
import de.dalrerex.sdk.ui.Screens
import de.dalrerex.sdk.ui.DocumentScanner
import de.dalrerex.sdk.ui.DocumentScannerConfiguration
import de.dalrerex.sdk.ui.EditImageFragment
import de.dalrerex.sdk.ui.R
import de.dalrerex.sdk.ui.Source
import de.dalrerex.sdk.ui.SubsampleImageView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/**
 * Scanner example: `./start ScannerExample <IMAGE|CAMERA|GALLERY|GALLERY_MULTIPLE> [image files...] [name=value...] <output folder>`.
 * Opens the scanner as an app does (ActivityDalrerex from DocumentScanner.newScanIntent), lets it settle, prints
 * the screen shown and saves a PNG of the window (screen0.png). For the gallery sources it plays the system picker,
 * handing back the image files. Switches name=value set the configuration (see configure); each step=name[:arg]
 * then runs a user action (see steps), settles and shows the screen again. At the end it prints the result the
 * caller gets and writes the document as PDF (document.pdf).
 */
@RunWith(RobolectricTestRunner::class)
class ScannerExample {
    @Test
    fun run() {
        val args = Start.args()
        // The last argument is always the output folder, created together with any missing
        // parents.
        val out = File(args.last()).apply { mkdirs() }
        val app = RuntimeEnvironment.getApplication()
        println("initSDK: " + DalrerexSDK.initSDK(app, "example-key") + " (" + DalrerexSDK.getLastError() + ")")
        // An argument containing '=' is split only at its first '=', so title=a=b gives name
        // "title" and value "a=b". Step options stay in this list for the loop below, and the
        // others go to configure.
        val options = args.dropLast(1).filter { '=' in it }.map { it.split('=', limit = 2) }
        // args[0] is the source; the arguments between it and the folder that contain no '=' are
        // the image files, so images and switches may be mixed in any order.
        val config = configure(args[0], args.drop(1).dropLast(1).filter { '=' !in it }, options.filter { it[0] != "step" })
        // source CAMERA: the camera stand-in shows the image files, the camera permission is granted
        if (config.source == Source.CAMERA) BackCamera.install(true, config.sourceImages).also { shadowOf(app).grantPermissions(Manifest.permission.CAMERA) }
        Screens.firstGraphics()
        // setup() takes the activity through create, start and resume with the intent an app would
        // pass, before any picker answer or step.
        val activity = Robolectric.buildActivity(ActivityDalrerex::class.java,
            DocumentScanner.newScanIntent(app, config)).setup().get()
        // Non-null only if the activity started another activity for a result during setup;
        // otherwise the picker answer is skipped.
        shadowOf(activity).nextStartedActivityForResult?.let { picker ->
            println("picker: " + picker.intent.action)
            // Each image file becomes a file URI; with no image files the picker is answered with
            // RESULT_CANCELED, as when a user backs out.
            val uris = config.sourceImages.map { Uri.fromFile(it) }
            val data = Intent().setData(uris.firstOrNull()).apply {
                // Several images travel as ClipData: the first as the clip's raw URI, each further
                // one as an added item. The data URI also carries the first.
                if (uris.isNotEmpty()) clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
            }
            shadowOf(activity).receiveResult(picker.intent, if (uris.isEmpty()) Activity.RESULT_CANCELED else Activity.RESULT_OK, data)
        }
        // The first screenshot waits until the screen reached after setup and the picker answer
        // has settled.
        settle(activity)
        show(activity, File(out, "screen0.png"))
        options.filter { it[0] == "step" }.forEachIndexed { i, (_, step) ->
            println("step: $step")
            // The name before the first ':' picks the action and the rest is its argument, empty
            // if there is no ':'. E.g. "move:3:1" gives the name move and the argument "3:1". An
            // unknown name makes getValue throw NoSuchElementException, which fails the run.
            steps.getValue(step.substringBefore(':'))(activity, step.substringAfter(':', ""))
            settle(activity)
            // A step that finished the activity gets no screenshot; ':' turns into '-' in the file
            // name, so move:3:1 as the second step writes screen2-move-3-1.png.
            if (!activity.isFinishing) show(activity, File(out, "screen${i + 1}-${step.replace(':', '-')}.png"))
        }
        // The result code and Intent are those the activity set, as recorded by its shadow, and
        // ScanResult parses them into the caller's result.
        println("result: " + ScanResult().parseResult(shadowOf(activity).resultCode, shadowOf(activity).resultIntent) +
            " (finished: " + activity.isFinishing + ", result code " + shadowOf(activity).resultCode + ")")
        println("pageCount: " + Document.pageCount())
        println("writePDF: " + Document.writePDF(File(out, "document.pdf")))
        // The trace is printed only if the logger's trace file exists.
        Logger.getTraceFile().takeIf { it.exists() }?.forEachLine { println("trace: $it") }
    }

    /** The configuration: source, source images and the switches. */
    private fun configure(source: String, images: List<String>, switches: List<List<String>>) =
        DocumentScannerConfiguration().apply {
            // Source.valueOf throws IllegalArgumentException for any name that is not exactly an
            // enum constant, such as lower-case "image".
            this.source = Source.valueOf(source)
            sourceImages = images.map(::File)
            // Switches apply in order, so a repeated name keeps its last value. toBoolean is true
            // only for "true" in any letter case, so e.g. "yes" sets false.
            switches.forEach { (name, value) ->
                when (name) {
                    "title" -> textConfig.textDocumentTitle = value
                    "confirmPages" -> confirmPages = value.toBoolean()
                    "multiPage" -> multiPage = value.toBoolean()
                    "defaultScanFilter" -> defaultScanFilter = ScanFilter.valueOf(value)
                    "allowPageRetake" -> pageEditConfig.allowPageRetake = value.toBoolean()
                    "allowPageRotation" -> pageEditConfig.allowPageRotation = value.toBoolean()
                    "allowPageFilter" -> pageEditConfig.allowPageFilter = value.toBoolean()
                    "allowPageArrangement" -> pageEditConfig.allowPageArrangement = value.toBoolean()
                    "allowPageCropping" -> pageEditConfig.allowPageCropping = value.toBoolean()
                    "pageArrangementShowDeleteButton" -> pageEditConfig.pageArrangementShowDeleteButton = value.toBoolean()
                    "pageArrangementShowPageNumber" -> pageEditConfig.pageArrangementShowPageNumber = value.toBoolean()
                    else -> error("unknown switch $name")
                }
            }
        }

    /** User actions on the screen shown; arg is what follows the name after ':'. */
    private val steps = mapOf<String, (ActivityDalrerex, String) -> Unit>(
        // a swipe over the page to the right (the previous page) or to the left (the next page)
        "previous" to { a, _ -> Screens.swipe(a.findViewById(R.id.imageView)!!, 200f) },
        "next" to { a, _ -> Screens.swipe(a.findViewById(R.id.imageView)!!, -200f) },
        // the edit screen's buttons
        "rotate" to { a, _ -> Screens.tap(a.findViewById(R.id.rotateButton)!!) },
        "crop" to { a, _ -> Screens.tap(a.findViewById(R.id.cropButton)!!) },
        "filter" to { a, _ -> Screens.tap(a.findViewById(R.id.filterButton)!!) },
        "arrange" to { a, _ -> Screens.tap(a.findViewById(R.id.orderPageButton)!!) },
        "retake" to { a, _ -> Screens.tap(a.findViewById(R.id.retakeButton)!!) },
        // toolbar items: delete, finish (edit, crop and confirmation screens), full image and snap (crop screen)
        "delete" to { a, _ -> Screens.menu(a, R.id.action_delete) },
        "finish" to { a, _ -> Screens.menu(a, R.id.action_finish) },
        "full" to { a, _ -> Screens.menu(a, R.id.action_full_rect) },
        "snap" to { a, _ -> Screens.menu(a, R.id.action_load_crop) },
        "back" to { a, _ -> Screens.back(a) },
        // scan screen: the onboarding dialog closed (the camera starts), a picture taken with the camera button, one
        // taken automatically from analysis frames of the scene shown, the scan screen's finish button
        "dismiss" to { a, _ -> ShadowDialog.getLatestDialog().dismiss(); scan(a) { it.camera != null && !it.scanPaused } },
        "capture" to { a, _ -> val n = Document.pageCount(); scan(a) { it.binding!!.cameraButton.performClick(); true }; scan(a) { Document.pageCount() > n && it.pageBadge!!.number == n + 1 } },
        "auto" to { a, _ -> val n = Document.pageCount(); scan(a) { it.cameraExecutor.submit { it.analyzeImage(AnalysisFrame(640, 480)) }.get(); Document.pageCount() > n && it.pageBadge!!.number == n + 1 } },
        "done" to { a, _ -> scan(a) { it.binding!!.finishButton.performClick(); true }; scan(a) { a.supportFragmentManager.findFragmentById(R.id.fragment_container_view) !is ScanFragment }; shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) },
        // the delete dialog: its n-th choice from 0 (current page, all pages), or cancel
        "choose" to { _, arg -> (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, arg.toInt(), 0L) },
        "cancel" to { _, _ -> (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick() },
        // crop screen: the top edge (or with arg "left" the left edge) dragged a quarter into the page
        "edge" to { a, arg ->
            val view = a.findViewById<CroppingImageView>(R.id.cropimage)!!
            Screens.look(view)
            val p = view.getPointsWithNoPadding() // top right, bottom right, bottom left, top left
            // For "left" the drag starts mid left edge and moves right by a quarter of the top
            // edge; otherwise it starts mid top edge and moves down by a quarter of the left edge.
            // E.g. with top-left (0,0), top-right (400,0) and bottom-left (0,600), the top edge is
            // grabbed at (200,0) and dragged 150 down.
            if (arg == "left") Screens.drag(view, p[3].x, (p[3].y + p[2].y) / 2, (p[0].x - p[3].x) / 4, 0f)
            else Screens.drag(view, (p[3].x + p[0].x) / 2, p[3].y, 0f, (p[2].y - p[3].y) / 4)
        },
        // filter screen: the thumbnail of the filter named (ImageManager.EnFilter), and "apply to all pages"
        "thumbnail" to { a, arg ->
            val strip = a.findViewById<RecyclerView>(R.id.thumbnailView)!!
            // A name that is not an EnFilter constant throws in valueOf; a constant missing from
            // the adapter gives -1, and the !! below then throws.
            val at = (strip.adapter as FilterThumbnailAdapter).filters.indexOfFirst { it.filter == ImageManager.EnFilter.valueOf(arg).ordinal }
            // The item is scrolled into view and settled first, because
            // findViewHolderForAdapterPosition returns null for an item that is not laid out.
            strip.scrollToPosition(at)
            Screens.settle()
            Screens.tap(strip.findViewHolderForAdapterPosition(at)!!.itemView)
        },
        "all" to { a, _ -> Screens.tap(a.findViewById(R.id.checkboxFilterAll)!!) },
        // arrange screen: stamp n dragged to place m (n > m, one place at a time), a tap on stamp n, its delete button
        "move" to { a, arg ->
            val grid = a.findViewById<RecyclerView>(R.id.recycler_view)!!
            // The 1-based page numbers become 0-based adapter positions, so "move:3:1" gives from
            // 2 and to 0.
            val (from, to) = arg.split(':').map { it.toInt() - 1 }
            // The stamp moves one place per drag, each time onto the stamp just before it, from
            // position from down to to+1.
            for (p in from downTo to + 1) {
                val s = grid.findViewHolderForAdapterPosition(p)!!.itemView
                val t = grid.findViewHolderForAdapterPosition(p - 1)!!.itemView
                // In the same row the drag ends 5 px left of the previous stamp's left edge. When
                // the previous stamp is on the row above, the drag ends 5 px right of and 2 px
                // below its top-left corner.
                if (t.top == s.top) Screens.dragItem(grid, p, t.left - s.left - 5f, 0f)
                else Screens.dragItem(grid, p, t.left - s.left + 5f, t.top - s.top + 2f)
            }
        },
        "page" to { a, arg -> Screens.tap(a.findViewById<RecyclerView>(R.id.recycler_view)!!.findViewHolderForAdapterPosition(arg.toInt() - 1)!!.itemView) },
        "remove" to { a, arg ->
            Screens.tap(a.findViewById<RecyclerView>(R.id.recycler_view)!!.findViewHolderForAdapterPosition(arg.toInt() - 1)!!
                .itemView.findViewById(R.id.deleteButton)!!)
        },
    )

    /** On the scan screen: runs the main looper with its clock (frames paused between ticks, as the overlay animates
     * without end) and the camera's threads until done. */
    private fun scan(activity: ActivityDalrerex, done: (ScanFragment) -> Boolean) {
        ShadowChoreographer.setPaused(true)
        // Gives up after 30 s of wall-clock time without failing, and the caller goes on with
        // whatever state was reached.
        val end = System.currentTimeMillis() + 30000
        while (System.currentTimeMillis() < end) {
            // done is checked before each tick; once the shown fragment is not a ScanFragment the
            // safe cast yields null and the loop breaks at once.
            if (done(activity.supportFragmentManager.findFragmentById(R.id.fragment_container_view) as? ScanFragment ?: break)) break
            // Each round moves the looper clock on by 100 ms, then sleeps 20 ms of real time so
            // the camera's threads can run between ticks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        // Frames are unpaused again so that later looper runs in settle() and other steps draw
        // normally.
        ShadowChoreographer.setPaused(false)
    }

    /** Runs the main looper until the screen shown has done its work; the workers run on their own threads. */
    private fun settle(activity: ActivityDalrerex) {
        // Waits at most 20 s of wall-clock time; on time-out it prints a note and returns instead
        // of failing.
        val end = System.currentTimeMillis() + 20000
        val looper = shadowOf(Looper.getMainLooper())
        while (System.currentTimeMillis() < end) {
            // idle() runs only the tasks already due, without moving the clock.
            looper.idle()
            val f = activity.supportFragmentManager.findFragmentById(R.id.fragment_container_view)
            // a screen whose enter transition still runs is not resumed yet: its animation needs the clock
            if (f?.isResumed == false) looper.idleFor(Duration.ofMillis(100))
            // A null fragment counts as not busy; a fragment that is not resumed is busy. An edit
            // screen is also busy while its buttons are disabled or its progress indicator shows.
            val busy = f?.isResumed == false || when (f) {
                is EditImageFragment -> !f.buttonsEnabled || f.binding.imageView.mProgressIndicator.isShown
                else -> false
            }
            // Returns only when the screen is not busy and no main looper task is left due.
            if (!busy && looper.isIdle) return
            // The short sleep gives worker threads time to post their results before the next
            // check.
            Thread.sleep(10)
        }
        println("not settled after 20 s")
    }

    /** Prints the screen shown and saves a PNG of the window, with a showing dialog's window over it. */
    private fun show(activity: ActivityDalrerex, png: File) {
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_container_view)
        // page is null when the screen has no SubsampleImageView with that id, and its page number
        // then prints as null.
        val page = activity.findViewById<android.view.View>(R.id.imageView) as? SubsampleImageView
        // Only the latest dialog counts, and only while it is showing; one already dismissed is
        // ignored.
        val dialog = ShadowDialog.getLatestDialog()?.takeIf(Dialog::isShowing)
        println("screen: " + fragment?.javaClass?.simpleName +
            ", toolbar title: \"" + activity.findViewById<TextView>(R.id.toolbar_title)!!.text + "\"" +
            ", page number: " + page?.mPageNumberTextView?.text + ", pageCount: " + Document.pageCount() +
            ", dialog: " + dialog?.let { d ->
                // its title, or else its list items
                (d.findViewById<TextView>(R.id.title) ?: d.findViewById(androidx.appcompat.R.id.alertTitle))?.text?.takeIf { it.isNotBlank() }
                    ?: (d as? AlertDialog)?.listView?.adapter?.let { a -> (0 until a.count).map(a::getItem) }
            })
        val view = activity.window.decorView
        // The bitmap takes the decor view's laid-out size; a width or height of 0 makes
        // createBitmap throw IllegalArgumentException.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        view.draw(canvas)
        // a dialog is a window of its own over the dimmed screen: measured to its content and placed by its gravity
        dialog?.window?.let { w ->
            if (w.attributes.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) canvas.drawColor(Color.argb((w.attributes.dimAmount * 255).toInt(), 0, 0, 0))
            val d = w.decorView
            // AT_MOST with the screen size lets the dialog take its content's size, never more
            // than the screen.
            d.measure(MeasureSpec.makeMeasureSpec(view.width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(view.height, MeasureSpec.AT_MOST))
            d.layout(0, 0, d.measuredWidth, d.measuredHeight)
            // Gravity.apply places a box of the measured size within the screen by the window's
            // gravity and x/y offsets and writes it into at. E.g. a 600x400 dialog centred on a
            // 1080x1920 screen lands at (240, 760).
            val at = Rect().also { Gravity.apply(w.attributes.gravity, d.measuredWidth, d.measuredHeight, Rect(0, 0, view.width, view.height), w.attributes.x, w.attributes.y, it) }
            // The dialog was laid out at 0,0, so the canvas is moved for it to draw at its place.
            canvas.translate(at.left.toFloat(), at.top.toFloat())
            d.draw(canvas)
        }
        // PNG is lossless and ignores the quality value.
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved: $png (${view.width}x${view.height})")
    }
}
