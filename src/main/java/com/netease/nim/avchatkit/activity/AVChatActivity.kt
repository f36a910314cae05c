/*
 * Runs one one-to-one call screen for both directions. initData reads the intent: an incoming call
 * carries its chatId and waits for the accept key, while an outgoing one is placed with call2 and
 * gets a ring timeout. SDK hang-up and callee-ack notifications, the view model's LiveData results
 * and the keys all go through shared flags. ending makes the end handled once, answered and billed
 * pick the server request that closes the call, and billing waits until both chatId and the peer's
 * id are known. onDestroy unregisters the observers and hangs up a call that is still running.
 */
package com.netease.nim.avchatkit.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.Chronometer
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.viewModels
import com.lorlara.common.base.BaseViewModel
import com.lorlara.common.base.ViewModelActivity
import com.lorlara.common.bus.RxBus
import com.lorlara.common.extension.loadCircleImage
import com.lorlara.common.extension.newTask
import com.netease.nim.avchatkit.R
import com.netease.nim.avchatkit.common.popup.AvchatMorePopupWindow
import com.netease.nim.avchatkit.common.popup.ReportPopupWindow
import com.netease.nim.avchatkit.common.popup.SendGiftBlurPopupWindow
import com.netease.nim.avchatkit.common.popup.ShowGiftPopupWindow
import com.netease.nim.avchatkit.common.popup.VideoUserInfoPopupWindow
import com.netease.nim.avchatkit.vm.AVChatViewModel
import com.netease.nimlib.sdk.Observer
import com.netease.nimlib.sdk.avchat.AVChatCallback
import com.netease.nimlib.sdk.avchat.AVChatManager
import com.netease.nimlib.sdk.avchat.constant.AVChatEventType
import com.netease.nimlib.sdk.avchat.constant.AVChatType
import com.netease.nimlib.sdk.avchat.model.AVChatCalleeAckEvent
import com.netease.nimlib.sdk.avchat.model.AVChatCommonEvent
import com.netease.nimlib.sdk.avchat.model.AVChatData
import com.netease.nimlib.sdk.avchat.model.AVChatNotifyOption

/**
 * The one-to-one video call screen, for a call out or in (no media: the peer's avatar and name,
 * and the talk time). It is singleTask: a bare intent (no extras), as the profile and recharge
 * screens send on Back, brings the running call back; one that finds no call closes at once.
 */
class AVChatActivity : ViewModelActivity<AVChatViewModel>(R.layout.activity_avchat) {
    companion object {
        private const val EXTRA_ACCOUNT = "account"
        private const val EXTRA_NAME = "displayName"
        private const val EXTRA_TYPE = "callType"
        private const val EXTRA_COST = "videoCost"
        private const val EXTRA_CHAT_ID = "chatId"

        /** A call out that nobody answers is hung up after this. */
        private const val RING_MS = 60_000L

        /**
         * No chat id is put here, so chatId reads 0 in initData and the screen takes the caller's
         * path.
         */
        fun outgoingCall(context: Context, account: String, displayName: String?, callType: Int, videoCost: String) {
            start(context, Intent(context, AVChatActivity::class.java).putExtra(EXTRA_ACCOUNT, account)
                .putExtra(EXTRA_NAME, displayName).putExtra(EXTRA_TYPE, callType).putExtra(EXTRA_COST, videoCost))
        }

        /**
         * The chatId extra is what marks the screen as incoming in initData.
         */
        fun incomingCall(context: Context, data: AVChatData) {
            start(context, Intent(context, AVChatActivity::class.java).putExtra(EXTRA_ACCOUNT, data.account)
                .putExtra(EXTRA_TYPE, data.chatType.value).putExtra(EXTRA_CHAT_ID, data.chatId))
        }

        private fun start(context: Context, intent: Intent) {
            if (context !is Activity) {
                // A context that is not an Activity, such as the application context AVChatKit
                // keeps, cannot start an activity without a new task, so the intent goes through
                // newTask first.
                intent.newTask()
            }
            context.startActivity(intent)
        }
    }

