/*
 * Holds the data for one sign-in attempt on the authentication screen: the screen that made it,
 * plus its request body or external token. An action given one of these can repeat the same
 * attempt or report its error on that screen. All fields are read-only and set once, at
 * construction.
 */
package cz.raldaria.eventmobile.activity.auth

import cz.raldaria.eventmobile.server.model.auth.LoginBodyModel
import cz.raldaria.eventmobile.server.model.auth.RegisterBodyModel
import cz.raldaria.eventmobile.server.model.auth.ResendBodyModel

// What the authentication screen's retry and error actions (unnamed/*RetryAction) act on.

class AuthPerformLoginCallback(val owner: AuthenticationActivity, val body: LoginBodyModel)

class AuthPerformRegisterCallback(val owner: AuthenticationActivity, val body: RegisterBodyModel)

class AuthPerformResendEmailCallback(val owner: AuthenticationActivity, val body: ResendBodyModel)

/**
 * The forgotten-password request reuses the resend-email body type.
 */
class AuthForgottenPasswordCallback(val owner: AuthenticationActivity, val body: ResendBodyModel)

/**
 * Facebook and Apple sign-in carry only the token string from that provider, with no request body.
 */
class AuthFacebookLoginCallback(val owner: AuthenticationActivity, val fbToken: String)

class AuthAppleLoginCallback(val owner: AuthenticationActivity, val appleToken: String)
