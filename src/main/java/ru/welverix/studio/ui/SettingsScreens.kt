/*
 * Builds the settings screens and the two update dialogs as Compose UI driven entirely by a
 * StudioUiState snapshot and a StudioViewModel. SettingsHost reads state.settingsPage to pick a
 * title and one of three pages, and every user action goes back to the view model, which is
 * expected to produce a new state that recomposes the screen. SettingsCard, SettingsRow and
 * SettingsDivider give all pages one card layout. UpdatePrompt and UpdateProgress are separate
 * entry points that draw nothing unless the update fields in state ask for a dialog.
 */
package ru.welverix.studio.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.SystemUpdate
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat

/**
 * Hosts whichever settings page state.settingsPage names, under a back arrow and a title, over the
 * shared background.
 */
@Composable
fun SettingsHost(
  state: StudioUiState,
  vm: StudioViewModel,
) {
  // System back and the top-left arrow use the same rule. From a subpage they return to Hub, and
  // from Hub they call vm.closeSettings(), so back never leaves settings in one step from a
  // subpage.
  BackHandler {
    if (state.settingsPage == SettingsPage.Hub) vm.closeSettings()
    else vm.showSettingsPage(SettingsPage.Hub)
  }

  // The when has no else branch, so adding a SettingsPage value will not compile until this title,
  // and the page switch below, handle it.
  val title =
    when (state.settingsPage) {
      SettingsPage.Hub -> "Настройки"
      SettingsPage.Alerts -> "Уведомления"
      SettingsPage.Device -> "Данные"
    }

  Box(Modifier.fillMaxSize().background(studioBg)) {
    StudioAtmosphere(Modifier.fillMaxSize())
    Column(
      Modifier.fillMaxSize().safeStatusBarPadding().navigationBarsPadding(),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      Row(
        Modifier.fillMaxWidth().padding(end = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
      ) {
        IconButton(
          onClick = {
            if (state.settingsPage == SettingsPage.Hub) vm.closeSettings()
            else vm.showSettingsPage(SettingsPage.Hub)
          },
          content = ComposableSingletonsSettingsScreens.backArrowIcon,
        )
        Text(title, color = studioText, fontSize = 20.sp)
      }
      // Only this inner column scrolls, so the title row stays fixed at the top while long page
      // content scrolls under it.
      Column(
        Modifier.fillMaxSize()
          .verticalScroll(rememberScrollState())
          .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
      ) {
        when (state.settingsPage) {
          SettingsPage.Hub -> SettingsHub(state, vm)
          SettingsPage.Alerts -> AlertsPage(state, vm)
          SettingsPage.Device -> DevicePage(state, vm)
        }
      }
    }
  }
}

// Главное меню настроек: карточки переходов в подстраницы.
@Composable
private fun SettingsHub(
  state: StudioUiState,
  vm: StudioViewModel,
) {
  // The account card appears only when logged in. A blank accountName falls back to the generic
  // "Аккаунт" label instead of an empty line.
  if (state.loggedIn) {
    SettingsCard {
      Row(
        Modifier.fillMaxWidth().padding(16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Column(Modifier.weight(1f)) {
          Text(
            text = state.accountName.ifBlank { "Аккаунт" },
            color = studioText,
            fontSize = 16.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
          )
        }
        TextButton(onClick = SettingsHubLogout(vm), content = ComposableSingletonsSettingsScreens.logoutLabel)
      }
    }
  }
  SettingsCard {
    SettingsRow(
      icon = Icons.Outlined.Notifications,
      title = "Уведомления",
      subtitle = if (state.notifyReady) "Включены" else "Выключены",
      onClick = { vm.showSettingsPage(SettingsPage.Alerts) },
    )
    SettingsDivider()
    SettingsRow(
      icon = Icons.Outlined.Refresh,
      title = "Обновить",
      subtitle = "",
      onClick = { vm.refresh() },
    )
    SettingsDivider()
    // The subtitle turns into an update notice whenever state.update is non-null, and otherwise
    // shows the app version, for example "Версия 1.2".
    SettingsRow(
      icon = Icons.Outlined.SystemUpdate,
      title = "Данные",
      subtitle = if (state.update != null) "Есть обновление" else "Версия " + state.appVersion,
      onClick = { vm.showSettingsPage(SettingsPage.Device) },
    )
  }
  Text(
    "Версия " + state.appVersion,
    modifier = Modifier.padding(horizontal = 6.dp),
    color = studioMuted,
    fontSize = 13.sp,
  )
}

@Composable
private fun AlertsPage(
  state: StudioUiState,
  vm: StudioViewModel,
) {
  val context = LocalContext.current
  SettingsCard {
    Row(
      Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Icon(Icons.Outlined.Notifications, contentDescription = null, tint = studioAccent)
      Spacer(Modifier.width(12.dp))
      Text("Когда готово", Modifier.weight(1f), color = studioText)
      // Turning the switch off always goes straight to setNotifyReady(false). Turning it on is
      // stored directly only when notifications are permitted. Below API 33 POST_NOTIFICATIONS is
      // not a runtime permission, so the first check already passes. On 33 and above without the
      // grant, the view model is asked to request the permission instead, and the switch follows
      // state.notifyReady rather than the tap.
      Switch(
        checked = state.notifyReady,
        onCheckedChange = { enabled ->
          val permitted =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
              ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
          if (enabled && !permitted) vm.requestNotifyPermission() else vm.setNotifyReady(enabled)
        },
        colors =
          SwitchDefaults.colors(
            checkedThumbColor = studioBg,
            checkedTrackColor = studioAccent,
          ),
      )
    }
    SettingsDivider()
    // An empty subtitle makes SettingsRow draw a single-line row.
    SettingsRow(
      icon = Icons.Outlined.Notifications,
      title = "Уведомления системы",
      subtitle = "",
      onClick = { openSystemNotificationSettings(context) },
    )
  }
}

@Composable
private fun DevicePage(
  state: StudioUiState,
  vm: StudioViewModel,
) {
  SettingsCard {
    Column(
      Modifier.padding(16.dp),
      verticalArrangement = Arrangement.spacedBy(10.dp),
      horizontalAlignment = Alignment.Start,
    ) {
      Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Icon(Icons.Outlined.Language, contentDescription = null, tint = studioAccent)
        Spacer(Modifier.width(12.dp))
        Text("Адрес сайта", color = studioText)
      }
      NeonTextField(
        value = state.hostField,
        onValueChange = DevicePageSetHost(vm),
        placeholder = state.siteOrigin.removePrefix("https://"),
        keyboardType = KeyboardType.Uri,
      )
      // Only a non-null hostMessage adds a line, drawn in the danger color.
      state.hostMessage?.let {
        Text(it, color = studioDanger, fontSize = 13.sp)
      }
      Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
      ) {
        // Both buttons are disabled while hostBusy is set, so saving the address and the automatic
        // choice cannot be started again, or together, before the current one finishes.
        Button(
          onClick = DevicePageApplySiteAddress(vm),
          enabled = !state.hostBusy,
          colors =
            ButtonDefaults.buttonColors(containerColor = studioAccent, contentColor = studioBg),
          content = ComposableSingletonsSettingsScreens.saveLabel,
        )
        OutlinedButton(
          onClick = DevicePageUseAutomaticSite(vm),
          enabled = !state.hostBusy,
          content = ComposableSingletonsSettingsScreens.autoChoiceLabel,
        )
      }
    }
  }
  SettingsCard {
    val update = state.update
    // Copying state.update into a local lets the compiler smart-cast it to non-null inside the
    // block. The update section and its divider appear only when an update is known.
    if (update != null) {
      Column(
        Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
      ) {
        Text("Есть обновление", color = studioText, fontSize = 16.sp)
        if (update.body.isNotBlank()) {
          Text(update.body, color = studioMuted, fontSize = 14.sp)
        }
        Button(
          onClick = { vm.startUpdateDownload() },
          colors =
            ButtonDefaults.buttonColors(
              containerColor = studioAccent,
              contentColor = studioBg,
            ),
          content = ComposableSingletonsSettingsScreens.downloadLabel,
        )
      }
      SettingsDivider()
    }
    // The title switches to "Проверяю" while checkingUpdate is true. The row stays clickable in
    // that state.
    SettingsRow(
      icon = Icons.Outlined.Download,
      title = if (state.checkingUpdate) "Проверяю" else "Проверить обновление",
      subtitle = "Версия " + state.appVersion,
      onClick = { vm.checkForAppUpdate() },
    )
  }
}

