/*
 * Checks, under Robolectric with MainApplication as the application, that the running application
 * is the very object MonoPackageManager.context holds. It also checks that monodroidAddReference
 * and monodroidClearReferences grow and empty the private refList field, which is read by
 * reflection.
 */
package brinetro

import mono.MonoPackageManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(application = MainApplication::class)
class MainApplicationTest {
    @Test
    fun handsItsContextToTheRuntimeAndKeepsReferencesUntilCleared() {
        val app = RuntimeEnvironment.getApplication() as MainApplication
        assertSame(app, MonoPackageManager.context)
        // Clearing first makes the later equality checks independent of any references added while
        // the application started.
        app.monodroidClearReferences()
        app.monodroidAddReference("peer")
        assertEquals(listOf("peer"), ReflectionHelpers.getField<List<Any>>(app, "refList"))
        app.monodroidClearReferences()
        assertEquals(emptyList<Any>(), ReflectionHelpers.getField<List<Any>>(app, "refList"))
    }
}
