/*
 * Shows another user's profile and lets the viewer follow, block, report, chat with, send gifts to
 * or video-call that user. The user id comes from the launching intent, and PersonViewModel loads
 * the profile, report types, call eligibility, gift lists and recommendations for it; LiveData
 * observers turn each reply into view updates, popups or an outgoing call. A TabLayout and a
 * two-page ViewPager drive each other so tab and page stay in step. Lazily built popups share two
 * pieces of state with the screen: the isMore flag and the block button's label. initData reads
 * userId, which initUI sets, so it must run after it.
 */
package com.lorlara.fallinlove.ui.home

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.viewModels
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.lorlara.common.base.BaseViewModel
import com.lorlara.common.base.ViewModelActivity
import com.lorlara.common.bus.RxBus
import com.lorlara.common.entity.UserInfo
import com.lorlara.common.extension.loadRoundImage
import com.lorlara.common.extension.newTask
import com.lorlara.common.extension.setBgVip
import com.lorlara.common.extension.setGenderAndAge
import com.lorlara.common.extension.setLevel
import com.lorlara.common.extension.toast
import com.lorlara.common.util.manager.AccountManager
import com.lorlara.common.widget.TitleBar
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.popup.ReportPopupWindow
import com.lorlara.fallinlove.popup.TipsPopupWindow
import com.lorlara.fallinlove.vm.home.PersonViewModel
import com.lorlara.nim.ui.ChatActivity
import com.netease.nim.avchatkit.AVChatKit
import com.netease.nim.avchatkit.activity.AVChatActivity
import com.netease.nim.avchatkit.common.entity.Gift
import com.netease.nim.avchatkit.common.popup.RecommendPopupWindow
import com.netease.nim.avchatkit.common.popup.SendGiftBlurPopupWindow
import com.netease.nimlib.sdk.avchat.constant.AVChatType

/**
 * @Description 个人信息
 */
