package ru.welverix.studio.ui

/**
 * The studio's bottom-navigation tabs, in bar order: the three tools (image, cutout, video), then
 * history and the wallet.
 */
enum class StudioTab {
    Image,
    Cutout,
    Video,
    History,
    Wallet,
}
