/*
 * Four states of an update download; UpdateDownload starts as Idle by default.
 */
package ru.welverix.studio.ui

enum class UpdatePhase {
    Idle,
    Downloading,
    Ready,
    Failed,
}
