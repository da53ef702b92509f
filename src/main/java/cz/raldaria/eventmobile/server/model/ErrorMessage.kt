/*
 * Carries an error's status code and message, both empty by default.
 */
package cz.raldaria.eventmobile.server.model

class ErrorMessage {
    var statusCode: String = ""
    var message: String = ""
}
