/*
 * Checks that ColorPickerListener reports its calls to mono.android.Runtime's log. A new listener
 * registers its native method, activates a peer for TYPE and then logs each call with its
 * arguments, while an anonymous subclass logs its call without a second activation.
 */
package dradelor

import mono.android.Runtime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

private const val TYPE = "Dalrerex.ColorPickerListener, DalrerexColorPicker"

@RunWith(RobolectricTestRunner::class)
class ColorPickerListenerTest {
    @Test
    fun handsColourAndDismissalToTheRuntime() {
        val listener = ColorPickerListener()
        listener.onColorSelected(0x336699, "#336699")
        listener.onDismiss()
        assertTrue(Runtime.log.contains("register $TYPE: n_onColorSelected:(ILjava/lang/String;)V"))
        // The colour is logged as a decimal int.
        assertEquals(listOf("activate $TYPE () for $listener []", "call $TYPE: onColorSelected [3368601, #336699]",
            "call $TYPE: onDismiss []"), Runtime.log.takeLast(3))
    }

    @Test
    fun subclassActivatesNoSecondPeer() {
        val before = Runtime.log.size
        object : ColorPickerListener() {}.onDismiss()
        assertEquals(listOf("call $TYPE: onDismiss []"), Runtime.log.drop(before))
    }
}
