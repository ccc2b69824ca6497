package ru.welverix.studio

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.LifecycleDispatcher
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.ViewModelProvider
import androidx.startup.AppInitializer
import androidx.work.impl.WorkManagerImpl
import java.util.concurrent.atomic.AtomicBoolean
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.AfterClass
import org.junit.BeforeClass
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import standin.server.StudioStandInServer

/**
 * One stand-in server per test class. The JVM trusts its certificate before Robolectric creates
 * the app, whose HTTP client reads the trust store once.
 */
abstract class StandInServerTest {
    companion object {
        lateinit var server: StudioStandInServer

        @BeforeClass @JvmStatic
        fun startServer() {
            server = StudioStandInServer().also { it.start(); it.trustInJvm() }
        }

        @AfterClass @JvmStatic
        fun stopServer() = server.shutdown()
    }
}

/**
 * Starts the app as the system would, against the stand-in server: the site address is the
 * setting the app reads (`typed_host`), and the start-up provider that a phone creates from the
 * library manifests runs before the activity.
 */
class StudioTestBed(val server: StudioStandInServer) {
    val app: StudioApplication = ApplicationProvider.getApplicationContext()

    init {
        freshProcess()
        app.statePrefs.edit().putString("typed_host", server.origin).commit()
        Robolectric.setupContentProvider(InitializationProvider::class.java, "ru.welverix.studio.androidx-startup")
    }

    /**
     * Robolectric makes a new Application for each test in one JVM, but the libraries keep their
     * process-wide singletons (the model factory, the start-up initializers, WorkManager, the
     * process lifecycle) bound to the first: they are reset, as a new process would have them.
     */
    private fun freshProcess() {
        fun field(type: Class<*>, name: String) = type.getDeclaredField(name).apply { isAccessible = true }
        field(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance").set(null, null)
        field(AppInitializer::class.java, "sInstance").set(null, null)
        field(WorkManagerImpl::class.java, "sDelegatedInstance").set(null, null)
        field(WorkManagerImpl::class.java, "sDefaultInstance").set(null, null)
        (field(LifecycleDispatcher::class.java, "initialized").get(null) as AtomicBoolean).set(false)
        val owner = ProcessLifecycleOwner.get()
        // A new registry drops the observers of earlier tests' models.
        field(ProcessLifecycleOwner::class.java, "registry").set(owner, LifecycleRegistry(owner))
        for (name in listOf("startedCounter", "resumedCounter")) field(ProcessLifecycleOwner::class.java, name).setInt(owner, 0)
        for (name in listOf("pauseSent", "stopSent")) field(ProcessLifecycleOwner::class.java, name).setBoolean(owner, true)
    }

    /** Runs the main looper, letting network work on other threads finish, until [done] holds. */
    fun waitUntil(what: String = "condition", timeoutMs: Long = 15_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }
}

/** The Compose semantics nodes under a window's root view, read as a screen reader would. */
fun View.semanticsNodes(): List<SemanticsNode> {
    val out = mutableListOf<SemanticsNode>()
    fun collect(node: SemanticsNode) {
        out += node
        node.children.forEach(::collect)
    }
    fun walk(view: View) {
        if (view is ViewRootForTest) collect(view.semanticsOwner.unmergedRootSemanticsNode)
        if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
    }
    walk(this)
    return out
}

fun Activity.semanticsNodes(): List<SemanticsNode> = window.decorView.semanticsNodes()

fun SemanticsNode.texts(): List<String> =
    config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
        listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

fun Activity.screenTexts(): List<String> = semanticsNodes().flatMap { it.texts() }

/** The first node showing [text] (or whose parent does), climbing to one that can be clicked. */
fun Activity.click(text: String) {
    val node = semanticsNodes().firstOrNull { n -> n.texts().any { it == text } }
        ?: error("no \"$text\" on screen: ${screenTexts()}")
    var target: SemanticsNode? = node
    while (target != null && target.config.getOrNull(SemanticsActions.OnClick) == null) target = target.parent
    checkNotNull(target?.config?.getOrNull(SemanticsActions.OnClick)?.action) { "\"$text\" is not clickable" }.invoke()
}

/** The window drawn into a PNG (Compose's captureToImage hangs under Robolectric). */
fun Activity.savePng(file: File): File {
    val root = window.decorView
    val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
    root.draw(Canvas(bitmap))
    file.parentFile?.mkdirs()
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return file
}
