/*
 * Runs one example class through JUnit and hands it the remaining command-line arguments through a
 * system property, which args() reads back inside the test.
 */
package de.dalrerex.sdk.examples

import org.junit.runner.JUnitCore
import kotlin.system.exitProcess

/**
 * Runs one example under Robolectric (the Android host here): `Start <Example> <arguments...>`.
 * The arguments reach the example through the system property "example.args" (one per line),
 * as the example runs in Robolectric's own class loader.
 */
object Start {
    @JvmStatic
    fun main(args: Array<String>) {
        // Joined with newlines, so an argument holding a newline splits into two, and args() drops
        // empty ones.
        System.setProperty("example.args", args.drop(1).joinToString("\n"))
        val result = JUnitCore().run(Class.forName("de.dalrerex.sdk.examples." + args[0]))
        result.failures.forEach { System.err.println(it.trace) }
        // The exit code is 0 only when every test in the class passed.
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }

    /** The example's arguments. */
    fun args(): List<String> = System.getProperty("example.args").orEmpty().lines().filter { it.isNotEmpty() }
}
