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

    /**
     * Two Aggregates are equal when all five fields match, with null matching only null; hashCode
     * reads the same five fields.
     */
    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o !is Aggregate) return false

        // The is-check above makes o a non-null Aggregate, so the !! below never throws.
        val appData = o as Aggregate?

        if (if (cacheLink != null) cacheLink != appData!!.cacheLink else appData!!.cacheLink != null) return false
        if (if (cacheSize != null) cacheSize != appData.cacheSize else appData.cacheSize != null) return false
        if (if (serverTime != null) serverTime != appData.serverTime else appData.serverTime != null) return false
        // AggregateData declares no equals, so data matches only when it is the same instance or
        // both are null.
        if (if (data != null) data != appData.data else appData.data != null) return false
        return event.equals(appData.event)
    }

    override fun hashCode(): Int {
        // Example: with every nullable field null and event 5, the hash is 5.
        var result = if (cacheLink != null) cacheLink!!.hashCode() else 0
        result = 31 * result + if (cacheSize != null) cacheSize!!.hashCode() else 0
        result = 31 * result + if (serverTime != null) serverTime!!.hashCode() else 0
        result = 31 * result + if (data != null) data!!.hashCode() else 0
        result = 31 * result + event
        return result
    }
}
