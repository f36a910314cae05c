package com.netease.nim.avchatkit

import android.content.Context
import com.netease.nim.avchatkit.activity.AVChatActivity
import com.netease.nimlib.sdk.Observer
import com.netease.nimlib.sdk.avchat.AVChatManager
import com.netease.nimlib.sdk.avchat.model.AVChatData

/**
 * One-to-one video calls: the logged-in IM account, the app context, and the doors to the call
 * screen.
 */
object AVChatKit {
    private var account: String? = null
    private var context: Context? = null

    /** Opens the call screen for a call another account makes to the logged-in one. */
    private val incomingCallObserver = Observer<AVChatData> { data ->
        val context = context ?: return@Observer
        if (account != null) {
            AVChatActivity.incomingCall(context, data)
        }
    }

    fun setAccount(account: String?) {
        this.account = account
    }

    fun getAccount(): String? = account

    fun setContext(context: Context) {
        this.context = context.applicationContext
    }

    fun getContext(): Context? = context

    /**
     * Calls account. videoCost is the callee's price per minute, which the server bills from the
     * answer to the hang-up; source, tag and deductionType are taken as the callers give them and
     * not read.
     */
    @Suppress("UNUSED_PARAMETER")
    fun outgoingCall(
        context: Context, account: String?, displayName: String?, callType: Int, source: Int, tag: Int,
        videoCost: String, deductionType: String
    ) {
        if (account.isNullOrEmpty()) {
            return
        }
        AVChatActivity.outgoingCall(context, account, displayName, callType, videoCost)
    }

    /** Set once at start (NimHelper.initIM): calls are heard while an account is logged in. */
    fun registerIncomingCall(register: Boolean) {
        AVChatManager.getInstance().observeIncomingCall(incomingCallObserver, register)
    }
}
