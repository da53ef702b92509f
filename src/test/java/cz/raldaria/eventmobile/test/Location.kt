/*
 * Fakes the device's position through Robolectric's LocationManager shadow.
 */
package cz.raldaria.eventmobile.test

import android.content.Context
import android.location.Location
import android.location.LocationManager

import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The device's last known location, from an enabled GPS; the location permissions are each test's own.
 */
fun deviceAt(latitude: Double, longitude: Double) {
    val locations = RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE) as LocationManager
    // The provider is enabled first, so that code checking whether GPS is on finds it enabled
    // before reading the last known location.
    shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER,
        Location(LocationManager.GPS_PROVIDER).also { it.latitude = latitude; it.longitude = longitude })
}
