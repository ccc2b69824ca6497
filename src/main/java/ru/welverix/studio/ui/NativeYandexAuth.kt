package ru.welverix.studio.ui

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.yandex.authsdk.YandexAuthLoginOptions
import com.yandex.authsdk.YandexAuthOptions
import com.yandex.authsdk.YandexAuthResult
import com.yandex.authsdk.YandexAuthSdk
import com.yandex.authsdk.internal.strategy.LoginType

/**
 * Which of the given packages are installed on this device. A package counts as installed
 * when its package info resolves; any lookup failure counts as not installed.
 */
fun installedAuthPackages(context: Context, packages: Collection<String>): Set<String> {
    val pm = context.packageManager
    return packages.filter { pkg ->
        runCatching {
            // API 33 added the PackageInfoFlags overload and deprecated the int-flags one, so the
            // version check picks the call this device supports. Zero flags request no extra
            // package details.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.getPackageInfo(pkg, PackageManager.PackageInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                pm.getPackageInfo(pkg, 0)
            }
        }.isSuccess
    }.toSet()
}

/**
 * Registers the Yandex native-SDK login once per composition and returns a `launch` that
 * starts the native login and delivers the OAuth token through [onSuccess]. A blank token
 * or a failure goes to [onFail], a cancelled login to [onCancel].
 * Put this in the composable that displays the button — the Activity Result API requires
 * registration at a stable structural point, not from inside a button click closure.
 */
@Composable
fun rememberYandexNativeLogin(
    onSuccess: (accessToken: String) -> Unit,
    onCancel: () -> Unit,
    onFail: () -> Unit,
): () -> Unit {
    val context = LocalContext.current
    // Keyed on the context, so the SDK is built once per context rather than on every
    // recomposition.
    val sdk = remember(context) { YandexAuthSdk.create(YandexAuthOptions(context)) }
    val launcher = rememberLauncherForActivityResult(sdk.contract) { result ->
        when (result) {
            is YandexAuthResult.Success -> {
                val token = result.token.value
                // A blank token goes to onFail, so onSuccess only ever receives a non-blank token.
                if (token.isBlank()) onFail() else onSuccess(token)
            }
            YandexAuthResult.Cancelled -> onCancel()
            is YandexAuthResult.Failure -> onFail()
        }
    }
    // Each call starts a new native login.
    return { launcher.launch(YandexAuthLoginOptions(LoginType.NATIVE)) }
}
