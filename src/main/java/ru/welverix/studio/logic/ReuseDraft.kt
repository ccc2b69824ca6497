package ru.welverix.studio.logic

/**
 * Снимок параметров генерации, которыми можно восстановить экран генерации.
 * [modelMissing] отмечает, что модель черновика не найдена.
 */
data class ReuseDraft(
  val target: ReuseTarget,
  val prompt: String,
  val modelId: String,
  val familyId: String,
  val versionId: String,
  val aspect: String,
  val resolution: String,
  val duration: String,
  val videoMode: String,
  val count: Int,
  val inputUrls: List<String>,
  val modelMissing: Boolean,
  val firstFrame: String = "",
  val lastFrame: String = "",
  val referenceImages: List<String> = emptyList(),
  val referenceVideos: List<String> = emptyList(),
  val referenceAudios: List<String> = emptyList(),
  val referenceVideoLengths: List<Double> = emptyList(),
  val generateAudio: Boolean = true,
  val webSearch: Boolean = false,
)
