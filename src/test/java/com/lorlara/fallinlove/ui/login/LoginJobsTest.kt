/*
 * Drives LoginActivity's fragment pages the way a user would: it reads the visible fragment and
 * acts on that fragment's views. codePage opens the screen, optionally from a link, and follows
 * the failing one-click login to the code page. answer completes the system permission request
 * that the popup's confirm starts. Each test types, taps and waits for toasts or a page change,
 * then checks the account through the app's APIs. The permission list is granted before logins
 * that must reach home; a declined or denied request leaves the user on the page with no token.
 */
package com.lorlara.fallinlove.ui.login

import android.Manifest.permission.*
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import android.widget.EditText
import com.google.android.material.tabs.TabLayout
import com.lorlara.common.network.ApiFactory
import com.lorlara.common.util.manager.AccountManager
import com.lorlara.fallinlove.AppTest
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.fallinlovdatasource.api.LoginApi
import com.lorlara.fallinlove.fallinlovdatasource.api.MineApi
import com.lorlara.fallinlove.ui.home.HomeActivity
import com.lorlara.fallinlove.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.modelmsg.SendAuth
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URL

/** J02–J16: the login screen's pages driven as a user does, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class LoginJobsTest : AppTest() {
    /**
     * Assigned by codePage or launch in each test; page() and every view helper read from it, so
     * it must be set first.
     */
    private lateinit var login: LoginActivity
    /**
     * Granted before logins that must reach home; the permission test leaves them ungranted so the
     * popup appears.
     */
    private val perms = arrayOf(RECORD_AUDIO, MODIFY_AUDIO_SETTINGS, CAMERA, ACCESS_FINE_LOCATION, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)

    /**
     * The current page is the first visible fragment, so the helpers below resolve ids only within
     * the page on screen.
     */
    private fun page() = login.supportFragmentManager.fragments.firstOrNull { it.isVisible }
    private fun view(id: Int): View = page()!!.requireView().findViewById(id)
    private fun type(id: Int, text: String) = (view(id) as EditText).setText(text)
    private fun tap(id: Int) = view(id).performClick()
    /**
     * Waits until the visible page is of type T; reified lets the is check use T at run time.
     */
    private inline fun <reified T> on() = waitUntil { page() is T }
    private fun toast() = ShadowToast.getTextOfLatestToast()
    private fun toasted(text: String) = waitUntil { toast() == text }
    /**
     * Each poll pops one started-activity intent, so screens started before cls are dropped along
     * the way.
     */
    private fun lands(cls: Class<*>) = waitUntil { shadowOf(app).nextStartedActivity?.component?.className == cls.name }
    private fun me() = ApiFactory.create(MineApi::class.java).getUserInfo().blockingFirst().data!!

    /** The login screen (opened by link when given), then the one-click login, which fails here (J03), to the code page. */
    private fun codePage(link: String? = null) {
        // With a link, the activity gets an ACTION_VIEW intent carrying it; without one,
        // buildActivity gets a null intent.
        login = Robolectric.buildActivity(LoginActivity::class.java, link?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) }).setup().get()
        on<OauthFragment>()
        tap(R.id.btn_oauth)
        on<CaptchaFragment>()
    }

    private fun popup() = shadowOf(app).latestPopupWindow

    /** The system's answer to the permission request the popup's confirm made. */
    private fun answer(granted: Boolean) {
        popup().contentView.findViewById<View>(R.id.tvConfirm).performClick()
        // The confirm starts the system permission request as an activity for result; its intent
        // carries the requested names.
        val ask = shadowOf(login).nextStartedActivityForResult.intent
        val names = ask.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
        // Granting in the shadow app as well as in the result keeps later permission checks in
        // line with the answer.
        if (granted) shadowOf(app).grantPermissions(*names)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // Every name gets the same result, so the request is either all granted or all denied.
        shadowOf(login).receiveResult(ask, Activity.RESULT_OK, Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(names.size) { result }))
    }

    @Test
    fun oneClickAndWechatLoginTakeTheirFailurePaths() {
        login = launch(LoginActivity::class.java)
        on<OauthFragment>()
        tap(R.id.btnWeChat)
        // No WeChat app is installed in the test, so the WeChat button only shows a toast.
        assertEquals("请先安装微信", toast())
        tap(R.id.btn_oauth)
        toasted("获取手机号失败，请使用验证码登录")
        on<CaptchaFragment>()
        // Neither failure path stores a token.
        assertTrue(AccountManager.token.isEmpty())
    }

    @Test
    fun newUserSignsUpByCodeAndCompletesTheProfile() {
        shadowOf(app).grantPermissions(*perms)
        // The link's share_id value 7 is the inviter that is read back below as shareId.
        codePage(app.getString(R.string.base_url) + "files/about.html?share_id=7")
        // Ten digits fail the client's phone check with no_mobile; the eleven-digit number then
        // passes.
        type(R.id.etMobile, "1381234567")
        tap(R.id.btn_login)
        assertEquals(app.getString(R.string.no_mobile), toast())
        type(R.id.etMobile, "13812345678")
        tap(R.id.btn_login)
        on<InputCodeFragment>()
        assertTrue("13812345678" in texts(page()!!.requireView()))
        val code = smsCode("13812345678")
        // The wrong code is whichever of 000000 and 111111 differs from the real one, so the error
        // path runs whatever code was sent.
        type(R.id.edtCode, if (code == "000000") "111111" else "000000")
        toasted("验证码错误")
        type(R.id.edtCode, code)
        // No tap follows the code, yet both the error toast and the next page come, so typing a
        // full code submits it.
        on<SetProfileFragment>()
        assertEquals("7", login.shareId) // J02: the link's inviter

        tap(R.id.ivAvatar)
        val photo = File(app.cacheDir, "me.jpg").apply { writeBytes(ByteArray(3000) { it.toByte() }) }
        // The avatar tap starts a content picker for a result; after it is answered with a
        // 3000-byte file, the camera icon turns invisible.
        val pick = shadowOf(login).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        shadowOf(login).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        waitUntil { view(R.id.ivCamera).visibility == View.INVISIBLE }
        type(R.id.etNickname, "小明")
        tap(R.id.ivWoman)
        tap(R.id.tvOpen)
        lands(HomeActivity::class.java)
        val me = me()
        // sex 2 comes from the ivWoman tap.
        assertEquals(listOf("13812345678", "小明", 2, 0), listOf(me.phone, me.nickname, me.sex, me.is_set_info))
        // The stored avatar is fetched by its url and compared byte for byte with the picked file.
        assertArrayEquals(photo.readBytes(), URL(me.avatar).readBytes())
        // 13800000001 is user 7 (the reset test reads that id back), the inviter from the link, so
        // the new user appears in its invite list.
        loginAs("13800000001")
        assertEquals(listOf("小明"), ApiFactory.create(MineApi::class.java).myInvite(mapOf("page" to "1")).blockingFirst().data!!.map { it.nickname })
    }

    @Test
    fun passwordLoginThenThePermissionsAsked() {
        codePage()
        tap(R.id.tvAccountLogin)
        on<AccountFragment>()
        type(R.id.etMobile, "13800000000")
        tap(R.id.btn_login)
        assertEquals("密码不能为空", toast())
        type(R.id.etPsw, "123456")
        tap(R.id.btn_login)
        // With permissions missing, the login shows the permission popup; tapping ivOn there ends
        // in the permission toast with no token stored.
        waitUntil { popup()?.isShowing == true }
        popup().contentView.findViewById<View>(R.id.ivOn).performClick()
        assertEquals("请开启权限,否则无法正常使用", toast())
        assertTrue(AccountManager.token.isEmpty())

        // Each retry waits for the popup to close first, so the next isShowing wait sees the new
        // popup, not the old one.
        waitUntil { !popup().isShowing }
        tap(R.id.btn_login)
        waitUntil { popup().isShowing }
        // The toast is reset so that toasted below matches only a toast raised by the denial.
        ShadowToast.reset()
        answer(false)
        toasted("请开启权限,否则无法正常使用")
        waitUntil { !popup().isShowing }
        tap(R.id.btn_login)
        waitUntil { popup().isShowing }
        // Once granted, the same login goes through to home as user 6.
        answer(true)
        lands(HomeActivity::class.java)
        assertEquals("6", me().id)
    }

    @Test
    fun passwordResetInThreeStepsThenLogin() {
        codePage()
        tap(R.id.tvAccountLogin)
        on<AccountFragment>()
        tap(R.id.tvNoPsw)
        on<FindPasswordFragment>()
        // Nine digits fail the phone check before any code is sent.
        type(R.id.etMobile, "138000000")
        tap(R.id.tvNext)
        assertEquals(app.getString(R.string.no_mobile), toast())
        type(R.id.etMobile, "13800000001")
        tap(R.id.tvNext)
        on<InputCodeFragment>()
        type(R.id.edtCode, smsCode("13800000001"))

        on<SetPasswordFragment>()
        // An empty password is refused on the client; tt12 passes the client but the backend
        // rejects it, and the third try still succeeds with the same ticket.
        tap(R.id.tvConfirm)
        assertEquals("请输入6-16位密码", toast())
        type(R.id.edtSetPsw, "tt12")
        tap(R.id.tvConfirm)
        toasted("密码至少6位") // the backend refuses it and keeps the reset ticket
        type(R.id.edtSetPsw, "654321")
        tap(R.id.tvConfirm)
        toasted("重置成功")
        // A successful reset returns to the password page, where the new password logs in as user
        // 7.
        on<AccountFragment>()
        shadowOf(app).grantPermissions(*perms)
        type(R.id.etMobile, "13800000001")
        type(R.id.etPsw, "654321")
        tap(R.id.btn_login)
        lands(HomeActivity::class.java)
        assertEquals("7", me().id)
    }

    @Test
    fun newWechatAccountBindsAPhone() {
        login = launch(LoginActivity::class.java)
        on<OauthFragment>()
        // WeChat's answer, as its SDK hands it to the entry activity
        launch(WXEntryActivity::class.java).onResp(SendAuth.Resp().apply { code = "wx-1"; state = "auth" })
        // This WeChat code has no account yet, so the app asks for a phone to bind.
        on<BindMobileFragment>()
        type(R.id.edtBindMobile, "1381234")
        tap(R.id.tvSetCode)
        assertEquals("手机号输入有误", toast())
        type(R.id.edtBindMobile, "13812340000")
        tap(R.id.tvSetCode)
        val code = smsCode("13812340000")
        type(R.id.etCode, if (code == "000000") "111111" else "000000")
        tap(R.id.tvBindCode)
        toasted("验证码错误") // the bind ticket stays good
        type(R.id.etCode, code)
        tap(R.id.tvBindCode)
        on<SetProfileFragment>()
        // Logging in again with the same WeChat code now returns the bound phone and no ticket, so
        // the binding was stored.
        val again = ApiFactory.create(LoginApi::class.java).doLogin(3, null, null, "wx-1", null, null, "t").blockingFirst().data!!
        assertEquals("13812340000" to null, again.phone to again.ticket)
    }

    @Test
    fun guestBrowsesUntilATabNeedsLogin() {
        login = launch(LoginActivity::class.java)
        on<OauthFragment>()
        // Skip leads to home without logging in.
        tap(R.id.tvSkip)
        val home = next()
        // Tab 2 needs an account, so tapping it as a guest sends the app to the login screen.
        home.findViewById<TabLayout>(R.id.tabHome).getTabAt(2)!!.view.performClick()
        lands(LoginActivity::class.java)
    }

    @Test
    fun anExpiredTokenLeadsBackToLogin() {
        loginAs("13800000000")
        // The saved token is replaced with one the backend does not accept, while the stored user
        // stays in place.
        AccountManager.saveToken("expired")
        // Opening tab 3 with the rejected token leads to login, and the assertion below requires
        // both the token and the stored user to be cleared.
        launch(HomeActivity::class.java).findViewById<TabLayout>(R.id.tabHome).getTabAt(3)!!.view.performClick()
        lands(LoginActivity::class.java)
        assertTrue(AccountManager.token.isEmpty() && AccountManager.userInfo == null)
    }
}
