package ru.welverix.studio.ui

/** Состояние формы создания/редактирования папки: идентификатор и имя. */
data class LibraryFolderEdit(val id: String? = null, val name: String = "")
