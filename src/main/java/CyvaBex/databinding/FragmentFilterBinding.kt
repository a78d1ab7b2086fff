/*
 * Holds the filter layout's root, its image view, the thumbnail list and the apply-to-all checkbox
 * with its surrounding layout as typed references.
 */
package CyvaBex.databinding

import android.widget.CheckBox
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import de.dalrerex.sdk.ui.SubsampleImageView

class FragmentFilterBinding(
    val root: ConstraintLayout,
    val checkboxFilterAll: CheckBox,
    val checkboxFilterAllLayout: FrameLayout,
    val imageView: SubsampleImageView,
    val thumbnailView: RecyclerView
)
