/*
 * Drives the login, account-binding, password-reset, phone-change and logout flows against
 * LoginApi, pushing each result into a LiveData that the screen observes. Every request goes
 * through applySchedulers(), and its Disposable is added to getDisposes(). Every failure goes to
 * handleThrowable. A login response without a ticket continues into nimLogin, which signs into the
 * NIM SDK and then publishes the user and stores the token, id and info in AccountManager. The
 * password-reset steps share sendCodeLiveData and stamp each response with a negative send_type so
 * observers can tell which step answered.
 */
package com.lorlara.fallinlove.vm

import androidx.lifecycle.MutableLiveData

import com.blankj.utilcode.util.DeviceUtils
import com.lorlara.common.base.Application
import com.lorlara.common.base.BaseViewModel
import com.lorlara.common.bus.RxBus
import com.lorlara.common.entity.UserInfo
import com.lorlara.common.network.ApiFactory
import com.lorlara.common.network.base.BaseResult
import com.lorlara.common.util.ThirdLoginEvent
import com.lorlara.common.util.manager.AccountManager
import com.lorlara.fallinlove.entity.login.SendCodeEntity
import com.lorlara.fallinlove.fallinlovdatasource.api.LoginApi
import com.lorlara.fallinlove.ui.login.LOGIN_PROFILE
import com.lorlara.nim.NimHelper
import com.netease.nim.avchatkit.AVChatKit
import com.netease.nimlib.sdk.auth.LoginInfo

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

class LoginViewModel : BaseViewModel() {

    /**
     * Only passwordByTicket sets this, moving the page to LOGIN_PROFILE.
     */
    val pageIndexLiveData = MutableLiveData<Int>()

    /**
     * Shared by sendCode and all three resetPassword steps, so observers must read send_type to
     * tell a plain code response from a reset step.
     */
    val sendCodeLiveData = MutableLiveData<SendCodeEntity>()
    val loginLiveData = MutableLiveData<UserInfo>()
    val loginWechatLiveData = MutableLiveData<UserInfo>()
    val thirdLoginResultLiveData = MutableLiveData<ThirdLoginEvent>()
    val resetPhone2LiveData = MutableLiveData<SendCodeEntity>()
    val resetPhone3LiveData = MutableLiveData<BaseResult<Any>>()

    var logoutLiveData = MutableLiveData<BaseResult<Any>>()

    private val api = ApiFactory.create(LoginApi::class.java)

    fun sendCode(type: Int, mobile: String) {
        val disposable = api.sendCode(type, mobile).compose(applySchedulers())
            .subscribe({
                sendCodeLiveData.value = it.data
            }, {
                handleThrowable(it)
            })
        getDisposes().add(disposable)
    }

    fun login(
        login_type: Int, mobile: String?, send_type: Int?, code: String?, password: String?,
        shareId: String?
    ) {
        // The device id is sent with every phone or password login and every token login.
        val device_id = DeviceUtils.getUniqueDeviceId()
        val disposable = api.doLogin(login_type, mobile, send_type, code, password, shareId, device_id)
            .compose(applySchedulers())
            .subscribe({
                // A response with no ticket goes on to the NIM login. A response with a ticket
                // goes to loginWechatLiveData without any NIM login or saving. A null data emits
                // nothing.
                if (it.data?.ticket == null) {
                    it.data?.let { data -> nimLogin(data) }
                } else {
                    loginWechatLiveData.value = it.data
                }
            }, {
                handleThrowable(it)
            })
        getDisposes().add(disposable)
    }


    private fun nimLogin(data: UserInfo) {
        // The NIM credentials come from the server's yx_accid and yx_token fields.
        val disposable = NimHelper.login(LoginInfo(data.yx_accid, data.yx_token))
            .compose(applySchedulers())
            .subscribe({
                // setValue notifies active observers at once, so an observer that reads
                // AccountManager inside its callback runs before the saves below.
                loginLiveData.value = data
                data.apply {
                    // A null token or id is stored as an empty string, not skipped.
                    AccountManager.saveToken(token ?: "")
                    AccountManager.saveUserId(id ?: "")
                    AccountManager.saveUserInfo(data)
                }
                // AVChatKit gets the same account as the NIM login, only after it succeeds.
                AVChatKit.setAccount(data.yx_accid)
                AVChatKit.setContext(Application.instance)
            }, {
                handleThrowable(it)
            })
        getDisposes().add(disposable)
    }

    fun editUserInfo(avatar: String?, nickname: String, sex: Int) {
        val disposable = api.editUserInfo(avatar, nickname, sex)
            .compose(applySchedulers())
            .subscribe({
                // Clears is_set_info on the cached user, if any, and saves it back.
                AccountManager.getUserInfo()?.let { u -> AccountManager.saveUserInfo(u.apply { is_set_info = 0 }) }
                // An empty UserInfo is posted as a completion signal, so observers should not read
                // fields from it.
                loginLiveData.value = UserInfo()
            }, {
                handleThrowable(it)
            })
        getDisposes().add(disposable)
    }


