/*
 * Shows a full-screen portrait camera preview, looks for a document's edges in each analysis
 * frame, and takes a picture when the shutter button is pressed or when ImageManager's statuses
 * allow an automatic capture. onCreate makes the executor and overlay, onCreateView binds the
 * views, and onViewCreated either shows the onboarding dialog (the camera starts when it is
 * dismissed) or starts the camera directly. startCamera asks for permission if needed, then
 * bindCamera binds preview, analysis and capture use cases. Frames go analyzeImage, then
 * startScanAnalysisSync, then captureImage, then onCaptureDelayed. The capturing flag,
 * ImageManager statuses and the AF/AE/AWB states are shared across the analysis thread, camera
 * callbacks and the main thread.
 */
package de.dalrerex.sdk.ui

import CyvaBex.databinding.ScanBinding
import android.Manifest
import android.animation.LayoutTransition
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.util.Size
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.Surface
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.camera2.interop.Camera2CameraInfo
import androidx.camera.camera2.interop.Camera2Interop
import androidx.camera.core.AspectRatio
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.TorchState
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.preference.PreferenceManager
import androidx.viewbinding.ViewBindings
import com.google.android.material.badge.BadgeDrawable
import com.google.android.material.badge.BadgeUtils
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.ShapeAppearanceModel
import com.google.android.material.transition.MaterialSharedAxis
import com.google.common.util.concurrent.ListenableFuture
import de.dalrerex.sdk.Document
import de.dalrerex.sdk.DalrerexSDK
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.math.RoundingMode
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * The empty primary constructor lets the fragment manager recreate the fragment; isRescan comes
 * back through the saved state in onCreate rather than through a constructor argument.
 */
class ScanFragment() : Fragment() {

    /**
     * Set in onCreateView and set back to null in onDestroyView; every access uses !!, so each
     * caller depends on the view still existing.
     */
    internal var binding: ScanBinding? = null

    /**
     * Assigned in bindCamera; while it is still null, onCaptureDelayed treats a capture request as
     * a camera permission problem.
     */
    internal var imageCapture: ImageCapture? = null
    private var imageAnalysis: ImageAnalysis? = null
    /**
     * Result of bindToLifecycle; toggleTorch and handleManualFocus do nothing while it is null.
     */
    internal var camera: Camera? = null
    /**
     * Holds the last toast shown, so that a new hint or hideFocusToast can cancel it.
     */
    private var focusToast: Toast? = null
    /**
     * Attached to the finish button in onViewCreated; updatePageCount writes the page count into
     * it.
     */
    internal var pageBadge: BadgeDrawable? = null

    /**
     * Created in onCreate and shut down in onDestroy; it runs the frame analyzer and the focus
     * listener on one thread, so frames are analyzed one at a time.
     */
    internal lateinit var cameraExecutor: ExecutorService
    /**
     * Created in onCreate, drawn as the background of drawableView, and started or cleared by
     * startScanAnalysisSync.
     */
    internal var overlay: CameraPathDrawable? = null

    /**
     * Blocks a new analysis step or capture while set; startScanAnalysisSync sets it, and
     * resetCapturingDelayedPost clears it 200 ms later, while onResume and enableFinishButton
     * clear it at once.
     */
    internal var capturing: Boolean = false
    private var wasPaused: Boolean = false

    /**
     * Latest autofocus, exposure and white-balance states written by CaptureResultCallback and
     * polled by waitForFocusAndExposure; starting as INACTIVE means a capture before any result
     * arrives does not wait at all.
     */
    private var afState: Int = CaptureResult.CONTROL_AF_STATE_INACTIVE
    private var aeState: Int = CaptureResult.CONTROL_AE_STATE_INACTIVE
    private var awbState: Int = CaptureResult.CONTROL_AWB_STATE_INACTIVE
    /**
     * Saved and restored under rescanKey; while true, updatePageCount keeps the finish button
     * layout invisible.
     */
    internal var isRescan = false
    /**
     * Reset to false on every onResume.
     */
    internal var ready = false
    /**
     * Starts true; resumeScan clears it after autoFocusDelay, and enableFinishButton clears it at
     * once.
     */
    internal var scanPaused = true

    /**
     * Handler() binds to the looper of the thread that constructs the fragment; the capturing
     * reset and resumeScan run there.
     */
    internal val handler = Handler()

    /**
     * Coroutines launched here run on the main thread and are cancelled in onDestroy, which also
     * drops any pending capture or permission dialog.
     */
    internal val scope = MainScope()

    /**
     * Length of the shutter fade in milliseconds.
     */
    private val animDuration = 500L
    /**
     * Milliseconds before capturing is cleared again, which limits how often analysis results can
     * trigger a new step.
     */
    private val retryDelay = 200L
    /**
     * Delay after which resumeScan clears scanPaused.
     */
    private val autoFocusDelay = 2500L
    /**
     * Preference flag; once it is true, the onboarding dialog is skipped and the camera starts
     * directly.
     */
    private val onboardingShownKey = "EdgeDetectionExplanationShown"

