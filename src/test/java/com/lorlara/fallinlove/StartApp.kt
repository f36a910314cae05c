package com.lorlara.fallinlove

import com.lorlara.fallinlove.ui.login.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's start as its host runs it, for the README's start command (not part of `mvn test`):
 * the backend stand-in on this machine, then CustomApplication and the launcher activity,
 * SplashActivity; after its delay, prints the screen in front and the texts it shows.
 * `-Dlogin=<phone>` starts with a stored session of that seeded user.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp : AppTest() {
    @Test
    fun start() {
        System.getProperty("login")?.takeIf { it.isNotEmpty() }?.let { loginAs(it) }
        launch(SplashActivity::class.java)
        waitUntil { org.robolectric.Shadows.shadowOf(app).peekNextStartedActivity() != null }
        val screen = next()
        waitUntil { true }
        println("Screen in front: ${screen.javaClass.name}")
        texts(screen.window.decorView).forEach { println("  $it") }
    }
}
