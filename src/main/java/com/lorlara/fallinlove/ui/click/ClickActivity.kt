/*
 * Shows a swipeable stack of profile cards with buttons to like, dislike, undo, preview a video,
 * or open a profile. initData asks the view model for the list, and the girlLiveData observer
 * stores a full copy in mutableList while handing the adapter its own separate copy. Like and
 * dislike buttons fake a right or left swipe on the top card through the shared callback. Right
 * swipes send a like, and an emptied stack triggers a reload. The video popup records the chosen
 * girl and asks canCall; canCallLiveData then either starts an outgoing video call with her or, if
 * the balance covers the cost, sets a status title and requests recommendations shown in a second
 * popup.
 */
package com.lorlara.fallinlove.ui.click

import android.app.Activity
import android.content.Intent
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.viewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lorlara.common.base.ViewModelActivity
import com.lorlara.common.extension.loadCircleImage
import com.lorlara.common.extension.loadRoundImage
import com.lorlara.common.extension.setGenderAndAge
import com.lorlara.common.extension.singleTop
import com.lorlara.common.interface_.OnSwipeListener
import com.lorlara.common.widget.card.CardItemTouchHelperCallback
import com.lorlara.common.widget.card.CardLayoutManager
import jp.wasabeef.glide.transformations.RoundedCornersTransformation
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.entity.home.Girl
import com.lorlara.fallinlove.popup.PopupVideo
import com.lorlara.fallinlove.ui.home.PersonalInformationActivity
import com.lorlara.fallinlove.vm.home.ClickViewModel
import com.netease.nim.avchatkit.AVChatKit
import com.netease.nim.avchatkit.common.popup.RecommendPopupWindow
import com.netease.nimlib.sdk.avchat.constant.AVChatType

class ClickActivity : ViewModelActivity<ClickViewModel>(R.layout.activity_click) {

    private var mAdapter: BaseQuickAdapter<Girl, BaseViewHolder>? = null

    /**
     * Built on first use, when a status title is set or recommendations arrive; picking an entry
     * opens that profile.
     */
    private val callStatusPopupWindow by lazy {
        RecommendPopupWindow(this@ClickActivity) {
            PersonalInformationActivity.start(this@ClickActivity, it)
        }
    }

    override val viewModel = viewModels<ClickViewModel>()

    /**
     * Snapshot of the last loaded batch, kept apart from the adapter's list so undo can find cards
     * that have left the stack.
     */
    private var mutableList = mutableListOf<Girl>()

    /**
     * Stays null until initRecyclerView builds it from the adapter, so the button handlers use
     * safe calls.
     */
    private var callback: CardItemTouchHelperCallback<Girl>? = null

    /**
     * Set by the video popup and read later when canCallLiveData answers, so it names whoever was
     * picked most recently.
     */
    private var girl: Girl? = null

    override fun initData() {
        loadData()
    }

    private fun loadData() {
        viewModel.value.getClick()
    }

    override fun initUI() {
        initRecyclerView()
    }

