// Stand-in for the Yandex auth SDK, which no registry here serves: a sign-in service, so it does not
// sign anyone in with Yandex. It keeps only the members the app calls; its contract answers at once,
// without an activity, with an OAuth token made on the spot (or a cancel).
package com.yandex.authsdk

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import com.yandex.authsdk.internal.strategy.LoginType
import java.util.UUID

class YandexAuthSdk private constructor(val options: YandexAuthOptions) {

    val contract: ActivityResultContract<YandexAuthLoginOptions, YandexAuthResult> = StandInContract()

    private class StandInContract : ActivityResultContract<YandexAuthLoginOptions, YandexAuthResult>() {
        override fun createIntent(context: Context, input: YandexAuthLoginOptions): Intent =
            Intent("com.yandex.auth.LOGIN")

        override fun getSynchronousResult(context: Context, input: YandexAuthLoginOptions): SynchronousResult<YandexAuthResult> {
            if (cancelNext) {
                cancelNext = false
                return SynchronousResult(YandexAuthResult.Cancelled)
            }
            return SynchronousResult(YandexAuthResult.Success(YandexAuthToken("yandex-standin-" + UUID.randomUUID(), 365L * 24 * 3600)))
        }

        override fun parseResult(resultCode: Int, intent: Intent?): YandexAuthResult {
            val token = intent?.getStringExtra("token")
            return when {
                resultCode != Activity.RESULT_OK -> YandexAuthResult.Cancelled
                token.isNullOrBlank() -> YandexAuthResult.Failure(IllegalStateException("no token"))
                else -> YandexAuthResult.Success(YandexAuthToken(token, 0))
            }
        }
    }

    companion object {
        /** The stand-in's cancel path: the next login ends as if the user backed out. */
        @Volatile
        var cancelNext = false

        fun create(options: YandexAuthOptions): YandexAuthSdk = YandexAuthSdk(options)
    }
}

class YandexAuthOptions(val context: Context)

class YandexAuthLoginOptions(val loginType: LoginType)

class YandexAuthToken(val value: String, val expiresIn: Long)

sealed class YandexAuthResult {
    class Success(val token: YandexAuthToken) : YandexAuthResult()
    class Failure(val exception: Exception) : YandexAuthResult()
    object Cancelled : YandexAuthResult()
}
