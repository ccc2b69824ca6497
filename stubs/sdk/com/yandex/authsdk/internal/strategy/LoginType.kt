// Stand-in for the Yandex auth SDK's login types (see com/yandex/authsdk/YandexAuthSdk.kt).
package com.yandex.authsdk.internal.strategy

enum class LoginType { NATIVE, CHROME_TAB, WEBVIEW }
