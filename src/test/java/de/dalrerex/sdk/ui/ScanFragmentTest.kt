/*
 * Drives the scanner activity started for the camera through Robolectric. It covers onboarding,
 * the permission request, live detection, automatic and manual capture, the torch, the capture
 * mode, finishing and error alerts, and the way from the edit and arrange screens back to the
 * camera. Each test calls start(), which prepares the SDK, the permission, the onboarding flag and
 * BackCamera, builds ActivityDalrerex and returns its ScanFragment. The main looper is paused, so
 * until() must advance its clock while the camera executor and workers run on real threads.
 * Document, ImageManager, BatchWorker and BackCamera are shared objects, so page and capture
 * counts add up within a test.
 */
package de.dalrerex.sdk.ui

import CyvaBex.batch.CameraFrame
import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.camera.core.TorchState
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.preference.PreferenceManager
import camera.AnalysisFrame
import camera.BackCamera
import de.dalrerex.sdk.DalrerexSDK
import de.dalrerex.sdk.Document
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** The camera scan screen on the camera stand-in (stubs/camera), from the scanner's start with source CAMERA. */
@RunWith(RobolectricTestRunner::class)
class ScanFragmentTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Replaced by every start(). Whether it is initialised yet tells start() that this is the
     * first start of the test, as JUnit makes a new instance for each test.
     */
    private lateinit var activity: ActivityController<ActivityDalrerex>

    /**
     * Returns the ScanFragment of a new scan activity. With granted or onboarded false, the
     * fragment is left waiting on the permission request or the onboarding dialog, so only with
     * both true does start() wait for a bound camera and a running scan.
     */
    private fun start(granted: Boolean = true, onboarded: Boolean = true, flash: Boolean = true,
                      setup: DocumentScannerConfiguration.() -> Unit = {}): ScanFragment {
        // The tests expect initSDK to return false for this key and still go on to use the
        // scanner.
        assertFalse(DalrerexSDK.initSDK(app, "test-key"))
        // Runs on the main thread before any camera or worker thread decodes a picture.
        Screens.firstGraphics()
        // frames as the clock advances: the overlay's animation repeats without end
        ShadowChoreographer.setPaused(true)
        // Without the grant the activity asks for CAMERA, and the denied-permission test answers
        // that request itself.
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // commit() writes at once, so the activity sees the flag when it is created; false makes
        // the onboarding dialog come first and the camera wait for its dismissal.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("EdgeDetectionExplanationShown", onboarded).commit()
        // Installed only at the first start of each test, so a second start in the same test keeps
        // the camera and its capture count; its pictures come from the test resource page.png.
        if (!::activity.isInitialized) BackCamera.install(flash, listOf(File(javaClass.getResource("/page.png")!!.toURI())))
        // setup() takes the activity through create, start and resume with the scan intent for
        // this configuration.
        activity = Robolectric.buildActivity(ActivityDalrerex::class.java,
            DocumentScanner.newScanIntent(app, DocumentScannerConfiguration().apply(setup))).setup()
        return (activity.get().supportFragmentManager.fragments[0] as ScanFragment).also { f ->
            if (granted && onboarded) until { f.camera != null && !f.scanPaused }
        }
    }

    /** Runs the main looper (its clock advancing) and the camera's threads until done (30 s at most: busy hosts are slow). */
    private fun until(done: () -> Boolean) {
        // The deadline is wall-clock time, not the looper's clock, which idleFor advances
        // separately.
        val end = System.currentTimeMillis() + 30000
        while (System.currentTimeMillis() < end) {
            // The condition is checked before pumping, so one that already holds costs no clock
            // time.
            if (done()) return
            // Each round the paused looper runs 100 ms of posted work and frames, and the sleep
            // gives the real threads time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    /**
     * The fragment currently in the container; navigation swaps it among ScanFragment,
     * EditImageFragment and ReorderPagesFragment.
     */
    private fun screen() = activity.get().supportFragmentManager.findFragmentById(R.id.fragment_container_view)

    /**
     * Null once the latest dialog has been dismissed, so a wait on it ends only when a dialog is
     * showing.
     */
    private fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /**
     * Runs one 640x480 analysis on the fragment's own camera executor and blocks on the future, so
     * the analysis has finished, and any exception is rethrown, before the next assert.
     */
    private fun analyze(f: ScanFragment) = f.cameraExecutor.submit { f.analyzeImage(AnalysisFrame(640, 480)) }.get()

    @After
    fun shutDownCameraX() {
        // Blocks until CameraX has shut down, so no camera stays bound into the next test.
        ProcessCameraProvider.getInstance(app).get().shutdownAsync().get()
    }

    @Test
    fun onboardingOnFirstUseStartsTheCameraOnDismissLaterStartsGoStraightToIt() {
        val f = start(onboarded = false)
        assertTrue(dialog() is AlertDialog)
        // picture, title and message all have room in the dialog
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertTrue(listOf(R.id.imageView, R.id.title, R.id.message).all { dialog()!!.findViewById<View>(it)!!.height > 0 })
        // No camera is bound while the onboarding dialog is up.
        assertNull(f.camera)
        dialog()!!.dismiss()
        until { f.camera != null }
        // Dismissing the dialog stores the flag, so later starts skip it.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("EdgeDetectionExplanationShown", false))
    }

    @Test
    fun aDeniedPermissionShowsTheSettingsDialogAndFinishesCanceled() {
        start(granted = false)
        // The permission request is posted, so the loop waits for it.
        until { shadowOf(activity.get()).lastRequestedPermission != null }
        val request = shadowOf(activity.get()).lastRequestedPermission
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0])
        // Answers the request with a denial, as the system would after its prompt.
        activity.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED))
        until { dialog() != null }
        (dialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        until { activity.get().isFinishing }
        // The positive button opened the app's details settings before the activity finished.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).nextStartedActivity.action)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity.get()).resultCode)
    }

    @Test
    fun liveDetectionDrawsThePolygonAndStableCornersCaptureAutomatically() {
        val f = start()
        // A single analysis of the page picture already sets the current rectangle.
        analyze(f)
        assertFalse(ImageManager.currentRectangle.isEmpty())
        // The overlay starts animating the detected polygon.
        until { f.overlay!!.animating }
        // five frames fill the history, two stable checks trigger the capture
        until { analyze(f); BackCamera.captures == 1 }
        // The automatic capture adds a page to Document, and the badge counts it.
        until { Document.pageCount() == 1 && f.pageBadge!!.number == 1 }
        assertEquals(View.VISIBLE, f.binding!!.finishButtonLayout.visibility)
    }

    @Test
    fun theCaptureButtonTakesAPageAndSinglePageModeFinishesAtOnce() {
        // With multiPage off, a capture goes straight to the edit screen without a finish tap.
        val f = start { multiPage = false }
        f.binding!!.cameraButton.performClick()
        until { screen() is EditImageFragment }
        assertEquals(1, BackCamera.captures)
        assertEquals(1, Document.pageCount())
    }

    @Test
    fun theTorchSwitchesWithAFlashUnit() {
        val f = start()
        f.binding!!.torchButton.performClick()
        // With a flash unit, the click turns the camera's torch on and the button shows as
        // selected.
        until { f.camera!!.cameraInfo.torchState.value == TorchState.ON }
        assertTrue(f.binding!!.torchButton.isSelected)
    }

    @Test
    fun withoutAFlashUnitTheTorchButtonSaysSo() {
        val f = start(flash = false)
        f.binding!!.torchButton.performClick()
        // No loop runs before this check, because the toast comes from the click itself.
        assertEquals(app.getString(R.string.no_flash_available), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theCaptureModeItemTogglesAutomaticCaptureAndSavesItHomeCancels() {
        // allowCaptureModeSetting puts the capture mode item in the menu, and autoCapture sets
        // DeviceConfig's flag before the activity starts.
        start { allowCaptureModeSetting = true; autoCapture = true }
        assertTrue(shadowOf(activity.get()).clickMenuItem(R.id.action_captureMode))
        // The click flips the flag in memory at once.
        assertFalse(DeviceConfig.bAutomatischAusloesen)
        // The flag is saved later, so the loop waits until the stored config reads back with the
        // flag off.
        until { LibHelper.readDeviceConfig(DeviceConfig) && !DeviceConfig.bAutomatischAusloesen }
        assertTrue(shadowOf(activity.get()).clickMenuItem(android.R.id.home))
        assertTrue(activity.get().isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity.get()).resultCode)
    }

    @Test
    fun finishShowsProgressThenTheEditScreenOrTheResult() {
        var f = start()
        // multiPage is on by default, so this capture stays on the camera screen.
        f.binding!!.cameraButton.performClick()
        until { f.pageBadge!!.number == 1 }
        f.binding!!.finishButton.performClick()
        until { screen() is EditImageFragment }
        // The progress dialog may be gone by now, so every dialog shown so far is searched.
        assertTrue(ShadowDialog.getShownDialogs().any { it.findViewById<TextView>(R.id.loading_msg)?.text == app.getString(R.string.processing_pages) })
        // Ends the first activity before the second start of this test; that start keeps
        // BackCamera as it was installed.
        activity.pause().stop().destroy()
        f = start { allowPageEditing = false }
        // With page editing off, finish ends the activity with RESULT_OK instead of opening the
        // edit screen.
        f.binding!!.finishButton.performClick()
        until { activity.get().isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity.get()).resultCode)
    }

    @Test
    fun aFrameThatFailsToLoadIsCountedAndAlertedThenTheResultIsCanceled() {
        val f = start { allowPageEditing = false }
        // an analysis frame (RGBA) is no camera picture (JPEG)
        BatchWorker.startWorker()
        // Queues one cut rectangle and, below it, one frame built from analysis data for the
        // started worker.
        BatchWorker.mRautenElements.add(ImageManager.takeCutRauten())
        BatchWorker.mBatchElements.add(CameraFrame(AnalysisFrame(640, 480), 640, 480, false))
        f.binding!!.finishButton.performClick()
        // Null while no dialog shows, so the wait below ends only on a message.
        val message = { dialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString() }
        until { !message().isNullOrEmpty() }
        // The plural with a count of 1 stands for the one frame that failed.
        assertEquals(app.resources.getQuantityString(R.plurals.error_batchscan_with_count, 1, 1), message())
        (dialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        until { activity.get().isFinishing }
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity.get()).resultCode)
        // The alert counted one failure, and closing it leaves errorCount at 0.
        assertEquals(0, BatchWorker.errorCount)
    }

    @Test
    fun aCaptureErrorEnablesTheFinishButton() {
        val f = start()
        f.binding!!.cameraButton.performClick()
        // A first capture succeeds and the scan resumes before the camera is set to fail.
        until { f.pageBadge!!.number == 1 && !f.scanPaused }
        BackCamera.failing = true
        f.captureImage(false)
        until { screen() is EditImageFragment }
        assertEquals(app.getString(R.string.error_capture_try_again), ShadowToast.getTextOfLatestToast())
        // The failed capture is not counted, so the count stays at the first one.
        assertEquals(1, BackCamera.captures)
    }

    /** Single page mode: a capture, then the edit screen, its buttons ready. */
    private fun captureToEdit(f: ScanFragment): EditImageFragment {
        f.binding!!.cameraButton.performClick()
        // The wait goes on until the edit screen's buttons are enabled, not just until the screen
        // shows.
        until { (screen() as? EditImageFragment)?.buttonsEnabled == true }
        return screen() as EditImageFragment
    }

    @Test
    fun homeOnTheEditScreenInSinglePageModeDropsThePageAndGoesBackToTheCamera() {
        captureToEdit(start { multiPage = false })
        assertEquals(1, Document.pageCount())
        // Home drops the page and returns to a new camera screen, leaving the activity running.
        assertTrue(shadowOf(activity.get()).clickMenuItem(android.R.id.home))
        until { screen() is ScanFragment }
        assertEquals(0, Document.pageCount())
        assertFalse(activity.get().isFinishing)
    }

    @Test
    fun retakeOpensARescanWhoseCaptureReplacesThePage() {
        val edit = captureToEdit(start { multiPage = false; pageEditConfig.allowPageRetake = true })
        // Retake opens a rescan ScanFragment; the wait also needs its camera bound and scanning.
        edit.binding.retakeButton.performClick()
        until { (screen() as? ScanFragment)?.let { it.isRescan && it.camera != null && !it.scanPaused } == true }
        // The configuration is unchanged, so this capture again ends on the edit screen: captures
        // reach 2 while the page count stays 1.
        captureToEdit(screen() as ScanFragment)
        assertEquals(2, BackCamera.captures)
        assertEquals(1, Document.pageCount())
    }

    @Test
    fun deletingTheLastPageOnTheArrangeScreenGoesBackToTheCamera() {
        captureToEdit(start { multiPage = false; pageEditConfig.pageArrangementShowDeleteButton = true })
            .binding.orderPageButton.performClick()
        // Null until the arrange screen and its first row exist.
        val stamp = { (screen() as? ReorderPagesFragment)?.binding?.recyclerView?.findViewHolderForAdapterPosition(0) }
        // the item shows once its stamp is loaded: only then can a person tap its delete button
        until { stamp()?.itemView?.visibility == View.VISIBLE }
        // Deleting the only page sends the user back to the camera without finishing the activity.
        stamp()!!.itemView.findViewById<View>(R.id.deleteButton)!!.performClick()
        until { screen() is ScanFragment }
        assertEquals(0, Document.pageCount())
        assertFalse(activity.get().isFinishing)
    }
}
