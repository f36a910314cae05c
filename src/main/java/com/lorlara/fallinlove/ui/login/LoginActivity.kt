/*
 * Hosts the whole login flow as fragments in one container, switched by integer page indices
 * written to LoginViewModel.pageIndexLiveData. The activity and all its fragments share that view
 * model. The observers here turn view-model results (code sent, login done, third-party code,
 * WeChat account needing a phone bind) into page changes and fragment setup. After login the user
 * goes either to the profile page or, once permissions are granted, to HomeActivity. OpenInstall
 * install and wake-up callbacks supply shareId, which is sent with the login calls.
 */
package com.lorlara.fallinlove.ui.login

import android.Manifest
import android.content.Intent
import androidx.activity.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import com.blankj.utilcode.util.KeyboardUtils
import com.blankj.utilcode.util.LogUtils
import com.fm.openinstall.OpenInstall
import com.fm.openinstall.listener.AppInstallAdapter
import com.fm.openinstall.listener.AppWakeUpAdapter
import com.fm.openinstall.model.AppData
import com.lorlara.common.base.ViewModelActivity
import com.lorlara.common.extension.singleTop
import com.lorlara.common.util.manager.AccountManager
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.popup.PermissionPopupWindow
import com.lorlara.fallinlove.ui.home.HomeActivity
import com.lorlara.fallinlove.vm.LoginViewModel
import com.lorlara.nim.NimHelper
import org.json.JSONObject

// Page indices of the login flow
const val LOGIN_RESET = 7
const val LOGIN_FORGET = 5
const val LOGIN_CAPTCHA = 0
const val LOGIN_ACCOUNT = 1
const val LOGIN_PASSWORD = 3
const val LOGIN_CAPTCHA_INPUT = 2
const val LOGIN_CAPTCHA_TWO = 6
/**
 * Highest index and the start page; showFragment ignores anything outside 0..9.
 */
const val LOGIN_OAUTH = 9
const val LOGIN_MOBILE_BIND = 4
const val LOGIN_PROFILE = 8

class LoginActivity : ViewModelActivity<LoginViewModel>(R.layout.activity_login) {

    override val viewModel: Lazy<LoginViewModel> = viewModels()
    /**
     * Stays empty until an OpenInstall payload contains share_id; read by the login calls here and
     * in InputCodeFragment.
     */
    var shareId = ""

    // fragment
    private val captchaFragment by lazy { CaptchaFragment() }
    /**
     * The login and recovery code pages are separate instances, so each keeps its own type and
     * mobile; the two SetPasswordFragment fields work the same way.
     */
    private val inputCodeFragment by lazy { InputCodeFragment() }
    private val accountFragment by lazy { AccountFragment() }
    private val retrieverCodeFragment by lazy { InputCodeFragment() }
    private val setPasswordFragment by lazy { SetPasswordFragment() }
    private val retrieverPswFragment by lazy { SetPasswordFragment() }
    private val findPasswordFragment by lazy { FindPasswordFragment() }
    private val setProfileFragment by lazy { SetProfileFragment() }
    private val bindMobileFragment by lazy { BindMobileFragment() }
    private val oauthFragment by lazy { OauthFragment() }

    private val permissionPopupWindow by lazy {
        PermissionPopupWindow(this) {
            // An argument of 1 requests the six permissions and goes home only if they are
            // granted; any other value shows a message, clears the stored account and logs out of
            // NimHelper, leaving the user on the login screen.
            when (it) {
                1 -> {
                    getPermission(
                            Manifest.permission.RECORD_AUDIO,
                            Manifest.permission.MODIFY_AUDIO_SETTINGS,
                            Manifest.permission.CAMERA,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            granted = {
                                startMain()
                            },
                            denied = {
                                showMessage("请开启权限,否则无法正常使用")
                            }
                    )
                }
                else -> {
                    showMessage("请开启权限,否则无法正常使用")
                    AccountManager.clearUserInfo()
                    NimHelper.logout()
                }
            }
        }
    }

    private fun showFragment(pageIndex: Int) {
        if (pageIndex > 9 || pageIndex < 0) {
            return
        }
        // Index 0 (LOGIN_CAPTCHA) falls through to else and shows captchaFragment.
        val fragment = when (pageIndex) {
            LOGIN_ACCOUNT -> accountFragment
            LOGIN_CAPTCHA_INPUT -> inputCodeFragment
            LOGIN_PASSWORD -> setPasswordFragment
            LOGIN_MOBILE_BIND -> bindMobileFragment
            LOGIN_FORGET -> findPasswordFragment
            LOGIN_CAPTCHA_TWO -> retrieverCodeFragment
            LOGIN_RESET -> retrieverPswFragment
            LOGIN_PROFILE -> setProfileFragment
            LOGIN_OAUTH -> oauthFragment
            else -> captchaFragment
        }
        // Writing the same index again while its fragment is visible starts no transaction.
        if (fragment.isAdded && fragment.isVisible) return
        val ft = supportFragmentManager.beginTransaction()
        // Every added fragment is hidden, including the target, and the show below undoes that for
        // the target; fragments are never removed, so each keeps its state. For example, the first
        // move from 9 to 1 hides oauthFragment and adds accountFragment.
        supportFragmentManager.fragments.forEach {
            ft.hide(it)
        }
        if (fragment.isAdded) {
            ft.show(fragment)
        } else {
            ft.add(R.id.container, fragment).setMaxLifecycle(fragment, Lifecycle.State.RESUMED)
        }
        // commit is asynchronous, so a fragment added here has no view yet when an observer calls
        // it right afterwards.
        ft.commit()
    }

