package de.dalrerex.sdk.ui

/**
 * Various image filters can be applied to a document page.
 */
enum class ScanFilter {
    AUTO {
        override fun value() = 0
    },

    /**
     * Applies a grey-scale filter.
     */
    GRAY {
        override fun value() = 1
    },

    /**
     * Applies a filter that turns the image to black and white.
     */
    BLACKWHITE {
        override fun value() = 2
    },

    /**
     * Applies no filter to a page.
     */
    ORIGINAL {
        override fun value() = 3
    },

    /**
     * Applies a filter for pages with text.
     */
    TEXT {
        override fun value() = 4
    },

    AUTO2 {
        override fun value() = 5
    },

    /**
     * Applies a filter for illustrations.
     */
    ILLUSTRATION {
        // Codes skip 6 and 7. Never derive a filter's code from its ordinal.
        override fun value() = 8
    };

    /**
     * Each constant has a fixed numeric code that differs from its ordinal for ILLUSTRATION.
     */
    abstract fun value(): Int
}
