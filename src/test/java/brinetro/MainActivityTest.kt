/*
 * Checks through Runtime.log that MainActivity registers and activates its managed type and
 * reaches RESUMED, and that the int constructor activates it with the Int32 signature.
 */
package brinetro

import androidx.lifecycle.Lifecycle
import mono.android.Runtime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The managed type name that every expected log entry contains.
 */
private const val TYPE = "Dalrerex_SDK_Example_.NET_MAUI.MainActivity, Dalrerex-SDK-Example-.NET-MAUI"

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun registersActivatesAndResumesThroughTheBaseOnCreate() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(Runtime.log.contains("register $TYPE: n_onCreate:(Landroid/os/Bundle;)V"))
        val activated = Runtime.log.indexOf("activate $TYPE () for $activity []")
        // The onCreate call must be the entry right after activation, so activation has to come
        // before the base onCreate.
        assertEquals("call $TYPE: onCreate [null]", Runtime.log[activated + 1])
        assertEquals(Lifecycle.State.RESUMED, activity.lifecycle.currentState)
    }

    @Test
    fun layoutConstructorActivatesWithTheInt32Signature() {
        val activity = MainActivity(7)
        // last() checks that the activation written by the constructor is the most recent entry.
        assertEquals("activate $TYPE (System.Int32, System.Private.CoreLib) for $activity [7]", Runtime.log.last())
    }
}
