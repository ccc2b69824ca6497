package ru.welverix.studio.ui

import ru.welverix.studio.data.AppUpdateInfo

// Проверка обновлений приложения через API.
internal suspend fun StudioViewModel.fetchAppUpdate(): AppUpdateInfo = api().appUpdate()
