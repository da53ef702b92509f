/*
 * Stands in for the Facebook login round trip. It builds the SDK's internal login request and
 * token result by reflection and hands them to the app's CallbackManager as the result of a login
 * activity. The app's Facebook callback then receives the given token, as after a real sign-in.
 */
package cz.raldaria.eventmobile.test

import android.app.Activity
import android.content.Intent

import com.facebook.AccessToken
import com.facebook.AccessTokenSource
import com.facebook.CallbackManager
import com.facebook.FacebookSdk
import com.facebook.internal.CallbackManagerImpl
import com.facebook.login.DefaultAudience
import com.facebook.login.LoginBehavior

import java.util.Date

/**
 * What the Facebook SDK hands back when the user signs in on Facebook's side, which can't be
 * reached here: the login result for the given token, delivered to the app's callback manager.
 */
fun deliverFacebookLogin(callbackManager: CallbackManager, token: String) {
    val permissions = setOf("public_profile", "email")
    // LoginClient.Request isn't public. The six-parameter constructor is the one whose argument
    // order matches the list passed below.
    val requestClass = Class.forName("com.facebook.login.LoginClient\$Request")
    val request = requestClass.declaredConstructors.first { it.parameterTypes.size == 6 }.apply { isAccessible = true }
        .newInstance(LoginBehavior.NATIVE_WITH_FALLBACK, permissions, DefaultAudience.FRIENDS, "rerequest", FacebookSdk.getApplicationId(), "auth")
    // Expiry is 3 600 000 ms (one hour) from now, so the SDK treats the token as valid. The last
    // refresh is now.
    val accessToken = AccessToken(token, FacebookSdk.getApplicationId(), "fb-user", permissions, null, null,
        AccessTokenSource.FACEBOOK_APPLICATION_WEB, Date(System.currentTimeMillis() + 3_600_000), Date(), Date(System.currentTimeMillis() + 3_600_000))
    // createTokenResult is static, so it is invoked with a null receiver. The result is passed on
    // as a Parcelable extra.
    val result = Class.forName("com.facebook.login.LoginClient\$Result")
        .getDeclaredMethod("createTokenResult", requestClass, AccessToken::class.java).apply { isAccessible = true }
        .invoke(null, request, accessToken) as android.os.Parcelable
    // The login request-code offset routes the result to the login callback, which reads it from
    // this extra key.
    callbackManager.onActivityResult(CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(), Activity.RESULT_OK,
        Intent().putExtra("com.facebook.LoginFragment:Result", result))
}
