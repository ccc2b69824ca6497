package ru.welverix.studio.ui

// Обновление при запуске/возврате в приложение.
internal suspend fun StudioViewModel.refreshOnStart() = refreshForeground()
