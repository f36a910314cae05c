/*
 * Shows the user's own profile tab: a header with avatar, name, VIP badge, level, ID and follow,
 * fan and browse counts, above a four-column grid of menu entries. Most entries open another
 * screen. initData builds twelve entries by pairing each name with the icon at the same index.
 * fillUI fills the header and, for anchors, appends a thirteenth entry; it runs from the view
 * model's user info LiveData, which is refetched on every onResume. The quiet-hours entry reads
 * the shared isClose flag to choose its icon and which confirm popup to show. Clicks are handled
 * by position, so the order of names and icons must match the when branches.
 */
package com.lorlara.fallinlove.ui.mine

import android.content.Intent
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.faceunity.nama.activity.FUBeautyActivity
import com.lorlara.common.base.ViewModelFragment
import com.lorlara.common.entity.UserInfo
import com.lorlara.common.extension.clipData
import com.lorlara.common.extension.loadCircleImage
import com.lorlara.common.extension.setBgVip
import com.lorlara.common.extension.setLevel
import com.lorlara.common.extension.singleTop
import com.lorlara.common.util.manager.AccountManager
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.entity.mine.MineItemEntity
import com.lorlara.fallinlove.vm.MineViewModel
import com.lorlara.nim.ui.ChatActivity
import razerdp.basepopup.QuickPopupBuilder
import razerdp.basepopup.QuickPopupConfig
import razerdp.widget.QuickPopup

class MineFragment : ViewModelFragment<MineViewModel>(R.layout.fragment_mine) {
    /**
     * Created in initUI. Until then, the setNewInstance calls in initData and fillUI do nothing
     * because of the safe call.
     */
    private var mAdapter: BaseQuickAdapter<MineItemEntity, BaseViewHolder>? = null
    /**
     * Replaced as a whole in initData. The name at index i is paired with itemImgList[i].
     */
    private var itemNameList = mutableListOf<String>()
    /**
     * Thirteen icons in menu order. The last one belongs to the anchor-only dynamic entry, which
     * fillUI picks with itemImgList.size - 1.
     */
    private val itemImgList = mutableListOf(
        R.mipmap.mine_purse,
        R.mipmap.mine_recharge,
        R.mipmap.mine_backpack,
        R.mipmap.mine_member,
        R.mipmap.mine_leave,
        R.mipmap.mine_authentication,
        R.mipmap.mine_privilege,
        R.mipmap.mine_quiet_hours,
        R.mipmap.mine_invite_friends,
        R.mipmap.mine_skin_care,
        R.mipmap.mine_system,
        R.mipmap.mine_contact_us,
        R.mipmap.mine_dynamic
    )
    /**
     * Backs the grid. initData and fillUI both pass this same list object to setNewInstance.
     */
    private val itemList = mutableListOf<MineItemEntity>()

    override fun onResume() {
        super.onResume()
        // Refetching on every resume refreshes the header and the quiet-hours state after the user
        // comes back from any screen opened here.
        viewModel.value.getUserInfo()
    }

