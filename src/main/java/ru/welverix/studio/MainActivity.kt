/*
 * Hosts the Compose UI and passes incoming intents to one shared view model. The model is created
 * lazily through ViewModelProvider, so it outlives configuration changes. onCreate sets dark
 * edge-to-edge bars, composes OpenLinks and then StudioRoot inside the theme, and finally hands
 * the launch intent to deliver. onNewIntent does the same for intents that arrive while the
 * activity already exists.
 */
package ru.welverix.studio

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.lifecycle.ViewModelProvider
import ru.welverix.studio.notify.JobAlerts
import ru.welverix.studio.ui.StudioRoot
import ru.welverix.studio.ui.StudioTheme
import ru.welverix.studio.ui.StudioViewModel

class MainActivity : ComponentActivity() {
    private val model: StudioViewModel by lazy {
        ViewModelProvider(this)[StudioViewModel::class.java]
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val background = Color.parseColor("#070A16")
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(background),
            navigationBarStyle = SystemBarStyle.dark(background)
        )
        setContent {
            StudioTheme {
                OpenLinks(model)
                StudioRoot(model)
            }
        }
        deliver(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent see this one, not the launch intent.
        setIntent(intent)
        deliver(intent)
    }

    /** Передаёт модели задачу из extra и входящую ссылку из intent. */
    private fun deliver(intent: Intent?) {
        // A job extra that is blank after trimming is dropped, so openJob gets only non-empty
        // values; for example, " 42 " becomes "42".
        intent?.getStringExtra(JobAlerts.EXTRA_JOB)?.trim().orEmpty()
            .takeIf { it.isNotEmpty() }
            ?.let(model::openJob)
        // The data URI is checked separately, so one intent can deliver both a job and a link.
        val raw = intent?.data?.toString()?.trim().orEmpty()
        if (raw.isEmpty()) return
        model.onIncomingUri(raw)
    }
}
