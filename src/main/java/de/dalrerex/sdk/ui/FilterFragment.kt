/*
 * Shows the current page above a horizontal strip of filter thumbnails, with a checkbox for all
 * pages. onViewCreated starts two IO coroutines: one renders the current page into the image view,
 * and the other runs thumbnailSetupJob, whose completion hands off to ColorModeScrollCallback to
 * fill the strip on the UI thread. Errors go through showError, which sets loadFailed so later
 * steps stop. A back press either runs filterPagesCoroutine on the fragment's scope or restores
 * the current page and pops the back stack. The binding lives from onCreateView to onDestroyView,
 * and the scope lives from creation to onDestroy.
 */
package de.dalrerex.sdk.ui

import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.FrameLayout
import androidx.activity.OnBackPressedCallback
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBindings
import com.google.android.material.transition.MaterialSharedAxis
import de.dalrerex.sdk.Document
import CyvaBex.batch.MenuHandler
import CyvaBex.batch.PopBackStackOnErrorLambda
import CyvaBex.databinding.FragmentFilterBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class FilterFragment : Fragment() {

    /**
     * Lives for the whole fragment, not just its view. It is used by showError and the back-press
     * path and is cancelled only in onDestroy.
     */
    private val scope = MainScope()
    /**
     * Set by ColorModeScrollCallback from the library's current-page color mode; it stays 0 until
     * then.
     */
    var colorMode = 0
    /**
     * Set by showError; once true, ColorModeScrollCallback skips building the thumbnail strip.
     */
    var loadFailed = false
    /**
     * Non-null only between onCreateView and onDestroyView; every !! access outside that window
     * throws.
     */
    var mViewBinding: FragmentFilterBinding? = null
    /**
     * If this is false at a back press with the all-pages checkbox unchecked, the current page is
     * reopened through imageGoToPage before popping.
     */
    var pageChanged = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Lets this screen rotate freely, whatever orientation earlier screens requested.
        requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        (requireActivity() as ActivityDalrerex).apply {
            // Falls back to an empty title when the configuration has none.
            setDefaultTitle(ActivityDalrerex.getConfiguration().textConfig.textTitleFilterPage ?: "")
        }
        // The binding is assembled by hand. Each required child is looked up by ID, and a missing
        // one throws NullPointerException naming the resource.
        return layoutInflater.inflate(R.layout.fragment_filter, null, false).let { v ->
            mViewBinding = FragmentFilterBinding(
                v as ConstraintLayout,
                ViewBindings.findChildViewById<CheckBox>(v, R.id.checkboxFilterAll)
                    ?: throw NullPointerException(
                        "Missing required view with ID: ${
                            v.resources.getResourceName(R.id.checkboxFilterAll)
                        }"
                    ),
                ViewBindings.findChildViewById<FrameLayout>(v, R.id.checkboxFilterAllLayout)
                    ?: throw NullPointerException(
                        "Missing required view with ID: ${
                            v.resources.getResourceName(R.id.checkboxFilterAllLayout)
                        }"
                    ),
                ViewBindings.findChildViewById<SubsampleImageView>(v, R.id.imageView)
                    ?: throw NullPointerException(
                        "Missing required view with ID: ${
                            v.resources.getResourceName(R.id.imageView)
                        }"
                    ),
                ViewBindings.findChildViewById<RecyclerView>(v, R.id.thumbnailView)
                    ?: throw NullPointerException(
                        "Missing required view with ID: ${
                            v.resources.getResourceName(R.id.thumbnailView)
                        }"
                    )
            )
            mViewBinding!!.root
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancels the image view's own coroutines and recycles its image; this must happen before
        // mViewBinding is set to null.
        mViewBinding!!.imageView.apply {
            coroutineScope.cancel()
            mImageView.recycle()
        }
        mViewBinding!!.thumbnailView.adapter = null
        mViewBinding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mViewBinding!!.imageView.apply {
            keepViewState = true
            flingDisabled = true
            mPageNumberTextView.visibility = View.INVISIBLE
        }
        // Renders the library's current page off the main thread.
        CoroutineScope(Dispatchers.IO).launch {
            mViewBinding!!.imageView.showPage(LibHelper.imageNAktPage())
        }

        val layoutManager = LinearLayoutManager(requireActivity(), RecyclerView.HORIZONTAL, false)
        mViewBinding!!.thumbnailView.layoutManager = layoutManager

        // The completion callback runs whether the job finished normally, failed or was cancelled.
        // It relies on loadFailed to decide whether to fill the strip.
        CoroutineScope(Dispatchers.IO).launch {
            thumbnailSetupJob(this@FilterFragment)
        }.invokeOnCompletion(ColorModeScrollCallback(this))

        // With a single page there is nothing beyond the current page to filter, so the layout's
        // own visibility is left in place.
        if (Document.pageCount() > 1) {
            mViewBinding!!.checkboxFilterAllLayout.visibility = View.VISIBLE
        }
        // The menu is shown only while the view lifecycle is at least STARTED and is removed when
        // that view is destroyed.
        requireActivity().addMenuProvider(
            MenuHandler(this),
            viewLifecycleOwner,
            Lifecycle.State.STARTED
        )
        val context = requireContext()
        val colorSecondary = ActivityDalrerex.getConfiguration().colorConfig.colorSecondary
        // Without a configured secondary color, the checkbox keeps its theme tint.
        if (colorSecondary != null) {
            mViewBinding!!.checkboxFilterAll.apply {
                // Picks the dark or light variant from the night-mode bits of uiMode. The chosen
                // string must parse as a color, or parseColor throws IllegalArgumentException.
                val nightMode = (context.resources.configuration.uiMode and
                        Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
                buttonTintList = ColorStateList.valueOf(
                    Color.parseColor(if (nightMode) colorSecondary.dark else colorSecondary.light)
                )
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Registered with this fragment as lifecycle owner, so the callback is active only while
        // the fragment is at least STARTED.
        val callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                mViewBinding!!.apply {
                    // With the checkbox checked, the filter is applied to every page on the
                    // fragment scope, and what follows is left to the PopBackStackOnErrorLambda
                    // completion handler.
                    if (checkboxFilterAll.isChecked) {
                        this@FilterFragment.scope.async {
                            filterPagesCoroutine(this@FilterFragment)
                        }.invokeOnCompletion(PopBackStackOnErrorLambda(this@FilterFragment))
                    } else {
                        if (!pageChanged) {
                            LibHelper.imageGoToPage(LibHelper.imageNAktPage(), true)
                        }
                        parentFragmentManager.popBackStack()
                    }
                }
            }
        }
        requireActivity().onBackPressedDispatcher.addCallback(this, callback)
    }

    companion object {
        /**
         * Can be called from IO coroutines: loadFailed is set immediately, while the message is
         * shown later on the main scope.
         */
        fun showError(fragment: FilterFragment, msg: String, dbgMsg: String) {
            fragment.loadFailed = true
            fragment.scope.launch {
                de.dalrerex.sdk.ui.showError(
                    dbgMsg,
                    msg,
                    fragment.context
                )
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Shared-axis transitions on Z: forward when entering, backward when returning.
        enterTransition = MaterialSharedAxis(MaterialSharedAxis.Z, true)
        returnTransition = MaterialSharedAxis(MaterialSharedAxis.Z, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // This also cancels any all-pages filtering or pending error display still running on the
        // scope.
        scope.cancel()
    }
}
