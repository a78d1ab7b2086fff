package de.dalrerex.sdk

import java.util.Date

/**
 * This object is automatically filled from function within in sdk and should not be instantiated or
 * used by your code.
 */
public object License {

    private var options: Int = 0
    /**
     * OCR is bit 0x04 of options; the same mask is passed to disableLicenseOption.
     */
    private var maskOCR = 0x04
    private var customerID: Int = 0
    private var validUntil: Int = 0


    private fun setLicense(options: Int, validUntil: Int, customerID: Int) {
        this.options = options
        this.customerID = customerID;
        this.validUntil = validUntil;
    }
    private fun validUntil(): Date {
        // validUntil is in seconds and Date takes milliseconds; widening to Long first keeps
        // 2000000000 * 1000 from overflowing Int.
        return Date(validUntil.toLong() * 1000)
    }

    val isValid: Boolean
        get() = validUntil().after(Date())

    internal val hasOCRLicense: Boolean
        get() = (options and maskOCR) != 0

    internal fun load(): Boolean {
        return LibHelper.getLicense(this).also {
            if (!it) {
                Logger.error("License load() failed")
            }
        }
    }

    internal fun disableOCR() : Boolean{
        return LibHelper.disableLicenseOption(maskOCR)
    }
}
