/*
 * Top-level helpers shared across the app. They cover Rx observables bound to a lifecycle and
 * delivered on the main thread; view visibility, fading, snackbars and keyboard hiding; drawing
 * onto a Canvas; permission requests with an optional rationale; and opening other apps or
 * dialogs. They also cover context queries for connectivity, dark mode and display size, checks
 * for the build flavour, and a helper that turns text into search text. None of these helpers hold
 * state, apart from reading AppData and BuildConfig.
 */
package cz.raldaria.eventmobile.adapter.voucher

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.net.ConnectivityManager
import android.net.Uri
import android.view.View
import android.view.inputmethod.InputMethodManager

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.material.snackbar.Snackbar
import com.trello.rxlifecycle3.LifecycleProvider

import cz.raldaria.eventmobile.apetitpiknik.BuildConfig
import cz.raldaria.eventmobile.apetitpiknik.R
import cz.raldaria.eventmobile.extension.FadeInAnimatorListener
import cz.raldaria.eventmobile.extension.FadeOutAnimatorListener
import cz.raldaria.eventmobile.extension.OpenSimpleDialogClickListener
import cz.raldaria.eventmobile.extension.PermissionRequest
import cz.raldaria.eventmobile.extension.PermissionRequestAction
import cz.raldaria.eventmobile.extension.RequestPermissionClickListener
import cz.raldaria.eventmobile.extension.SnackErrorConfigurer
import cz.raldaria.eventmobile.extension.SnackSuccessConfigurer
import cz.raldaria.eventmobile.preferences.AppData

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.text.Normalizer

// Observables

/**
 * Ends with the lifecycle of the provider and delivers on the main thread.
 */
fun <T> Observable<T>.bindOutOnMain(provider: LifecycleProvider<*>): Observable<T> =
    compose(provider.bindToLifecycle<T>()).observeOn(AndroidSchedulers.mainThread())

/**
 * Works on the io scheduler, delivers on the main thread and ends with the provider's lifecycle.
 */
fun <T> Observable<T>.bindOnBackOutOnMain(provider: LifecycleProvider<*>): Observable<T> =
    subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).compose(provider.bindToLifecycle<T>())

// Views

fun View.snackErorr(context: Context, message: String, length: Int = Snackbar.LENGTH_LONG) =
    Snackbar.make(this, message, length).also { SnackErrorConfigurer(context).invoke(it) }.show()

/**
 * Same as snackErorr, but styled by the success configurer.
 */
fun View.snackSuccess(context: Context, message: String, length: Int = Snackbar.LENGTH_LONG) =
    Snackbar.make(this, message, length).also { SnackSuccessConfigurer(context).invoke(it) }.show()

/**
 * Alpha is reset to 0 and the view made visible before the animation starts; a view that was gone
 * or already opaque would otherwise show no fade.
 */
fun View.fadeIn(duration: Int) {
    alpha = 0f
    visibility = View.VISIBLE
    animate().alpha(1f).setDuration(duration.toLong()).setListener(FadeInAnimatorListener(this))
}

/**
 * Only the alpha is animated here; any later change of visibility is up to the listener.
 */
fun View.fadeOut(duration: Int) {
    animate().alpha(0f).setDuration(duration.toLong()).setListener(FadeOutAnimatorListener(this))
}

/**
 * Gone, or only invisible so that the view keeps its place in the layout.
 */
fun View.hide(justGone: Boolean = true) {
    // The default is GONE; pass false to get INVISIBLE, which keeps the view's space in the
    // layout.
    visibility = if (justGone) View.GONE else View.INVISIBLE
}

fun View.show() {
    // Resetting alpha to 1 lets a view that was faded out to 0 become visible again.
    alpha = 1f
    visibility = View.VISIBLE
}

fun View.toggle(visible: Boolean, justGone: Boolean = true) = if (visible) show() else hide(justGone)

/**
 * Uses this view's window token with no flags.
 */
fun View.hideKeyboard(context: Context) {
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(windowToken, 0)
}

fun View.loadBitmapFromView(): Bitmap? {
    // Bitmap.createBitmap rejects zero or negative sizes, so a view that has not been laid out yet
    // returns null.
    if (width <= 0 || height <= 0) return null
    return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { draw(Canvas(it)) }
}

/**
 * Number lets callers pass Int or Float coordinates; each one is converted to float.
 */
