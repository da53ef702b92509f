/*
 * Auth form modes, each paired with its lowercase string key.
 */
package cz.raldaria.eventmobile.common.enum_

enum class AuthFormMode(val mode: String) {
    LOGIN("login"),
    REGISTER("register"),
    FORGOTTEN_PASSWORD("forgotten_password");

    companion object
}
