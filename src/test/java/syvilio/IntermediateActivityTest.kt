/*
 * Starts IntermediateActivity, delivers a result for request 7 and saves its state. The test
 * checks that each call reaches Runtime's log with its arguments, and that the Activity base class
 * still writes its view hierarchy state.
 */
package syvilio

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import mono.android.Runtime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

private const val TYPE = "Dalrerex.SDK.MAUI.Android.IntermediateActivity, Dalrerex.SDK.MAUI.Android.UI"

@RunWith(RobolectricTestRunner::class)
class IntermediateActivityTest {
    @Test
    fun handsResultAndSavedStateToTheRuntimeAndTheBaseActivity() {
        val controller = Robolectric.buildActivity(IntermediateActivity::class.java).setup()
        val activity = controller.get()
        val pick = Intent("pick")
        activity.startActivityForResult(pick, 7)
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent("picked"))
        // RESULT_OK is logged as its value, -1.
        assertEquals("call $TYPE: onActivityResult [7, -1, Intent { act=picked }]", Runtime.log.last())
        val state = Bundle()
        controller.saveInstanceState(state)
        assertEquals("call $TYPE: onSaveInstanceState [Bundle[{}]]", Runtime.log.last())
        // The base class writes this key, so the save also reaches Activity.
        assertTrue(state.containsKey("android:viewHierarchyState"))
    }
}
