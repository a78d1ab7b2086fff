/*
 * Defines four plain enum constants that carry no values or behavior.
 */
package de.dalrerex.sdk.ui

enum class Source {
    CAMERA,
    IMAGE,
    GALLERY,
    GALLERY_MULTIPLE
}
