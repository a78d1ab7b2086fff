/*
 * Hosts the page-editing screen of the scanner SDK: it shows the current page image, a bottom
 * toolbar of edit buttons chosen by the SDK configuration, and routes each button to a replacement
 * fragment or a page coroutine. onCreateView builds the view binding by hand, onViewCreated
 * configures and styles the toolbar, then loads the image in a coroutine while all buttons stay
 * disabled. The view binding is valid only between onCreateView and onDestroyView, but scope lives
 * until onDestroy, so work started in it can finish after the view is gone. The back button, the
 * delete dialog and the gallery import error path all either pop this fragment or finish the
 * hosting activity with RESULT_CANCELED.
 */
package de.dalrerex.sdk.ui

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.pm.ActivityInfo
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.viewbinding.ViewBindings

import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.ShapeAppearanceModel
import com.google.android.material.transition.MaterialSharedAxis

import de.dalrerex.sdk.Document
import de.dalrerex.sdk.DalrerexSDK

import CyvaBex.databinding.EditImageBinding
import CyvaBex.batch.ErrorLogHelper

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class EditImageFragment : Fragment() {
    var _binding: EditImageBinding? = null
    var isBusy = false
    var importFailed = false
    /**
     * Set to true by reportImportErrors when every imported image failed, just before the activity
     * is finished.
     */
    var isLocked = false
    /**
     * Mirrors the enabled state of the five toolbar buttons and is set together with each
     * activity?.invalidateMenu() call in onViewCreated, so the rebuilt menu sees the current
     * state.
     */
    var buttonsEnabled = false

    /**
     * Cancelled only in onDestroy, not in onDestroyView, so jobs launched here can outlive the
     * view; code that runs after them reads _binding with a null check.
     */
    val scope = MainScope()

    /**
     * Evaluated once, when the fragment is constructed, and true for the IMAGE, GALLERY and
     * GALLERY_MULTIPLE sources; later changes to the configuration source do not update it.
     */
    val fromGallery: Boolean = (ActivityDalrerex.getConfiguration().source == Source.IMAGE) ||
            (ActivityDalrerex.getConfiguration().source == Source.GALLERY) ||
            (ActivityDalrerex.getConfiguration().source == Source.GALLERY_MULTIPLE)

    /**
     * Throws a NullPointerException when read before onCreateView or after onDestroyView, where
     * _binding is null.
     */
    internal val binding get() = _binding!!

    /**
     * Handles back presses. From a gallery source the whole activity is cancelled. Otherwise, in
     * single-page mode, the page being edited is removed before the back stack is popped, so that
     * leaving the editor does not keep it.
     */
    internal fun handleClose() {
        if (fromGallery) {
            // der Activity schicken, dass die Bearbeitung abgebrochen wurde
            (activity as ActivityDalrerex?)?.let {
                it.setResult(Activity.RESULT_CANCELED)
                it.finish()
            }
        } else {
            // With multiPage off and no pages left, nothing is removed and only the back stack is
            // popped.
            if (!ActivityDalrerex.getConfiguration().multiPage && (Document.pageCount() > 0)) {
                // wenn nicht fromGallery und nicht multiPage, dann wird die aktuelle Seite entfernt
                val currentPageIndex = LibHelper.imageNAktPage()
                // A failed removal is only logged, and the fragment is still popped.
                if (!LibHelper.imageRemovePage(currentPageIndex)) {
                    Logger.error("FragmentEditImage handleClose ImageManager.removePage($currentPageIndex) failed")
                }
            }
            parentFragmentManager.popBackStack()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        val callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                handleClose()
            }
        }
        // Registering with this fragment as lifecycle owner keeps the callback active only while
        // the fragment is started and removes it when the fragment is destroyed, so back presses
        // reach handleClose only while this screen is in front.
        requireActivity().onBackPressedDispatcher.addCallback(this, callback)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // enter transition
        enterTransition = MaterialSharedAxis(MaterialSharedAxis.Z, true)

        // reenter transition
        reenterTransition = MaterialSharedAxis(MaterialSharedAxis.Z, true)

        // return transition
        returnTransition = MaterialSharedAxis(MaterialSharedAxis.Z, false)

        // exit transition
        exitTransition = MaterialSharedAxis(MaterialSharedAxis.Z, false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        // Releases any orientation lock a previous screen may have set, so the editor follows the
        // device rotation.
        requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        (requireActivity() as ActivityDalrerex).setDefaultTitle(ActivityDalrerex.getConfiguration().textConfig.textTitleEditPage ?: "")
        (requireActivity() as AppCompatActivity).supportActionBar!!.show()

        // Inflated without a parent, and the fragment container attaches the returned root later.
        val view = layoutInflater.inflate(R.layout.fragment_edit_image, null, false)
        // viewId always holds the id of the view looked up last, so when a lookup returns null the
        // exception below names exactly that view. For example, if the image view is missing, the
        // loop stops with viewId equal to R.id.imageView.
        var viewId = R.id.cropButton
        val cropButton = ViewBindings.findChildViewById<MaterialButton>(view, viewId)
        if (cropButton != null) {
            viewId = R.id.filterButton
            val filterButton = ViewBindings.findChildViewById<MaterialButton>(view, viewId)
            if (filterButton != null) {
                viewId = R.id.imageView
                val imageView = ViewBindings.findChildViewById<SubsampleImageView>(view, viewId)
                if (imageView != null) {
                    viewId = R.id.orderPageButton
                    val orderPageButton = ViewBindings.findChildViewById<MaterialButton>(view, viewId)
                    if (orderPageButton != null) {
                        viewId = R.id.retakeButton
                        val retakeButton = ViewBindings.findChildViewById<MaterialButton>(view, viewId)
                        if (retakeButton != null) {
                            viewId = R.id.rotateButton
                            val rotateButton = ViewBindings.findChildViewById<MaterialButton>(view, viewId)
                            if (rotateButton != null) {
                                viewId = R.id.toolbar_bottom
                                val toolbarBottom = ViewBindings.findChildViewById<LinearLayout>(view, viewId)
                                if (toolbarBottom != null) {
                                    // The cast to ConstraintLayout assumes the layout root is a
                                    // ConstraintLayout and throws ClassCastException otherwise.
                                    _binding = EditImageBinding(view as ConstraintLayout, cropButton, filterButton,
                                        imageView, orderPageButton, retakeButton, rotateButton, toolbarBottom)
                                    return binding.root
                                }
                            }
                        }
                    }
                }
            }
        }
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(viewId))
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The image view's coroutine scope is cancelled and its bitmap recycled while the binding
        // is still set, because binding throws once _binding is cleared.
        val imageView = binding.imageView
        imageView.coroutineScope.cancel()
        imageView.mImageView.recycle()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // configureButtons must run first: it sets each button's visibility, listener and icon,
        // and installs the toolbar background that the tint below is applied to.
        configureButtons()

        // The menu provider is bound to the view lifecycle, so its menu entries are removed when
        // the view is destroyed.
        requireActivity().addMenuProvider(EditMenuProvider(this), viewLifecycleOwner, Lifecycle.State.STARTED)

        // Styling
        val context = requireContext()
        val colorConfig = ActivityDalrerex.getConfiguration().colorConfig
        colorConfig.colorBottomBarBackground?.let { dalrerexColor ->
            val uiMode = context.resources.configuration.uiMode
            // Masking uiMode with UI_MODE_NIGHT_MASK isolates the night bits, so the dark color is
            // used only when night mode is explicitly on.
            val isDark = (uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
            // Tints the MaterialShapeDrawable background installed by configureButtons.
            // Color.parseColor throws IllegalArgumentException for a malformed color string.
            binding.toolbarBottom.backgroundTintList = ColorStateList.valueOf(
                Color.parseColor(if (isDark) dalrerexColor.dark else dalrerexColor.light)
            )
        }
        colorConfig.colorBottomBarForeground?.let { dalrerexColor ->
            val uiMode = context.resources.configuration.uiMode
            val isDark = (uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
            val color = Color.parseColor(if (isDark) dalrerexColor.dark else dalrerexColor.light)
            binding.cropButton.setTextColor(ColorStateList.valueOf(color))
            binding.cropButton.iconTint = ColorStateList.valueOf(color)

            binding.rotateButton.setTextColor(ColorStateList.valueOf(color))
            binding.rotateButton.iconTint = ColorStateList.valueOf(color)

            binding.filterButton.setTextColor(ColorStateList.valueOf(color))
            binding.filterButton.iconTint = ColorStateList.valueOf(color)

            binding.orderPageButton.setTextColor(ColorStateList.valueOf(color))
            binding.orderPageButton.iconTint = ColorStateList.valueOf(color)

            binding.retakeButton.setTextColor(ColorStateList.valueOf(color))
            binding.retakeButton.iconTint = ColorStateList.valueOf(color)
        }
        // TextView.setTextSize(Float) interprets the value in scaled pixels (sp), so a configured
        // 12 gives 12sp labels.
        ActivityDalrerex.getConfiguration().textConfig.textSizeBottomToolbar?.let { size ->
            val sizeF = size.toFloat()
            binding.cropButton.textSize = sizeF
            binding.rotateButton.textSize = sizeF
            binding.filterButton.textSize = sizeF
            binding.orderPageButton.textSize = sizeF
            binding.retakeButton.textSize = sizeF
        }

        // Buttons disablen, bis alle Bilder geladen sind
        _binding?.let {
            // Buttons stay disabled until the load coroutine below completes, so no edit can start
            // on a page that is still loading.
            it.cropButton.isEnabled = false
            it.rotateButton.isEnabled = false
            it.filterButton.isEnabled = false
            it.orderPageButton.isEnabled = false
            it.retakeButton.isEnabled = false
            buttonsEnabled = false
            activity?.invalidateMenu()
        }

        // invokeOnCompletion runs when the job ends in any way, normally, by exception or by
        // cancellation, so the buttons are re-enabled even if loading failed. _binding?.let skips
        // this when the view was already destroyed.
        scope.launch {
            importImageOnDemand(this@EditImageFragment)
            loadImage(this@EditImageFragment, true)
        }.invokeOnCompletion {
            // Jetzt sind alle Bilder geladen => Buttons aktivieren
            _binding?.let {
                it.cropButton.isEnabled = true
                it.rotateButton.isEnabled = true
                it.filterButton.isEnabled = true
                it.orderPageButton.isEnabled = true
                it.retakeButton.isEnabled = true
                buttonsEnabled = true
                activity?.invalidateMenu()
            }
        }
    }

    /**
     * Builds a rectangular shadowed background for the bottom toolbar, then shows, wires and
     * styles only the buttons the configuration allows.
     */
    private fun configureButtons() {
        val shapeAppearanceModel = ShapeAppearanceModel.builder().build()
        val materialShapeDrawable = MaterialShapeDrawable(shapeAppearanceModel).apply {
            val context = requireContext()
            val themeIdentifier = TypedValue()
            // The attribute is resolved against the SDK context themed with the configured theme,
            // not against the fragment context, so the toolbar follows the SDK theme.
            val dalrerexContext = ContextThemeWrapper(DalrerexSDK.context, ActivityDalrerex.getConfiguration().theme)
            dalrerexContext.theme.resolveAttribute(R.attr.dalrerex_colorBottomBarBackground, themeIdentifier, true)
            // A resourceId of 0 means the attribute resolved to a literal value held in data, used
            // as the color directly. Otherwise the resource id is resolved to a color with the
            // fragment context.
            if (themeIdentifier.resourceId == 0) {
                // no resource set => probably a color
                fillColor = ColorStateList.valueOf(themeIdentifier.data)
            } else {
                fillColor = ColorStateList.valueOf(ContextCompat.getColor(context, themeIdentifier.resourceId))
            }

            // Shadow offset and radius are given in dp and converted to pixels. Compatibility mode
            // ALWAYS draws the shadow on every API level.
            setShadowVerticalOffset(Helper.dpToPx(4))
            setShadowRadius(Helper.dpToPx(8))
            setShadowCompatibilityMode(MaterialShapeDrawable.SHADOW_COMPAT_MODE_ALWAYS)
        }
        binding.toolbarBottom.background = materialShapeDrawable


        // Buttons per Konfiguration ausblenden/anzeigen
        val buttonConfig = ActivityDalrerex.getConfiguration().buttonConfig
        binding.rotateButton.visibility =
            if (ActivityDalrerex.getConfiguration().pageEditConfig.allowPageRotation) View.VISIBLE else View.GONE
        // Listeners and styling are attached only to visible buttons. Gone buttons keep no click
        // handler.
        if (binding.rotateButton.visibility == View.VISIBLE) {
            binding.rotateButton.setOnClickListener { onRotateClick(it) }
            styleButton(binding.rotateButton, buttonConfig.buttonEditRotate)
        }
        binding.filterButton.visibility =
            if (ActivityDalrerex.getConfiguration().pageEditConfig.allowPageFilter) View.VISIBLE else View.GONE
        if (binding.filterButton.visibility == View.VISIBLE) {
            binding.filterButton.setOnClickListener { onFilterClick(it) }
            styleButton(binding.filterButton, buttonConfig.buttonEditFilter)
        }
        binding.orderPageButton.visibility =
            if (ActivityDalrerex.getConfiguration().pageEditConfig.allowPageArrangement) View.VISIBLE else View.GONE
        if (binding.orderPageButton.visibility == View.VISIBLE) {
            binding.orderPageButton.setOnClickListener { onOrderPageClick(it) }
            styleButton(binding.orderPageButton, buttonConfig.buttonEditArrange)
        }
        binding.cropButton.visibility =
            if (ActivityDalrerex.getConfiguration().pageEditConfig.allowPageCropping) View.VISIBLE else View.GONE
        if (binding.cropButton.visibility == View.VISIBLE) {
            binding.cropButton.setOnClickListener { onCropClick(it) }
            styleButton(binding.cropButton, buttonConfig.buttonEditCrop)
        }
        // ReTake-Button nur sichtbar bei Kamera-Modus
        binding.retakeButton.visibility =
            if ((ActivityDalrerex.getConfiguration().pageEditConfig.allowPageRetake) && (ActivityDalrerex.getConfiguration().source == Source.CAMERA)) View.VISIBLE else View.GONE
        // Retake additionally requires the CAMERA source, so gallery and image imports never show
        // it.
        if (binding.retakeButton.visibility == View.VISIBLE) {
            binding.retakeButton.setOnClickListener { onRetakeClick(it) }
            styleButton(binding.retakeButton, buttonConfig.buttonEditRetake)
        }
        if ((binding.rotateButton.visibility == View.GONE) && (binding.filterButton.visibility == View.GONE) &&
            (binding.orderPageButton.visibility == View.GONE) && (binding.cropButton.visibility == View.GONE) &&
            (binding.retakeButton.visibility == View.GONE)
        ) {
            // If all five buttons are gone, the whole toolbar is hidden rather than shown empty.
            binding.toolbarBottom.visibility = View.GONE
        }
    }

    /**
     * Meldet Fehler beim Import aus der Galerie
     * @return true, wenn alle Bilder fehlgeschlagen sind
     */
    internal suspend fun reportImportErrors(errorCount: Int, totalPageCount: Int): Boolean {
        // Equal counts mean every image failed. This also holds when both counts are 0.
        if (errorCount == totalPageCount) {
            // Strings are read here, before any coroutine starts, because the fragment context may
            // be gone by the time the coroutine runs.
            val errorMessage: String? = context?.getString(R.string.error_loading_page)
            val errorMessageLog = "importImageOnDemand from gallery, all images ($errorCount) failed"

            importFailed = true

            // The finish runs in a separate MainScope that is not awaited and is not cancelled
            // with this fragment; the function returns true at once.
            MainScope().launch {
                Logger.error(errorMessageLog)
                errorMessage?.let {
                    Toast.makeText(DalrerexSDK.context, it, Toast.LENGTH_LONG).show()
                }
                (activity as ActivityDalrerex?)?.let {
                    it.setResult(Activity.RESULT_CANCELED)
                    it.finish()
                }
            }

            // der Import schlug komplett fehl
            return true
        }

        // Partial failure: for example, 2 of 5 images failed selects the plural for 2, formats it
        // with 2, and logs "2 of 5 images failed".
        if (errorCount > 0) {
            // einige Bilder hatten Fehler => Fehlermeldung anzeigen und loggen
            val errorContext = context
            val errorMessage = context?.resources?.getQuantityString(R.plurals.error_batchscan_with_count,
                errorCount,
                errorCount)
            val errorMessageLog = "importImageOnDemand from gallery, $errorCount of $totalPageCount images failed"

            // await suspends the caller until the log line is written and the toast is shown on
            // the main thread, so the caller continues only after the report.
            GlobalScope.async {
                Logger.error(errorMessageLog)
                if (errorContext != null && errorMessage != null) {
                    withContext(Dispatchers.Main) {
                        Toast.makeText(errorContext, errorMessage, Toast.LENGTH_LONG).show()
                    }
                }
            }.await()
        }
        return false
    }

    /**
     * Loads a JPEG into the image library, sets its clipping, then cuts the four-corner rectangle
     * and applies the current filter. It returns false at the first failing step, or for null or
     * empty input.
     */
    internal fun cropAndConvert(bytes: ByteArray?): Boolean {
        // ist das JPEG nicht im Speicher geladen?
        if ((bytes == null) || bytes.isEmpty()) {
            return false
        } else if (ImageManager.loadJpegFile(bytes)) {
            // im View erstmal alles zurück auf Anfang setzen
            binding.imageView.reset()

            // aktuelle Werte aus der Preview in die Lib kopieren
            if (!ActivityDalrerex.getConfiguration().autoCrop) {
                // Without autoCrop, the clipping computed by the library is used as is.
                ImageManager.calcClipping()
            } else {
                // With autoCrop, the image size is refreshed first, then the four preview
                // rectangle points are passed to the library clipping, and the rectangle is scaled
                // by the preview scale factors before the cut below.
                ImageManager.updateImageSize()
                ImageManager.calcClipping()

                // Das Cliping mit dem der Preview gleichsetzen
                val pt = ImageManager.currentRectangle.points
                LibHelper.imageCalcCliping(pt[0], pt[1], pt[2], pt[3])
                ImageManager.currentRectangle.scale(ImageManager.previewScaleX, ImageManager.previewScaleY)
            }

            // Import ggf. drehen und zuschneiden
            if (!(LibHelper.imageCut(ImageManager.currentRectangle.points[0].x,
                    ImageManager.currentRectangle.points[0].y,
                    ImageManager.currentRectangle.points[1].x,
                    ImageManager.currentRectangle.points[1].y,
                    ImageManager.currentRectangle.points[2].x,
                    ImageManager.currentRectangle.points[2].y,
                    ImageManager.currentRectangle.points[3].x,
                    ImageManager.currentRectangle.points[3].y))
            ) {
                return false
            }

            // Filter
            if (!LibHelper.imageConvert(ImageManager.currentFilter)) {
                // The filter is applied only after a successful cut, so it runs on the cropped
                // image.
                return false
            }

            return true
        } else {
            return false
        }
    }

    fun showDeleteDialog() {
        // With a single page no choice is offered and that page is deleted directly.
        if (Document.pageCount() == 1) {
            // es muss mindestens eine Seite übrig bleiben, wird immer die eine und einzige aktuelle gelöscht
            scope.launch { deleteCurrentPage() }
        } else {
            val textConfig = ActivityDalrerex.getConfiguration().textConfig

            val adapter = ArrayAdapter<String>(requireContext(), R.layout.alert_select_item)
            // Adapter order defines the choice index used by onDeleteChoice: 0 is the current
            // page, 1 is all pages.
            adapter.add(textConfig.textDeleteDialogCurrentPage)
            adapter.add(textConfig.textDeleteDialogAllPages)

            val dialog = MaterialAlertDialogBuilder(requireActivity(), R.style.AlertDialogTheme)
                .setAdapter(adapter) { dialog, which -> onDeleteChoice(dialog, which) }
                .setNegativeButton(textConfig.textDeleteDialogCancel) { _, _ ->
                }
                .create()
            // The negative button exists only once the dialog has been shown, so it is colored
            // after show().
            dialog.show()

            val colorPrimary = ActivityDalrerex.getConfiguration().colorConfig.colorPrimary
            if (colorPrimary != null) {
                val negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                negativeButton.setTextColor(requireContext().getDalrerexColor(colorPrimary))
            }
        }
    }

    /**
     * Löscht die aktuelle Seite
     */
    private suspend fun deleteCurrentPage() {
        // Delegates to DeleteCurrentPageCoroutine, run inside scope, so it is cancelled in
        // onDestroy.
        DeleteCurrentPageCoroutine(this).run()
    }

    /**
     * Löscht sämtliche Seiten
     */
    private suspend fun deleteAllPages() {
        // Delegates to DeleteAllPagesCoroutine, run inside scope the same way.
        DeleteAllPagesCoroutine(this).run()
    }

    /**
     * Replaces this fragment with the reorder screen, with confirmation off, and adds the change
     * to the back stack so that back returns to the editor.
     */
    private fun onOrderPageClick(view: View) {
        val fragment = ReorderPagesFragment()
        fragment.isConfirmation = false

        parentFragmentManager.beginTransaction().apply {
            setReorderingAllowed(true)
            replace(R.id.fragment_container_view, fragment)
            addToBackStack(null)
            commit()
        }
    }

    /**
     * Opens the scanner in rescan mode in place of this fragment; the back stack entry lets back
     * return to the editor.
     */
    private fun onRetakeClick(view: View) {
        val fragment = ScanFragment()
        fragment.isRescan = true

        parentFragmentManager.beginTransaction().apply {
            setReorderingAllowed(true)
            replace(R.id.fragment_container_view, fragment)
            addToBackStack(null)
            commit()
        }
    }

    /**
     * Onclick von cropButton
     */
    private fun onCropClick(view: View) {
        // The manager creates the cropping fragment from its class with no arguments.
        // addToBackStack keeps the editor to return to.
        parentFragmentManager.beginTransaction().apply {
            setReorderingAllowed(true)
            replace(R.id.fragment_container_view, PageCroppingFragment::class.java, null, null)
            addToBackStack(null)
            commit()
        }
    }

    /**
     * Onclick von rotateButton
     */
    private fun onRotateClick(view: View) {
        // synchronized only covers launching the coroutine. rotatePageCoroutine disables the rotate
        // button while a rotation runs.
        synchronized(this) {
            // Launched in scope, so a running rotation is cancelled when the fragment is
            // destroyed.
            scope.launch {
                rotatePageCoroutine(this@EditImageFragment)
            }
        }
    }

    /**
     * Onclick von filterButton
     */
    private fun onFilterClick(view: View) {
        // Opens the filter screen the same way as cropping: created from its class, no arguments,
        // added to the back stack.
        parentFragmentManager.beginTransaction().apply {
            setReorderingAllowed(true)
            replace(R.id.fragment_container_view, FilterFragment::class.java, null, null)
            addToBackStack(null)
            commit()
        }
    }

    private fun onDeleteChoice(dialog: DialogInterface, which: Int) {
        // Only index 0 deletes the current page; any other index deletes all pages.
        if (which == 0) {
            scope.launch { deleteCurrentPage() }
        } else {
            scope.launch { deleteAllPages() }
        }
    }

    /**
     * Applies a configured title and icon to a toolbar button. Errors, such as an invalid icon
     * resource id, are logged, so the remaining buttons are still styled.
     */
    private fun styleButton(button: MaterialButton, dalrerexButton: DalrerexButton) {
        try {
            button.text = dalrerexButton.title
            if (button.text.isNullOrBlank()) {
                // With no title, the icon padding is removed so the icon is not offset by an empty
                // text gap.
                button.iconPadding = 0
            }
            // A null icon removes any icon set in the layout rather than keeping it.
            dalrerexButton.icon?.let { button.setIconResource(it) } ?: run { button.icon = null }
        } catch (e: Exception) {
            ErrorLogHelper.logException("FragmentEditImage styleButtonOnDemand Exception: ", e, Logger)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the jobs launched in scope, such as image loading, rotation and deletion. The
        // MainScope and GlobalScope coroutines started in reportImportErrors are not covered by
        // this cancel.
        scope.cancel()
    }

    companion object {
        const val DEFAULT_FLAG = 0
    }
}
