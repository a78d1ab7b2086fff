/*
 * Holds the scan layout's views as typed references: camera preview, capture, finish and torch
 * buttons, their layouts, a drawable view and a shutter view.
 */
package CyvaBex.databinding

import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.camera.view.PreviewView
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton

class ScanBinding(
    val root: RelativeLayout,
    val buttonsLayout: RelativeLayout,
    val cameraButton: FloatingActionButton,
    val drawableView: View,
    val finishButton: MaterialButton,
    val finishButtonLayout: FrameLayout,
    val previewView: PreviewView,
    val shutterView: View,
    val torchButton: MaterialButton
)
