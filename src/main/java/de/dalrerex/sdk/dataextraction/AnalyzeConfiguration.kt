package de.dalrerex.sdk.dataextraction

class AnalyzeConfiguration {
    /**
     * One bit per option: maskReadBIC is bit 1 and maskReadPaymentState is bit 2. The whole word
     * goes to analyzeConfig.
     */
    internal var flags: UInt = 0u

    private var maskReadBIC: UInt = 1u
    private var maskReadPaymentState: UInt = 2u

    internal var ownIBAN = ""

    // set ReadBIC for Analyze function (default: false)
    var readBIC : Boolean
        // get current value
        get() = (flags and maskReadBIC) != 0u

        // set value
        set(value) {
            // The bit is cleared before adding, so the add acts like a bitwise OR and never
            // carries. Example: flags 3, value false gives (3 and not 1) + 0 = 2.
            flags =  (flags and maskReadBIC.inv()) + if (value) maskReadBIC else 0u
        }

    // set ReadPaymentState for Analyze function (default: false)
    var readPaymentState : Boolean
        // get current value
        get() = (flags and maskReadPaymentState) != 0u

        // set value
        set(value) {
            flags =  (flags and maskReadPaymentState.inv()) + if (value) maskReadPaymentState else 0u
        }

}