    /**
     * Registered as a property initializer because registerForActivityResult has to be called
     * before the fragment is created; the result goes to onPermissionResult.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        onPermissionResult(granted)
    }

    private val rescanKey = "IS_RESCAN_KEY"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedState: Bundle?): View {
        // Fullscreen and portrait are forced while the view exists; onDestroyView clears both
        // again.
        requireActivity().window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        val view = inflater.inflate(R.layout.fragment_scan, container, false)

        // look up all required child views, remembering the id of the one that is missing
        var missingId = R.id.buttonsLayout
        val buttonsLayout = ViewBindings.findChildViewById<RelativeLayout>(view, missingId)
        if (buttonsLayout != null) {
            missingId = R.id.cameraButton
            val cameraButton = ViewBindings.findChildViewById<FloatingActionButton>(view, missingId)
            if (cameraButton != null) {
                missingId = R.id.canvasOverlay
                // canvasOverlay only has to exist in the layout; it is not passed to ScanBinding.
                if (ViewBindings.findChildViewById<SurfaceView>(view, missingId) != null) {
                    missingId = R.id.drawableView
                    val drawableView = ViewBindings.findChildViewById<View>(view, missingId)
                    if (drawableView != null) {
                        missingId = R.id.finishButton
                        val finishButton = ViewBindings.findChildViewById<MaterialButton>(view, missingId)
                        if (finishButton != null) {
                            missingId = R.id.finishButtonLayout
                            val finishButtonLayout = ViewBindings.findChildViewById<FrameLayout>(view, missingId)
                            if (finishButtonLayout != null) {
                                missingId = R.id.previewView
                                val previewView = ViewBindings.findChildViewById<PreviewView>(view, missingId)
                                if (previewView != null) {
                                    // The layout's root must be a RelativeLayout, or this cast
                                    // throws ClassCastException.
                                    val root = view as RelativeLayout
                                    missingId = R.id.shutterView
                                    val shutterView = ViewBindings.findChildViewById<View>(view, missingId)
                                    if (shutterView != null) {
                                        missingId = R.id.torchButton
                                        val torchButton = ViewBindings.findChildViewById<MaterialButton>(view, missingId)
                                        if (torchButton != null) {
                                            binding = ScanBinding(
                                                root,
                                                buttonsLayout,
                                                cameraButton,
                                                drawableView,
                                                finishButton,
                                                finishButtonLayout,
                                                previewView,
                                                shutterView,
                                                torchButton
                                            )
                                            return binding!!.root
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // missingId still holds the id of the first lookup that failed; for example, without
        // finishButton the message names finishButton and none of the later views are checked.
        val resourceName = view.resources.getResourceName(missingId)
        throw NullPointerException("Missing required view with ID: " + resourceName)
    }

    /**
     * reset all state vars
     */
    override fun onResume() {
        super.onResume()

        // wasPaused is set in onPause, so this only runs on a resume after a pause. scanPaused
        // then stays true until resumeScan clears it autoFocusDelay (2500 ms) later.
        if (wasPaused) {
            scanPaused = true
            // Runs only after a pause, so the first resume leaves scanPaused to the resumeScan
            // that bindCamera schedules.
            scheduleResumeScan()
        }

        ready = false
        // Puts the capture status back to UNGUELTIG so that a capture interrupted by the pause
        // does not carry over.
        ImageManager.captureStatus = ImageManager.CaptureStatus.UNGUELTIG

        // Each optimizer rectangle is reset and its first point replaced with a fresh
        // ImageDetectionPoint, then count goes back to 0; a failure here is only logged so that
        // the rest of onResume still runs.
        val optimizer = ImageManager.cutRauteOptimizer
        try {
            val length = optimizer.rectangles.size
            for (i in 0 until length) {
                optimizer.rectangles[i].reset()
                optimizer.rectangles[i].points[0] = ImageDetectionPoint()
            }
            optimizer.count = 0
        } catch (e: Exception) {
            Logger.error("CutRauteOptimizer clear failed Exception: $e")
        }

        ImageManager.currentRectangle.clear()
        // Clears the guard so that the first frame after resuming can start an analysis step.
        capturing = false

        // Posting defers the badge and finish button update until the root view has processed its
        // pending layout on the UI thread.
        binding!!.root.post {
            updatePageCount()
        }
    }

