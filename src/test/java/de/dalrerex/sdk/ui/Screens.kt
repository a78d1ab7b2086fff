/*
 * Holds what the scanner's UI tests do as a user. It writes JPEG sheets and starts
 * ActivityDalrerex with a configuration built in a lambda. It lets the paused main looper and the
 * background workers run, retries asserts until they hold, and sends taps, menu actions, back
 * presses and synthetic touch gestures. Each action ends in settle(), so the next check sees the
 * screen after it has reacted. start() runs firstGraphics() before the activity exists, so the
 * first native decode happens on the main thread.
 */
package de.dalrerex.sdk.ui

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import de.dalrerex.sdk.DalrerexSDK
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO

/** The user's side of the scanner screens: pictures, the scanner's start, waiting, taps, swipes and drags. */
object Screens {
    /** A light w x h sheet with a blue bar on a dark ground 40 px wide, as a JPEG file in [dir]. */
    fun image(dir: File, name: String, w: Int = 300, h: Int = 400): File {
        // Leaves 40 px of dark ground on every side of the sheet.
        val img = BufferedImage(w + 80, h + 80, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.color = Color.DARK_GRAY; g.fillRect(0, 0, w + 80, h + 80)
        g.color = Color.WHITE; g.fillRect(40, 40, w, h)
        // The bar sits 20 px in from the sheet's edges; for 300x400 it covers 260x80 at (60, 60).
        g.color = Color.BLUE; g.fillRect(60, 60, w - 40, h / 5)
        return File(dir, name).also { ImageIO.write(img, "jpg", it) }
    }

    /** Source IMAGE with three sheets, 300x400, 400x300 and 200x400, and the switches in [setup]. */
    fun startWithImages(setup: DocumentScannerConfiguration.() -> Unit = {}): ActivityDalrerex {
        val dir = RuntimeEnvironment.getApplication().filesDir
        val images = listOf(image(dir, "a.jpg"), image(dir, "b.jpg", 400, 300), image(dir, "c.jpg", 200, 400))
        // setup() runs after the source and images are set, so it can still change them.
        return start { source = Source.IMAGE; sourceImages = images; setup() }
            .also { a -> eventually { assertTrue((screen(a) as EditImageFragment).buttonsEnabled) } }
    }

    /** initSDK (refused), then the scanner as an app starts it, with the configuration made by [setup]. */
    fun start(setup: DocumentScannerConfiguration.() -> Unit): ActivityDalrerex {
        val app = RuntimeEnvironment.getApplication()
        // The result is not checked here, unlike in the tests that assert it.
        DalrerexSDK.initSDK(app, "test-key")
        firstGraphics()
        val intent = DocumentScanner.newScanIntent(app, DocumentScannerConfiguration().apply(setup))
        // Lets the first screen load before the activity is handed back.
        return Robolectric.buildActivity(ActivityDalrerex::class.java, intent).setup().get().also { settle() }
    }

    /** The native graphics' first decode and buffer copy (its JNI class references) on the main thread, before the screens' workers decode. */
    fun firstGraphics() {
        // A 4-byte buffer holds the single ARGB_8888 pixel.
        val first = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).apply { copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4)) }
        // Compresses the bitmap to PNG and decodes the bytes back, so both directions have run
        // once.
        java.io.ByteArrayOutputStream().also { first.compress(Bitmap.CompressFormat.PNG, 100, it) }
            .toByteArray().let { android.graphics.BitmapFactory.decodeByteArray(it, 0, it.size) }
    }

    /** Lets the main looper (and its clock) and the workers run until the screen is done. */
    fun settle(rounds: Int = 25) = repeat(rounds) {
        // Each round advances the looper 100 ms; the default 25 rounds make 2.5 s of looper time
        // and at least 0.5 s of real sleep.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(20)
    }

    /** Checks again, letting the screens work on, until [check] holds or 10 s have passed (workers are slow on a busy host). */
    fun eventually(check: () -> Unit) {
        val end = System.currentTimeMillis() + 10000
        while (true) {
            try {
                // Returns on the first pass that throws no AssertionError; other exceptions are
                // not retried.
                return check()
            } catch (e: AssertionError) {
                // After 10 s the last failure is rethrown with its own message.
                if (System.currentTimeMillis() > end) throw e
                // Half a second of looper time passes between tries.
                settle(5)
            }
        }
    }

    fun screen(a: Activity): Fragment? =
        (a as ActivityDalrerex).supportFragmentManager.findFragmentById(R.id.fragment_container_view)

    /** Taps the toolbar item (a disabled one does nothing). */
    fun menu(a: Activity, id: Int) {
        a.findViewById<Toolbar>(R.id.toolbar)!!.menu.performIdentifierAction(id, 0)
        settle()
    }

    /**
     * Goes through the dispatcher, so any callbacks the screens have registered handle the back
     * press.
     */
    fun back(a: Activity) {
        (a as ActivityDalrerex).onBackPressedDispatcher.onBackPressed()
        settle()
    }

    fun tap(v: View) {
        v.performClick()
        settle()
    }

    /** Draws the view as the screen shows it. */
    fun look(v: View): Bitmap =
        Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }

    /** A finger from (x, y) by (dx, dy) in [steps] moves; [hold] first waits for a long press. */
    fun drag(v: View, x: Float, y: Float, dx: Float, dy: Float, steps: Int = 8, hold: Boolean = false) {
        // One down time is shared by all events of the gesture.
        val t = SystemClock.uptimeMillis()
        fun send(action: Int, i: Int) {
            // Event i lies i / steps of the way along; with 8 steps the fourth move is halfway.
            v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, x + dx * i / steps, y + dy * i / steps, 0))
            // Each event adds 10 ms of looper time, so the views see a moving finger.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        }
        send(MotionEvent.ACTION_DOWN, 0)
        // Waits past the long-press timeout, so the long press fires before the first move.
        if (hold) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50L))
        for (i in 1..steps) send(MotionEvent.ACTION_MOVE, i)
        send(MotionEvent.ACTION_UP, steps)
        settle()
    }

    /** A horizontal swipe over the middle of the view; dx > 0 to the right. */
    fun swipe(v: View, dx: Float) = drag(v, v.width / 2f - dx / 2, v.height / 2f, dx, 0f, steps = 4)

    /** Long-presses the grid's item [pos] and drags it by (dx, dy). */
    fun dragItem(rv: RecyclerView, pos: Int, dx: Float, dy: Float) {
        val v = rv.findViewHolderForAdapterPosition(pos)!!.itemView
        // The item's bounds are relative to the RecyclerView, so the press starts at the item's
        // centre in the grid's own coordinates.
        drag(rv, v.left + v.width / 2f, v.top + v.height / 2f, dx, dy, hold = true)
    }
}
