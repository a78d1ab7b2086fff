package de.dalrerex.sdk.ui

import java.io.Serializable

/**
 * Color with light and dark mode variants.
 */
data class DalrerexColor(
    val light: String,
    val dark: String
): Serializable
