/*
 * Lists the settings screens: a hub, an alerts page and a device page.
 */
package ru.welverix.studio.ui

enum class SettingsPage {
    Hub,
    Alerts,
    Device,
}
