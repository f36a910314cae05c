package com.netease.nim.avchatkit.vm

import androidx.lifecycle.MutableLiveData
import com.lorlara.common.base.BaseViewModel
import com.lorlara.common.entity.UserInfo
import com.lorlara.common.network.ApiFactory
import com.lorlara.fallinlove.entity.mine.TagsEntity
import com.lorlara.nim.NimHelper
import com.netease.nim.avchatkit.common.api.AVChatApi
import com.netease.nim.avchatkit.common.entity.CanCall
import com.netease.nim.avchatkit.common.entity.Gift
import com.netease.nim.avchatkit.common.entity.GiftResult
import com.netease.nimlib.sdk.uinfo.model.NimUserInfo

/**
 * The server side of a call: the peer, billing (interviewInit to interviewEnd), answering, and the
 * peer card, gifts and report of the call screen.
 */
class AVChatViewModel : BaseViewModel() {
    private val api = ApiFactory.create(AVChatApi::class.java)

    val peerLiveData = MutableLiveData<NimUserInfo>()
    val canReceiveLiveData = MutableLiveData<CanCall>()

    /** Set when the server has the end of the call (or refused it): the screen may close. */
    val endLiveData = MutableLiveData<Boolean>()
    val userDataLiveData = MutableLiveData<UserInfo>()
    val attentionLiveData = MutableLiveData<Boolean>()
    val giftListLiveData = MutableLiveData<GiftResult>()
    val packageListLiveData = MutableLiveData<List<Gift>>()
    val sendGiftLiveData = MutableLiveData<Gift>()
    val reportTypesLiveData = MutableLiveData<ArrayList<TagsEntity>>()
    val reportLiveData = MutableLiveData<Boolean>()

    fun getPeer(account: String) {
        disposes.add(NimHelper.getUserInfo(account).compose(applySchedulers())
            .subscribe({ peerLiveData.value = it }, { handleThrowable(it) }))
    }

    /** The caller opens the channel the server bills once the callee has answered. */
    fun interviewInit(userId: String, channelId: String) {
        disposes.add(api.interviewInit(userId, channelId).compose(applySchedulers())
            .subscribe({}, { handleThrowable(it) }))
    }

    /** Whether the caller can pay for the call being answered. */
    fun canReceive(userId: String) {
        disposes.add(api.canReceive(userId).compose(applySchedulers())
            .subscribe({ canReceiveLiveData.value = it.data }, { handleThrowable(it) }))
    }

    /** Answers the channel; a refusal also ends the call. */
    fun interviewAccept(accept: Boolean, channelId: String) {
        disposes.add(api.interviewAccept(if (accept) 1 else 0, channelId).compose(applySchedulers())
            .subscribe({
                if (!accept) endLiveData.value = true
            }, {
                handleThrowable(it)
                if (!accept) endLiveData.value = true
            }))
    }

    /** Closes the channel: the server bills the talk time. */
    fun interviewEnd(channelId: String) {
        disposes.add(api.interviewEnd(channelId).compose(applySchedulers())
            .subscribe({ endLiveData.value = true }, {
                handleThrowable(it)
                endLiveData.value = true
            }))
    }

    fun getUserData(userId: String) {
        disposes.add(api.getUserData(userId).compose(applySchedulers())
            .subscribe({ result -> result.data?.let { userDataLiveData.value = it } }, { handleThrowable(it) }))
    }

    fun attention(userId: String, attention: Boolean) {
        val request = if (attention) api.addAttention(userId) else api.unAttention(userId)
        disposes.add(request.compose(applySchedulers())
            .subscribe({ attentionLiveData.value = attention }, { handleThrowable(it) }))
    }

    fun giftList() {
        disposes.add(api.getGiftList(0, 100).compose(applySchedulers())
            .subscribe({ giftListLiveData.value = it.data }, { handleThrowable(it) }))
    }

    fun packageList() {
        disposes.add(api.getBackpack("android").compose(applySchedulers())
            .subscribe({ packageListLiveData.value = it.data }, { handleThrowable(it) }))
    }

    /** Backpack gifts go by gift_id with type 2, shop gifts by id with type 1. */
    fun sendGift(gift: Gift, isPackage: Boolean, userId: String) {
        disposes.add(api.sendGift(if (isPackage) gift.gift_id else gift.id, 1, if (isPackage) 2 else 1, userId)
            .compose(applySchedulers())
            .subscribe({ result ->
                gift.balance = result.data?.balance
                if (isPackage) {
                    packageList()
                }
                sendGiftLiveData.value = gift
            }, { handleThrowable(it) }))
    }

    fun complaintTypeList() {
        disposes.add(api.complaintTypeList().compose(applySchedulers())
            .subscribe({ reportTypesLiveData.value = it.data }, { handleThrowable(it) }))
    }

    fun reportComplaint(complaintId: String, userId: String, content: String) {
        disposes.add(api.reportComplaint(complaintId, userId, content).compose(applySchedulers())
            .subscribe({ reportLiveData.value = true }, { handleThrowable(it) }))
    }
}
