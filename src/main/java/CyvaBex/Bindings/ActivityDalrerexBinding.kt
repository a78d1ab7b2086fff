/*
 * Gives typed access to the activity's root layout, its toolbar and the toolbar's title view.
 */
package CyvaBex.Bindings

import android.widget.TextView
import com.google.android.material.appbar.MaterialToolbar
import de.dalrerex.sdk.ui.RootConstraintLayout

class ActivityDalrerexBinding(
    val root: RootConstraintLayout,
    val toolbar: MaterialToolbar,
    val toolbarTitle: TextView
)