// Карточка настроек: содержимое в колонке на панели.
@Composable
private fun SettingsCard(content: @Composable () -> Unit) {
  // Every card fills the available width, so cards line up regardless of their content.
  NeonPanel(Modifier.fillMaxWidth()) {
    Column(
      Modifier.fillMaxWidth(),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      content()
    }
  }
}

/**
 * A full-width clickable row: icon, a title with an optional subtitle, and a trailing chevron.
 */
@Composable
private fun SettingsRow(
  icon: ImageVector,
  title: String,
  subtitle: String,
  onClick: () -> Unit,
) {
  // clickable comes before padding, so the padded area is part of the tap target.
  Row(
    Modifier
      .fillMaxWidth()
      .clickable(onClick = onClick)
      .padding(horizontal = 16.dp, vertical = 14.dp),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Icon(icon, contentDescription = null, tint = studioAccent)
    Spacer(Modifier.width(12.dp))
    Column(Modifier.weight(1f)) {
      Text(title, color = studioText, fontSize = 16.sp)
      // A blank subtitle is dropped entirely rather than drawn as an empty line. A long one is cut
      // to two lines with an ellipsis.
      if (subtitle.isNotBlank()) {
        Text(
          subtitle,
          color = studioMuted,
          fontSize = 13.sp,
          overflow = TextOverflow.Ellipsis,
          maxLines = 2,
        )
      }
    }
    Icon(Icons.Outlined.ChevronRight, contentDescription = null, tint = studioMuted)
  }
}

// Тонкий разделитель между строками внутри карточки.
@Composable
private fun SettingsDivider() {
  // A 1dp full-width Spacer painted with studioChip serves as the divider line.
  Spacer(Modifier.fillMaxWidth().height(1.dp).background(studioChip))
}

