/*
 * Exercises the .NET MAUI example app under Robolectric with MainApplication as the application.
 * Once the SDK is initialised it builds MainActivity and IntermediateActivity and feeds
 * IntermediateActivity the result of a request it started itself. It then calls a
 * ColorPickerListener as a picker would, and prints Runtime.log and both activities' lifecycle
 * stages.
 */
package de.dalrerex.sdk.examples

import android.content.Intent
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import brinetro.MainActivity
import brinetro.MainApplication
import de.dalrerex.sdk.DalrerexSDK
import dradelor.ColorPickerListener
import mono.MonoPackageManager
import mono.android.Runtime
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import syvilio.IntermediateActivity

/**
 * .NET MAUI example: `./start MauiExample <colour int> <colour hex> <request code> <result code>`.
 * Starts the example app (MainApplication, MainActivity), delivers IntermediateActivity an activity result,
 * hands a ColorPickerListener the colour and its dismissal and prints what the runtime stand-in recorded.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = MainApplication::class)
class MauiExample {
    @Test
    fun run() {
        // Exactly four arguments are destructured: fewer throw IndexOutOfBoundsException and any
        // more are ignored.
        val (color, hex, request, result) = Start.args()
        val app = RuntimeEnvironment.getApplication()
        println("initSDK: " + DalrerexSDK.initSDK(app, "example-key") + " (" + DalrerexSDK.getLastError() + ")")
        println("application: " + app.javaClass.name + ", MonoPackageManager context: " + MonoPackageManager.context)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val intermediate = Robolectric.buildActivity(IntermediateActivity::class.java).setup().get()
        val pick = Intent("pick")
        intermediate.startActivityForResult(pick, request.toInt())
        // The result comes back for the very Intent that was started, with the result code from
        // the arguments and an Intent with action "picked" as data.
        shadowOf(intermediate).receiveResult(pick, result.toInt(), Intent("picked"))
        val listener = ColorPickerListener()
        // Long.decode accepts forms such as 0xFF00FF00 or #FF00FF00 that lie beyond the Int range.
        // toInt keeps the low 32 bits, so 0xFF00FF00 becomes -16711936.
        listener.onColorSelected(java.lang.Long.decode(color).toInt(), hex)
        listener.onDismiss()
        Runtime.log.forEach(::println)
        val monitor = ActivityLifecycleMonitorRegistry.getInstance()
        println("MainActivity: " + monitor.getLifecycleStageOf(main) + ", IntermediateActivity: " + monitor.getLifecycleStageOf(intermediate))
    }
}