    override val viewModel: Lazy<AVChatViewModel> = viewModels()

    /**
     * Set in initData from whether a chat id came in; decides whether billing runs and which
     * request hangUp sends.
     */
    private var incoming = false

    /** The call's id, also the channel the server bills; 0 until a call out is placed. */
    private var chatId = 0L

    /** The peer's backend user id, from its IM extension. */
    private var peerId: String? = null
    private var avatar = ""
    /**
     * True once interviewInit has gone out, so the channel opens once and hangUp closes it with
     * interviewEnd.
     */
    private var billed = false
    /**
     * Set by talking on both sides; an incoming call hung up while still unanswered is refused
     * rather than ended.
     */
    private var answered = false
    /**
     * Set by the first path that ends the call; hangUp, the observers and the call2 and accept
     * checks test it, so the end is handled once.
     */
    private var ending = false
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Posted only after call2 succeeds; talking, hangUp and onDestroy remove it.
     */
    private val ringTimeout = Runnable {
        showMessage("对方无应答")
        hangUp()
    }

    /**
     * Events for other calls are ignored by chatId. The peer's hang-up closes the screen directly,
     * without the requests hangUp sends.
     */
    private val hangUpObserver = Observer<AVChatCommonEvent> {
        if (it.chatId == chatId && !ending) {
            ending = true
            showMessage("通话已结束")
            finish()
        }
    }

    private val calleeAckObserver = Observer<AVChatCalleeAckEvent> {
        if (it.chatId != chatId || ending) {
            return@Observer
        }
        // On the caller's side this is the answer: the ring timeout is cleared and the talk timer
        // starts.
        if (it.event == AVChatEventType.CALLEE_ACK_AGREE) {
            talking()
        } else {
            // The callee's refusal has ended the channel on the server.
            ending = true
            showMessage("对方已拒绝")
            finish()
        }
    }

    private val userPopup: VideoUserInfoPopupWindow by lazy {
        VideoUserInfoPopupWindow(this).apply {
            setOnAttentionClick {
                val userId = peerId ?: return@setOnAttentionClick
                // The flag is true unless the loaded profile's is_follow is "1", so the key flips
                // the current follow state.
                viewModel.value.attention(userId, viewModel.value.userDataLiveData.value?.is_follow != "1")
            }
        }
    }
    private val giftPopup: SendGiftBlurPopupWindow by lazy {
        // The first lambda sends the chosen gift from the package or the wallet, as
        // popup.isPackage() says; the second loads the package list, which arrives in
        // packageListLiveData.
        SendGiftBlurPopupWindow(this, { popup, gift ->
            val userId = peerId ?: return@SendGiftBlurPopupWindow
            if (gift != null) {
                viewModel.value.sendGift(gift, popup.isPackage(), userId)
            } else {
                showMessage("请选择礼物")
            }
        }, {
            viewModel.value.packageList()
        })
    }
    private val reportPopup: ReportPopupWindow by lazy {
        ReportPopupWindow(this) { content, complaintId ->
            peerId?.let { viewModel.value.reportComplaint(complaintId, it, content) }
        }
    }
    private val morePopup by lazy { AvchatMorePopupWindow(this) }
    private val showGiftPopup by lazy { ShowGiftPopupWindow(this) }

    override fun setStatusBarFontDarkInImmersion(): Boolean = false

