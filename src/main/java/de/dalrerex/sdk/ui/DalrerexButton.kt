package de.dalrerex.sdk.ui

import java.io.Serializable

/**
 * Use this class to change the text and icon of the buttons inside our UI.
 * Icons have to be integer values representing native android resources.
 */
class DalrerexButton :Serializable{
    var icon: Int? = null
        set(value) {
            field = value
            // Zero is treated as no resource, so assigning 0 clears the icon to null.
            if (field == 0){
                field = null
            }
        }
    var title: String? = null
}
