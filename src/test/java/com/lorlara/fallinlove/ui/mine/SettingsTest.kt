/*
 * Runs settings flows from SetActivity and its account-security screen for a logged-in seeded
 * account, mostly by tapping, typing and reading the latest toast. Verification codes come from
 * smsCode for the phone in question. Results are read back through me(), MineApi or the stored
 * AccountManager user. accountSecurity opens the security screen from the settings list, and three
 * of the tests start there.
 */
package com.lorlara.fallinlove.ui.mine

import android.app.Activity
import android.view.View
import com.lorlara.common.util.manager.AccountManager
import com.lorlara.fallinlove.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** J91 clear cache, J92 password, J93 phone number, J94/J95 WeChat binding, J97 About. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest : MineScreens() {

    private fun accountSecurity(): Activity {
        launch(SetActivity::class.java).tap(R.id.tvAccountSecurity)
        return next()
    }

    @Test
    fun clearsTheCache() {
        loginAs("13800000000")
        // 4096 bytes written under the cache make the shown size start with 4. Clearing must then
        // empty the whole cache directory and show 0 B.
        File(app.cacheDir, "img").apply { mkdirs() }.resolve("a.jpg").writeBytes(ByteArray(4096))
        val set = launch(SetActivity::class.java)
        assertTrue(set.text(R.id.tvClearCache).startsWith("4"))
        set.tap(R.id.rlClearCache)
        popup().tap(R.id.tvSure)
        assertEquals(listOf("清除缓存成功", "0 B"), listOf(toast(), set.text(R.id.tvClearCache)))
        assertEquals(0, app.cacheDir.list()!!.size)
    }

    @Test
    fun changesThePasswordWithACode() {
        loginAs("13800000000")
        accountSecurity().tap(R.id.tvPswChange)
        val screen = next()
        screen.tap(R.id.tvRecharge)
        assertEquals("验证码不能为空", toast())
        screen.tap(R.id.tvSetCode)
        // The code typed is the one the backend issued for this phone after the send tap.
        screen.type(R.id.etCode, smsCode("13800000000"))
        waitUntil { toast() == "验证已发送" }
        screen.type(R.id.etPsw, "tt12")
        screen.type(R.id.edtPsw, "tt12")
        screen.tap(R.id.tvRecharge)
        waitUntil { toast() == "密码至少6位" } // the backend refuses it and keeps the code
        screen.type(R.id.etPsw, "654321")
        // The mismatched confirmation is caught on the screen itself, so its toast is asserted
        // without waiting.
        screen.type(R.id.edtPsw, "654320")
        screen.tap(R.id.tvRecharge)
        assertEquals("两次密码输入不一致", toast())
        screen.type(R.id.edtPsw, "654321")
        screen.tap(R.id.tvRecharge)
        assertEquals("AccountSecurityActivity", opened().javaClass.simpleName)
        assertEquals("密码重置成功", toast())
        // Logging in with the new password shows it was stored.
        loginAs("13800000000", "654321")
    }

    @Test
    fun changesThePhoneNumberWithCodesToBothPhones() {
        loginAs("13800000000")
        accountSecurity().tap(R.id.rlMobile)
        val screen = next()
        screen.tap(R.id.tvSetCode)
        val code = smsCode("13800000000")
        // Picks a value certain to differ from the real code, so the first attempt is always
        // wrong.
        screen.type(R.id.etCode, if (code == "000000") "111111" else "000000")
        screen.tap(R.id.tvRecharge)
        waitUntil { toast() == "验证码错误" }
        screen.type(R.id.etCode, code)
        screen.tap(R.id.tvRecharge)
        // tvDetermine exists only at the second step, where the new number is entered.
        waitUntil { screen.findViewById<View>(R.id.tvDetermine) != null }
        screen.type(R.id.edtMobile, "13800000009")
        screen.tap(R.id.tvSetCode)
        screen.type(R.id.etCode, smsCode("13800000009"))
        screen.tap(R.id.tvDetermine)
        assertEquals("HomeActivity", opened().javaClass.simpleName)
        assertEquals("手机号修改成功", toast())
        // The new number must be held both by the backend and by the locally stored user.
        assertEquals(listOf("13800000009", "13800000009"), listOf(me().phone, AccountManager.getUserInfo()!!.phone))
    }

    @Test
    fun bindingWeChatNeedsTheAppAndUnbindingConfirms() {
        loginAs("13800000000")
        accountSecurity().tap(R.id.tvBindWC)
        // Without WeChat installed, binding stops at the install prompt. The binding is then made
        // through MineApi, and a fresh login reloads it.
        assertEquals("请先安装微信", toast())
        mine.bindWechat("wx-code").blockingFirst()
        loginAs("13800000000")
        val screen = accountSecurity()
        assertEquals("已绑定", screen.text(R.id.tvBindWC))
        screen.tap(R.id.tvBindWC)
        assertEquals("是否解绑微信账号", popup().text(R.id.tvMessage))
        popup().tap(R.id.tvConfirm)
        // Unbinding is done once the label returns to 绑定, and the backend flag is then checked to
        // be 0.
        waitUntil { screen.text(R.id.tvBindWC) == "绑定" }
        assertEquals(0, me().is_wechat)
    }

    @Test
    fun aboutChecksForUpdatesAndOpensTheTerms() {
        loginAs("13800000000")
        launch(SetActivity::class.java).tap(R.id.tvAbout)
        val about = next()
        // The version labels come from the update check. With no newer version, tapping the row
        // only shows a toast.
        waitUntil { about.text(R.id.tvNewVersion) == "最新v1.0.0" }
        assertEquals("当前版本1.0.0", about.text(R.id.tvVersionCode))
        about.tap(R.id.rlVersion)
        assertEquals("当前已经是最新版本", toast())
        about.tap(R.id.tvUseAgreement)
        assertEquals("WebActivity", started())
    }
}
