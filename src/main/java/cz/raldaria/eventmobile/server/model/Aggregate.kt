/*
 * Holds one server aggregate: event id, optional cache link, cache size, server time and the
 * parsed AggregateData payload, with equals and hashCode built over the same five fields.
 */
package cz.raldaria.eventmobile.server.model

class Aggregate {
    var event: Int = 0
    var cacheLink: String? = null
    var cacheSize: Int? = null
    var serverTime: String? = null
    var data: AggregateData? = null

    override fun toString(): String {
        return "eventId: $event, cacheLink: $cacheLink, cacheSize: $cacheSize, serverTime: $serverTime, data: $data"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Aggregate) return false

        // A nullable pair matches only when both sides are null or both hold equal values.
        if (if (cacheLink != null) cacheLink != other.cacheLink else other.cacheLink != null) return false
        if (if (cacheSize != null) cacheSize != other.cacheSize else other.cacheSize != null) return false
        if (if (serverTime != null) serverTime != other.serverTime else other.serverTime != null) return false
        if (if (data != null) data != other.data else other.data != null) return false
        return event.equals(other.event)
    }

    override fun hashCode(): Int {
        var result = if (cacheLink != null) cacheLink!!.hashCode() else 0
        result = 31 * result + if (cacheSize != null) cacheSize!!.hashCode() else 0
        result = 31 * result + if (serverTime != null) serverTime!!.hashCode() else 0
        result = 31 * result + if (data != null) data!!.hashCode() else 0
        // With every nullable field null and event 5, each earlier step yields 0 and the hash is
        // 5.
        result = 31 * result + event
        return result
    }
}
