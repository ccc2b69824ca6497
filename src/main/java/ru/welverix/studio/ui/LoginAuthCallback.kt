package ru.welverix.studio.ui

import com.vk.id.AccessToken
import com.vk.id.VKIDAuthFail
import com.vk.id.auth.VKIDAuthCallback
import ru.welverix.studio.logic.AUTH_PROVIDER_VK

class LoginAuthCallback(
    private val vm: StudioViewModel
) : VKIDAuthCallback {

    override fun onAuth(accessToken: AccessToken) {
        // Hand the VK token and user id on to the view model.
        val token = accessToken.token
        // A blank token is treated as a failed login and retried.
        if (token.isBlank()) {
            // Blank token: cancel and restart the VK login.
            vm.cancelLogin()
            // The pending login is always cancelled before a new one starts.
            vm.startLogin(AUTH_PROVIDER_VK)
        } else {
            // The VK user id is passed as text with the provider name.
            vm.claimProviderToken(AUTH_PROVIDER_VK, token, accessToken.userID.toString())
        }
    }

    override fun onFail(fail: VKIDAuthFail) {
        // Only cancellation ends without a retry.
        if (fail is VKIDAuthFail.Canceled) {
            // The user backed out of the VK screen.
            vm.cancelLogin()
        } else {
            // Any other failure: cancel and restart the VK login.
            vm.cancelLogin()
            vm.startLogin(AUTH_PROVIDER_VK)
        }
    }
}
