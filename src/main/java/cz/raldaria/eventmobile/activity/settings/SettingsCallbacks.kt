/*
 * Holds the data for one sign-in attempt made from the settings area: the screen that made it,
 * plus its request body or external token. An action given one of these can repeat the attempt or
 * report its error on the same screen. All fields are read-only and set once.
 */
package cz.raldaria.eventmobile.activity.settings

import cz.raldaria.eventmobile.server.model.auth.LoginBodyModel
import cz.raldaria.eventmobile.server.model.auth.RegisterBodyModel
import cz.raldaria.eventmobile.server.model.auth.ResendBodyModel

// What the in-app sign-in screens' retry and error actions (unnamed/Settings*) act on.

class SettingsPerformLoginCallback(val owner: SettingsAuthFormActivity, val body: LoginBodyModel)

class SettingsPerformRegisterCallback(val owner: SettingsAuthFormActivity, val body: RegisterBodyModel)

class SettingsPerformResendEmailCallback(val owner: SettingsAuthFormActivity, val body: ResendBodyModel)

/**
 * The forgotten-password request reuses the resend-email body type.
 */
class SettingsPerformForgottenPasswordCallback(val owner: SettingsAuthFormActivity, val body: ResendBodyModel)

/**
 * The Facebook and Apple holders keep a SettingsAuthActivity, while the form-based holders above
 * keep a SettingsAuthFormActivity.
 */
class SettingsFacebookLoginCallback(val owner: SettingsAuthActivity, val fbToken: String)

class SettingsAppleLoginCallback(val owner: SettingsAuthActivity, val appleToken: String)
