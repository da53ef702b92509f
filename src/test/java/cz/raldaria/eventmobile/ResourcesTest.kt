/*
 * Checks that every layout in the app's resource folder inflates inside an AppCompat activity, and
 * that the tutorial video keeps a fixed resource id.
 */
package cz.raldaria.eventmobile

import android.view.LayoutInflater
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity

import cz.raldaria.eventmobile.apetitpiknik.R

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

import java.io.File

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {

    @Test
    fun everyLayoutInflatesInTheAppTheme() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // The path is relative to the working directory; without that folder list() returns null
        // and the test stops at the !! operator.
        val layouts = File("src/main/res/layout").list()!!.map { it.removeSuffix(".xml") }
        for (name in layouts) {
            val id = R.layout::class.java.getField(name).getInt(null)
            val parent = FrameLayout(activity)
            LayoutInflater.from(activity).inflate(id, parent, true)
            // Capping the child count at 1 also accepts layouts that add several children to the
            // parent; the layout name is the failure message.
            assertEquals(name, 1, parent.childCount.coerceAtMost(1))
        }
    }

    @Test
    fun theTutorialVideoKeepsTheIdItHasAlwaysHad() {
        // Compares against a fixed number, so anything that shifts this id fails the test.
        assertEquals(R.raw.tutorial, 2131755031)
    }
}
