/*
 * Holds the model choices offered in a menu and whether they are grouped.
 */
package ru.welverix.studio.logic

data class ModelMenu(
    val grouped: Boolean,
    val choices: List<ModelChoice>,
)
