/*
 * Runs a one-to-one chat screen whose data and requests live in ChatViewModel. The LiveData
 * observers set up in initViewModel drive the message list, title, gift popup and call popups,
 * while initData starts the loads and the adapter's up-fetch pulls older pages. User actions
 * arrive through the InputCallback methods. Picture, camera and video results come back through
 * onActivityResult, which compresses images or builds a video message and hands it to the view
 * model. While resumed, the session is registered with MsgService as the chatting account; onPause
 * clears that and stops audio playback.
 */
package com.lorlara.nim.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.util.SparseArray
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.activity.viewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lorlara.common.base.BaseViewModel
import com.lorlara.common.base.ViewModelActivity
import com.lorlara.common.bus.RxBus
import com.lorlara.common.extension.isFirstShowMessageHint
import com.lorlara.common.extension.newTask
import com.lorlara.common.extension.saveFirstShowMessageHint
import com.lorlara.common.extension.single
import com.lorlara.common.util.CaptureUtils
import com.lorlara.common.util.MatisseUtils
import com.lorlara.common.util.StatusBarUtils
import com.lorlara.common.util.manager.AccountManager
import com.lorlara.common.widget.TitleBar
import com.lorlara.common.widget.imagewatcher.GlideImageWatcherLoader
import com.lorlara.common.widget.imagewatcher.ImageWatcherHelper
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.ui.home.PersonalInformationActivity
import com.lorlara.nim.adapter.MessageAdapter
import com.lorlara.nim.audio.MessageAudioControl
import com.lorlara.nim.input.InputCallback
import com.lorlara.nim.input.InputPanel
import com.lorlara.nim.utils.file.AttachmentStore
import com.lorlara.nim.utils.storage.StorageType
import com.lorlara.nim.utils.storage.StorageUtil
import com.lorlara.nim.utils.string.MD5
import com.lorlara.nim.utils.string.StringUtil
import com.lorlara.nim.vm.ChatViewModel
import com.netease.nim.avchatkit.AVChatKit
import com.netease.nim.avchatkit.common.popup.RecommendPopupWindow
import com.netease.nim.avchatkit.common.popup.SendGiftBlurPopupWindow
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.avchat.constant.AVChatType
import com.netease.nimlib.sdk.msg.MessageBuilder
import com.netease.nimlib.sdk.msg.MsgService
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum
import com.netease.nimlib.sdk.msg.model.IMMessage
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.internal.utils.SingleMediaScanner
import java.io.File
import timber.log.Timber

/**
 * One-to-one (P2P) chat screen for the account passed as sessionId. As the InputPanel's
 * InputCallback, it receives picture, camera, video, gift, send and video-call actions.
 */
class ChatActivity : ViewModelActivity<ChatViewModel>(R.layout.activity_chat), InputCallback {
    companion object {
        private const val EXTRA_ID = "sessionId"

        /**
         * Opens the chat for sessionId with single() applied to the intent. newTask() is added
         * only when the caller's context is not an Activity, such as an application or service
         * context.
         */
        fun talkTo(context: Context, sessionId: String) {
            val intent = Intent(context, ChatActivity::class.java).putExtra(EXTRA_ID, sessionId).single()
            if (context !is Activity) {
                intent.newTask()
            }
            context.startActivity(intent)
        }
    }

