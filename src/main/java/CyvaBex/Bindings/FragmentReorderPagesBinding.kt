/*
 * Holds a root FrameLayout together with an AutofitRecyclerView, as typed references.
 */
package CyvaBex.Bindings

import android.widget.FrameLayout
import de.dalrerex.sdk.ui.AutofitRecyclerView

class FragmentReorderPagesBinding(
    val root: FrameLayout,
    val recyclerView: AutofitRecyclerView
)
