/*
 * A no-argument callable that requests the given permissions from the activity. It uses the
 * request code from the PermissionRequest rather than that enum's own permission array.
 */
package cz.raldaria.eventmobile.extension

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

class PermissionRequestAction(private val activity: AppCompatActivity, private val permissionArray: List<String>, private val request: PermissionRequest) : () -> Unit {
    override fun invoke() {
        val permissions = permissionArray.toTypedArray()
        val requestCode = request.code
        ActivityCompat.requestPermissions(activity, permissions, requestCode)
    }
}