    override fun onViewCreated(view: View, savedState: Bundle?) {
        super.onViewCreated(view, savedState)

        val config = ActivityDalrerex.getConfiguration()
        val context = requireContext()

        // The overlay drawable is shown as this view's background, so corner drawing appears above
        // the preview.
        binding!!.drawableView.background = overlay

        val prefs = PreferenceManager.getDefaultSharedPreferences(DalrerexSDK.context)
        val shown = prefs.getBoolean(onboardingShownKey, false)
        // The flag is saved before the dialog is shown, so the onboarding appears once even if the
        // user leaves without dismissing it.
        if (!shown) {
            // first call: save flag and display info
            prefs.edit { putBoolean(onboardingShownKey, true) }
            showOnboardingDialog()
        } else {
            // subsequent call: start the camera directly
            binding!!.previewView.post {
                startCamera()
            }
        }

        pageBadge = BadgeDrawable.create(requireContext())

        BadgeUtils.attachBadgeDrawable(
            pageBadge!!,
            binding!!.finishButton,
            binding!!.finishButtonLayout
        )

        binding!!.cameraButton.setOnClickListener { onCaptureClicked(it) }
        binding!!.torchButton.setOnClickListener { toggleTorch(it) }
        binding!!.finishButton.setOnClickListener { onFinishClicked(it) }
        // handleManualFocus always returns true, so the preview consumes every touch event.
        binding!!.previewView.setOnTouchListener { _, event -> handleManualFocus(event) }
        // The preview is scaled to fit and aligned to the top, which leaves the remaining height
        // at the bottom for updateButtonsLayoutHeight.
        binding!!.previewView.scaleType = PreviewView.ScaleType.FIT_START

        var doHide = false

        // use empty text to remove buttons from view
        if (!config.allowCaptureModeSetting && config.textConfig.textDocumentTitle.isNullOrBlank() && config.textConfig.textTitleScanPage.isNullOrBlank()) {
            doHide = true
        }

        if (doHide) {
            val supportActionBar =
                (requireActivity() as AppCompatActivity).supportActionBar!!
            supportActionBar.hide()
        } else {
            val activityDalrerex = requireActivity() as ActivityDalrerex

            activityDalrerex.setDefaultTitle(config.textConfig.textTitleScanPage ?: "")

            // The provider is tied to the view lifecycle, so the menu is shown from STARTED on and
            // removed when the view is destroyed.
            requireActivity().addMenuProvider(
                ScanMenuProvider(this),
                viewLifecycleOwner,
                Lifecycle.State.STARTED
            )
        }

        // setup texts/icons according to provided values
        try {
            // torch button
            var buttonText = config.buttonConfig.buttonScanTorch.title
            binding!!.torchButton.text = buttonText
            // Without a title the icon padding is set to 0, so the icon is not pushed aside by
            // space reserved for text.
            if (binding!!.torchButton.text.isNullOrBlank()) {
                binding!!.torchButton.iconPadding = 0
            }
            val torchIcon = config.buttonConfig.buttonScanTorch.icon
            if (null != torchIcon) {
                binding!!.torchButton.setIconResource(torchIcon)
            } else {
                // A missing torch icon removes the icon, while a missing finish or capture icon
                // keeps the one from the layout.
                binding!!.torchButton.setIcon(null)
            }

            // finish button
            buttonText = config.buttonConfig.buttonScanFinish.title
            binding!!.finishButton.text = buttonText
            val finishIcon = config.buttonConfig.buttonScanFinish.icon
            if (null != finishIcon) {
                binding!!.finishButton.setIconResource(finishIcon)
            }

            // capture image button
            val captureIcon = config.buttonConfig.buttonScanCapture.icon
            if (null != captureIcon) {
                binding!!.cameraButton.setImageResource(captureIcon)
            }

        } catch (e: Exception) {
            Logger.error("FragmentScan loadButtonConfigsOnDemand Exception: $e")
        }

        // The text size is applied to the torch and finish buttons only; the capture button shows
        // an icon.
        val textButtons = config.textConfig.textSizeScanButtons
        if (null != textButtons) {
            binding!!.torchButton.textSize = textButtons
            binding!!.finishButton.textSize = textButtons
        }

        // setup theme/color
        // ---------------------------------------------------
        // capture image button
        config.colorConfig.colorSecondary?.let {
            val dalrerexColor =
                if (context.isDarkMode()) it.dark else it.light
            binding!!.cameraButton.backgroundTintList = ColorStateList.valueOf(
                Color.parseColor(dalrerexColor)
            )
        }

        config.colorConfig.colorScanButtonsLayoutBackground?.let {
            val dalrerexColor =
                if (context.isDarkMode()) it.dark else it.light
            binding!!.buttonsLayout.backgroundTintList = ColorStateList.valueOf(
                Color.parseColor(dalrerexColor)
            )
        }

        config.colorConfig.colorOnSecondary?.let {
            val dalrerexColor =
                if (context.isDarkMode()) it.dark else it.light
            binding!!.cameraButton.imageTintList = ColorStateList.valueOf(
                Color.parseColor(dalrerexColor)
            )
        }

        // The same resolved color is used for the finish button's stroke, its text and its icon
        // tint.
        config.colorConfig.colorScanButtonsForeground?.let {
            binding!!.finishButton.strokeColor =
                ColorStateList.valueOf(
                    context.getDalrerexColor(it)
                )
            binding!!.finishButton.setTextColor(context.getDalrerexColor(it))
            binding!!.finishButton.setIconTint(ColorStateList.valueOf(context.getDalrerexColor(it)))
        }

        config.colorConfig.colorScanPolygon?.let {
            val dalrerexColor =
                if (context.isDarkMode()) it.dark else it.light
            // Sets the stroke color for the polygon that the overlay draws around a detected
            // document.
            overlay!!.strokeColor = Color.parseColor(dalrerexColor)
        }
    }

    fun resetCapturingDelayedPost() {
        // Runs on the handler's looper, so until then startScanAnalysisSync returns early on every
        // frame.
        handler.postDelayed({ capturing = false }, retryDelay)
    }