    override fun initUI() {
        mAdapter = object :
            BaseQuickAdapter<MineItemEntity, BaseViewHolder>(R.layout.item_mine) {
            override fun convert(helper: BaseViewHolder, item: MineItemEntity) {
                val imageView =
                    helper.setText(R.id.tvItemName, item.itemName).getView<ImageView>(R.id.ivItem)
                // The quiet-hours cell is found by comparing its localized name, not its position.
                // When isClose is 1 it shows the _slt icon instead of the icon stored in the
                // entry.
                if (item.itemName == getString(R.string.quiet_hours)) {
                    if (isClose == 1) {
                        imageView.setImageResource(R.mipmap.mine_quiet_hours_slt)
                    } else {
                        imageView.setImageResource(item.img)
                    }
                } else {
                    imageView.setImageResource(item.img)
                }
            }
        }
        requireView().findViewById<RecyclerView>(R.id.rvMineItem).also {
            //分割线
            val dividerItemDecoration = DividerItemDecoration(
                it.context,
                DividerItemDecoration.VERTICAL
            )
            // setDrawable is only called when the drawable resolves, so a missing resource falls
            // back to the decoration's default divider.
            val drawable = it.context.getDrawable(R.drawable.divider_vertical_40)
            drawable?.setBounds(drawable.intrinsicWidth, 0, drawable.intrinsicWidth, 0);
            if (drawable != null) {
                dividerItemDecoration.setDrawable(drawable)
            }
            it.addItemDecoration(dividerItemDecoration)
            //布局
            it.layoutManager =
                GridLayoutManager(it.context, 4)
            it.adapter = mAdapter
            // Positions map straight to menu order. Reordering itemNameList or itemImgList without
            // reordering these branches opens the wrong screen.
            mAdapter?.setOnItemClickListener { _, _, position ->
                when (position) {
                    0 -> {//钱包
                        PurseActivity.start(requireContext(), 0)
                    }
                    1 -> {//充值
                        startActivity(Intent(requireContext(), RechargeActivity::class.java).singleTop())
                    }
                    2 -> {//背包
                        startActivity(Intent(requireContext(), BackpackActivity::class.java).singleTop())
                    }
                    3 -> {//会员中心
                        startActivity(
                            Intent(
                                requireContext(),
                                MemberCenterActivity::class.java
                            ).singleTop()
                        )
                    }
                    4 -> {//我的等级
                        LevelActivity.start(requireContext(), 1)
                    }
                    5 -> {//主播认证
                        TheHostAuthenticationActivity.start(requireContext(), 0)
                    }
                    6 -> {//特权设置
                        startActivity(
                            Intent(
                                requireContext(),
                                PrivilegeSetActivity::class.java
                            ).singleTop()
                        )
                    }
                    7 -> {//勿扰模式

                        // With isClose at 0, confirming sends "1"; with isClose at 1, the other
                        // popup sends "0". Any other value makes a tap do nothing. Each popup is
                        // built on its first tap and then reused. outSideDismiss(false) leaves
                        // only the quit button, the confirm button or back to close it.
                        if (isClose == 0) {
                            closeQuickPopup ?: run {
                                closeQuickPopup = QuickPopupBuilder.with(this)
                                    .contentView(R.layout.popup_close_disturbance)
                                    .config(
                                        QuickPopupConfig.generateDefault()
                                            .withDismissAnimation(
                                                null
                                            )
                                            .withShowAnimation(
                                                null
                                            )
                                            .backpressEnable(true)
                                            .outSideDismiss(false)
                                            .withClick(R.id.tv_quit, {
                                                closeQuickPopup?.dismiss()
                                            })
                                            .withClick(
                                                R.id.tv_confirm,
                                                {
                                                    closeQuickPopup?.dismiss()
                                                    // isClose is not changed here. The new value arrives
                                                    // through disturbLiveData, whose observer updates
                                                    // isClose and redraws cell 7.
                                                    viewModel.value.editDisturb("1")
                                                }
                                            )
                                    )
                                    .build()
                            }
                            closeQuickPopup?.showPopupWindow()
                        } else if (isClose == 1) {
                            openQuickPopup ?: run {
                                openQuickPopup = QuickPopupBuilder.with(this)
                                    .contentView(R.layout.popup_open_disturbance)
                                    .config(
                                        QuickPopupConfig.generateDefault()
                                            .withDismissAnimation(
                                                null
                                            )
                                            .withShowAnimation(
                                                null
                                            )
                                            .backpressEnable(true)
                                            .outSideDismiss(false)
                                            .withClick(R.id.tv_quit, {
                                                openQuickPopup?.dismiss()
                                            })
                                            .withClick(
                                                R.id.tv_confirm,
                                                {
                                                    openQuickPopup?.dismiss()
                                                    // Mirrors the other popup in the opposite direction.
                                                    viewModel.value.editDisturb("0")
                                                }
                                            )
                                    )
                                    .build()
                            }
                            openQuickPopup?.showPopupWindow()
                        }
                    }
                    8 -> {//邀请好友
                        startActivity(Intent(requireContext(), InviteActivity::class.java).singleTop())
                    }
                    9 -> {//美肤设置
                        startActivity(
                            Intent(
                                requireContext(),
                                FUBeautyActivity::class.java
                            ).singleTop()
                        )
                    }
                    10 -> {//系统设置
                        startActivity(Intent(requireContext(), SetActivity::class.java).singleTop())
                    }
                    11 -> {//联系我们
                        // Without a stored user or a service account id, the contact list opens.
                        AccountManager.getUserInfo()?.service_yx_accid?.let { accid ->
                            ChatActivity.talkTo(requireContext(), accid)
                        } ?: startActivity(Intent(requireContext(), ContactUsActivity::class.java).singleTop())
                    }
                    // Only reachable for anchors, because this entry exists only after fillUI
                    // appends it.
                    12 -> {//我的动态
                        startActivity(Intent(requireContext(), DynamicActivity::class.java).singleTop())
                    }
                }
            }
        }

        requireView().findViewById<ConstraintLayout>(R.id.clProfile).setOnClickListener {
            startActivity(Intent(requireContext(), MyProfileActivity::class.java).singleTop())
        }
        //我的关注
        requireView().findViewById<LinearLayout>(R.id.llFollow).setOnClickListener {
            startActivity(Intent(requireContext(), FollowActivity::class.java).singleTop())
        }
        //我的粉丝
        requireView().findViewById<LinearLayout>(R.id.llFans).setOnClickListener {
            startActivity(Intent(requireContext(), FansActivity::class.java).singleTop())
        }
        //我的足迹
        requireView().findViewById<LinearLayout>(R.id.llBrowse).setOnClickListener {
            BrowseActivity.start(requireContext(), 1)
        }
        //复制id
        requireView().findViewById<TextView>(R.id.tvCopy).setOnClickListener {
            // Copies the ID from the most recent user info. If nothing has loaded yet, the tap
            // does nothing.
            viewModel.value.userInfoLiveData.value?.num?.let { num -> requireContext().clipData(num) }
        }
    }

