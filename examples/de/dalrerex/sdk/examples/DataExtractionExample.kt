/*
 * Runs data extraction from the command line. The example arguments are split into options and
 * files, the SDK and the reader are initialised, and an analyze configuration built from the
 * options is set once before any file is loaded. Each file is then loaded, and its text and
 * analysis are printed.
 */
package de.dalrerex.sdk.examples

import de.dalrerex.sdk.DalrerexSDK
import de.dalrerex.sdk.dataextraction.AnalyzeConfiguration
import de.dalrerex.sdk.dataextraction.DocumentDataReader
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Data extraction example:
 * `./start DataExtractionExample [--password=PW] [--bic] [--paid] [--own-iban=IBAN] <image or pdf> ...`.
 * Loads each file after initSDK (refused) and the OCR worker's start, and prints getText(-1) and analyze() for the
 * configuration given by --bic (readBIC), --paid (readPaymentState) and --own-iban.
 */
@RunWith(RobolectricTestRunner::class)
class DataExtractionExample {
    @Test
    fun run() {
        // Every argument starting with "--" is an option and all others are files, in their given
        // order; e.g. [--bic, a.pdf, b.jpg] gives options [--bic] and files [a.pdf, b.jpg].
        val (options, files) = Start.args().partition { it.startsWith("--") }
        // Matches the part before '=' and returns the part after it. A bare switch such as --bic
        // gives "", an absent option gives null, and --password=PW gives "PW".
        val option = { name: String -> options.firstOrNull { it.substringBefore("=") == "--$name" }?.substringAfter("=", "") }
        println("initSDK: " + DalrerexSDK.initSDK(RuntimeEnvironment.getApplication(), "example-key") + " (" + DalrerexSDK.getLastError() + ")")
        DocumentDataReader.init()
        val configuration = AnalyzeConfiguration().apply {
            readBIC = option("bic") != null
            readPaymentState = option("paid") != null
            ownIBAN = option("own-iban").orEmpty()
        }
        println("setAnalyzeConfiguration: " + DocumentDataReader.setAnalyzeConfiguration(configuration))
        // a PDF starts a new document (images are added to it), so the text is printed after each file
        for (file in files) {
            // A load that throws prints the exception's message and the loop goes on; every file
            // gets the same password option.
            println("loadFile($file): " + runCatching { DocumentDataReader.loadFile(file, option("password")) }.getOrElse { it.message })
            println("getText(-1):\n" + DocumentDataReader.getText(-1))
            println("analyze(): " + DocumentDataReader.analyze())
        }
    }
}