class PersonalInformationActivity :
    ViewModelActivity<PersonViewModel>(R.layout.activity_personal_information) {

    companion object {

        private const val EXTRA_FROM = "from"

        /**
         * fromAvchat 是否从音视频通话页打开，返回时回到通话页
         * */
        fun start(context: Context, userId: String?, fromAvchat: Boolean = false) {
            // A null or empty id only shows a toast and opens nothing.
            if (userId.isNullOrEmpty()) {
                "用户id错误".toast()
                return
            }
            val intent = Intent(context, PersonalInformationActivity::class.java)
            // A non-Activity context cannot start an activity inside an existing task, so newTask
            // is applied to the intent only in that case.
            if (context !is Activity) {
                intent.newTask()
            }
            // initUI reads the id back under the same literal key, so the two strings must match.
            intent.putExtra("EXTRA_KEY", userId)
                .putExtra(EXTRA_FROM, fromAvchat)
            context.startActivity(intent)
        }
    }

    /**
     * Null until initUI reads the extra; every request and popup callback below uses this value.
     */
    var userId: String? = null

    override fun initUI() {
        userId = intent?.getStringExtra("EXTRA_KEY")

        findViewById<TabLayout>(R.id.tabLayout).run {
            // Added unselected: the first tab is selected below, once the listener can style it
            addTab(newTab().setText(getString(tabTitles[0])), false)
            addTab(newTab().setText(getString(tabTitles[1])))
            setSelectedTabIndicator(R.drawable.indicator_tab_home)
            addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab?) {
                    tab?.run {
                        // The selected tab gets a freshly inflated custom view titled by its
                        // position, and onTabUnselected clears it again, so only the selected tab
                        // shows that layout.
                        this.customView =
                            layoutInflater.inflate(R.layout.item_home_tab_selected, null)
                                .apply {
                                    findViewById<TextView>(com.lorlara.common.R.id.tvTitle).text =
                                        getString(
                                            tabTitles[tab.position]
                                        )
                                }
                    }
                    // The page listener below selects the matching tab in turn; this does not
                    // loop, because selecting the tab that is already selected goes to the empty
                    // onTabReselected.
                    this@PersonalInformationActivity.findViewById<ViewPager>(R.id.pager).currentItem =
                        tab?.position ?: 0
                }

                override fun onTabUnselected(tab: TabLayout.Tab?) {
                    tab?.run {
                        this.customView = null
                    }
                }

                override fun onTabReselected(tab: TabLayout.Tab?) {
                }
            })
            // Runs before the pager's adapter is assigned, and page 0 is the pager's default
            // anyway.
            getTabAt(0)?.select()
        }

        findViewById<ViewPager>(R.id.pager).run {
            // With only two pages, both stay attached once they have been created.
            offscreenPageLimit = 2
            addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
                override fun onPageSelected(position: Int) {
                    this@PersonalInformationActivity.findViewById<TabLayout>(R.id.tabLayout)
                        .getTabAt(position)
                        ?.select()
                }
            })
            // Only the visible page is resumed; the other is held at STARTED.
            adapter = object : FragmentStatePagerAdapter(
                supportFragmentManager,
                FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT
            ) {
                override fun getItem(position: Int): Fragment {
                    // Page 0 is the shared informationFragment, so the profile observer can push
                    // data into it; page 1 is built with the user id.
                    return if (position == 1) DynamicFragment.newInstance(userId) else informationFragment
                }

                override fun getCount(): Int {
                    return 2
                }

            }
        }


        // isSelected mirrors the follow state set in fillUI, so a click sends the opposite
        // request; the label changes only when fillUI runs again.
        findViewById<TextView>(R.id.tvAttention).setOnClickListener {
            if (it.isSelected) {
                viewModel.value.unAttention(userId)
            } else {
                viewModel.value.addAttention(userId)
            }
        }

        // 布局更多
        findViewById<TitleBar>(R.id.titlePersonalInfo).setRightClickListener {
            // isMore records whether the clMore panel is showing, and each title-bar click flips
            // both.
            if (!isMore) {
                findViewById<ConstraintLayout>(R.id.clMore).visibility = View.VISIBLE
            } else {
                findViewById<ConstraintLayout>(R.id.clMore).visibility = View.GONE
            }
            isMore = !isMore
        }

        // 拉黑
        findViewById<TextView>(R.id.tvBlock).setOnClickListener {
            // Only asks for confirmation; the popup's callback chooses block or unblock from the
            // button's current label.
            tipsPopupWindow.setUpUI("您确定要将该用户加入黑名单？", "取消", "确定")
            tipsPopupWindow.showPopupWindow()
        }
        // 举报
        findViewById<TextView>(R.id.tvReport).setOnClickListener {
            // The list comes from complaintTypeList in initData; until it arrives the click does
            // nothing.
            val list = viewModel.value.reportListLiveData.value
            if (list != null) {
                reportPopupWindow.setData(list.toMutableList())
                reportPopupWindow.showPopupWindow()
            }

        }

        //**************************** IM **********************************//
        findViewById<ConstraintLayout>(R.id.viewVideo).setOnClickListener {
            // A profile with a null id is checked under an empty string.
            val info = viewModel.value.personLiveData.value ?: return@setOnClickListener
            viewModel.value.canCall(info.id ?: "")
        }

        findViewById<TextView>(R.id.tvGift).setOnClickListener {
            viewModel.value.giftList()
        }


        findViewById<TextView>(R.id.tvCall).setOnClickListener {
            // Chat needs the profile's yx_accid; if the profile or the accid is null, nothing
            // happens.
            viewModel.value.personLiveData.value?.yx_accid?.run {
                ChatActivity.talkTo(this@PersonalInformationActivity, this)
            }
        }
    }

    /**
     * The callbacks that hide the clMore panel also flip this flag.
     */
    var isMore = false

    override fun initData() {
        viewModel.value.getUserData(userId)
        viewModel.value.complaintTypeList()
    }

    override fun onBackPressed() {
        // When opened from a call, back returns to AVChatActivity and finishes this screen instead
        // of popping normally.
        if (intent.getBooleanExtra(EXTRA_FROM, false)) {
            startActivity(Intent(this, AVChatActivity::class.java))
            finish()
        } else {
            super.onBackPressed()
        }
    }


    override val viewModel: Lazy<PersonViewModel> = viewModels<PersonViewModel>()


    override fun initViewModel() {
        super.initViewModel()
        // Each profile emission re-renders the header and forwards the same data to the
        // information page.
        viewModel.value.personLiveData.observe(this) {
            fillUI(it)
            informationFragment.updateData(it)
        }

        // The label set here is what the block confirmation compares against, so it decides the
        // next action.
        viewModel.value.pullLiveData.observe(this) {
            // 拉黑成功
            findViewById<TextView>(R.id.tvBlock).text = "取消拉黑"
        }

        viewModel.value.cancelLiveData.observe(this) {
            // 取消拉黑成功
            findViewById<TextView>(R.id.tvBlock).text = "拉黑"
        }

        // After a successful report the panel is hidden and isMore flipped, as the block callback
        // does.
        viewModel.value.reportComplaintLiveData.observe(this) {
            showMessage("举报成功")
            findViewById<ConstraintLayout>(R.id.clMore).visibility = View.GONE
            isMore = !isMore

        }

        // Opens the gift popup with the profile's avatar, balance and list; the wallet link posts
        // ToWalletEvent(false) on RxBus.
        viewModel.value.giftListLiveData.observe(this) {
            val icon = viewModel.value.personLiveData.value?.avatar ?: ""
            giftPopupWindow.setGiftList(icon, it.balance, it.list)
                ?.setOnWalletClick {
                    RxBus.post(BaseViewModel.ToWalletEvent(false))
                }?.showPopupWindow()
        }
        // A send result only animates and refreshes the balance while the gift popup is still
        // open.
        viewModel.value.sendGiftLiveData.observe(this) {
            if (giftPopupWindow.isShowing) {
                giftPopupWindow.playAnim(it.effect_img)
                giftPopupWindow.refreshWallet(it.balance)
            }
        }
        // Example: is_can_initiate 0, balance_coin 50, is_disturb 0, is_online 1, is_idle 2 gives
        // the busy title and then a recommendation request. A null or non-positive balance stops
        // with a message; a user who is online and not busy leaves the title unchanged.
        viewModel.value.canCallLiveData.observe(this) {
            // is_can_initiate 为 1 时可直接发起通话
            if (it.is_can_initiate == 1) {
                viewModel.value.personLiveData.value?.run {
                    // Uses the profile's yx_accid and name, the cost defaulted to "0" and the
                    // deduction type defaulted to 1.
                    AVChatKit.outgoingCall(
                        this@PersonalInformationActivity,
                        this.yx_accid,
                        this.name,
                        AVChatType.VIDEO.value,
                        1,
                        10010,
                        it.video_cost ?: "0",
                        (it.deduction_type ?: 1).toString()
                    )
                }
                return@observe
            }

            if ((it.balance_coin ?: 0L) <= 0L) {
                showMessage("余额不足，无法发起视频通话")
                return@observe
            }

            if (it.is_disturb == 1) {
                callStatusPopupWindow.setTitle(R.string.status_disturb_hint)
            } else {
                if (it.is_online == 1) {
                    if (it.is_idle == 2) {
                        callStatusPopupWindow.setTitle(R.string.status_busy_hint)
                    }
                } else {
                    callStatusPopupWindow.setTitle(R.string.status_offline_hint)
                }
            }
            viewModel.value.recommendList()
        }
        // Recommendations arrive only after a refused call, so the popup opens with whatever title
        // the call check set.
        viewModel.value.recommendLiveData.observe(this) {
            callStatusPopupWindow.setData(it.toMutableList())
            callStatusPopupWindow.showPopupWindow()
        }

        viewModel.value.packageListLiveData.observe(this) {
            giftPopupWindow.setPackageList(it)
        }
    }


    /**
     * Order matches the pager: index 0 is the information page, index 1 the dynamic page.
     */
    private val tabTitles = arrayOf(
        R.string.information,
        R.string.dynamic
    )

    private fun fillUI(item: UserInfo) {
        // is_follow is compared as the string "1"; any other value, including null, counts as not
        // followed.
        findViewById<TextView>(R.id.tvAttention).isSelected = item.is_follow == "1"
        findViewById<TextView>(R.id.tvLevel).setLevel(item.is_anchor, item.level)
        findViewById<TextView>(R.id.tvGender).setGenderAndAge(item.sex, item.age)
        findViewById<ImageView>(R.id.ivCover).loadRoundImage("${item.cover}")
        findViewById<ImageView>(R.id.ivVip).setBgVip(item.vip_id)
        findViewById<TextView>(R.id.tvVideoCoin).text = "${item.video_coin}  萱粉/分钟"
        findViewById<TextView>(R.id.tvStatus).apply {
            // Only the string "1" means idle; every other value, null included, shows busy.
            isSelected = item.is_idle != "1"
            if (isSelected) {
                text = "忙碌"
            } else {
                text = "空闲"
            }
        }


        val city = item.city
        if (city.isNullOrEmpty()) {
            findViewById<TextView>(R.id.tvCity).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.tvCity).text = "${item.city}"
        }


        findViewById<TextView>(R.id.tvFans).text = "${item.fans}"
        findViewById<TextView>(R.id.tvFollow).text = "${item.attention}"
        findViewById<TextView>(R.id.tvNickName).text = item.nickname
        findViewById<TextView>(R.id.tvID).text = "ID: ${item.num}"
        // Sets the initial label that the block popup's callback compares against.
        if (item.is_black == 1) {
            findViewById<TextView>(R.id.tvBlock).text = "取消拉黑"
        } else {
            findViewById<TextView>(R.id.tvBlock).text = "拉黑"
        }

        // 如果是主播
        if (item.is_anchor == 1) {
            findViewById<ConstraintLayout>(R.id.llConnection).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvConnection).text = item.back_rate
        }

        // Must run after isSelected is set above, since the label is derived from it.
        updateAttention()

        // 自己 隐藏底部按钮
        AccountManager.userInfo?.let {

            // On the viewer's own profile the bottom bar, follow button and title-bar action are
            // hidden, and the method returns before the rules below.
            if (it.id == item.id) {
                findViewById<ConstraintLayout>(R.id.viewBottom).visibility = View.GONE
                findViewById<TextView>(R.id.tvAttention).visibility = View.GONE
                findViewById<TitleBar>(R.id.titlePersonalInfo).showRight(false)
                return
            }

            // An anchor viewer gets gift and video buttons; otherwise the bottom bar shows only
            // when the viewed profile's is_anchor is non-zero.
            if (it.is_anchor == 1) {
                // 打赏礼物
                findViewById<TextView>(R.id.tvGift).visibility = View.VISIBLE
                findViewById<ConstraintLayout>(R.id.viewVideo).visibility = View.VISIBLE
            } else if (item.is_anchor != 0) {
                findViewById<ConstraintLayout>(R.id.viewBottom).visibility = View.VISIBLE
            } else {
                findViewById<ConstraintLayout>(R.id.viewBottom).visibility = View.GONE
            }
        }
    }

    /**
     * Chooses the follow label from isSelected alone, so it stays correct only if the flag is set
     * first.
     */
    private fun updateAttention() {
        if (findViewById<TextView>(R.id.tvAttention).isSelected) {
            findViewById<TextView>(R.id.tvAttention).text = getString(R.string.cancel_attention)
        } else {
            findViewById<TextView>(R.id.tvAttention).text = getString(R.string.attention)
        }
    }

    private val informationFragment: InformationFragment by lazy {
        // After a rotation the pager keeps the page it restored; updateData must reach that one.
        supportFragmentManager.fragments.filterIsInstance<InformationFragment>().firstOrNull() ?: InformationFragment()
    }

    /**
     * 弹窗 拉黑
     */
    private val tipsPopupWindow: TipsPopupWindow by lazy {
        // The boolean reports confirmation; the action is picked by comparing the label with the
        // literal strings, so the labels set in the observers and fillUI must stay identical.
        TipsPopupWindow(this) {
            if (it) {
                val tvText = findViewById<TextView>(R.id.tvBlock).text
                if (tvText == "拉黑") {
                    userId?.run { viewModel.value.pullBlack(this) }
                    findViewById<ConstraintLayout>(R.id.clMore).visibility = View.GONE
                    isMore = !isMore

                } else if (tvText == "取消拉黑") {
                    // 执行取消拉黑
                    userId?.run { viewModel.value.cancelBlack(this) }
                    findViewById<ConstraintLayout>(R.id.clMore).visibility = View.GONE
                    isMore = !isMore
                }

            }
        }
    }

    private val reportPopupWindow: ReportPopupWindow by lazy {
        // Sends the chosen report type and text for the current user; success is handled by the
        // reportComplaint observer.
        ReportPopupWindow(this) { content, reportId ->
            userId?.run {

                viewModel.value.reportComplaint(this, reportId, content)
            }
        }
    }

    private val callStatusPopupWindow: RecommendPopupWindow by lazy {
        // A tapped recommendation opens another profile through start, with this activity as the
        // context, so no new task is used.
        RecommendPopupWindow(this) {
            start(this, it)
        }
    }

    internal val giftPopupWindow: SendGiftBlurPopupWindow by lazy {
        // The first callback sends the selected gift to the profile's id, prompting when none is
        // chosen; the second asks for the package list, which the packageList observer feeds back
        // into this popup.
        SendGiftBlurPopupWindow(
            this,
            { _: SendGiftBlurPopupWindow, gift: Gift? ->
                viewModel.value.personLiveData.value?.let { info ->
                    if (gift != null) {
                        viewModel.value.sendGift(gift, giftPopupWindow.isPackage(), info.id ?: "")
                    } else {
                        showMessage("请选择礼物")
                    }
                }
            },
            {
                viewModel.value.packageList()
            }
        )
    }
}
