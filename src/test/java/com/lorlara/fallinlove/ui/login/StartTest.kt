/*
 * Checks which screen the splash start hands off to, given the account stored on the device. With
 * no session it is login, once signed in it is home, and a stored user whose is_set_info is 1 goes
 * back to login with the token emptied.
 */
package com.lorlara.fallinlove.ui.login

import com.lorlara.common.util.manager.AccountManager
import com.lorlara.fallinlove.AppTest
import com.lorlara.fallinlove.ui.home.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J01: the start routes by the stored session. */
@RunWith(RobolectricTestRunner::class)
class StartTest : AppTest() {

    /**
     * Each call launches the splash afresh and waits for it to start another activity. It returns
     * that activity's class, so a test can change the stored session between calls and compare the
     * outcomes.
     */
    private fun startScreen(): Class<*> {
        launch(SplashActivity::class.java)
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        return next().javaClass
    }

    @Test
    fun newUserLandsOnLoginAndAStoredSessionOnHome() {
        assertEquals(LoginActivity::class.java, startScreen())
        loginAs("13800000000")
        assertEquals(HomeActivity::class.java, startScreen())
    }

    @Test
    fun storedSessionWithUnfinishedProfileIsDropped() {
        loginAs("13800000000")
        // Only is_set_info changes on the stored user; the token from loginAs stays, so the login
        // outcome comes from this field alone.
        AccountManager.saveUserInfo(AccountManager.getUserInfo()!!.copy(is_set_info = 1))
        assertEquals(LoginActivity::class.java, startScreen())
        assertTrue(AccountManager.token.isEmpty())
    }
}
