package cz.raldaria.eventmobile.activity

import cz.raldaria.eventmobile.activity.auth.AuthenticationActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartRoutingTest {

    @Test
    fun aFreshInstallOpensAuthentication() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(AuthenticationActivity::class.java.name, next.component!!.className)
    }
}