    /**
     * Request codes that onActivityResult uses to tell gallery, camera and video-recording results
     * apart, so they must stay distinct from each other.
     */
    private val requestCodeGallery = 10010
    private val requestCodeCapture = 10011
    private val requestCodeVideo = 10012
    private val messageAdapter = MessageAdapter()
    private var inputPanel: InputPanel? = null
    /**
     * captureFile is set by camera() and read back for requestCodeCapture. videoFile and
     * videoFilePath are set by video() and read back for requestCodeVideo.
     */
    private var captureFile: File? = null
    private var videoFile: File? = null
    private var videoFilePath: String? = null
    /**
     * Created on first use. The send lambda needs loaded user info whose extensionMap holds an
     * "id" entry, and otherwise returns silently. With no gift chosen, it shows a prompt instead
     * of sending. The second lambda asks the view model for the package list, whose result arrives
     * through packageListLiveData.
     */
    private val giftPopupWindow: SendGiftBlurPopupWindow by lazy {
        SendGiftBlurPopupWindow(this@ChatActivity, { _, gift ->
            val userInfo = viewModel.value.userInfoLiveData.value
            if (userInfo != null) {
                if (userInfo.extensionMap.isEmpty() || !userInfo.extensionMap.containsKey("id")) {
                    return@SendGiftBlurPopupWindow
                }
                if (gift != null) {
                    viewModel.value.sendGift(gift, giftPopupWindow.isPackage(), (userInfo.extensionMap["id"] as? Int).toString())
                } else {
                    showMessage("请选择礼物")
                }
            }
        }, {
            viewModel.value.packageList()
        })
    }
    /**
     * Created on first use. Choosing an entry passes it to PersonalInformationActivity.start.
     */
    private val callStatusPopupWindow: RecommendPopupWindow by lazy {
        RecommendPopupWindow(this@ChatActivity) {
            PersonalInformationActivity.start(this@ChatActivity, it)
        }
    }
    private var imageHelper: ImageWatcherHelper? = null
    override val viewModel: Lazy<ChatViewModel> = viewModels()