    override fun initUI() {
        findViewById<View>(R.id.tvAvchatHangUp).setOnClickListener { hangUp() }
        // Accepting first asks canReceive; accept2 runs only in the canReceiveLiveData observer,
        // after the balance check.
        findViewById<View>(R.id.tvAvchatAccept).setOnClickListener {
            peerId?.let { viewModel.value.canReceive(it) }
        }
        findViewById<View>(R.id.ivAvchatAvatar).setOnClickListener {
            peerId?.let { viewModel.value.getUserData(it) }
        }
        findViewById<View>(R.id.tvAvchatGift).setOnClickListener { viewModel.value.giftList() }
        findViewById<View>(R.id.tvAvchatReport).setOnClickListener { viewModel.value.complaintTypeList() }
        findViewById<View>(R.id.tvAvchatMore).setOnClickListener { morePopup.showPopupWindow() }
        AVChatManager.getInstance().observeHangUpNotification(hangUpObserver, true)
        AVChatManager.getInstance().observeCalleeAckNotification(calleeAckObserver, true)
    }

    override fun initData() {
        val account = intent.getStringExtra(EXTRA_ACCOUNT)
        // An intent without the account extra reaches no call to show, so the screen closes at
        // once.
        if (account == null) {
            finish()
            return
        }
        chatId = intent.getLongExtra(EXTRA_CHAT_ID, 0L)
        // Only an incoming call knows its chatId here; the caller's arrives later in call2's
        // onSuccess.
        incoming = chatId != 0L
        findViewById<TextView>(R.id.tvAvchatName).text = intent.getStringExtra(EXTRA_NAME) ?: account
        // The answer fills peerId in the peerLiveData observer, which also calls billing.
        viewModel.value.getPeer(account)
        if (incoming) {
            findViewById<TextView>(R.id.tvAvchatState).text = "邀请你视频通话"
            findViewById<View>(R.id.tvAvchatAccept).visibility = View.VISIBLE
            return
        }
        findViewById<TextView>(R.id.tvAvchatState).text = "正在等待对方接听…"
        findViewById<TextView>(R.id.tvAvchatPrice).text = "${intent.getStringExtra(EXTRA_COST) ?: "0"}金币/分钟"
        val type = AVChatType.typeOfValue(intent.getIntExtra(EXTRA_TYPE, AVChatType.VIDEO.value))
        AVChatManager.getInstance().call2(account, type, AVChatNotifyOption(), object : AVChatCallback<AVChatData> {
            override fun onSuccess(data: AVChatData) {
                chatId = data.chatId
                // Hung up while the call was being placed.
                if (ending) {
                    // hangUp saw chatId 0 and only finished the screen, so the call placed
                    // meanwhile is hung up here; otherwise the callee would keep ringing.
                    AVChatManager.getInstance().hangUp2(chatId, null)
                    return
                }
                // Whichever of this and the peer's profile arrives second sends interviewInit.
                billing()
                // An unanswered call is hung up after 60 000 ms.
                handler.postDelayed(ringTimeout, RING_MS)
            }

            override fun onFailed(code: Int) = failed()

            override fun onException(exception: Throwable?) = failed()
        })
    }

