/*
 * An exception that carries an event id in newId.
 */
package cz.raldaria.eventmobile.exception

class EventIdMismatchException(val newId: Int) : Exception()
