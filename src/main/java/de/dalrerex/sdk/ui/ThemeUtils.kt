package de.dalrerex.sdk.ui

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.util.TypedValue
import android.view.ContextThemeWrapper
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import de.dalrerex.sdk.DalrerexSDK
import java.io.Serializable

@ColorInt
fun Context.getThemeColorAttr(@AttrRes attr: Int): Int {
    val typedValue = TypedValue()
    // The attribute is resolved in the SDK's configured theme, not the receiver's theme. The color
    // is then loaded through the receiver.
    val theme = ContextThemeWrapper(DalrerexSDK.context, ActivityDalrerex.getConfiguration().theme)
    val wrappedTheme = theme.theme
    wrappedTheme.resolveAttribute(attr, typedValue, true)
    val rid = typedValue.resourceId
    // A literal colour in the theme has no resource id; its value is the colour itself.
    return if (rid == 0) typedValue.data else ContextCompat.getColor(this, rid)
}

/**
 * Get the Dalrerex color based on the night mode configuration.
 * Returns the dark value if night mode is enabled, otherwise the light value.
 */
@ColorInt
fun Context.getDalrerexColor(dalrerexColor: DalrerexColor): Int {
    val isNightMode = (resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
            android.content.res.Configuration.UI_MODE_NIGHT_YES
    // Color.parseColor throws IllegalArgumentException if the chosen string is not a valid color.
    return Color.parseColor(if (isNightMode) dalrerexColor.dark else dalrerexColor.light)
}

/**
 * Backwards compatible wrapper for Intent.getSerializableExtra(key) that uses
 * the recommended API of Tiramisu if possible, falling back to the deprecated API
 * for lower SDKs (< Tiramisu).
 */
fun Intent.getSerializableExtra(key: String): Serializable? {
    return if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ) {
        getSerializableExtra(key, Serializable::class.java)
    } else {
        // This calls Intent's own member function, not this extension, because members win over
        // extensions.
        @Suppress("DEPRECATION")
        getSerializableExtra(key)
    }
}
