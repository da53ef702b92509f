/*
 * Record change states with string codes; isEqual compares codes exactly.
 */
package cz.raldaria.eventmobile.common.enum_

enum class Status(val code: String) {
    NEW("new"),
    UPDATED("updated"),
    DELETED("deleted");

    fun isEqual(code: String): Boolean = this.code == code
}
