/*
 * Decides whether the native VK or Yandex login SDK applies: the native flag must be on, and at
 * least one listed package must appear among the installed packages.
 */
package ru.welverix.studio.logic

val VK_LOGIN_PACKAGES: List<String> = listOf(
  "com.vkontakte.android",
  "com.vk.id",
)

val YANDEX_LOGIN_PACKAGES: List<String> = listOf(
  "com.yandex.browser",
  "ru.yandex.searchplugin",
  "com.yandex.searchapp",
  "ru.yandex.taxi",
  "ru.yandex.mail",
  "ru.yandex.disk",
  "com.yandex.bank",
  "ru.yandex.key",
  "ru.yandex.auth.client",
)

fun anyAllowedPackageInstalled(
  installedPackages: Collection<String>,
  allowedPackages: Collection<String>,
): Boolean {
  // Empty input on either side yields false without building the set.
  if (installedPackages.isEmpty() || allowedPackages.isEmpty()) return false
  // A hash set keeps each membership check constant-time across the installed scan.
  val allowed = allowedPackages.toHashSet()
  return installedPackages.any(allowed::contains)
}

fun shouldUseVkIdSdk(nativeEnabled: Boolean, installedPackages: Collection<String>): Boolean =
  nativeEnabled && anyAllowedPackageInstalled(installedPackages, VK_LOGIN_PACKAGES)

fun shouldUseYandexNativeSdk(nativeEnabled: Boolean, installedPackages: Collection<String>): Boolean =
  nativeEnabled && anyAllowedPackageInstalled(installedPackages, YANDEX_LOGIN_PACKAGES)
