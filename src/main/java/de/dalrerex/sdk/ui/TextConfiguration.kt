package de.dalrerex.sdk.ui

import de.dalrerex.sdk.DalrerexSDK
import java.io.Serializable

/**
 * Defaults are read from DalrerexSDK.context when an instance is built, so that context must be
 * set first, and the strings follow the locale active at that moment. Because the class is
 * Serializable, the resolved strings travel with the instance and are not looked up again.
 */
class TextConfiguration : Serializable {
    var textDocumentTitle: String? = null
    var textTitleScanPage: String? = null
    var textTitleEditPage: String? = null
    var textTitleCroppingPage: String? = null
    var textSizeTitle: Float? = null
    var textTitleFilterPage: String? = DalrerexSDK.context
        .getString(R.string.filter_fragment_title)
    var textTitleArrangementPage: String? = DalrerexSDK.context
        .getString(R.string.reorder_fragment_title)
    var textTitleConfirmationPage: String? = DalrerexSDK.context
        .getString(R.string.confirm_fragment_title)
    var textOnboardingTitle: String? = DalrerexSDK.context
        .getString(R.string.document_detection_hint_title)
    var textOnboardingMessage: String? = DalrerexSDK.context
        .getString(R.string.document_detection_hint_message)
    var textOnboardingCloseButton: String? = DalrerexSDK.context.getString(R.string.allright)
    var textFocusHint: String? = DalrerexSDK.context.getString(R.string.hold_still)
    var textFirstPageHint: String? = DalrerexSDK.context.getString(R.string.already_first_page)
    var textLastPageHint: String? = DalrerexSDK.context.getString(R.string.already_last_page)
    var textOnePageHint: String? = DalrerexSDK.context.getString(R.string.only_one_page_available)
    var textScanProgress: String? = DalrerexSDK.context.getString(R.string.processing_pages)
    var textDeleteDialogCurrentPage: String = DalrerexSDK.context
        .getString(R.string.delete_current_page)
    var textDeleteDialogAllPages: String = DalrerexSDK.context.getString(R.string.delete_all_pages)
    /**
     * This label comes from the de.dalrerex.sdk resources, not from this package's R.
     */
    var textDeleteDialogCancel: String? = DalrerexSDK.context.getString(de.dalrerex.sdk.R.string.cancel)
    var textSizeTopToolbar: Float? = null
    var textSizeScanButtons: Float? = null
    var textSizeBottomToolbar: Float? = null
    var textSizeOnboardingTitle: Float? = null
    var textSizeOnboardingMessage: Float? = null
}
