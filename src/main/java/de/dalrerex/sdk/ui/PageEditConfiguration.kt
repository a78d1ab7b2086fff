package de.dalrerex.sdk.ui

import java.io.Serializable

/**
 * It is possible to restrict certain functions on the page edit screen via this PageEditConfiguration.
 */

class PageEditConfiguration : Serializable {
    var allowPageRetake = false
    var pageArrangementShowDeleteButton = false
    var allowPageRotation = true
    var allowPageFilter = true
    var allowPageArrangement = true
    var allowPageCropping = true

    /**
     * Internal, so apps outside the SDK module cannot change the column width.
     */
    internal var pageArrangementColumnWidth = 140
    var pageArrangementShowPageNumber = true
}
