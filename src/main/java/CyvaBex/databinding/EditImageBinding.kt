/*
 * Holds the edit layout's root, its image view and the crop, filter, order, retake and rotate
 * buttons with their bottom toolbar as typed references.
 */
package CyvaBex.databinding

import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.button.MaterialButton
import de.dalrerex.sdk.ui.SubsampleImageView

class EditImageBinding(
    val root: ConstraintLayout,
    val cropButton: MaterialButton,
    val filterButton: MaterialButton,
    val imageView: SubsampleImageView,
    val orderPageButton: MaterialButton,
    val retakeButton: MaterialButton,
    val rotateButton: MaterialButton,
    val toolbarBottom: LinearLayout
)
