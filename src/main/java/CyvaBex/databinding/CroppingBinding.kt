/*
 * Holds the cropping layout's root, the cropping image view and a circular progress indicator as
 * typed references.
 */
package CyvaBex.databinding

import android.widget.RelativeLayout
import com.google.android.material.progressindicator.CircularProgressIndicator
import de.dalrerex.sdk.ui.CroppingImageView

class CroppingBinding(
    val root: RelativeLayout,
    val cropImage: CroppingImageView,
    val progressBar: CircularProgressIndicator
)