/**
 * Opens the system notification settings for this app.
 */
private fun openSystemNotificationSettings(context: Context) {
  val intent =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // API 26 added the per-app notification settings screen, which takes the package as an
      // extra. Older versions fall back to the app's general details screen, addressed by a
      // package: URI.
      Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
    } else {
      Intent(
        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.fromParts("package", context.packageName, null),
      )
    }
  // NEW_TASK lets the intent start from any Context, including a non-Activity one.
  intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
  // Any failure to start the activity, such as no matching screen on the device, is swallowed, so
  // the tap does nothing instead of crashing.
  runCatching { context.startActivity(intent) }
}

// Диалог доступного обновления. Принудительное обновление нельзя закрыть.
@Composable
fun UpdatePrompt(
  state: StudioUiState,
  vm: StudioViewModel,
) {
  // The dialog needs both a known update and the updatePrompt flag. Either one missing draws
  // nothing.
  val update = state.update ?: return
  if (!state.updatePrompt) return
  // For a forced update the dismiss request is ignored and the "Позже" button is not emitted. The
  // dialog then stays until the state changes, and the only action left is starting the download.
  AlertDialog(
    onDismissRequest = { if (!update.force) vm.dismissUpdatePrompt() },
    confirmButton = {
      TextButton(onClick = UpdatePromptStartDownload(vm), content = ComposableSingletonsSettingsScreens.downloadAccentLabel)
    },
    dismissButton = {
      if (!update.force) {
        TextButton(onClick = UpdatePromptDismiss(vm), content = ComposableSingletonsSettingsScreens.laterLabel)
      }
    },
    title = { Text(update.title.ifBlank { "Доступно обновление" }) },
    text = {
      if (update.body.isNotBlank()) Text(update.body)
    },
    containerColor = studioSurface,
    titleContentColor = studioText,
    textContentColor = studioText,
  )
}

// Диалог с ходом загрузки обновления и кнопками установки.
@Composable
fun UpdateProgress(
  state: StudioUiState,
  vm: StudioViewModel,
) {
  // Draws nothing while the download phase is Idle. Every other phase keeps the dialog open.
  val download = state.updateDownload
  if (download.phase == UpdatePhase.Idle) return
  val context = LocalContext.current
  // Progress is a fraction only when the total size is known. For example, 512 of 2048 bytes gives
  // 0.25. A total of 0 or less gives null, which selects the indeterminate bar below.
  val fraction =
    if (download.total > 0) {
      download.bytes.toFloat() / download.total.toFloat()
    } else {
      null
    }
  // While Downloading, outside taps and back are ignored and no close button is shown. In the
  // other phases both call cancelUpdateDownload().
  AlertDialog(
    onDismissRequest = {
      if (download.phase != UpdatePhase.Downloading) vm.cancelUpdateDownload()
    },
    confirmButton = {
      when (download.phase) {
        // Install first tries the downloaded file. openDownloadedUpdate returns false when it
        // could not open it, and then the update link is opened instead.
        UpdatePhase.Ready -> {
          TextButton(onClick = {
            if (!vm.openDownloadedUpdate(context)) vm.openUpdateLink(context)
          }, content = ComposableSingletonsSettingsScreens.installLabel)
        }
        // After a failure the only recovery offered is opening the update link.
        UpdatePhase.Failed -> {
          TextButton(onClick = { vm.openUpdateLink(context) }, content = ComposableSingletonsSettingsScreens.openLinkLabel)
        }
        else -> {
          TextButton(onClick = UpdateProgressCancel(vm), content = ComposableSingletonsSettingsScreens.cancelLabel)
        }
      }
    },
    dismissButton = {
      if (download.phase != UpdatePhase.Downloading) {
        TextButton(onClick = UpdateProgressClose(vm), content = ComposableSingletonsSettingsScreens.closeLabel)
      }
    },
    title = {
      Text(
        when (download.phase) {
          UpdatePhase.Ready -> "Можно установить"
          UpdatePhase.Failed -> "Не скачалось"
          UpdatePhase.Downloading -> "Скачивание"
          // Idle is listed only to keep the when exhaustive. The early return above means the
          // dialog is never drawn in that phase.
          UpdatePhase.Idle -> ""
        },
      )
    },
    text = {
      Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        // The progress bar appears only while Downloading, so Ready and Failed show just the
        // message.
        if (download.phase == UpdatePhase.Downloading) {
          if (fraction != null) {
            LinearProgressIndicator(
              progress = { fraction },
              modifier = Modifier.fillMaxWidth(),
              color = studioAccent,
              trackColor = studioChip,
            )
          } else {
            // Without a known total, the bar animates without a progress value.
            LinearProgressIndicator(
              modifier = Modifier.fillMaxWidth(),
              color = studioAccent,
              trackColor = studioChip,
            )
          }
        }
        // A blank message adds no text line.
        if (download.message.isNotBlank()) {
          Text(download.message, color = studioMuted)
        }
      }
    },
    containerColor = studioSurface,
    titleContentColor = studioText,
    textContentColor = studioText,
  )
}
