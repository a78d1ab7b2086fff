/*
 * Shows the current page in a CroppingImageView so the user can set its corners, then performs the
 * cut. onCreateView builds the binding by hand. onViewCreated loads the page on a background
 * coroutine and fades the image in; when the load ends, it sets cropPending and refreshes the menu
 * so that CroppingMenuProvider enables its items. That provider calls cropPage on finish and reads
 * binding with !!, so both need a live view.
 */
package de.dalrerex.sdk.ui

import android.animation.ObjectAnimator
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.RelativeLayout
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.viewbinding.ViewBindings
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.google.android.material.transition.MaterialSharedAxis
import CyvaBex.databinding.CroppingBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class PageCroppingFragment : Fragment() {

    internal var binding: CroppingBinding? = null

    /**
     * Set when the load coroutine begins. The completion handler enables cropping only when it is
     * true.
     */
    internal var loadStarted = false
    internal var cropPending = false

    /**
     * Reads the color mode and direction before the cut so that the reload afterwards can reuse
     * them. Returns true only when both the cut and the reload succeed. In every other case,
     * including a thrown exception, it returns the result of showErrorToast. CroppingMenuProvider
     * calls it on the IO dispatcher.
     */
    internal fun cropPage(): Boolean =
        try {
            val colorMode = ColorMode()
            LibHelper.imageGetColorModeAktPage(colorMode)
            //do the same color as other pages hte same
            if (ImageManager.cutByPoints(binding!!.cropImage.getPointsWithNoPadding())) {
                if (!LibHelper.imageLoadAktPageColorMode(
                        colorMode.mColorMode,
                        colorMode.mDirection
                    )
                ) {
                    showErrorToast(
                        context,
                        getString(R.string.error_cropping_page),
                        "FragmentPageCropping loadAktPageColorMode(${colorMode.mColorMode}) returned false"
                    )
                } else {
                    true
                }
            } else {
                showErrorToast(
                    context,
                    getString(R.string.error_cropping_page),
                    "FragmentPageCropping cropManual() returned false"
                )
            }
        } catch (e: Exception) {
            showErrorToast(
                context,
                getString(R.string.error_cropping_page),
                "FragmentPageCropping cropManual() returned false"
            )
        }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        (requireActivity() as ActivityDalrerex).setDefaultTitle(ActivityDalrerex.getConfiguration().textConfig.textTitleCroppingPage ?: "")
        val view = layoutInflater.inflate(R.layout.fragment_page_cropping, null, false)
        // missingId tracks which lookup is running, so the exception below names the absent view.
        // For example, it names R.id.progressBar when only the crop image was found.
        var missingId = R.id.cropimage
        val cropImage = ViewBindings.findChildViewById<CroppingImageView>(view, missingId)
        if (cropImage != null) {
            missingId = R.id.progressBar
            val progressBar = ViewBindings.findChildViewById<CircularProgressIndicator>(view, missingId)
            if (progressBar != null) {
                binding = CroppingBinding(view as RelativeLayout, cropImage, progressBar)
                return binding!!.root
            }
        }
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The configured primary color is optional. Its dark or light variant is picked from the
        // night-mode bits of uiMode and parsed with Color.parseColor.
        ActivityDalrerex.getConfiguration().colorConfig.colorPrimary?.let {
            binding?.progressBar?.setIndicatorColor(
                Color.parseColor(
                    if (view.context.resources.configuration.uiMode.and(Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES)
                        it.dark
                    else it.light
                )
            )
        }

        // Starts false so that the menu keeps its items disabled while loading. The menu is
        // registered for the view lifecycle and shown from STARTED.
        cropPending = false
        requireActivity().addMenuProvider(CroppingMenuProvider(this), viewLifecycleOwner, Lifecycle.State.STARTED)

        binding!!.progressBar.show()
        binding!!.cropImage.alpha = 0f
        binding!!.cropImage.visibility = View.INVISIBLE

        CoroutineScope(Dispatchers.IO).launch {
            // Load the current page before the cropping view is shown
            loadStarted = true
            cropLoadJob(this@PageCroppingFragment)

            // The fade-in is posted to the view so that it runs on the UI thread rather than on
            // this coroutine's IO thread.
            binding!!.cropImage.post {
                val animator =
                    ObjectAnimator.ofFloat(binding!!.cropImage, View.ALPHA, 0f, 1f)
                animator.duration = 400 // Animationsdauer in Millisekunden
                animator.interpolator = AccelerateDecelerateInterpolator()
                binding!!.cropImage.visibility = View.VISIBLE
                animator.start()
            }
        }.invokeOnCompletion {
            lifecycleScope.launch(Dispatchers.Main) {
                binding!!.progressBar.hide()
                if (loadStarted) {
                    cropPending = true
                    requireActivity().invalidateMenu()
                }
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Tied to this fragment's lifecycle. Like the home action, it returns the library to its
        // current page before popping.
        val callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                LibHelper.imageGoToPage(LibHelper.imageNAktPage(), true)
                (parentFragmentManager.popBackStack())
            }
        }
        requireActivity().onBackPressedDispatcher.addCallback(this, callback)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        enterTransition = MaterialSharedAxis(MaterialSharedAxis.Z, true)
        returnTransition = MaterialSharedAxis(MaterialSharedAxis.Z, false)
    }
}