    private fun Context.isDarkMode(): Boolean {
        // Only UI_MODE_NIGHT_YES counts as dark; an undefined night mode is treated as light.
        return (resources.configuration.uiMode and
                Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
    }

    /**
     * resolve a color attribute of the configured theme
     */
    private fun Context.themeColor(attr: Int): Int {
        val value = TypedValue()
        ContextThemeWrapper(DalrerexSDK.context, ActivityDalrerex.getConfiguration().theme)
            .theme.resolveAttribute(attr, value, true)
        val resourceId = value.resourceId
        // When the attribute holds a color directly, resourceId is 0 and data is the ARGB value;
        // otherwise the referenced color resource is loaded through this context.
        return if (resourceId == 0) value.data else ContextCompat.getColor(this, resourceId)
    }

    fun scheduleResumeScan() {
        // Posts are never removed, so each call leads to its own later resumeScan, for example one
        // from onResume and one from bindCamera.
        handler.postDelayed({ resumeScan() }, autoFocusDelay)
    }

    private fun showOnboardingDialog() {
        try {
            val config = ActivityDalrerex.getConfiguration()
            val builder = MaterialAlertDialogBuilder(requireActivity(), R.style.AlertDialogTheme)
            val dialogView = this.layoutInflater.inflate(R.layout.edge_detection_dialog, null)
            // The dialog layout has to contain imageView, title and message, or the !! lookups
            // throw and the outer catch logs the failure.
            val imageView = dialogView.findViewById<ImageView>(R.id.imageView)!!

            // A bad image resource is caught on its own so that the texts and the button are still
            // set up.
            try {
                imageView.setImageResource(config.onboardingImageSource)
            } catch (e: Exception) {
                Logger.error("FragmentScan showEdgeDetectionExplanation() invalid onboardingImageSource provided")
            }

            // setup onboardingText
            val textConfig = config.textConfig
            val title = dialogView.findViewById<TextView>(R.id.title)!!
            textConfig.textSizeOnboardingTitle?.let {
                title.textSize = it
            }
            title.text = textConfig.textOnboardingTitle
            // Title and message are hidden when blank, so an empty text leaves no empty gap in the
            // dialog.
            title.visibility =
                if (title.text.isNullOrBlank()) {
                    View.GONE
                } else {
                    View.VISIBLE
                }
            val message = dialogView.findViewById<TextView>(R.id.message)!!
            textConfig.textSizeOnboardingMessage?.let {
                message.textSize = it
            }
            message.text = textConfig.textOnboardingMessage
            message.visibility =
                if (message.text.isNullOrBlank()) {
                    View.GONE
                } else {
                    View.VISIBLE
                }

            builder.setView(dialogView)
            builder.setPositiveButton(
                textConfig.textOnboardingCloseButton
            ) { _: DialogInterface?, _: Int -> }
            val alertDialog = builder.create()
            alertDialog.setOnDismissListener { // start camera on dismiss
                startCameraOnDismiss()
            }
            alertDialog.show()

            // The positive button is looked up after show() because the dialog's buttons are
            // available only once it has been shown.
            config.colorConfig.colorPrimary?.let {
                val positiveButton =
                    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                val color = requireContext().getDalrerexColor(it)
                positiveButton.setTextColor(color)
            }
        } catch (e: Exception) {
            Logger.error("FragmentScan showEdgeDetectionExplanation() Exception: $e")
        }
    }

    fun showFocusToast() {
        // A blank focus hint turns the toast off entirely.
        if (ActivityDalrerex.getConfiguration().textConfig.textFocusHint.isNullOrBlank()) {
            return
        }

        val activity = activity ?: return
        // This can be called from any thread; runOnUiThread runs the block directly when already
        // on the UI thread, and nothing happens when the fragment has no activity.
        activity.runOnUiThread { showFocusToastOnUi() }
    }

    private fun showFocusToastOnUi() {
        try {
            // Cancelling first keeps only one hint on screen when the hint is shown again.
            focusToast?.cancel()

            focusToast = Toast(requireActivity())
            focusToast!!.duration = Toast.LENGTH_LONG
            focusToast!!.setGravity(Gravity.CENTER, 0, 0)

            val view = layoutInflater.inflate(R.layout.simple_text_toast, null) as TextView
            view.text = ActivityDalrerex.getConfiguration().textConfig.textFocusHint

            // All four corners get a radius of 32 dp converted to pixels by Helper.dpToPx, on a
            // fixed dark fill.
            val shapeAppearanceModel: ShapeAppearanceModel =
                ShapeAppearanceModel().toBuilder().setAllCorners(
                    0,
                    Helper.dpToPx(32).toFloat()
                ).build()
            val shapeDrawable =
                MaterialShapeDrawable(shapeAppearanceModel)
            shapeDrawable.fillColor = ColorStateList.valueOf(Color.rgb(18, 18, 18))

            ViewCompat.setBackground(view, shapeDrawable)

            focusToast!!.view = view
            focusToast!!.show()
        } catch (e: Exception) {
            Logger.error("FragmentScan showFocusToast Exception: $e")
        }
    }

    fun hideFocusToast() {
        // Runs on the UI thread because onCaptureDelayed may call it right before the shutter
        // animation.
        activity?.runOnUiThread {
            try {
                focusToast?.cancel()
            } catch (e: Exception) {
                Logger.error("FragmentScan hideFocusToast Exception: $e")
            }
        }
    }

    /**
     * Attached to the preview through Camera2Interop; once the capture session becomes active, the
     * buttons layout is resized.
     */
    private inner class CaptureSessionStateCallback : CameraCaptureSession.StateCallback() {

        override fun onConfigured(session: CameraCaptureSession) {
        }

        override fun onActive(session: CameraCaptureSession) {
            super.onActive(session)

            // updateButtonsLayout posts to the root view, so the resize itself runs on the UI
            // thread.
            updateButtonsLayout()
        }

        override fun onConfigureFailed(session: CameraCaptureSession) {
        }
    }

    /**
     * Receives every completed preview capture and copies its AF, AE and AWB states into the
     * fields read by waitForFocusAndExposure.
     */
    private inner class CaptureResultCallback : CameraCaptureSession.CaptureCallback() {

        override fun onCaptureCompleted(
            session: CameraCaptureSession,
            request: CaptureRequest,
            result: TotalCaptureResult
        ) {
            super.onCaptureCompleted(session, request, result)

            try {
                // A missing key makes !! throw, and the exception is swallowed; for example,
                // without an AE state, afState is updated while aeState and awbState keep their
                // earlier values.
                afState = result.get(CaptureResult.CONTROL_AF_STATE)!!
                aeState = result.get(CaptureResult.CONTROL_AE_STATE)!!
                awbState = result.get(CaptureResult.CONTROL_AWB_STATE)!!
            } catch (_: Exception) {
            }
        }
    }

    /**
     * start the camera or ask for the camera permission
     */
    private fun startCamera() {
        if (ContextCompat.checkSelfPermission(
                DalrerexSDK.context,
                Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // The answer arrives in onPermissionResult, which calls startCamera again when
            // permission is granted.
            permissionLauncher.launch(Manifest.permission.CAMERA)
        } else {
            val cameraProviderFuture = ProcessCameraProvider.getInstance(requireActivity())
            // The listener runs on the main executor, so bindCamera runs on the UI thread, where
            // CameraX binding has to happen.
            cameraProviderFuture.addListener(
                { bindCamera(cameraProviderFuture) },
                ContextCompat.getMainExecutor(requireActivity())
            )
        }
    }

    /**
     * connect the camera to the preview view's surface
     */
    private fun bindCamera(cameraProviderFuture: ListenableFuture<ProcessCameraProvider>) {
        try {
            // get() does not block here because the listener only fires after the future
            // completes; a failure is rethrown as ExecutionException.
            val cameraProvider = cameraProviderFuture.get()

            // image analysis
            // ----------------

            // Landscape  Portrait
            // 640x480    480x640
            val rotation = binding!!.previewView.display.rotation
            val isLandscape = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270

            // For example, a portrait display at ROTATION_0 requests 480x640 frames.
            val resolutionAnalysis =
                if (isLandscape) Size(640, 480) else Size(480, 640)

            // KEEP_ONLY_LATEST drops frames while the analyzer is busy, and RGBA_8888 puts all
            // pixels in plane 0, which analyzeImage passes on.
            imageAnalysis =
                ImageAnalysis.Builder()
                    .setTargetResolution(resolutionAnalysis)
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888)
                    .build()
                    .also {
                        it.setAnalyzer(cameraExecutor) { image: ImageProxy ->
                            analyzeImage(
                                image
                            )
                        }
                    }

            // image preview
            // ----------------
            // Landscape  Portrait
            // 1440x1080  1080x1440
            val resolutionPreview = if (isLandscape) Size(1440, 1080) else Size(1080, 1440)

            val previewBuilder =
                Preview.Builder()
                    .setTargetAspectRatio(AspectRatio.RATIO_4_3)
                    .setMaxResolution(resolutionPreview)

            // The extender has to wrap the builder before build() so that both camera callbacks
            // become part of the preview.
            val extender = Camera2Interop.Extender(previewBuilder)
            extender.setSessionStateCallback(CaptureSessionStateCallback())
            extender.setSessionCaptureCallback(CaptureResultCallback())
            val preview = previewBuilder.build()
            preview.setSurfaceProvider(binding!!.previewView.surfaceProvider)

            // select back camera
            val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA

            // cameraInfo[0] throws when no back camera is available; the general catch below logs
            // this and shows the error toast.
            val cameraInfo = cameraSelector.filter(cameraProvider.availableCameraInfos)

            val characteristics = Camera2CameraInfo.extractCameraCharacteristics(cameraInfo[0])

            // Divides the sensor orientation by 90, so a sensor mounted at 90 degrees gives 1, the
            // value of Surface.ROTATION_90, which becomes the capture's target rotation.
            val systemRotation =
                characteristics.get(
                    CameraCharacteristics.SENSOR_ORIENTATION
                )!! / 90

            val map =
                characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)!!
            val imageCaptureSizes = map.getOutputSizes(ImageFormat.JPEG)

            // pickCaptureSize returns Size(0, 0) when no size is near 4:3, which is below 3000 and
            // so also leads to the high-resolution list.
            var supportCandidate = pickCaptureSize(imageCaptureSizes)

            // if the normal list has no size with at least 3000 px, pick from the high resolution sizes
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && supportCandidate.width.coerceAtLeast(supportCandidate.height) < 3000) {
                val highResolutionList = map.getHighResolutionOutputSizes(ImageFormat.JPEG)
                // Keeps the first choice when the device offers no high-resolution JPEG sizes.
                if (highResolutionList.isNotEmpty()) {
                    supportCandidate = pickCaptureSize(highResolutionList)
                }
            }

            // The chosen size is only preferred; CameraX falls back to the closest higher size,
            // then the closest lower one, when it is not available.
            val resolutionSelectorImageCapture = ResolutionSelector.Builder()
                .setAllowedResolutionMode(ResolutionSelector.PREFER_HIGHER_RESOLUTION_OVER_CAPTURE_RATE)
                .setResolutionStrategy(
                    ResolutionStrategy(
                        supportCandidate,
                        ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER
                    )
                )
                .build()

            imageCapture = ImageCapture.Builder()
                .setResolutionSelector(resolutionSelectorImageCapture)
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
                .setTargetRotation(systemRotation)
                .build()

            // unbind all and bind to lifecycle of fragment
            cameraProvider.unbindAll()
            // The use cases follow the fragment's own lifecycle, so the camera stops with the
            // fragment and is released when it is destroyed.
            camera = cameraProvider.bindToLifecycle(
                this, cameraSelector, preview, imageAnalysis, imageCapture
            )

            // additionally, get the sizes the camera is currently using
            // these can differ from what has been requested
            val analysisSize =
                if (imageAnalysis!!.attachedSurfaceResolution!!.width > imageAnalysis!!.attachedSurfaceResolution!!.height) Size(
                    416,
                    312
                ) // landscape mode, switch analysis size
                else Size(312, 416) // portrait, unchanged

            val previewSize =
                Size(preview.attachedSurfaceResolution!!.width, preview.attachedSurfaceResolution!!.height)

            // Size of the preview view in pixels, passed so that ImageManager can relate analysis,
            // preview and screen sizes.
            val screenSize = Size(binding!!.previewView.width, binding!!.previewView.height)

            ImageManager.setScreenSizes(analysisSize, previewSize, screenSize)

            // After binding, scanPaused is cleared 2500 ms later.
            scheduleResumeScan()
        } catch (e: ExecutionException) {
            val message = getString(R.string.error_loading_page)
            val logMessage = "FragmentScan startCamera() ExecutionException: " + e.message
            // Every catch branch logs the error and shows the same toast from a new main-thread
            // coroutine; the camera then stays unbound.
            MainScope().launch {
                Logger.error(logMessage)
                Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show()
            }
        } catch (e: InterruptedException) {
            val message = getString(R.string.error_loading_page)
            val logMessage = "FragmentScan startCamera() InterruptedException: " + e.message
            MainScope().launch {
                Logger.error(logMessage)
                Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show()
            }
        } catch (e: Exception) {
            val message = getString(R.string.error_loading_page)
            val logMessage = "FragmentScan startCamera() Exception: " + e.message
            MainScope().launch {
                Logger.error(logMessage)
                Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show()
            }
        }
    }

    fun updateButtonsLayout() {
        try {
            // Posting moves the work to the UI thread, since the session callback calling this
            // does not guarantee it.
            binding!!.root.post {
                updateButtonsLayoutHeight()
            }
        } catch (e: Exception) {
            Logger.error("FragmentScan updateButtonsLayoutHeight() Exception: $e")
        }
    }

    /**
     * resize the buttons layout to fill the space below the 4:3 preview
     */
    private fun updateButtonsLayoutHeight() {
        try {
            // For example, with a 1080 px wide preview and a 2200 px tall root, targetHeight is
            // 1440 and newHeight is 760.
            val targetHeight = (binding!!.previewView.width.toDouble() * 4 / 3).toInt()
            val newHeight = binding!!.root.height - targetHeight

            // The height only changes when the remaining space exceeds 56 dp in pixels;
            // otherwise the layout keeps its current height.
            if (newHeight > Helper.dpToPx(56)) {
                // Enabling CHANGING animates the height change; without a LayoutTransition on the
                // layout this call throws, and the catch skips the resize.
                binding!!.buttonsLayout.layoutTransition.enableTransitionType(LayoutTransition.CHANGING)
                binding!!.buttonsLayout.layoutParams.height = newHeight
                binding!!.buttonsLayout.requestLayout()
            }
        } catch (e: Exception) {
            Logger.error("FragmentScan updateButtonsLayoutHeight() inner post Exception: $e")
        }
    }

    /**
     * switch torch state and update ui accordingly
     */
    private fun toggleTorch(view: View) {
        camera?.let { camera ->
            val cameraInfo = camera.cameraInfo
            if (cameraInfo.hasFlashUnit()) {
                // torchOn is true only when the torch is reported OFF; with no state yet the value
                // is null, so torchOn is false and the torch is switched off.
                val torchOn = cameraInfo.torchState.value == TorchState.OFF
                camera.cameraControl.enableTorch(torchOn)

                // The tint follows the requested state right away, without waiting for enableTorch
                // to finish.
                updateTorchTint(torchOn)
            } else {
                Toast.makeText(
                    requireActivity(),
                    getString(R.string.no_flash_available),
                    Toast.LENGTH_SHORT
                )
                    .show()
            }
        }
    }

    /**
     * update lighting button selected state with changed
     * icon tinting
     */
    private fun updateTorchTint(torchOn: Boolean) {
        binding!!.torchButton.isSelected = torchOn

        val context = requireContext()
        val config = ActivityDalrerex.getConfiguration()

        // The selected state comes first because the first matching state wins; each color falls
        // back to the theme attribute when it is not configured.
        val colorStateList = ColorStateList(
            arrayOf(
                intArrayOf(android.R.attr.state_selected),
                intArrayOf(-android.R.attr.state_selected)
            ), intArrayOf(
                config.colorConfig.colorSecondary?.let { context.getDalrerexColor(it) } // selected
                    ?: context.themeColor(R.attr.dalrerex_colorSecondary),
                config.colorConfig.colorScanButtonsForeground?.let {
                    context.getDalrerexColor(it)
                } // not selected
                    ?: context.themeColor(R.attr.dalrerex_colorScanButtonsForeground)
            )
        )

        binding!!.torchButton.setTextColor(colorStateList)
        binding!!.torchButton.iconTint = colorStateList
    }

    /**
     * event stub
     */
    private fun onCaptureClicked(view: View) {
        // A manual capture waits for focus and exposure first, unlike an automatic one.
        captureImage(true)
    }

    /**
     * event stub
     */
    private fun onFinishClicked(view: View) {
        // Runs enableFinishButton as a coroutine on the main thread scope.
        scope.async { enableFinishButton() }
    }

    internal fun enableFinishButton() {
        try {
            scanPaused = false
            capturing = false
            ImageManager.captureStatus = ImageManager.CaptureStatus.UNGUELTIG
            // finishScan runs in a separate MainScope, so cancelling scope in onDestroy does not
            // cancel it.
            MainScope().launch { finishScan() }
        } catch (e: Exception) {
            Logger.error("FragmentScan enableFinishButton Exception: $e")
        }
    }

    /**
     * Sets scanPaused to false. It runs from scheduleResumeScan after autoFocusDelay.
     */
    private fun resumeScan() {
        this.scanPaused = false
    }

    private fun startCameraOnDismiss() {
        // Posting lets the dialog close and previewView settle before the camera starts.
        binding!!.previewView.post { startCamera() }
    }

    /**
     * handle the result of the camera permission request
     */
    private fun onPermissionResult(isGranted: Boolean) {
        if (isGranted) {
            binding!!.previewView.post { startCamera() }
        } else {
            // A denied permission leads to the error dialog and ends the activity with
            // RESULT_CANCELED.
            scope.launch { checkCameraPermission() }
        }
    }

    /**
     * Synchronized on the fragment, so two analysis steps cannot pass the guards at the same time;
     * it is called on the analyzer thread.
     */
    @Synchronized
    fun startScanAnalysisSync() {
        try {
            if (capturing) return
            if (ImageManager.captureStatus >= ImageManager.CaptureStatus.TAKE_PICTURE) return

            // Every path after this hands off to captureImage, schedules the delayed reset, or
            // clears the flag in the catch, so the guard is released in each case.
            capturing = true

            // overlay is a drawable, so it is started or cleared on the UI thread rather than on the
            // analysis thread: it shows the detected corners, and nothing when detection failed.
            val detected = ImageManager.clipingCalcStatus == ImageManager.ClipingCalcStatus.READY
            requireActivity().runOnUiThread {
                if (detected) overlay!!.startAnimating() else overlay!!.clear()
            }

            // Runs on every step that passes the guards, before the capture check reads the
            // statuses.
            ImageManager.addCutRaute()

            // All three must hold: clipping at least READY, capture status AUSLOESEN and rectangle
            // status PASST; an automatic capture skips the focus wait and keeps capturing set
            // until onCaptureDelayed schedules its reset.
            if (ImageManager.clipingCalcStatus >= ImageManager.ClipingCalcStatus.READY
                && ImageManager.captureStatus == ImageManager.CaptureStatus.AUSLOESEN
                && ImageManager.rectangleStatus == ImageManager.RectangleStatus.PASST
            ) {
                captureImage(false)
                return
            }

            // Without a capture, the status becomes RUNNING and frames arriving in the next 200 ms
            // return early.
            ImageManager.clipingCalcStatus = ImageManager.ClipingCalcStatus.RUNNING
            resetCapturingDelayedPost()
        } catch (e: Exception) {
            // Cleared at once here so that an exception does not block analysis.
            capturing = false
        }
    }

    /**
     * analyze the current camera frame for the edges of a document
     */
    fun analyzeImage(image: ImageProxy) {
        try {
            // Closing the frame is required, because the analyzer receives no new frame until the
            // current one is closed.
            if (ImageManager.captureStatus >= ImageManager.CaptureStatus.TAKE_PICTURE) {
                image.close()
                return
            }

            val byteBuffer = image.planes[0].buffer

            // READY when loadAndCalcClipping accepts the frame, ABORT otherwise;
            // startScanAnalysisSync then reads this status for the overlay and the capture check.
            ImageManager.clipingCalcStatus = if (ImageManager.loadAndCalcClipping(
                    byteBuffer,
                    image.width,
                    image.height
                )
            ) {
                ImageManager.ClipingCalcStatus.READY
            } else {
                ImageManager.ClipingCalcStatus.ABORT
            }

            startScanAnalysisSync()
            image.close()
        } catch (e: Exception) {
            Logger.error("FragmentScan analyzeImage Exception: $e")
        }
    }

    /**
     * focus and meter at the touched point of the preview
     */
    fun handleManualFocus(event: MotionEvent): Boolean {
        try {
            // Only ACTION_UP goes on; ACTION_DOWN and moves are consumed without focusing, so one
            // tap focuses once.
            when (event.action) {
                MotionEvent.ACTION_UP -> {
                }
                else -> return true
            }

            if (null == camera) {
                return true
            }

            // Taps are ignored once a capture has started.
            if (ImageManager.captureStatus >= ImageManager.CaptureStatus.TAKE_PICTURE) {
                return true
            }

            val factory =
                binding!!.previewView.meteringPointFactory
            val point =
                factory.createPoint(event.x, event.y)

            // Focus and metering return to automatic control 3 seconds after the tap.
            val action =
                FocusMeteringAction.Builder(point)
                    .setAutoCancelDuration(3, TimeUnit.SECONDS)
                    .build()
            val future =
                camera!!.cameraControl.startFocusAndMetering(action)
            // The listener runs on cameraExecutor, the same thread as analysis, so it is queued
            // behind pending frames.
            future.addListener({ onFocusComplete() }, cameraExecutor)
        } catch (e: Exception) {
            Logger.error("FragmentScan manualFocus Exception: $e")
        }

        return true // Event was handled
    }

    private fun onFocusComplete() {
    }

    /**
     * take a picture in the fragment's scope
     */
    @Synchronized
    fun captureImage(withDelay: Boolean) {
        scope.launch { onCaptureDelayed(withDelay) }
    }

    private suspend fun onCaptureDelayed(withDelay: Boolean) {
        // Without a bound capture use case, the permission dialog is shown and the activity
        // finishes.
        if (null == imageCapture) {
            Logger.error("FragmentScan onCaptureDelayed() Error: imageCapture is null")
            checkCameraPermission()
            return
        }

        try {
            if (withDelay) {
                waitForFocusAndExposure()
            }

            hideFocusToast()
            showShutter()

            // captureCoroutine gets this fragment and withDelay; capturing is reset 200 ms after
            // it returns.
            captureCoroutine(this, withDelay)
            resetCapturingDelayedPost()
        } catch (e: Exception) {
            Logger.error("FragmentScan captureImage Exception: $e")
        }
    }

    /**
     * wrapper for updating the page count + badge
     */
    fun updatePageCount() {
        // Only the torch button's look is reset to off; the torch itself is not switched.
        updateTorchTint(false)
        // For example, 0 pages, or any count while isRescan is true, leaves the finish button
        // layout invisible.
        pageBadge!!.number = Document.pageCount()
        binding!!.finishButtonLayout.visibility =
            if (pageBadge!!.number <= 0 || isRescan) View.INVISIBLE else View.VISIBLE
    }

    internal fun showShutter() {
        try {
            binding!!.shutterView.visibility = View.VISIBLE
            // Fades the shutter view from visible to transparent over 500 ms.
            binding!!.shutterView.animate()
                .alpha(0f)
                .setDuration(animDuration)
                .withEndAction { hideShutterAfterAnimation() }
        } catch (e: Exception) {
            Logger.error("FragmentScan shutter() Exception: $e")
        }
    }

    private fun hideShutterAfterAnimation() {
        try {
            binding!!.shutterView.visibility = View.INVISIBLE
            // Alpha goes back to 1 so the next shutter starts fully opaque.
            binding!!.shutterView.alpha = 1f
        } catch (e: Exception) {
            Logger.error("FragmentScan shutter() endAction Exception: $e")
        }
    }

    private suspend fun checkCameraPermission() {
        val context = requireContext()
        val message = getString(R.string.error_cameraPermission)
        // Suspends until awaitErrorDialog returns; only a true result opens the app's details page
        // in system settings.
        if (GlobalScope.async { awaitErrorDialog(context, message, "") }.await()) {
            val intent = Intent()
            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            val uri = Uri.fromParts("package", DalrerexSDK.context.packageName, null)
            intent.data = uri
            requireContext().startActivity(intent)
        }
        (requireActivity() as ActivityDalrerex).setResult(Activity.RESULT_CANCELED)
        (requireActivity() as ActivityDalrerex).finish()
    }

    internal suspend fun waitForFocusAndExposure() {
        // One counter is shared by all four loops, so they wait at most 59 steps of 50 ms in
        // total.
        var counter = 60 // ca. max 3s
        var focusHintShown = false
        try {
            // The loops run in order, so a state that returns to scanning after its loop has ended
            // is not waited for again; a state that is not scanning leaves the counter untouched.
            while (afState == CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN && --counter > 0) {
                if (!focusHintShown) {
                    // The hint is shown at most once per wait, on the first loop that actually
                    // waits.
                    showFocusToast()
                    focusHintShown = true
                }
                delay(50)
            }
            while (afState == CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN && --counter > 0) {
                if (!focusHintShown) {
                    showFocusToast()
                    focusHintShown = true
                }
                delay(50)
            }
            while (aeState == CaptureResult.CONTROL_AE_STATE_SEARCHING && --counter > 0) {
                if (!focusHintShown) {
                    showFocusToast()
                    focusHintShown = true
                }
                delay(50)
            }
            while (awbState == CaptureResult.CONTROL_AWB_STATE_SEARCHING && --counter > 0) {
                if (!focusHintShown) {
                    showFocusToast()
                    focusHintShown = true
                }
                delay(50)
            }
        } catch (e: Exception) {
            Logger.error("FragmentScan waitForFocusAndAE() Exception: $e")
        }
    }

    /**
     * pick a 4:3 capture size, preferring the second or third largest
     * one with at least 3000 px on its longer side
     */
    private fun pickCaptureSize(sizes: Array<Size>): Size {
        // Keeps sizes whose short-to-long ratio lies strictly between 0.74 and 0.76; for example,
        // 4000x3000 gives 0.75 and is kept, while 1280x720 gives 0.5625 and is dropped.
        val filtered = sizes.filter { size ->
            val smaller = size.width.coerceAtMost(size.height)
            val larger = size.width.coerceAtLeast(size.height)
            val ratio = smaller.toDouble() / larger

            val ratioRoundedUp = ratio.toBigDecimal().setScale(2, RoundingMode.UP).toDouble()
            val ratioRoundedDown = ratio.toBigDecimal().setScale(2, RoundingMode.DOWN).toDouble()
            ratio == 0.75 || ratioRoundedUp == 0.75 || ratioRoundedDown == 0.75
        }

        // The empty result Size(0, 0) tells bindCamera to try the high-resolution list.
        if (filtered.isEmpty()) {
            return Size(0, 0)
        }

        // largest area first
        val sortedList = filtered.sortedWith(Comparator { lhs, rhs ->
            (rhs.width * rhs.height).compareTo(lhs.width * lhs.height)
        })

        // For example, long sides 4032, 3264 and 2560 give 3264 as the second-largest size; long
        // sides 8000, 4624 and 4000 give the third, 4000.
        return if (sortedList.size > 1) {
            val secondLongSide = sortedList[1].width.coerceAtLeast(sortedList[1].height)

            if (secondLongSide >= 4000) {
                // With only two sizes, the second is used in place of a third.
                val thirdSize = if (sortedList.size > 2) sortedList[2] else sortedList[1]
                val larger = thirdSize.width.coerceAtLeast(thirdSize.height)

                // A third size below 3000 falls back to the second.
                if (larger >= 3000) {
                    thirdSize
                } else {
                    sortedList[1]
                }
            } else if (secondLongSide >= 3000) {
                sortedList[1]
            } else {
                sortedList[0]
            }
        } else {
            sortedList[0]
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // The analyzer thread stops taking new frames, and coroutines still pending in scope are
        // cancelled.
        cameraExecutor.shutdown()
        scope.cancel()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Undoes the fullscreen flag and portrait lock set in onCreateView.
        requireActivity().window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED

        binding = null
    }

    override fun onCreate(savedState: Bundle?) {
        super.onCreate(savedState)

        // Shared-axis Z transitions are used when entering and leaving this fragment.
        enterTransition = MaterialSharedAxis(MaterialSharedAxis.Z, true)
        returnTransition = MaterialSharedAxis(MaterialSharedAxis.Z, false)

        // Made in onCreate, so they exist before onViewCreated uses the overlay and bindCamera
        // uses the executor.
        cameraExecutor = Executors.newSingleThreadExecutor()
        overlay = CameraPathDrawable()

        savedState?.let {
            // The current value is kept when the bundle has no rescan entry.
            isRescan = it.getBoolean(rescanKey, isRescan)
        }
    }

    override fun onPause() {
        super.onPause()

        // Lets the next onResume pause scanning and schedule resumeScan again.
        wasPaused = true
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Stored so that onCreate can restore it after the fragment is recreated.
        outState.putBoolean(rescanKey, isRescan)
    }

    companion object {

        const val NO_VALUE: Int = 0
    }
}
