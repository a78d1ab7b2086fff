/*
 * Shows the pages in a recycler view for drag reordering, in either an arrangement or a
 * confirmation mode chosen by isConfirmation. onCreateView builds the binding by hand from the
 * layout. onViewCreated registers the toolbar menu and attaches the adapter and ItemTouchHelper
 * only after the coroutine that stores the current cut has finished. The back button and the
 * menu's home item both go to the current page and pop the back stack. The binding exists only
 * from onCreateView to onDestroyView, and isConfirmation survives recreation through the
 * saved-state bundle.
 */
package de.dalrerex.sdk.ui

import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.viewbinding.ViewBindings
import com.google.android.material.transition.MaterialSharedAxis
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class ReorderPagesFragment : Fragment() {

    /**
     * Null outside the view's lifetime, which the coroutine's completion handler checks before
     * touching it.
     */
    var binding: CyvaBex.Bindings.FragmentReorderPagesBinding? = null
    /**
     * Lazy, so one helper is created per fragment instance and is reused if the view is recreated.
     */
    private val touchHelper: ItemTouchHelper by lazy {
        ItemTouchHelper(ReorderTouchCallback(this))
    }

    companion object {
        const val DEFAULT_FLAG = 0
    }

    var pendingPosition: Int? = null

    /**
     * Read in onCreateView for the title and by the menu provider, so it must be set before the
     * view is created.
     */
    var isConfirmation = false
    val confirmationKey = "IS_CONFIRMATION_KEY"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Lets the screen rotate freely while this page is shown.
        requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        (requireActivity() as ActivityDalrerex).setDefaultTitle(
            if (isConfirmation) ActivityDalrerex.getConfiguration().textConfig.textTitleConfirmationPage ?: ""
            else ActivityDalrerex.getConfiguration().textConfig.textTitleArrangementPage ?: ""
        )

        val view = layoutInflater.inflate(R.layout.fragment_reorder_pages, null, false)
        val recyclerViewId = R.id.recycler_view
        // findChildViewById returns null if the layout lacks this id, and the thrown message names
        // the missing resource.
        val recyclerView = ViewBindings.findChildViewById<AutofitRecyclerView>(view, recyclerViewId)
            ?: throw NullPointerException(
                "Missing required view with ID: " + view.resources.getResourceName(recyclerViewId)
            )
        // Assumes the layout root is a FrameLayout, otherwise this cast throws ClassCastException.
        val root = view as FrameLayout
        binding = CyvaBex.Bindings.FragmentReorderPagesBinding(root, recyclerView)
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Tied to the view lifecycle, so the menu shows only while the fragment is at least
        // STARTED and is removed with the view.
        requireActivity().addMenuProvider(ReorderMenuProvider(this), viewLifecycleOwner, Lifecycle.State.STARTED)

        // The adapter is attached only once storeAktToOrgCut has finished. invokeOnCompletion runs
        // even if that call failed or was cancelled, so the list is still shown, unless the view
        // is gone by then.
        MainScope().launch {
            if (!LibHelper.imageStoreAktToOrgCut()) {
                Logger.error("FragmentReorderPages ImageManager.storeAktToOrgCut() failed")
            }
        }.invokeOnCompletion {
            if (binding == null) return@invokeOnCompletion
            // Improve recycler-view performance
            binding!!.recyclerView.setHasFixedSize(true)

            val listener = CyvaBex.batch.PageSelectListenerImpl(this)
            // Both listeners hold this fragment, so page selection and the all-deleted case call
            // back into it.
            val adapter = ReorderPageItemAdapter(listener, AllPagesDeletedListener(this))
            binding!!.recyclerView.adapter = adapter
            touchHelper.attachToRecyclerView(binding!!.recyclerView)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Custom behavior when user presses the navigation back button
        val callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                LibHelper.imageGoToPage(LibHelper.imageNAktPage(), true)
                parentFragmentManager.popBackStack()
            }
        }
        // Bound to the fragment's lifecycle, so the callback is active only while the fragment is
        // started and is dropped when it is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(this, callback)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enterTransition = MaterialSharedAxis(MaterialSharedAxis.Z, true)
        returnTransition = MaterialSharedAxis(MaterialSharedAxis.Z, false)
        // A saved value wins when present; on first creation the field keeps whatever value was
        // set before the fragment was added.
        isConfirmation = savedInstanceState?.getBoolean(confirmationKey, isConfirmation) ?: isConfirmation
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Uses !! because onCreateView always sets the binding before this runs; clearing the
        // adapter detaches it from the view.
        binding!!.recyclerView.adapter = null
        binding = null
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Read back in onCreate under the same key.
        outState.putBoolean(confirmationKey, isConfirmation)
    }

}
