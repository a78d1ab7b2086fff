package de.dalrerex.sdk.examples

import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.MotionEvent
import android.widget.TextView
import de.dalrerex.sdk.DalrerexSDK
import de.dalrerex.sdk.Document
import de.dalrerex.sdk.Logger
import de.dalrerex.sdk.ui.ActivityDalrerex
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
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * Scanner example: `./start ScannerExample <IMAGE|CAMERA> [image files...] [name=value...] <output folder>`.
 * Opens the scanner as an app does (ActivityDalrerex from DocumentScanner.newScanIntent), lets it settle, prints
 * the screen shown and saves a PNG of the window (screen0.png). Switches name=value set the configuration (see
 * configure); each step=name then runs a user action (see steps), settles and shows the screen again.
 */
@RunWith(RobolectricTestRunner::class)
class ScannerExample {
    @Test
    fun run() {
        val args = Start.args()
        val out = File(args.last()).apply { mkdirs() }
        val app = RuntimeEnvironment.getApplication()
        println("initSDK: " + DalrerexSDK.initSDK(app, "example-key") + " (" + DalrerexSDK.getLastError() + ")")
        val options = args.dropLast(1).filter { '=' in it }.map { it.split('=', limit = 2) }
        val config = configure(args[0], args.drop(1).dropLast(1).filter { '=' !in it }, options.filter { it[0] != "step" })
        val activity = Robolectric.buildActivity(ActivityDalrerex::class.java,
            DocumentScanner.newScanIntent(app, config)).setup().get()
        settle(activity)
        show(activity, File(out, "screen0.png"))
        options.filter { it[0] == "step" }.forEachIndexed { i, (_, step) ->
            println("step: $step")
            steps.getValue(step)(activity)
            settle(activity)
            show(activity, File(out, "screen${i + 1}-$step.png"))
        }
        Logger.getTraceFile().takeIf { it.exists() }?.forEachLine { println("trace: $it") }
    }

    /** The configuration: source, source images and the switches. */
    private fun configure(source: String, images: List<String>, switches: List<List<String>>) =
        DocumentScannerConfiguration().apply {
            this.source = Source.valueOf(source)
            sourceImages = images.map(::File)
            switches.forEach { (name, value) ->
                when (name) {
                    "title" -> textConfig.textDocumentTitle = value
                    else -> error("unknown switch $name")
                }
            }
        }

    /** User actions on the screen shown. */
    private val steps = mapOf<String, (ActivityDalrerex) -> Unit>(
        // a swipe to the right over the page: the previous page
        "previous" to { activity ->
            activity.findViewById<SubsampleImageView>(R.id.imageView)!!.onFling(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50f, 200f, 0),
                MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 250f, 200f, 0), 2000f, 0f)
        },
    )

    /** Runs the main looper until the screen shown has done its work; the workers run on their own threads. */
    private fun settle(activity: ActivityDalrerex) {
        val end = System.currentTimeMillis() + 20000
        val looper = shadowOf(Looper.getMainLooper())
        while (System.currentTimeMillis() < end) {
            looper.idle()
            val busy = when (val f = activity.supportFragmentManager.findFragmentById(R.id.fragment_container_view)) {
                is EditImageFragment -> !f.buttonsEnabled || f.binding.imageView.mProgressIndicator.isShown
                else -> false
            }
            if (!busy && looper.isIdle) return
            Thread.sleep(10)
        }
        println("not settled after 20 s")
    }

    /** Prints the screen shown and saves a PNG of the window. */
    private fun show(activity: ActivityDalrerex, png: File) {
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_container_view)
        val page = activity.findViewById<android.view.View>(R.id.imageView) as? SubsampleImageView
        val dialog = ShadowDialog.getLatestDialog()?.takeIf(Dialog::isShowing)
        println("screen: " + fragment?.javaClass?.simpleName +
            ", toolbar title: \"" + activity.findViewById<TextView>(R.id.toolbar_title)!!.text + "\"" +
            ", page number: " + page?.mPageNumberTextView?.text + ", pageCount: " + Document.pageCount() +
            ", dialog: " + dialog?.findViewById<TextView>(R.id.title)?.text)
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved: $png (${view.width}x${view.height})")
    }
}