    fun passwordByTicket(password: String, ticket: String, type: Int) {
        val disposable = api.setPasswordByTicket(password, ticket, type)
            .compose(applySchedulers())
            .subscribe({
                pageIndexLiveData.value = LOGIN_PROFILE
            }, {
                handleThrowable(it)
            })
        getDisposes().add(disposable)
    }


    /**
     * Each call adds another RxBus subscription, so two calls set the LiveData twice for every
     * event. Errors are only printed, and the subscription ends after one.
     */
    fun thirdLoginResultSubscribe(): MutableLiveData<ThirdLoginEvent> {
        val disposable = RxBus.toObservable(ThirdLoginEvent::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                thirdLoginResultLiveData.value = it
            }, {
                it.printStackTrace()
            })
        getDisposes().add(disposable)
        return thirdLoginResultLiveData
    }

    fun oauthBindMobile(id: String, ticket: String, phone: String, code: String, invite_code: String?) {
        val disposable = api.oauthBindMobile(id, ticket, phone, code, invite_code)
            .compose(applySchedulers())
            .subscribe({
                // A bound account skips the ticket check and goes straight to the NIM login.
                it.data?.let { data -> nimLogin(data) }
            }, {
                handleThrowable(it)
            })
        getDisposes().add(disposable)
    }


    fun resetPassword(mobile: String) {
        val disposable = api.resetPassword(mobile)
            .compose(applySchedulers())
            .subscribe({
                // "-1" marks the response as reset step one.
                it.data?.let { sendCodeEntity -> sendCodeEntity.send_type = "-1" }
                sendCodeLiveData.value = it.data
            }, {
                handleThrowable(it)
            })
        getDisposes().add(disposable)
    }

    fun resetPassword2(mobile: String, code: String) {
        val map = hashMapOf("phone" to mobile, "code" to code)
        val disposable = api.resetPassword2(map)
            .compose(applySchedulers())
            .subscribe({
                it.data?.let { sendCodeEntity -> sendCodeEntity.send_type = "-2" }
                // The mobile is copied onto the response so the next step can take it from there.
                it.data?.let { sendCodeEntity -> sendCodeEntity.phone = mobile }
                sendCodeLiveData.value = it.data
            }, {
                handleThrowable(it)
            })
        getDisposes().add(disposable)
    }

    fun resetPassword3(mobile: String, password: String, ticket: String) {
        val map = hashMapOf("phone" to mobile, "password" to password, "ticket" to ticket)
        val disposable = api.resetPassword3(map)
            .compose(applySchedulers())
            .subscribe({
                // "-3" marks the final reset step. Unlike the login paths, nothing is saved to
                // AccountManager here.
                it.data?.let { sendCodeEntity -> sendCodeEntity.send_type = "-3" }
                sendCodeLiveData.value = it.data
            }, {
                handleThrowable(it)
            })
        getDisposes().add(disposable)
    }

    fun resetPhone2(mobile: String, code: String) {
        val map = hashMapOf("phone" to mobile, "code" to code)
        val disposable = api.resetPhone2(map)
            .compose(applySchedulers())
            .subscribe({
                resetPhone2LiveData.value = it.data
            }, {
                handleThrowable(it)
            })
        getDisposes().add(disposable)
    }

    fun resetPhone3(mobile: String, code: String, ticket: String) {
        val map = hashMapOf("phone" to mobile, "code" to code, "ticket" to ticket)
        val disposable = api.resetPhone3(map)
            .compose(applySchedulers())
            .subscribe({
                // The whole BaseResult is published, not just its data. If AccountManager has no
                // cached user, the new phone is not saved locally.
                resetPhone3LiveData.value = it
                AccountManager.getUserInfo()?.apply {
                    phone = mobile
                    AccountManager.saveUserInfo(this)
                }
            }, {
                handleThrowable(it)
            })
        getDisposes().add(disposable)
    }

    fun logout() {
        val disposable = api.logout()
            .compose(applySchedulers())
            .subscribe({
                // The whole BaseResult is passed on, and nothing in AccountManager is cleared
                // here.
                logoutLiveData.value = it
            }, {
                handleThrowable(it)
            })
        getDisposes().add(disposable)
    }

    /**
     * Token-based login uses the same ticket branching as login, with opToken and operator
     * replacing the mobile and credentials.
     */
    fun doLogin(login_type: Int, token: String, opToken: String, operator: String, shareId: String?) {
        val device_id = DeviceUtils.getUniqueDeviceId()
        val disposable = api.doLoginByToken(login_type, token, opToken, operator, shareId, device_id)
            .compose(applySchedulers())
            .subscribe({
                if (it.data?.ticket == null) {
                    it.data?.let { data -> nimLogin(data) }
                } else {
                    loginWechatLiveData.value = it.data
                }
            }, {
                handleThrowable(it)
            })
        getDisposes().add(disposable)
    }

}
