/*
 * Adapts a shop's id, coordinates, name and type to a map cluster marker. The position is built
 * once, at construction, and the name doubles as the marker title.
 */
package cz.raldaria.eventmobile.model

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.clustering.ClusterItem

import cz.raldaria.eventmobile.common.enum_.ShopType

/**
 * A shop or shopping centre as a marker of the nearby map.
 */
class ShopClusterItem(
    val objectId: Int,
    latitude: Float,
    longitude: Float,
    val name: String,
    val type: ShopType
) : ClusterItem {
    /**
     * The float coordinates are widened to double just once, so every getPosition call returns the
     * same LatLng.
     */
    private val position = LatLng(latitude.toDouble(), longitude.toDouble())

    override fun getPosition(): LatLng = position

    override fun getTitle(): String = name

    /**
     * Markers have no snippet.
     */
    override fun getSnippet(): String? = null
}
