package ru.welverix.studio

import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app from the command line (README): the stand-in server, then [MainActivity] under
 * Robolectric pointed at it; prints what the screen shows and saves a PNG of it.
 */
fun main() {
    val result = JUnitCore.runClasses(StartApp::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp : StandInServerTest() {
    @Test
    fun start() {
        val bed = StudioTestBed(server)
        println("stand-in server: ${server.origin}")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        bed.waitUntil("the first screen") { activity.screenTexts().any { it.startsWith("Войти") } }
        println("on screen: " + activity.screenTexts().joinToString(" | "))
        val png = activity.savePng(File(System.getProperty("screenshot.dir", "target/screenshots"), "app.png"))
        println("screenshot: ${png.absolutePath}")
    }
}
