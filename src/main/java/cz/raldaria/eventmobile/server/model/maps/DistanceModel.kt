/*
 * Plain classes for a parsed distance answer, read as rows[origin].elements[destination]; an
 * element's distance and duration are nullable, so check them, and status, before use.
 */
package cz.raldaria.eventmobile.server.model.maps

/**
 * The rows of a Distance Matrix answer: one row per origin, one element per destination.
 */
class DistanceModel(val rows: List<Row>) {

    class Row(val elements: List<DistanceElement>)

    class DistanceElement(val distance: Distance?, val duration: Duration?, val status: String) {

        class Distance(val text: String, val value: Long)

        class Duration(val text: String, val value: Long)
    }
}