    override fun initUI() {
        findViewById<TitleBar>(R.id.titleChat).setRightClickListener {
            avChat()
        }.setNormalPadding()
        StatusBarUtils.setStatusBarFontColor(this, true)
        findViewById<RecyclerView>(R.id.messageRecyclerView).apply {
            layoutManager = LinearLayoutManager(context)
            requestDisallowInterceptTouchEvent(true)
            adapter = messageAdapter
            // Once the message list leaves the idle state, by dragging or settling, the input
            // panel is put back into text mode. Transitions to idle are ignored.
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                        inputPanel?.switchToTextMode(false)
                    }
                }
            })
        }

        // Pulling for older messages sets isUpFetching before the request so the adapter does not
        // trigger again. The fetchStatusLiveData observer clears the flag and decides whether
        // up-fetch stays enabled. Up-fetch starts disabled and is enabled only once a fetch result
        // arrives.
        messageAdapter.upFetchModule.setOnUpFetchListener {
            messageAdapter.upFetchModule.isUpFetching = true
            viewModel.value.fetchMessageList()
        }
        messageAdapter.upFetchModule.isUpFetchEnable = false
        findViewById<ImageView>(R.id.ivClose).setOnClickListener {
            findViewById<LinearLayout>(R.id.viewHint).visibility = View.GONE
            saveFirstShowMessageHint(this)
        }
        findViewById<ImageView>(R.id.ivGift).setOnClickListener {
            gift()
        }
        // The hint banner is shown only while isFirstShowMessageHint is true. Closing it calls
        // saveFirstShowMessageHint.
        findViewById<LinearLayout>(R.id.viewHint).visibility = if (isFirstShowMessageHint(this)) {
            View.VISIBLE
        } else {
            View.GONE
        }
        // The panel is created once. A null sessionId is passed to it as an empty string.
        if (inputPanel == null) {
            inputPanel = InputPanel(viewModel.value.sessionId ?: "", this@ChatActivity, findViewById(R.id.root))
        }
        // If the permissions are refused, the screen is closed. Granting them needs no action
        // here.
        getPermission(arrayOf(Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA), {}, {
            finish()
        })
        inputPanel?.setCallback(this@ChatActivity)
    }

    override fun initData() {
        viewModel.value.getUserInfo()
        viewModel.value.fetchMessageList()
        viewModel.value.quickList()
        viewModel.value.subscribeImageViewClick()
        // Hands the adapter the view model's messageList. The change observer afterwards only
        // sends range notifications, so the adapter must see the view model's updates to that
        // list.
        messageAdapter.setNewInstance(viewModel.value.messageList)
    }

    override fun initViewModel() {
        super.initViewModel()
        // sessionId comes from the intent extra and may be null. The title falls back to it while
        // the user info has no name.
        viewModel.value.sessionId = intent.getStringExtra(EXTRA_ID)
        viewModel.value.userInfoLiveData.observe(this, Observer {
            findViewById<TitleBar>(R.id.titleChat).setTitleTextContent(it?.name ?: viewModel.value.sessionId)
        })
        // A failed fetch re-enables up-fetch so the user can pull again, while a successful one
        // keeps it only while hasMore is true. In both cases isUpFetching is cleared so the next
        // pull can start.
        viewModel.value.fetchStatusLiveData.observe(this) {
            if (it == null) {
                return@observe
            }
            if (!it.success) {
                messageAdapter.upFetchModule.isUpFetchEnable = true
            } else {
                messageAdapter.upFetchModule.isUpFetchEnable = it.hasMore
            }
            messageAdapter.upFetchModule.isUpFetching = false
        }
        // Picks the adapter notification by change kind. Incoming and other inserted messages
        // scroll to the last item when it is not already visible. Up-fetched messages are inserted
        // without scrolling, and status changes only rebind their range.
        viewModel.value.messageListChangeLiveData.observe(this) {
            if (it == null) {
                return@observe
            }
            if (it.isMessageComing) {
                messageAdapter.notifyItemRangeInserted(it.from, it.to)
                if (!isLastMessageVisible()) {
                    findViewById<RecyclerView>(R.id.messageRecyclerView).scrollToPosition(messageAdapter.data.size - 1)
                }
            } else if (it.isUpFetch) {
                messageAdapter.notifyItemRangeInserted(it.from, it.to)
            } else if (it.statusChange) {
                messageAdapter.notifyItemRangeChanged(it.from, it.to)
            } else {
                messageAdapter.notifyItemRangeInserted(it.from, it.to)
                if (!isLastMessageVisible()) {
                    findViewById<RecyclerView>(R.id.messageRecyclerView).scrollToPosition(messageAdapter.data.size - 1)
                }
            }
        }
        // The image viewer helper is built on the first tap. The tapped view is passed as the only
        // source view, at index 0, together with a one-item URL list, so exactly that image is
        // shown.
        viewModel.value.showImageViewLiveData.observe(this) {
            if (imageHelper == null) {
                imageHelper = ImageWatcherHelper.with(this@ChatActivity, GlideImageWatcherLoader())
            }
            imageHelper?.show(it.imageView, SparseArray<ImageView>(1).apply {
                put(0, it.imageView)
            }, mutableListOf(Uri.parse(it.imageUrl)))
        }
        // Each gift list result fills the popup with the peer's avatar (empty if not yet loaded),
        // the balance and the gifts, then shows it. The wallet link posts a ToWalletEvent on
        // RxBus.
        viewModel.value.giftListLiveData.observe(this) {
            val avatar = viewModel.value.userInfoLiveData.value?.avatar ?: ""
            giftPopupWindow.setGiftList(avatar, it.balance, it.list)?.setOnWalletClick {
                RxBus.post(BaseViewModel.ToWalletEvent(true))
            }?.showPopupWindow()
        }
        // Send results animate the gift effect and refresh the balance only while the popup is
        // still showing.
        viewModel.value.sendGiftLiveData.observe(this) {
            if (giftPopupWindow.isShowing) {
                giftPopupWindow.playAnim(it.effect_img)
                giftPopupWindow.refreshWallet(it.balance)
            }
        }
        // When is_can_initiate is 1, the video call is placed through outgoingCall, with the cost
        // defaulting to "0" and the deduction type to 1. Otherwise a missing or non-positive
        // balance_coin stops with a message. Any other case sets a status title and loads
        // recommendations, whose result opens the recommend popup.
        viewModel.value.canCallLiveData.observe(this) {
            if (it.is_can_initiate == 1) {
                AVChatKit.outgoingCall(
                    this,
                    viewModel.value.sessionId,
                    viewModel.value.userInfoLiveData.value?.name,
                    AVChatType.VIDEO.value,
                    1,
                    10010,
                    it.video_cost ?: "0",
                    (it.deduction_type ?: 1).toString()
                )
            } else {
                if ((it.balance_coin ?: 0L) <= 0L) {
                    showMessage("余额不足，无法发起视频通话")
                    return@observe
                }
                // is_disturb takes precedence over the online state. An is_online value other than
                // 1 counts as offline, and an online user with is_idle 2 gets the busy title.
                if (it.is_disturb == 1) {
                    callStatusPopupWindow.setTitle(R.string.status_disturb_hint)
                } else if (it.is_online == 1) {
                    if (it.is_idle == 2) {
                        callStatusPopupWindow.setTitle(R.string.status_busy_hint)
                    }
                } else {
                    callStatusPopupWindow.setTitle(R.string.status_offline_hint)
                }
                viewModel.value.recommendList()
            }
        }
        viewModel.value.recommendLiveData.observe(this) {
            callStatusPopupWindow.setData(it)
            callStatusPopupWindow.showPopupWindow()
        }
        viewModel.value.quickListLiveData.observe(this) {
            inputPanel?.setQuickList(it)
        }
        viewModel.value.packageListLiveData.observe(this) {
            giftPopupWindow.setPackageList(it)
        }
    }

    override fun setStatusBarColor(): Int {
        return Color.WHITE
    }

    override fun onResume() {
        super.onResume()
        // 设置音量控制模块
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL)
        // Marks this P2P session as the chatting account while the screen is visible. onPause
        // resets it with SessionTypeEnum.None.
        NIMClient.getService(MsgService::class.java).setChattingAccount(viewModel.value.sessionId, SessionTypeEnum.P2P)
    }

    override fun onPause() {
        super.onPause()
        // 取消当前聊天对象的会话标记
        NIMClient.getService(MsgService::class.java).setChattingAccount(viewModel.value.sessionId, SessionTypeEnum.None)
        // stop audio playing
        MessageAudioControl.getInstance().stopAudio()
        inputPanel?.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        inputPanel?.onDestroy()
    }

    override fun onBackPressed() {
        // Back first goes to the image viewer. Only when the viewer does not exist or does not
        // consume the event does the activity handle back itself.
        if (imageHelper == null || !imageHelper!!.handleBackPressed()) {
            super.onBackPressed()
        }
    }

    /**
     * Compares the last visible position with the final index. With 20 messages and position 17
     * visible, 17 >= 19 is false, so the caller scrolls. For an empty list, size - 1 is -1 and
     * findLastVisibleItemPosition returns NO_POSITION (-1), so the last message counts as visible.
     */
    private fun isLastMessageVisible(): Boolean {
        val layoutManager = findViewById<RecyclerView>(R.id.messageRecyclerView).layoutManager as LinearLayoutManager
        val lastPosition = layoutManager.findLastVisibleItemPosition()
        return lastPosition >= messageAdapter.data.size - 1
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results are ignored for all three request codes.
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        if (requestCode == requestCodeGallery) {
            // Each picked path is compressed and sent as its own message. A null result sends
            // nothing.
            Matisse.obtainPathResult(data)?.forEach {
                viewModel.value.compressImageAndSend(it)
            }
        } else if (requestCode == requestCodeCapture) {
            captureFile?.let { file ->
                SingleMediaScanner(this.applicationContext, file.path) {
                    Timber.i("scan finish!")
                }
                viewModel.value.compressImageAndSend(file.path)
            }
        } else if (requestCode == requestCodeVideo) {
            // 发送视频消息
            if (!(videoFile != null && videoFile!!.exists())) {
                // When the file planned by video() is missing, the path named in the result extra
                // is used instead. An empty path leaves videoFile unchanged, so the existence
                // check below ends the handling.
                val path = data?.getStringExtra(CaptureVideoActivity.EXTRA_DATA_FILE_NAME)
                if (!path.isNullOrEmpty()) {
                    videoFile = File(path)
                }
            }
            if (videoFile == null || !videoFile!!.exists()) {
                return
            }
            // An empty recording is deleted and nothing is sent.
            if (videoFile!!.length() <= 0) {
                videoFile?.delete()
                return
            }
            val filePath: String = videoFile!!.path
            // The stored name is the content's MD5 plus ".mp4", so identical recordings map to the
            // same video path. The same MD5 is passed to createVideoMessage. If the move fails,
            // nothing is sent.
            val fileMd5 = MD5.getStreamMD5(filePath)
            val fileName = "$fileMd5.mp4"
            val newPath: String = StorageUtil.getWritePath(fileName, StorageType.TYPE_VIDEO)
            if (!AttachmentStore.move(filePath, newPath)) {
                return
            }
            // Duration (milliseconds) and frame size are read from the moved file for the video
            // message. A file the player cannot prepare is not sent.
            val mediaPlayer = MediaPlayer.create(this@ChatActivity, Uri.fromFile(File(newPath))) ?: return
            val duration = mediaPlayer.duration.toLong()
            val height = mediaPlayer.videoHeight
            val width = mediaPlayer.videoWidth
            mediaPlayer.release()
            val message = MessageBuilder.createVideoMessage(viewModel.value.sessionId, SessionTypeEnum.P2P, File(newPath), duration, width, height, fileMd5)
            // The video goes out through sendMessage, the same route the InputCallback uses.
            sendMessage(message)
        }
    }

    override fun gallery() {
        // The selection returns under requestCodeGallery and is handled in onActivityResult.
        MatisseUtils.selectPicture(this@ChatActivity, requestCodeGallery, 9)
    }

    override fun camera() {
        // The file returned by CaptureUtils.capture is kept for onActivityResult. Refusing the
        // permissions does nothing.
        getPermission(arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE), {
            captureFile = CaptureUtils.capture(this@ChatActivity, requestCodeCapture)
        }, {

        })
    }

    override fun video() {
        // The recording goes to a new temp file, which onActivityResult sends.
        videoFilePath = StorageUtil.getWritePath(StringUtil.get36UUID() + ".mp4", StorageType.TYPE_TEMP)
        // If the recorder does not leave a file at this path, onActivityResult falls back to the
        // path in the result extra.
        videoFile = File(videoFilePath!!)
        CaptureVideoActivity.start(this, videoFilePath, requestCodeVideo)
    }

    override fun gift() {
        viewModel.value.giftList()
    }

    override fun sendMessage(message: IMMessage) {
        viewModel.value.sendMessage(message)
    }

    /**
     * Calls to the account stored as service_yx_accid are refused with a message. Otherwise the
     * peer's id must be an Int in extensionMap; without loaded user info or such an id, nothing
     * happens. The canCall result is handled by the canCallLiveData observer.
     */
    override fun avChat() {
        if (viewModel.value.sessionId == AccountManager.getUserInfo()?.service_yx_accid) {
            showMessage("无法向客服发起视频通话")
            return
        }
        val userInfo = viewModel.value.userInfoLiveData.value
        if (userInfo != null) {
            if (userInfo.extensionMap.isEmpty() || !userInfo.extensionMap.containsKey("id")) {
                return
            }
            (userInfo.extensionMap["id"] as? Int)?.let { id ->
                viewModel.value.canCall(id.toString())
            }
        }
    }
}