    override fun initViewModel() {
        super.initViewModel()
        val vm = viewModel.value
        vm.peerLiveData.observe(this) {
            peerId = it.extensionMap?.get("id")?.toString()
            avatar = it.avatar ?: ""
            findViewById<TextView>(R.id.tvAvchatName).text = it.name ?: it.account
            findViewById<ImageView>(R.id.ivAvchatAvatar).loadCircleImage(avatar)
            // Second trigger for billing, for a peer that loads after call2 has returned.
            billing()
        }
        vm.canReceiveLiveData.observe(this) {
            if (ending) {
                return@observe
            }
            // The caller must be able to pay for a first minute.
            if ((it.balance_coin ?: 0L) < (it.video_cost?.toLongOrNull() ?: 0L)) {
                showMessage("对方余额不足，无法接听")
                hangUp()
                return@observe
            }
            AVChatManager.getInstance().accept2(chatId, object : AVChatCallback<Void> {
                override fun onSuccess(v: Void?) {
                    viewModel.value.interviewAccept(true, chatId.toString())
                    talking()
                }

                // talking is not called, so the accept key stays visible and can be pressed again.
                override fun onFailed(code: Int) = showMessage("接听失败")

                override fun onException(exception: Throwable?) = showMessage("接听失败")
            })
        }
        // hangUp leaves closing to this observer after the server requests it sends.
        vm.endLiveData.observe(this) { finish() }
        vm.userDataLiveData.observe(this) {
            userPopup.setData(it)
            userPopup.showPopupWindow()
        }
        vm.attentionLiveData.observe(this) { userPopup.setAttentionStatus(it) }
        vm.giftListLiveData.observe(this) {
            // A missing balance shows as "0" and a missing list as empty.
            giftPopup.setGiftList(avatar, it.balance ?: "0", it.list ?: emptyList()).setOnWalletClick {
                // Recharge returns here with a bare intent.
                RxBus.post(BaseViewModel.ToWalletEvent(true))
            }.showPopupWindow()
        }
        vm.packageListLiveData.observe(this) { giftPopup.setPackageList(it) }
        vm.sendGiftLiveData.observe(this) {
            // The gift's effect plays over the call.
            giftPopup.refreshWallet(it.balance ?: "")
            giftPopup.dismiss()
            it.effect_img?.let { url ->
                showGiftPopup.showPopupWindow()
                showGiftPopup.setData(url)
            }
        }
        vm.reportTypesLiveData.observe(this) {
            reportPopup.showPopupWindow()
            reportPopup.setData(it)
        }
        vm.reportLiveData.observe(this) { showMessage("举报成功") }
    }

    /** The caller opens the billed channel once both the call and the peer's user id are known. */
    private fun billing() {
        val userId = peerId
        // Example: a caller with chatId 1234 from call2 and peerId "88" sends interviewInit once;
        // the callee never takes this path.
        if (!incoming && !billed && chatId != 0L && userId != null) {
            billed = true
            viewModel.value.interviewInit(userId, chatId.toString())
        }
    }

    private fun talking() {
        answered = true
        handler.removeCallbacks(ringTimeout)
        findViewById<TextView>(R.id.tvAvchatState).text = "通话中"
        findViewById<View>(R.id.tvAvchatAccept).visibility = View.GONE
        // A base of the current elapsed time makes the timer count from 00:00.
        findViewById<Chronometer>(R.id.chAvchatTime).apply {
            base = SystemClock.elapsedRealtime()
            visibility = View.VISIBLE
            start()
        }
    }

    private fun failed() {
        showMessage("呼叫失败")
        // Makes a later hangUp return at once; chatId is still 0, so onDestroy sends no hang-up
        // either.
        ending = true
        finish()
    }

    /**
     * Ends the call; the screen closes once the server has the end: the callee refuses an
     * unanswered call, otherwise the channel is closed and billed.
     */
    private fun hangUp() {
        if (ending) {
            return
        }
        ending = true
        handler.removeCallbacks(ringTimeout)
        // Before call2 returns nothing is on the server yet; onSuccess hangs up the call that
        // arrives late.
        if (chatId == 0L) {
            finish()
            return
        }
        AVChatManager.getInstance().hangUp2(chatId, null)
        // An unanswered callee refuses; an answered callee or a billed caller ends the channel; a
        // caller not yet billed, whose peer id never came, only closes.
        when {
            incoming && !answered -> viewModel.value.interviewAccept(false, chatId.toString())
            incoming || billed -> viewModel.value.interviewEnd(chatId.toString())
            else -> finish()
        }
    }

    /** The call ends only through the hang-up key. */
    override fun onBackPressed() {
    }

    override fun onDestroy() {
        super.onDestroy()
        // The ring timeout must not fire after the screen is gone.
        handler.removeCallbacks(ringTimeout)
        AVChatManager.getInstance().observeHangUpNotification(hangUpObserver, false)
        AVChatManager.getInstance().observeCalleeAckNotification(calleeAckObserver, false)
        // Closed by the system while the call runs: the call is dropped.
        if (!ending && chatId != 0L) {
            AVChatManager.getInstance().hangUp2(chatId, null)
        }
    }
}