fun Canvas.drawColoredBackground(context: Context, paint: Paint, @ColorRes color: Int, left: Number, top: Number, right: Number, bottom: Number) {
    paint.color = ContextCompat.getColor(context, color)
    drawRect(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat(), paint)
}

fun Canvas.drawColoredVectorIcon(context: Context, @DrawableRes icon: Int, @ColorRes tint: Int, width: Int, height: Int, left: Float, top: Float) {
    // mutate gives this drawable its own state, so the tint does not spill onto other uses of the
    // same resource. A missing resource draws nothing.
    val drawable = ContextCompat.getDrawable(context, icon)?.mutate() ?: return
    drawable.setTint(ContextCompat.getColor(context, tint))
    // The bounds are truncated to whole pixels: left 10.7 with width 24 gives bounds 10 to 34.
    drawable.setBounds(left.toInt(), top.toInt(), left.toInt() + width, top.toInt() + height)
    drawable.draw(this)
}

// Activities

/**
 * Asks for the request's permissions, after a rationale dialog when the system advises one.
 */
fun AppCompatActivity.permissions(request: PermissionRequest) {
    // Only the permissions that are not granted yet are requested.
    val missing = request.permission.filter {
        ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
    }
    // When everything is already granted, nothing is asked.
    if (missing.isEmpty()) return
    val action = PermissionRequestAction(this, missing, request)
    // One permission needing a rationale is enough to show the dialog first; the request runs from
    // its OK button.
    if (missing.any { shouldShowRequestPermissionRationale(it) }) {
        AlertDialog.Builder(this)
            .setMessage(request.rationaleId)
            .setPositiveButton(R.string.action_ok, RequestPermissionClickListener(action))
            .show()
    } else {
        action()
    }
}

/**
 * An empty result array, as given for a cancelled request, counts as not granted.
 */
fun Activity.permissionsGranted(grantResults: IntArray): Boolean =
    grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }

fun Activity.openEmailApp(chooserTitle: String) {
    // Selects apps that handle the main email category, and always wraps them in a chooser.
    val intent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_EMAIL)
    startActivity(Intent.createChooser(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), chooserTitle))
}

fun Activity.openInBrowser(url: String, title: String?) {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
    // A chooser is shown only when a title is given; otherwise the system resolves the URL
    // directly.
    startActivity(if (title != null) Intent.createChooser(intent, title) else intent)
}

fun Activity.openSimpleDialog(@StringRes messageId: Int) = openSimpleDialog(getString(messageId))

fun Activity.openSimpleDialog(message: String?) {
    AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(R.string.action_ok, OpenSimpleDialogClickListener)
        .show()
}

/**
 * True when at least one default activity can handle this intent.
 */
fun Intent.isCallable(pm: PackageManager): Boolean =
    pm.queryIntentActivities(this, PackageManager.MATCH_DEFAULT_ONLY).isNotEmpty()

// Context

fun Context.isConnected(): Boolean =
    (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true

/**
 * The stored dark-mode flag wins. Otherwise the system night bits decide: uiMode 0x21 masked with
 * 0x30 gives 0x20, which is UI_MODE_NIGHT_YES.
 */
fun Context.isDarkModeOn(): Boolean =
    AppData.darkMode || resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES

fun Context.getDisplayHeight(): Int? = resources.displayMetrics?.heightPixels

fun Context.getDisplayWidth(): Int? = resources.displayMetrics?.widthPixels

/**
 * Reads the platform's status_bar_height dimension; if that resource is not found, the result is
 * 0.
 */
fun Context.getStatusBarHeight(): Int {
    val id = resources.getIdentifier("status_bar_height", "dimen", "android")
    return if (id > 0) resources.getDimensionPixelSize(id) else 0
}

fun GoogleMap.setNightMode() {
    setMapStyle(MapStyleOptions("[{\"elementType\":\"geometry\",\"stylers\":[{\"color\":\"#242f3e\"}]}]"))
}

// Flavour

fun isApetit(): Boolean = BuildConfig.FLAVOR == "apetitpiknik"

/**
 * With the BuildConfig shown, FLAVOR is "apetitpiknik", so isApetit returns true and this returns
 * false.
 */
fun isDnyMarianne(): Boolean = BuildConfig.FLAVOR == "dnymarianne"

// Text

/**
 * Lower case without diacritics, as searches compare it.
 */
fun String.toSearchText(): String =
    Normalizer.normalize(lowercase(), Normalizer.Form.NFD).replace("\\p{InCombiningDiacriticalMarks}+".toRegex(), "")
