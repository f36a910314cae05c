package com.lorlara.nim

import android.app.Application
import com.lorlara.common.network.NetWorkError
import com.lorlara.common.util.manager.AccountManager
import com.lorlara.fallinlove.R
import com.lorlara.nim.utils.storage.StorageUtil
import com.netease.nim.avchatkit.AVChatKit
import com.netease.nimlib.sdk.InvocationFuture
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.RequestCallback
import com.netease.nimlib.sdk.SDKOptions
import com.netease.nimlib.sdk.ServerAddresses
import com.netease.nimlib.sdk.auth.AuthService
import com.netease.nimlib.sdk.auth.LoginInfo
import com.netease.nimlib.sdk.msg.MsgService
import com.netease.nimlib.sdk.msg.constant.QueryDirectionEnum
import com.netease.nimlib.sdk.msg.model.IMMessage
import com.netease.nimlib.sdk.uinfo.UserService
import com.netease.nimlib.sdk.uinfo.model.NimUserInfo
import io.reactivex.rxjava3.core.Observable
import java.io.IOException

/**
 * The app's door to the IM SDK: set-up at start, login and logout, and its requests as Observables,
 * which emit on the main thread.
 */
object NimHelper {

    /** Messages per history page; ChatViewModel takes a full page to mean that more may exist. */
    const val PAGE_SIZE = 10

    /**
     * Runs in every process: the IM server is the backend's base URL, and files go under the app's
     * storage root.
     */
    fun initSDK(application: Application) {
        StorageUtil.init(application)
        val options = SDKOptions().apply {
            serverConfig = ServerAddresses().apply { defaultLink = application.getString(R.string.base_url) }
        }
        NIMClient.init(application, null, options)
    }

    /**
     * Main process only: calls from other accounts open the call screen, and the stored IM account
     * logs in again, as a cold start with a saved token goes straight to the home screen.
     */
    fun initIM() {
        AVChatKit.setContext(com.lorlara.common.base.Application.instance)
        AVChatKit.registerIncomingCall(true)
        val user = AccountManager.userInfo ?: return
        if (AccountManager.token.isNotEmpty() && !user.yx_accid.isNullOrEmpty()) {
            NIMClient.getService(AuthService::class.java).login(LoginInfo(user.yx_accid, user.yx_token))
            AVChatKit.setAccount(user.yx_accid)
        }
    }

    /** Emits the login info once the IM server has taken the account; fails with NetWorkError otherwise. */
    fun login(info: LoginInfo): Observable<LoginInfo> =
        request({ NIMClient.getService(AuthService::class.java).login(info) }) {
            AVChatKit.setAccount(info.account)
            info
        }

    fun logout() {
        NIMClient.getService(AuthService::class.java).logout()
        AVChatKit.setAccount(null)
    }

    /** The account's user info: the kept one, else fetched from the server. */
    fun getUserInfo(account: String): Observable<NimUserInfo> {
        val userService = NIMClient.getService(UserService::class.java)
        val kept = userService.getUserInfo(account)
        return if (kept != null) {
            Observable.just(kept)
        } else {
            request({ userService.fetchUserInfo(listOf(account)) }) { it!!.first() }
        }
    }

    /** The page of the anchor's conversation before the anchor, oldest first. */
    fun messageList(anchor: IMMessage): Observable<List<IMMessage>> = request({
        NIMClient.getService(MsgService::class.java)
            .queryMessageListEx(anchor, QueryDirectionEnum.QUERY_OLD, PAGE_SIZE, true)
    }) { it ?: emptyList() }

    /** Emits the message once the server has it; status changes reach MsgServiceObserve.observeMsgStatus. */
    fun sendMessage(message: IMMessage): Observable<IMMessage> =
        request({ NIMClient.getService(MsgService::class.java).sendMessage(message, false) }) { message }

    /** Downloads the message's file; emits the message when its attachment has a local path. */
    fun loadMessageFile(message: IMMessage): Observable<IMMessage> =
        request({ NIMClient.getService(MsgService::class.java).downloadAttachment(message, false) }) { message }

    private fun <T, R : Any> request(start: () -> InvocationFuture<T>, result: (T?) -> R): Observable<R> =
        Observable.create { emitter ->
            start().setCallback(object : RequestCallback<T> {
                override fun onSuccess(param: T?) {
                    emitter.onNext(result(param))
                    emitter.onComplete()
                }

                override fun onFailed(code: Int) {
                    emitter.tryOnError(NetWorkError(code, "聊天服务请求失败（$code）"))
                }

                override fun onException(exception: Throwable?) {
                    emitter.tryOnError(exception ?: IOException("聊天服务请求失败"))
                }
            })
        }
}
