/*
 * Travel modes for map routes, each with its lowercase string value.
 */
package cz.raldaria.eventmobile.common.enum_

enum class MapMode(val mode: String) {
    DRIVING("driving"),
    WALKING("walking"),
    TRANSIT("transit")
}
