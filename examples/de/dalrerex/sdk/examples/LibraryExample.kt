/*
 * Builds a document from image files through the Document API. The first image is loaded, the rest
 * are added as pages, and the result is written into the output folder as a PDF and as a JPEG of
 * page 1.
 */
package de.dalrerex.sdk.examples

import org.robolectric.RuntimeEnvironment
import de.dalrerex.sdk.DalrerexSDK
import de.dalrerex.sdk.Document
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * Library example: `./start LibraryExample <image> [<image> ...] <output folder>`.
 * Loads the first image, adds the others as pages and writes the document as PDF and page 1 as JPEG.
 */
@RunWith(RobolectricTestRunner::class)
class LibraryExample {
    @Test
    fun run() {
        val args = Start.args()
        // The last argument is the output folder and every earlier one is an image; with a single
        // argument images is empty and images[0] below throws.
        val images = args.dropLast(1)
        val out = File(args.last()).apply { mkdirs() }
        val app = RuntimeEnvironment.getApplication()
        println("initSDK: " + DalrerexSDK.initSDK(app, "example-key") + " (" + DalrerexSDK.getLastError() + ")")
        println("loadFile(${images[0]}): " + Document.loadFile(images[0]))
        images.drop(1).forEach { println("addPageFile($it): " + Document.addPageFile(it)) }
        println("pageCount: " + Document.pageCount())
        println("writePDF: " + Document.writePDF(File(out, "document.pdf")))
        println("writeImage(1): " + Document.writeImage(1, File(out, "page1.jpg")))
        // The last error is printed only when the document ended up with no pages.
        if (Document.pageCount() == 0) println("last error: " + DalrerexSDK.getLastError())
    }
}
