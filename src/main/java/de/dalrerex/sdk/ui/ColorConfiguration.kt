package de.dalrerex.sdk.ui

import java.io.Serializable

/**
 * Use this class to change the colors for our UI components.
 */
class ColorConfiguration: Serializable {
    /**
     * Every color defaults to null, meaning none is set. Each DalrerexColor holds separate light
     * and dark values.
     */
    var colorPrimary: DalrerexColor? = null
    var colorSecondary: DalrerexColor? = null
    var colorTopBarBackground: DalrerexColor? = null
    var colorTopBarForeground: DalrerexColor? = null
    var colorBottomBarBackground: DalrerexColor? = null
    var colorBottomBarForeground: DalrerexColor? = null
    var colorTopBarTitle: DalrerexColor? = null
    var colorScanPolygon: DalrerexColor? = null
    var colorScanButtonsForeground: DalrerexColor? = null
    var colorScanButtonsLayoutBackground: DalrerexColor? = null
    var colorOnSecondary: DalrerexColor? = null
}
