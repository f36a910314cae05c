/*
 * Keeps one P2P chat session's message list in memory and reports every change to it through
 * messageListChangeLiveData as a MessageChange range. Paged history from fetchMessageList, live
 * incoming messages, locally sent messages and SDK status updates all go through messageList,
 * filtered by isMyMessage to the current sessionId. sessionId must be set before fetching or
 * sending, and incoming messages are dropped until the first page has loaded. The SDK observers
 * are registered on construction and unregistered in onCleared. The remaining methods run chatApi
 * requests and post each result's data to a LiveData, with errors going to handleThrowable.
 */
package com.lorlara.nim.vm

import androidx.lifecycle.MutableLiveData
import com.lorlara.common.base.Application
import com.lorlara.common.base.BaseViewModel
import com.lorlara.common.bus.RxBus
import com.lorlara.common.config.ShowImageViewEvent
import com.lorlara.common.network.ApiFactory
import com.lorlara.nim.NimHelper
import com.netease.nim.avchatkit.common.api.AVChatApi
import com.netease.nim.avchatkit.common.entity.CallRecommend
import com.netease.nim.avchatkit.common.entity.CanCall
import com.netease.nim.avchatkit.common.entity.Gift
import com.netease.nim.avchatkit.common.entity.GiftResult
import com.netease.nim.avchatkit.common.entity.Quick
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.Observer
import com.netease.nimlib.sdk.msg.MessageBuilder
import com.netease.nimlib.sdk.msg.MsgServiceObserve
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum
import com.netease.nimlib.sdk.msg.model.IMMessage
import com.netease.nimlib.sdk.uinfo.model.NimUserInfo
import io.reactivex.rxjava3.core.Observable
import top.zibin.luban.Luban

class ChatViewModel : BaseViewModel() {

    var sessionId: String? = null
    /**
     * Ordered oldest first; index 0 is the anchor for loading older pages.
     */
    val messageList = mutableListOf<IMMessage>()

    private val chatApi = ApiFactory.create(AVChatApi::class.java)

    val userInfoLiveData = MutableLiveData<NimUserInfo?>()
    val fetchStatusLiveData = MutableLiveData<FetchStatus>()
    val messageListChangeLiveData = MutableLiveData<MessageChange>()
    val showImageViewLiveData = MutableLiveData<ShowImageViewEvent>()
    val giftListLiveData = MutableLiveData<GiftResult>()
    val sendGiftLiveData = MutableLiveData<Gift>()
    val canCallLiveData = MutableLiveData<CanCall>()
    val recommendLiveData = MutableLiveData<List<CallRecommend>>()
    val quickListLiveData = MutableLiveData<ArrayList<Quick>>()
    val packageListLiveData = MutableLiveData<List<Gift>>()

    /**
     * Set after the first page succeeds; until then incoming messages are ignored and fetches
     * append instead of prepend.
     */
    private var hasFirstLoad = false

    private val incomingMessageObserver = Observer<List<IMMessage>> {
        // Skipping messages before the first load keeps them out of the list ahead of the history
        // that formatMessage has not yet added.
        if (!hasFirstLoad || it.isNullOrEmpty()) {
            return@Observer
        }
        val changeEvent = MessageChange(isMessageComing = true)
        formatMessage(it, changeEvent = changeEvent)
        messageListChangeLiveData.value = changeEvent
    }

    private val messageStatusObserver = Observer<IMMessage> {
        if (it.isMyMessage()) {
            // Matches by uuid against the optimistically added copy from sendMessage and replaces
            // it, so the list holds the SDK's latest status.
            val index = messageList.indexOfLast { iMMessage -> it.uuid == iMMessage.uuid }
            if (index >= 0 && index < messageList.size) {
                messageList[index] = it
                // Here from is the changed index and to is a count of 1, not an end index.
                messageListChangeLiveData.value = MessageChange(statusChange = true, from = index, to = 1)
            }
        }
    }

    init {
        registerObserver(true)
    }

    override fun onCleared() {
        super.onCleared()
        registerObserver(false)
    }

    fun fetchMessageList() {
        // An empty list anchors on a blank message stamped with the current time, so the first
        // page is the newest history; later calls anchor on the oldest loaded message.
        val message = if (messageList.isEmpty()) {
            MessageBuilder.createEmptyMessage(
                sessionId,
                SessionTypeEnum.P2P,
                System.currentTimeMillis()
            )
        } else messageList[0]
        disposes.add(
            NimHelper.messageList(message)
                .compose(applySchedulers())
                .subscribe({
                    val change = MessageChange(isUpFetch = hasFirstLoad)
                    formatMessage(it, hasFirstLoad, change)
                    messageListChangeLiveData.value = change
                    // A full page (size at least PAGE_SIZE) is taken to mean older messages may
                    // remain.
                    fetchStatusLiveData.value = FetchStatus(true, it.size >= NimHelper.PAGE_SIZE)
                    hasFirstLoad = true
                }, {
                    handleThrowable(it)
                    // hasMore stays true on failure so the caller can retry.
                    fetchStatusLiveData.value = FetchStatus(false, true)
                })
        )
    }

