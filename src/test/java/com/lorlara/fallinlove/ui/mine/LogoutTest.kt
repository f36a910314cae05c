/*
 * Signs in, taps logout in the settings, and checks that the device token is cleared and that the
 * server refuses the old token.
 */
package com.lorlara.fallinlove.ui.mine

import com.lorlara.common.network.ApiFactory
import com.lorlara.common.network.NetWorkError
import com.lorlara.common.util.manager.AccountManager
import com.lorlara.fallinlove.AppTest
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.fallinlovdatasource.api.MineApi
import com.lorlara.fallinlove.ui.login.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J17: logging out in the settings ends the session on both sides. */
@RunWith(RobolectricTestRunner::class)
class LogoutTest : AppTest() {
    @Test
    fun logoutEndsTheSession() {
        val token = loginAs("13800000000").token!!
        launch(SetActivity::class.java).findViewById<android.view.View>(R.id.tvLogon).performClick()
        waitUntil { shadowOf(app).nextStartedActivity?.component?.className == LoginActivity::class.java.name }
        assertTrue(AccountManager.token.isEmpty())
        // The old token is put back so that the next call carries it; a 401 then shows that the
        // server ended the session too, not only the device.
        AccountManager.saveToken(token)
        val refused = runCatching { ApiFactory.create(MineApi::class.java).getUserInfo().blockingFirst() }.exceptionOrNull()
        assertEquals(401, (refused?.cause as NetWorkError).code)
    }
}
