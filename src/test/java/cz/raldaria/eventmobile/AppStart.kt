/*
 * Walks the app screen by screen from the splash. Each started activity is built through its full
 * lifecycle and made visible, and the main looper is given time for background results. The next
 * intent that names an app component then becomes the next screen. Screens are numbered only when
 * they stay open, so the numbers in the file names count only the screens left open.
 */
package cz.raldaria.eventmobile

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import cz.raldaria.eventmobile.activity.SplashActivity

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

import stubserver.ReplacementServer

import java.io.File

/**
 * The start command (README): the app in its host. With the replacement server running, Robolectric
 * starts the Application and SplashActivity, follows the activities that start, and leaves a
 * screenshot of each screen reached in target/screens with its visible text on the console.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStart {

    @Test
    fun start() {
        ReplacementServer.start()
        var intent: Intent? = Intent(RuntimeEnvironment.getApplication(), SplashActivity::class.java)
        var screen = 0
        // At most 10 screens are built, so two activities that keep starting each other cannot
        // loop forever.
        while (intent != null && screen < 10) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            // visible() attaches the window, which gives the decor view the size that show() draws
            // at.
            val activity = Robolectric.buildActivity(type, intent).setup().visible().get()
            settle()
            // A screen that finishes during setup, such as one that only forwards elsewhere, is
            // skipped without taking a number.
            if (!activity.isFinishing) show(activity, ++screen)
            // Intents to the system (a permission request) start no screen of the app.
            do intent = shadowOf(activity).nextStartedActivity while (intent != null && intent.component == null)
        }
    }

    /** Lets the main looper run what the background work posts to it. */
    private fun settle() = repeat(30) {
        // 30 rounds of 100 ms give background work about three seconds to post its results.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(100)
    }

    private fun show(activity: Activity, screen: Int) {
        val root = activity.window.decorView
        // createBitmap refuses a zero size, hence the minimum of 1 pixel per side.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // Screen 1 of SplashActivity gives target/screens/01-SplashActivity.png; the two-digit
        // number keeps the files in order.
        val file = File("target/screens/%02d-%s.png".format(screen, activity.javaClass.simpleName))
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== ${activity.javaClass.simpleName} ($file)")
        texts(root).forEach { println("   $it") }
    }

    /**
     * Collects visible text depth-first in child order; a hidden view drops its whole subtree, and
     * blank texts are left out.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