    private fun initRecyclerView() {
        mAdapter = object : BaseQuickAdapter<Girl, BaseViewHolder>(R.layout.item_click_drag) {
            override fun convert(helper: BaseViewHolder, item: Girl) {
                // City is hidden when null or empty; cover and avatar load only when their URLs
                // are non-null, the cover with 13-unit rounding on the top corners only.
                helper.setText(R.id.tvTitle2, item.nickname)
                    .setText(R.id.tvLocation, item.city)
                    .setGone(R.id.tvLocation, item.city.isNullOrEmpty())
                    .setText(R.id.tvDistance, item.distance)
                    .getView<ImageView>(R.id.ivGirl).apply {
                        item.cover?.let { loadRoundImage(it, 13, RoundedCornersTransformation.CornerType.TOP) }
                    }

                helper.getView<ImageView>(R.id.ivHead).apply {
                    item.avatar?.let { loadCircleImage(it) }
                }

                helper.getView<TextView>(R.id.tvAge).setGenderAndAge(item.sex, item.age)
            }
        }

        findViewById<RecyclerView>(R.id.recyclerView).apply {
            itemAnimator = DefaultItemAnimator()
            mAdapter?.apply {
                addChildClickViewIds(R.id.ivRevoke)
                addChildClickViewIds(R.id.ivDislike)
                addChildClickViewIds(R.id.ivLike)
                addChildClickViewIds(R.id.ivVideo)

                setOnItemChildClickListener { adapter, view, position ->
                    when (view.id) {
                        R.id.ivVideo -> {
                            popupVideo.setData(this.data[position])
                            popupVideo.showPopupWindow()
                        }
                        R.id.ivDislike -> {
                            // Acts on adapter position 0, the top card, whatever row was tapped,
                            // and does nothing if that holder is not laid out yet.
                            val holder: RecyclerView.ViewHolder? =
                                this.recyclerView.findViewHolderForAdapterPosition(0)
                            if (holder != null) {
                                callback?.onSwiped(holder, ItemTouchHelper.LEFT)
                            }
                        }
                        R.id.ivLike -> {
                            // Same as dislike, but a RIGHT swipe, which the swipe listener turns
                            // into a like.
                            val holder = this.recyclerView.findViewHolderForAdapterPosition(0)
                            if (holder != null) {
                                callback?.onSwiped(holder, ItemTouchHelper.RIGHT)
                            }
                        }
                        R.id.ivRevoke -> {
                            // Put the most recently swiped card back on top
                            mAdapter?.data?.run {
                                // Counts the cards gone from the stack: with 10 loaded and 7 left,
                                // index is 3 and mutableList[2] goes back on top. This matches the
                                // last swipe only while cards leave from the front in load order.
                                val index = mutableList.size - this.size
                                if (index > 0) {
                                    this.add(0, mutableList[index - 1])
                                    mAdapter?.notifyDataSetChanged()
                                    notifyDataSetChanged()
                                }
                            }
                        }
                    }
                }
                // Opens the profile only when the card's id is non-null.
                setOnItemClickListener { adapter, view, position ->
                    this.data[position].id?.let { it1 ->
                        PersonalInformationActivity.start(
                            this@ClickActivity,
                            it1
                        )
                    }
                }
            }
            adapter = mAdapter
            // Needs the adapter created first; without it the callback and touch helper stay null
            // and swiping is off.
            callback = mAdapter?.let { CardItemTouchHelperCallback(it) }
            callback?.setOnSwipedListener(object : OnSwipeListener<Girl> {
                override fun onSwiping(
                    viewHolder: RecyclerView.ViewHolder?,
                    ratio: Float,
                    direction: Int
                ) {

                }

                override fun onSwiped(
                    viewHolder: RecyclerView.ViewHolder?,
                    girl: Girl?,
                    direction: Int
                ) {
                    // Left swipes send nothing to the server; only right swipes with a non-null id
                    // call like.
                    if (direction == ItemTouchHelper.RIGHT) girl?.run {
                        this.id?.let { viewModel.value.like(it) }
                    }
                }

                override fun onSwipedClear() {
                    // The new batch reaches girlLiveData, which resets both mutableList and the
                    // adapter, so undo starts over.
                    loadData()
                }
            })

            var helper: ItemTouchHelper? = null
            callback?.let {
                helper = ItemTouchHelper(it)
            }

            val manager = CardLayoutManager()
            findViewById<RecyclerView>(R.id.recyclerView).layoutManager = manager

            // Attached after the layout manager is set, to the same RecyclerView.
            helper?.attachToRecyclerView(findViewById<RecyclerView>(R.id.recyclerView))
        }
    }
    override fun initViewModel() {
        super.initViewModel()
        // Each emission replaces the stack completely instead of appending.
        viewModel.value.girlLiveData.observe(this, Observer {
            mutableList.clear()
            mutableList.addAll(it)
            mAdapter?.setNewInstance(it.toMutableList())
        })

        viewModel.value.recommendLiveData.observe(this, Observer {
            callStatusPopupWindow.setData(it.toMutableList())
            callStatusPopupWindow.showPopupWindow()
        })

        viewModel.value.canCallLiveData.observe(this, Observer {
            // Calls only when a girl was picked; video_cost falls back to "0" and deduction_type
            // to 1.
            if (it.is_can_initiate == 1) {
                girl?.let { it1 ->
                    AVChatKit.outgoingCall(
                        this@ClickActivity, it1.yx_accid,
                        it1.nickname,
                        AVChatType.VIDEO.value, 1, 10010, it.video_cost ?: "0",
                        (it.deduction_type ?: 1).toString()
                    )
                }
            } else {
                // Needs a positive balance at least equal to the cost read as a Long: balance 50
                // with cost "30" passes, while a balance of 0 always fails.
                if ((it.balance_coin ?: 0L) > 0L && (it.balance_coin ?: 0L) >= (it.video_cost
                        ?: "0").toLong()
                ) {
                    // Do-not-disturb outranks online status; an online girl gets the busy title
                    // only when is_idle is 2, otherwise the title is left unchanged.
                    // Recommendations are requested in every one of these cases.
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
                } else {
                    showMessage("余额不足，无法发起视频通话")
                }
            }
        })
    }

    private val popupVideo by lazy {
        PopupVideo(this@ClickActivity) {
            if (it is Girl) {
                girl = it
                // A missing id is sent as an empty string.
                viewModel.value.canCall(it.id ?: "")
            } else if (it is String) {
                // A String result is treated as a profile id.
                PersonalInformationActivity.start(this@ClickActivity, it)
            }
        }
    }

    companion object {
        fun start(activity: Activity) {
            // Wraps the intent with singleTop before starting the activity.
            activity.startActivity(singleTop(Intent(activity, ClickActivity::class.java)))
        }
    }
}
