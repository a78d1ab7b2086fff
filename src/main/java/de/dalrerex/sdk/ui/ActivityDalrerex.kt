/*
 * Hosts the document scanner flow and styles its toolbar from a DocumentScannerConfiguration
 * passed in the launching intent. onCreate stores that configuration in the companion, where
 * getConfiguration serves it to other code, then applies the theme, title text and light or dark
 * colours. On a fresh start it opens the photo picker or adds a ScanFragment or EditImageFragment,
 * depending on the configured source. Picked images go into the shared selectedUris before
 * EditImageFragment is added, and styleToolbarItem applies the same colour and size rules to menu
 * items.
 */
package de.dalrerex.sdk.ui

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.FragmentContainerView
import androidx.fragment.app.commit
import androidx.viewbinding.ViewBindings
import com.google.android.material.appbar.MaterialToolbar
import de.dalrerex.sdk.ui.getSerializableExtra as getSerializableExtraCompat
import kotlin.math.roundToInt

class ActivityDalrerex : AppCompatActivity() {
    private var binding: CyvaBex.Bindings.ActivityDalrerexBinding? = null

    /**
     * A null uri means nothing was picked, so the activity returns RESULT_CANCELED and closes
     * without showing any fragment.
     */
    private val pickImageLauncher = registerForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        if (uri != null) {
            // Set before the fragment commit, so the list is in place by the time
            // EditImageFragment is added.
            selectedUris = mutableListOf(uri)
            supportFragmentManager.commit {
                setReorderingAllowed(true)
                add(R.id.fragment_container_view, EditImageFragment::class.java, null)
            }
        } else {
            setResult(RESULT_CANCELED)
            finish()
        }
    }

    /**
     * The multiple-image picker reports no selection as an empty list rather than null, so
     * emptiness is the cancel signal here.
     */
    private val pickImagesLauncher = registerForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia()
    ) { list ->
        if (list.isNotEmpty()) {
            selectedUris = list
            supportFragmentManager.commit {
                setReorderingAllowed(true)
                add(R.id.fragment_container_view, EditImageFragment::class.java, null)
            }
        } else {
            setResult(RESULT_CANCELED)
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The caller must use this same key string. If the extra is missing, null cannot be cast
        // to the non-null type and onCreate throws.
        documentScannerConfiguration = intent.getSerializableExtraCompat(
            DocumentScannerConfiguration::class.toString()
        ) as DocumentScannerConfiguration

        // Must come before the layout is inflated below, so the inflated views pick up the
        // configured theme.
        setTheme(getConfiguration().theme)

        // Views are bound by hand; a missing one fails with its resource name
        val view: View = layoutInflater.inflate(R.layout.activity_dalrerex, null, false)
        // Returns Nothing, so each elvis chain below types its view as non-null.
        fun missingView(id: Int): Nothing =
            throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))
        // The container is looked up only to check that it exists; the fragments are later added
        // by its id.
        ViewBindings.findChildViewById<FragmentContainerView>(view, R.id.fragment_container_view)
            ?: missingView(R.id.fragment_container_view)
        val toolbar = ViewBindings.findChildViewById<MaterialToolbar>(view, R.id.toolbar)
            ?: missingView(R.id.toolbar)
        val toolbarTitle = ViewBindings.findChildViewById<TextView>(view, R.id.toolbar_title)
            ?: missingView(R.id.toolbar_title)
        // Assumes the layout root is a RootConstraintLayout; any other root throws
        // ClassCastException.
        val root = view as RootConstraintLayout
        binding = CyvaBex.Bindings.ActivityDalrerexBinding(root, toolbar, toolbarTitle)
        setContentView(root)
        setSupportActionBar(binding!!.toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)

        // An explicit size wins. Without one, the title auto-sizes between 9 and 20 dp in steps of
        // 1.
        val textSizeTitle = getConfiguration().textConfig.textSizeTitle
        if (textSizeTitle != null) {
            // The TextView textSize setter takes the value in sp.
            binding!!.toolbarTitle.textSize = textSizeTitle
        }else{
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                binding!!.toolbarTitle, 9, 20,
                1, TypedValue.COMPLEX_UNIT_DIP);
        }
        // A configured title set here also blocks setDefaultTitle from replacing it later.
        val documentTitle=getConfiguration().textConfig.textDocumentTitle
        if(documentTitle!=null){
            binding!!.toolbarTitle.text=documentTitle
        }

        val fColor = getConfiguration().colorConfig.colorTopBarForeground
        if (fColor != null) {
            // Only the night bits of uiMode are kept. UNDEFINED is treated like day, and
            // Color.parseColor throws on a malformed colour string.
            val currentNightMode: Int =
                resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
            when (currentNightMode) {
                Configuration.UI_MODE_NIGHT_NO, Configuration.UI_MODE_NIGHT_UNDEFINED -> {
                    val color = Color.parseColor(fColor.light)
                    binding!!.toolbar.setTitleTextColor(ColorStateList.valueOf(color))
                    binding!!.toolbar.setNavigationIconTint(color)
                }
                Configuration.UI_MODE_NIGHT_YES -> {
                    val color = Color.parseColor(fColor.dark)
                    binding!!.toolbar.setTitleTextColor(ColorStateList.valueOf(color))
                    binding!!.toolbar.setNavigationIconTint(color)
                }
            }
        }

        // The same parsed colour tints the toolbar background and the status bar, so the two
        // always match.
        val bgColor = getConfiguration().colorConfig.colorTopBarBackground
        if (bgColor != null) {
            val currentNightMode: Int =
                resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
            when (currentNightMode) {
                Configuration.UI_MODE_NIGHT_NO, Configuration.UI_MODE_NIGHT_UNDEFINED -> {
                    val color = Color.parseColor(bgColor.light)
                    binding!!.toolbar.setBackgroundTintList(ColorStateList.valueOf(color))
                    window.statusBarColor = color
                }
                Configuration.UI_MODE_NIGHT_YES -> {
                    val color = Color.parseColor(bgColor.dark)
                    binding!!.toolbar.setBackgroundTintList(ColorStateList.valueOf(color))
                    window.statusBarColor = color

                }
            }
        }

        // Colours the separate toolbarTitle TextView. The foreground colour above only affects the
        // toolbar's own title and navigation icon.
        val titleColor = getConfiguration().colorConfig.colorTopBarTitle
        if (titleColor != null) {
            val currentNightMode: Int =
                resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
            when (currentNightMode) {
                Configuration.UI_MODE_NIGHT_NO, Configuration.UI_MODE_NIGHT_UNDEFINED -> {
                    val color = Color.parseColor(titleColor.light)
                    binding!!.toolbarTitle.setTextColor(ColorStateList.valueOf(color))
                }
                Configuration.UI_MODE_NIGHT_YES -> {
                    val color = Color.parseColor(titleColor.dark)
                    binding!!.toolbarTitle.setTextColor(ColorStateList.valueOf(color))
                }
            }
        }

        // After a recreation the fragment manager restores its fragments, so the scan state is
        // reset and pickers or fragments are started only on a first launch.
        if (savedInstanceState == null) {
            LibHelper.initScanStapel()
            BatchWorker.errorCount = 0
            if (getConfiguration().source == Source.GALLERY) {
                pickImageLauncher.launch(
                    PickVisualMediaRequest.Builder()
                        .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly)
                        .build()
                )
            } else if (getConfiguration().source == Source.GALLERY_MULTIPLE) {
                pickImagesLauncher.launch(
                    PickVisualMediaRequest.Builder()
                        .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly)
                        .build()
                )

            } else {
                // A source other than CAMERA or IMAGE commits an empty transaction, leaving the
                // container empty.
                supportFragmentManager.commit {
                    setReorderingAllowed(true)
                    if (getConfiguration().source == Source.CAMERA) {
                        add(R.id.fragment_container_view, ScanFragment::class.java, null)
                    } else if (getConfiguration().source == Source.IMAGE) {
                        add(R.id.fragment_container_view, EditImageFragment::class.java, null)
                    }
                }
            }
        }
    }


    /**
     * Fallback title supplied by other screens. It is ignored whenever a document title is
     * configured.
     */
    fun setDefaultTitle(s: String) {
        if(getConfiguration().textConfig.textDocumentTitle!=null)return
        binding!!.toolbarTitle.text = s
    }

    companion object {
        /**
         * Shared by every user of getConfiguration; reading it before ActivityDalrerex.onCreate
         * throws UninitializedPropertyAccessException.
         */
        lateinit var documentScannerConfiguration: DocumentScannerConfiguration

        // Images picked from the gallery, handed on to the edit screen
        var selectedUris: List<Uri> = ArrayList()

        fun getConfiguration(): DocumentScannerConfiguration {
            return documentScannerConfiguration
        }

        /**
         * Gives a menu item the configured icon and title, then the top-bar foreground colour and
         * text size. Every step runs inside one try, so a failure is logged and leaves the item
         * styled up to that point.
         */
        @JvmStatic
        fun styleToolbarItem(menuItem: MenuItem, context: Context, config: DalrerexButton) {
            try {
                val iconId = config.icon
                if (iconId != null) {
                    // getResourceName serves only as an existence probe; a NotFoundException marks
                    // the id as invalid.
                    val resourceExists = try {
                        context.resources.getResourceName(iconId)
                        true
                    } catch (e: Resources.NotFoundException) {
                        false
                    }
                    // menuItem.setIcon returns the item itself, so iconResult is null only when
                    // the resource was missing, and that case clears the icon.
                    val iconResult = if (resourceExists) {
                        menuItem.setIcon(iconId)
                    } else {
                        Logger.error("ActivityDalrerex styleToolbarItem invalid icon resource provided")
                        null
                    }
                    if (iconResult == null) {
                        menuItem.setIcon(null)
                    }
                } else {
                    menuItem.setIcon(null)
                }

                menuItem.title = config.title
                val fColor = getConfiguration().colorConfig.colorTopBarForeground
                if (fColor != null) {
                    val currentNightMode: Int =
                        context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
                    // Uses the same day/night rule as onCreate: UNDEFINED falls to the else branch
                    // and gets the light colour. The ?. skips tinting when no icon was set.
                    menuItem.icon?.setTint(when (currentNightMode) {
                        Configuration.UI_MODE_NIGHT_NO -> {
                            Color.parseColor(fColor.light)
                        }
                        Configuration.UI_MODE_NIGHT_YES -> {
                            Color.parseColor(fColor.dark)
                        }
                        else -> {
                            Color.parseColor(fColor.light)
                        }
                    })


                    // A plain title has no colour of its own, so a ForegroundColorSpan over the
                    // whole text carries the colour.
                    menuItem.title?.let { itemTitle ->
                        val newTitle = SpannableString(itemTitle)
                        val color = when (currentNightMode) {
                            Configuration.UI_MODE_NIGHT_NO -> {
                                Color.parseColor(fColor.light)
                            }
                            Configuration.UI_MODE_NIGHT_YES -> {
                                Color.parseColor(fColor.dark)
                            }
                            else -> {
                                Color.parseColor(fColor.light)
                            }
                        }
                        newTitle.setSpan(
                            ForegroundColorSpan(color),
                            0,
                            newTitle.length,
                            0,
                        )
                        menuItem.title = newTitle
                    }
                }

                val textSizeTopToolbar = getConfiguration().textConfig.textSizeTopToolbar
                if (textSizeTopToolbar != null) {
                    menuItem.title?.let { itemTitle ->
                        val spTitle = (itemTitle as? SpannableString) ?: SpannableString(itemTitle)
                        // Converts dp to px with the system display density, not the context's.
                        // For example, 14 at density 2.625 gives 36.75, which rounds to 37 px.
                        val sizeInPx =
                            (textSizeTopToolbar * Resources.getSystem().displayMetrics.density).roundToInt()
                        spTitle.setSpan(
                            AbsoluteSizeSpan(sizeInPx),
                            0,
                            spTitle.length,
                            0
                        )
                        menuItem.title = spTitle
                    }
                }

            } catch (t: Exception) {
                // Catches parse errors and a configuration read before onCreate, so a styling
                // failure is logged instead of crashing menu creation.
                CyvaBex.batch.ErrorLogHelper.logException("ActivityDalrerex styleToolbarItem Exception: ", t, Logger)
            }
        }
    }
}
