/*
 * Reads the app's version name and the device's last known location. getLastKnownLocation tries
 * GPS first and the network provider second. getLocation returns null when the provider is
 * disabled or neither location permission is granted.
 */
@file:JvmName("Utils")

package cz.raldaria.eventmobile.common

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager

import androidx.core.content.ContextCompat

fun getCurrentVersion(context: Context): String {
    return try {
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        packageInfo.versionName!!
    } catch (e: PackageManager.NameNotFoundException) {
        // When the package lookup fails, the stack trace is printed and a fixed version string is
        // returned instead.
        e.printStackTrace()
        "0.1.0"
    }
}

fun getLastKnownLocation(c: Context): Location? {
    // The network provider is queried only when the GPS lookup returns null.
    return getLocation(c, LocationManager.GPS_PROVIDER) ?: getLocation(c, LocationManager.NETWORK_PROVIDER)
}

fun getLocation(context: Context, provider: String): Location? {
    var location: Location? = null
    val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    if (locationManager.isProviderEnabled(provider)) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            location = locationManager.getLastKnownLocation(provider)
        }
    }
    return location
}
