/*
 * Turns one-shot open requests from the view model into launched activities. OpenLinks observes
 * openUrl, and each new non-null request restarts the effect, which calls consumeOpenUrl before
 * opening the link. openLink tries three ways in order: the VK app when preferVk is set, then
 * Custom Tabs unless external is set, then a plain ACTION_VIEW intent. A failure at each step is
 * swallowed and the next step is tried.
 */
@file:JvmName("MainActivityKt")

package ru.welverix.studio

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import ru.welverix.studio.logic.VK_LOGIN_PACKAGES
import ru.welverix.studio.ui.OpenRequest
import ru.welverix.studio.ui.StudioViewModel

/** Открывает ссылки, которые просит UI: по возможности в приложении VK, затем в Custom Tabs, иначе во внешнем приложении. */
@Composable
fun OpenLinks(model: StudioViewModel) {
    val context = LocalContext.current
    val request by model.openUrl.collectAsState()
    LaunchedEffect(request) {
        val pending = request ?: return@LaunchedEffect
        model.consumeOpenUrl()
        openLink(context, pending)
    }
}

private fun openLink(context: Context, request: OpenRequest) {
    // If the URL cannot be parsed, the request is silently ignored.
    val uri = runCatching { Uri.parse(request.url) }.getOrNull() ?: return
    if (request.preferVk && openInVkApp(context, uri)) return
    if (!request.external) {
        val tabs = runCatching {
            CustomTabsIntent.Builder().build().launchUrl(context, uri)
        }.isSuccess
        if (tabs) return
    }
    // NEW_TASK lets the start succeed even when the context is not an activity.
    val fallback = Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    runCatching { context.startActivity(fallback) }
}

/** Пробует открыть ссылку явным Intent в одном из пакетов VK из списка. */
private fun openInVkApp(context: Context, uri: Uri): Boolean {
    for (name in VK_LOGIN_PACKAGES) {
        val intent = Intent(Intent.ACTION_VIEW, uri).apply {
            setPackage(name)
            addCategory(Intent.CATEGORY_BROWSABLE)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // Packages with no matching activity, such as ones not installed, are skipped without
        // trying to start them.
        val resolved = runCatching { intent.resolveActivity(context.packageManager) != null }
            .getOrDefault(false)
        if (!resolved) continue
        // The first package that both resolves and starts wins. False is returned only if every
        // package failed.
        if (runCatching { context.startActivity(intent); true }.getOrDefault(false)) return true
    }
    return false
}