    fun getUserInfo() {
        disposes.add(
            NimHelper
                .getUserInfo(sessionId ?: "")
                .compose(applySchedulers())
                .subscribe({
                    userInfoLiveData.value = it
                }, {
                    handleThrowable(it)
                })
        )
    }

    fun subscribeImageViewClick() {
        disposes.add(
            RxBus.toObservable(ShowImageViewEvent::class.java)
                .subscribe { showImageViewLiveData.value = it }
        )
    }

    fun sendMessage(message: IMMessage) {
        // The message is shown before the send completes; the range covers just the new last
        // index, e.g. size 5 gives from 5, to 6.
        val from = messageList.size
        messageList.add(message)
        messageListChangeLiveData.value =
            MessageChange(from = from, to = messageList.size, isMessageComing = true)
        disposes.add(
            NimHelper.sendMessage(message).compose(applySchedulers())
                .subscribe({

                }, {
                    handleThrowable(it)
                })
        )
    }

    private fun registerObserver(register: Boolean) {
        NIMClient.getService(MsgServiceObserve::class.java).apply {
            observeReceiveMessage(incomingMessageObserver, register)
            observeMsgStatus(messageStatusObserver, register)
        }
    }

    /**
     * Keeps only P2P messages whose session matches this chat, discarding other conversations
     * delivered by the global observers.
     */
    private fun IMMessage.isMyMessage(): Boolean {
        return this.sessionType == SessionTypeEnum.P2P && this.sessionId == this@ChatViewModel.sessionId
    }

    private fun formatMessage(
        messages: List<IMMessage>,
        isUpFetch: Boolean = false,
        changeEvent: MessageChange
    ) {
        // Prepend path: the batch is walked in reverse and each message is inserted at 0, so [a,
        // b, c] ends up as a, b, c ahead of the existing items; from is 0 and to counts the
        // inserted messages.
        if (isUpFetch) {
            changeEvent.from = 0
            changeEvent.to = 0
            messages.asReversed().forEach {
                if (it.isMyMessage()) {
                    messageList.add(0, it)
                    changeEvent.to++
                }
            }
        } else {
            // Append path: from is the old size and to the new size, e.g. 10 then 13 after three
            // matching messages.
            changeEvent.from = messageList.size
            messages.forEach {
                if (it.isMyMessage()) {
                    messageList.add(it)
                }
            }
            changeEvent.to = messageList.size
        }
    }

    fun compressImageAndSend(path: String) {
        disposes.add(Observable.just(path)
            .map {
                // Luban leaves files below the ignoreBy size uncompressed and writes compressed
                // output into the app's files directory.
                Luban.with(Application.instance)
                    .ignoreBy(500)
                    .setTargetDir(Application.instance.filesDir.path)
                    .load(it)
                    .get(it)
            }
            .compose(applySchedulers())
            .subscribe({
                val message =
                    MessageBuilder.createImageMessage(sessionId ?: "", SessionTypeEnum.P2P, it)
                sendMessage(message)
            }, {
                handleThrowable(it)
            }))
    }

    fun giftList() {
        disposes.add(chatApi.getGiftList(0, 100).compose(applySchedulers())
            .subscribe({
                giftListLiveData.value = it.data
            }, { throwable ->
                handleThrowable(throwable)
            })
        )
    }

    fun sendGift(gift: Gift, isPackage: Boolean, userId: String) {
        // The quantity is fixed at 1; the third argument is 2 for a backpack gift and 1 otherwise.
        disposes.add(chatApi.sendGift(gift.id, 1, if (isPackage) 2 else 1, userId).compose(applySchedulers())
            .subscribe({
                // The same Gift object is changed in place to carry the balance returned by the
                // server.
                sendGiftLiveData.value = gift.apply {
                    balance = it.data?.balance
                }
            }, { throwable ->
                handleThrowable(throwable)
            })
        )
    }

    fun canCall(userId: String) {
        disposes.add(chatApi.canCall(userId).compose(applySchedulers())
            .subscribe({
                canCallLiveData.value = it.data
            }, { throwable ->
                handleThrowable(throwable)
            })
        )
    }

    fun recommendList() {
        disposes.add(chatApi.getCallRecommend().compose(applySchedulers())
            .subscribe({
                recommendLiveData.value = it.data
            }, { throwable ->
                handleThrowable(throwable)
            })
        )
    }

    fun quickList() {
        disposes.add(chatApi.quickList(1, 100, 1).compose(applySchedulers())
            .subscribe({
                quickListLiveData.value = it.data
            }, { throwable ->
                handleThrowable(throwable)
            })
        )
    }

    fun packageList() {
        disposes.add(chatApi.getBackpack("android").compose(applySchedulers())
            .subscribe({
                packageListLiveData.value = it.data
            }, { throwable ->
                handleThrowable(throwable)
            })
        )
    }

    data class FetchStatus(val success: Boolean, val hasMore: Boolean)

    /**
     * from and to are vars because formatMessage fills them after the event is created; their
     * meaning depends on which flag is set.
     */
    data class MessageChange(
        val statusChange: Boolean = false,
        val isMessageComing: Boolean = false,
        val isUpFetch: Boolean = false,
        var from: Int = 0,
        var to: Int = 0
    )

}