    override fun initViewModel() {
        super.initViewModel()
        viewModel.value.apply {
            pageIndexLiveData.observe(this@LoginActivity, Observer {
                KeyboardUtils.hideSoftInput(this@LoginActivity)
                showFragment(it)
            })

            // Each branch sets the page first; setValue notifies the page observer at once, but
            // the commit runs later, so on a first visit setMobile only stores fields and initUI
            // shows them. Any other send_type is ignored.
            sendCodeLiveData.observe(this@LoginActivity, Observer {
                when (it.send_type) {
                    "1" -> {
                        pageIndexLiveData.value = LOGIN_CAPTCHA_INPUT
                        // If phone is null, setMobile is skipped and the fragment keeps its
                        // previous type and number.
                        it.phone?.let { phone -> inputCodeFragment.setMobile(1, phone) }
                    }
                    "-1" -> {
                        pageIndexLiveData.value = LOGIN_CAPTCHA_TWO
                        it.phone?.let { phone -> retrieverCodeFragment.setMobile(2, phone) }
                    }
                    "-2" -> {
                        pageIndexLiveData.value = LOGIN_RESET
                        // A null phone or ticket is passed as an empty string.
                        retrieverPswFragment.setMobile(2, it.phone ?: "", it.ticket ?: "")
                    }
                    "-3" -> {
                        pageIndexLiveData.value = LOGIN_ACCOUNT
                        showMessage("重置成功")
                    }
                }
            })

            loginLiveData.observe(this@LoginActivity, Observer {
                //是否完善信息
                if (it.is_set_info != 1) {
                    if (isPermission(
                                    Manifest.permission.RECORD_AUDIO,
                                    Manifest.permission.MODIFY_AUDIO_SETTINGS,
                                    Manifest.permission.CAMERA,
                                    Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        startMain()
                    } else {
                        // setData runs before showPopupWindow, and the popup's callback decides
                        // whether startMain follows.
                        permissionPopupWindow.apply {
                            setData()
                        }.showPopupWindow()
                    }
                } else {
                    pageIndexLiveData.value = LOGIN_PROFILE
                }
            })

            thirdLoginResultSubscribe().observe(this@LoginActivity, Observer {
                // Third-party login passes 3, the returned code and the current shareId.
                login(
                        3,
                        null,
                        null,
                        it.code,
                        null,
                        shareId
                )
            })

            loginWechatLiveData.observe(this@LoginActivity, Observer {
                pageIndexLiveData.value = LOGIN_MOBILE_BIND
                // The string templates turn a null ticket or id into the text "null".
                bindMobileFragment.setTicket("${it.ticket}", "${it.id}")
            })
        }
    }

    override fun initUI() {
        // Wake-up data is read from the launching intent here and from later intents in
        // onNewIntent.
        OpenInstall.getWakeUp(intent, wakeUpAdapter)
        OpenInstall.getInstall(object : AppInstallAdapter() {
            override fun onInstall(appData: AppData) {
                if (appData.data == null || appData.data.isEmpty()) {
                    return
                }
                // A payload that is not valid JSON makes this constructor throw, and nothing here
                // catches it.
                val json = JSONObject(appData.data)
                if (json.has("share_id")) {
                    // Whichever callback runs last with share_id sets the value used by later
                    // login calls.
                    shareId = json.getString("share_id")
                    LogUtils.e("shareId : $shareId")
                }
            }
        })

        // Setting the first page through the LiveData goes through the same observer as every
        // other page change.
        viewModel.value.pageIndexLiveData.value = LOGIN_OAUTH
    }

    /**
     * 拉起回调，从携带的数据中读取 share_id
     */
    private var wakeUpAdapter: AppWakeUpAdapter = object : AppWakeUpAdapter() {
        override fun onWakeUp(appData: AppData) {
            if (appData.data == null || appData.data.isEmpty()) {
                return
            }

            val json = JSONObject(appData.data)
            if (json.has("share_id")) {
                shareId = json.getString("share_id")
                LogUtils.e("shareId : $shareId")
            }
        }
    }

    private var lastBackPressMillis: Long = 0
    override fun onBackPressed() {
        // Back from the code input page returns to OAuth; every other page, including
        // LOGIN_CAPTCHA_TWO, uses the double-press rule.
        if (viewModel.value.pageIndexLiveData.value == LOGIN_CAPTCHA_INPUT) {
            viewModel.value.pageIndexLiveData.value = LOGIN_OAUTH
        } else {
            // Two presses within 2500 ms exit: a press at 1000 ms after the first leaves the app,
            // while one at 3000 ms shows the hint again and resets the timer.
            if (System.currentTimeMillis() - lastBackPressMillis < 2500) {
                super.onBackPressed()
            } else {
                lastBackPressMillis = System.currentTimeMillis()
                showMessage(getString(R.string.exit_hint))
            }
        }
    }

    fun startMain() {
        this.startActivity(Intent(applicationContext, HomeActivity::class.java).singleTop())
        // Finishing removes the login screen, so back from HomeActivity does not return to it.
        this.finish()
    }

    override fun setStatusBarFontDarkInImmersion(): Boolean {
        return false
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Re-reads share_id when an already running instance receives a new intent.
        OpenInstall.getWakeUp(intent, wakeUpAdapter)
    }
}
