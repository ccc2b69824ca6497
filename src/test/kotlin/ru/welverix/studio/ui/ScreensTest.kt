package ru.welverix.studio.ui

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore.Images
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import com.yandex.authsdk.YandexAuthSdk
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import ru.welverix.studio.MainActivity
import ru.welverix.studio.StandInServerTest
import ru.welverix.studio.StudioTestBed
import ru.welverix.studio.semanticsNodes
import ru.welverix.studio.texts

/**
 * The screens' jobs, driven through MainActivity against the stand-in server: taps and text go
 * through the semantics tree of the activity and of the Compose dialogs over it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ScreensTest : StandInServerTest() {
    private lateinit var bed: StudioTestBed
    private lateinit var launched: ActivityController<MainActivity>
    private val activity get() = launched.get()

    /** Compose's frame clock outlives a test in Robolectric's sandbox: leave it with no frame pending. */
    @After
    fun closeApp() {
        launched.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    @Test
    fun bootsToSignInAndSignsInThroughYandexAfterACancel() {
        start("ru.yandex.disk")
        assertTrue(texts().containsAll(listOf("Войти через VK", "Войти через Яндекс", "Настройки")))
        // Backing out of the SDK leaves the screen ready for another try.
        YandexAuthSdk.cancelNext = true
        tap("Войти через Яндекс")
        waitFor("Войти через Яндекс")
        assertFalse("Кошелёк" in texts())
        tap("Войти через Яндекс")
        waitFor("Кошелёк")
        assertTrue(texts().containsAll(listOf("Картинки", "Вырезать", "Видео", "История", "Баланс", "Создать")))
    }

    @Test
    fun settingsChangeTheSiteAddressBeforeSignIn() {
        start()
        tap("Настройки")
        tap("Данные")
        waitFor("Адрес сайта")
        enter(server.origin, "not a host!")
        tap("Сохранить")
        waitFor("Не получилось")
        val other = "127.0.0.1:" + server.origin.substringAfterLast(':')
        enter("not a host!", other)
        tap("Сохранить")
        until("the new site") { activity.model.state.value.siteOrigin == "https://$other" }
        assertFalse("Не получилось" in texts())
        tap("Назад")
        tap("Назад")
        waitFor(other)
        assertEquals(other, bed.app.statePrefs.getString("typed_host", null))
        // The new address signs in too.
        tap("Войти через VK")
        waitFor("Кошелёк")
    }

    @Test
    fun imageToolSubmitsAJobThatShowsInHistory() {
        signIn()
        tap("Создать")
        waitFor("Введите описание")
        prompt("Опишите картинку", "кот в шляпе")
        tap("Создать")
        tap("История")
        waitFor("Результат")
    }

    @Test
    fun viewerCopiesSavesSharesAndReuses() {
        signIn()
        prompt("Опишите картинку", "маяк на закате")
        tap("Создать")
        tap("История")
        waitFor("Результат")
        tap("Результат")
        waitFor("Копировать промпт")
        tap("Копировать промпт")
        waitFor("Скопировано")
        val clipboard = bed.app.getSystemService(ClipboardManager::class.java)
        assertEquals("маяк на закате", clipboard!!.primaryClip!!.getItemAt(0).text.toString())
        tap("Сохранить")
        waitFor("Сохранено в галерею")
        assertEquals(Images.Media.EXTERNAL_CONTENT_URI, shadowOf(bed.app.contentResolver).insertStatements.single().uri)
        tap("Поделиться")
        until("a chooser") { shadowOf(bed.app).nextStartedActivity?.action == Intent.ACTION_CHOOSER }
        tap("Повторить")
        waitFor("Создать")
        assertFalse("Закрыть" in texts())
        assertTrue("маяк на закате" in texts())
    }

    @Test
    fun historyDeletesASelection() {
        signIn()
        prompt("Опишите картинку", "два окна")
        tap("Создать")
        tap("История")
        waitFor("Результат")
        tap("Результат", long = true)
        waitFor("Снять выбор")
        tap("Удалить выбранное")
        waitFor("Удалить")
        tap("Удалить")
        waitFor("Тут пока пусто")
        assertTrue(activity.model.state.value.jobs.isEmpty())
    }

    @Test
    fun cutoutToolNeedsAPhotoAndSubmitsAJob() {
        signIn()
        tap("Вырезать")
        waitFor("Выбрать фото")
        tap("Вырезать")
        waitFor("Нужно одно фото")
        tap("Выбрать фото")
        pickPhoto()
        waitFor("Убрать")
        tap("Вырезать")
        tap("История")
        waitFor("Результат")
    }

    @Test
    fun videoWantsATopUpThatTheWalletAsksForAndCredits() {
        signIn()
        tap("Видео")
        prompt("Опишите видео", "волны")
        tap("Создать видео")
        waitFor("Недостаточно средств")
        // The offer under the form leads to the wallet.
        tap("Пополнить")
        waitFor("Сумма")
        enter("Сумма", "5")
        tap("Пополнить")
        waitFor("Некорректная сумма")
        enter("5", "150")
        tap("Пополнить")
        var link: Uri? = null
        until("the payment link") {
            link = shadowOf(bed.app).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW }?.data
            link != null
        }
        // Unpaid, the top-up stays pending: nothing is credited while the wallet keeps asking (every 4 s).
        var rounds = 0
        until("a few checks") { ++rounds > 120 }
        assertFalse("Зачислено" in texts())
        assertEquals(0.0, activity.model.state.value.balance)
        assertTrue(server.markPaid(link!!.lastPathSegment!!))
        waitFor("Зачислено")
        tap("Видео")
        tap("Создать видео")
        tap("История")
        waitFor("Результат")
    }

    // --- driving the screens ------------------------------------------------------------------

    /** Launches MainActivity with [sdkPackage] installed, so the sign-in buttons take the native SDKs. */
    private fun start(sdkPackage: String = "com.vk.id") {
        bed = StudioTestBed(server)
        // Spinners would otherwise keep the looper running frames for ever; frames come as the clock moves.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        // Robolectric never answers the system's permission prompt.
        shadowOf(bed.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(bed.app.packageManager).installPackage(PackageInfo().apply { packageName = sdkPackage })
        launched = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor("Войти через VK")
    }

    private fun signIn() {
        start()
        tap("Войти через VK")
        waitFor("Палитра")
    }

    /**
     * Runs the looper with the clock moving, so the model's own job and top-up polls come round;
     * Compose lays out (and a lazy list composes its rows) only when the window is drawn.
     */
    private fun until(what: String, done: () -> Boolean) = bed.waitUntil(what) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val canvas = Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))
        (listOf(activity.window) + dialogs().map { it.window!! }).forEach { it.decorView.draw(canvas) }
        done()
    }

    private fun waitFor(text: String) = runCatching { until("\"$text\"") { text in texts() } }
        .getOrElse { throw AssertionError("no \"$text\" on screen: ${texts()}") }

    /** The activity's nodes, then those of the dialogs shown over it. */
    private fun nodes(): List<SemanticsNode> =
        activity.semanticsNodes() + dialogs().flatMap { it.window!!.decorView.semanticsNodes() }

    private fun dialogs() = ShadowDialog.getShownDialogs().filter { it.isShowing }

    private fun texts() = nodes().flatMap { it.texts() }

    /** Taps the first node showing [text] that has a clickable node at or above it. */
    private fun tap(text: String, long: Boolean = false) {
        val action = if (long) SemanticsActions.OnLongClick else SemanticsActions.OnClick
        val target = nodes().filter { text in it.texts() }.firstNotNullOfOrNull { node ->
            generateSequence(node) { it.parent }.firstNotNullOfOrNull { it.config.getOrNull(action)?.action }
        } ?: error("nothing to tap for \"$text\": ${texts()}")
        target()
        until("the tap to settle") { true }
    }

    /** Sets the text of the field showing [label] (its placeholder or current text). */
    private fun enter(label: String, value: String) {
        val field = nodes().firstOrNull { node ->
            node.config.getOrNull(SemanticsActions.SetText) != null && label in (listOf(node) + node.children).flatMap { it.texts() }
        } ?: error("no field \"$label\": ${texts()}")
        field.config[SemanticsActions.SetText].action!!(AnnotatedString(value))
        until("the text to settle") { true }
    }

    /** Writes a prompt in the editor dialog that the form's preview opens. */
    private fun prompt(placeholder: String, value: String) {
        tap(placeholder)
        waitFor("Готово")
        enter(placeholder, value)
        tap("Готово")
    }

    /** Answers the system photo picker with a PNG, as the picker hands back a Uri. */
    private fun pickPhoto() {
        val picker = shadowOf(activity).nextStartedActivityForResult
        val png = File(bed.app.cacheDir, "picked.png")
        ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", png)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
    }

    private val MainActivity.model get() = ViewModelProvider(this)[StudioViewModel::class.java]
}
