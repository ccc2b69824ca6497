package ru.welverix.studio.logic

/** Куда «вернуть» рецепт из истории: на экран изображений, вырезания или видео. */
enum class ReuseTarget { Image, Cutout, Video }
