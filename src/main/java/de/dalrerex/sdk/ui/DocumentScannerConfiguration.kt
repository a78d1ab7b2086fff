package de.dalrerex.sdk.ui

import androidx.annotation.StyleRes
import java.io.File
import java.io.Serializable

/**
 * This is the main configuration class.
 * The purpose of this class is to combine other configurations classes
 * and configure the root component of our UI name {@link ActivityDalrerex}.
 *
 * If you are going to offer the user the possibility of changing settings inside this class,
 * you should do so inside the App settings so that the user has a central point
 * where these settings are managed.
 */

class DocumentScannerConfiguration() : Serializable {

    /**
     * Allows the user to change the capture mode setting.
     */
    var allowCaptureModeSetting: Boolean = false

    /**
     * If set to true,
     * the user is presented with an additional confirmation screen once all documents have been scanned
     * main use is to add additional pages if necessary
     */
    var confirmPages: Boolean = false

    /**
     * Property for setting the autoCapture feature.
     * The value is passed on to {@link DeviceConfig}.
     */
    var autoCapture: Boolean = true
        set(value) {
            // Writes through to the global DeviceConfig, so the most recently set configuration
            // wins across instances. The first write also triggers DeviceConfig's read.
            field = value
            de.dalrerex.sdk.ui.DeviceConfig.bAutomatischAusloesen = value
        }

    /**
     * Property for setting the defaultScanFilter feature.
     * The value is passed on to {@link ImageManager}.
     */
    var defaultScanFilter: ScanFilter = ScanFilter.ILLUSTRATION
        set(value) {
            field = value
            // Also updates the global ImageManager.currentFilter, which is shared by all
            // instances.
            de.dalrerex.sdk.ui.ImageManager.currentFilter = value.value()
        }

    /**
     * Page Edit Configuration can be found here
     */
    var pageEditConfig: PageEditConfiguration = PageEditConfiguration()

    /**
     * This variable can be used to customize the UI look of LibDalrerex.
     */
    @StyleRes
    var theme : Int= R.style.DalrerexSDK_Theme_Default

    /**
     * Drawable resource of the image shown during onboarding.
     */
    var onboardingImageSource: Int = R.drawable.hint_edge_detection

    /**
     * Use this variable to change the colors for our UI components.
     */
    var colorConfig: ColorConfiguration = ColorConfiguration()

    /**
     * Scan Configuration can be found here
     */
    var source: Source = Source.CAMERA
    /**
     * Empty by default. It is kept next to source, which selects where images come from.
     */
    var sourceImages: List<File> = emptyList()
    var autoCrop: Boolean = true
    var multiPage: Boolean= true
    var preCaptureFocus: Boolean= true

    /**
     * Use this class to change the text  insides our UI.
     * */
    var textConfig: TextConfiguration = TextConfiguration()

    /**
     * Use this class to change the text and icon of the buttons inside our UI.
     * Icons have to be integer values representing native android resources.
     */
    var buttonConfig: ButtonConfiguration = ButtonConfiguration()


    var allowPageEditing: Boolean = true

    /**
     * Property initializers bypass custom setters. Reassigning both values here runs the setters,
     * so DeviceConfig and ImageManager are synced to the defaults on construction.
     */
    init {
        autoCapture = true
        defaultScanFilter = ScanFilter.ILLUSTRATION
    }
}