    /**
     * Scoped to the activity, so this view model is shared with other fragments of that activity.
     * If the LiveData already holds a value, a new observer receives it at once.
     */
    override val viewModel: Lazy<MineViewModel> = activityViewModels()

    /**
     * Rebuilds the twelve base entries. This also drops an appended anchor entry, which fillUI
     * adds back on its next call.
     */
    override fun initData() {
        itemList.clear()
        itemNameList.clear()
        itemNameList = mutableListOf(
            getString(R.string.purse),
            getString(R.string.recharge),
            getString(R.string.my_backpack),
            getString(R.string.member_center),
            getString(R.string.my_leave),
            getString(R.string.host_authentication),
            getString(R.string.privilege_set),
            getString(R.string.quiet_hours),
            getString(R.string.invite_friends),
            getString(R.string.skin_care_settings),
            getString(R.string.system_settings),
            getString(R.string.contact_us)
        )
        // Only twelve names exist, so indices 0 to 11 are used. Icon 12 is left for the anchor
        // entry.
        for ((index, _) in itemNameList.withIndex()) {
            itemList.add(MineItemEntity(itemNameList[index], itemImgList[index]))
        }
        mAdapter?.setNewInstance(itemList)
    }

    override fun initViewModel() {
        viewModel.value.userInfoLiveData.observe(viewLifecycleOwner, Observer {
            // Fills the header first. Then the VIP id is copied into the locally stored account
            // and saved, so later reads of AccountManager see the fetched value.
            fillUI(it)
            AccountManager.getUserInfo()?.run {
                vip_id = it.vip_id
                AccountManager.saveUserInfo(this)
            }
        })
        viewModel.value.disturbLiveData.observe(viewLifecycleOwner, Observer {
            // The state arrives as a string and is parsed onto the same 0/1 scale that convert and
            // the click handler check.
            isClose = it.toInt()
            // Only the quiet-hours cell at position 7 needs redrawing.
            mAdapter?.notifyItemChanged(7)
        })
    }

    private fun fillUI(item: UserInfo) {
        item.avatar?.let {
            requireView().findViewById<ImageView>(R.id.ivAvatar).loadCircleImage(it)
        }
        requireView().findViewById<TextView>(R.id.tvUsername).text = item.nickname
        requireView().findViewById<ImageView>(R.id.ivVip).setBgVip(item.vip_id)
        requireView().findViewById<TextView>(R.id.tvLevel).setLevel(item.is_anchor, item.level)
        requireView().findViewById<TextView>(R.id.tvId).text = "ID：${item.num}"
        // The adapter is not notified here. The notifyDataSetChanged call at the end of this
        // method redraws the quiet-hours icon.
        isClose = item.is_disturb
        requireView().findViewById<TextView>(R.id.tvFollow).text = item.attention
        requireView().findViewById<TextView>(R.id.tvFans).text = item.fans
        requireView().findViewById<TextView>(R.id.tvBrowse).text = item.scan_num

        // The size check makes the append happen once. For an anchor, the first fetch grows the
        // list from 12 to 13; later fetches on each resume see 13 and skip it, until initData
        // resets the list to 12.
        if (item.is_anchor == 1 && itemList.size == 12) {
            itemList.add(
                MineItemEntity(
                    getString(R.string.my_dynamic),
                    itemImgList[itemImgList.size - 1]
                )
            )

        }
        mAdapter?.setNewInstance(itemList)
        // Redraws every cell, so the icon choice in convert picks up the isClose value set above.
        mAdapter?.notifyDataSetChanged()
    }

    /**
     * Built lazily by the quiet-hours click branch and kept for the fragment's lifetime.
     */
    private var closeQuickPopup: QuickPopup? = null
    private var openQuickPopup: QuickPopup? = null
    /**
     * Holds the quiet-hours state in the form the server uses. 1 selects the _slt icon and the
     * popup that sends "0"; 0 selects the other popup, which sends "1". It is written by fillUI
     * and by the disturbLiveData observer.
     */
    private var isClose: Int = 0
}
