/*
 * Wraps a map marker's options, built once at construction from a position and a drawable resource
 * used as the icon, and set not flat.
 */
package cz.raldaria.eventmobile.common.map

import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions

class MarkerItem(coordinates: LatLng, iconResId: Int) {
    var markerOptions: MarkerOptions = MarkerOptions().apply {
        position(coordinates)
        icon(BitmapDescriptorFactory.fromResource(iconResId))
        flat(false)
    }
}
