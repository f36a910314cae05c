/*
 * Runs the member center screen: the user's membership card, a grid of plans to buy and a grid of
 * privileges. Tapping a plan stores its id in vipId and its privilege ids in privilegeIds. Both
 * adapters read these fields on every bind to mark the chosen plan and its privileges, and the buy
 * button orders that plan. Data comes in by a fixed path: initData asks the ViewModel for user
 * info and the plan list, and observers set up in initViewModel fill the views. An order result
 * opens PaymentActivity. A tap on a privilege opens the popup picked by its position, and most
 * popups can order a plan from the last loaded list.
 */
package com.lorlara.fallinlove.ui.mine

import android.graphics.Color
import android.graphics.Paint
import android.text.SpannedString
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.viewModels
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.text.buildSpannedString
import androidx.core.text.inSpans
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lorlara.common.base.ViewModelActivity
import com.lorlara.common.extension.loadCircleImage
import com.lorlara.common.extension.loadRoundImage
import com.lorlara.common.extension.setBgVip
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.entity.mine.PrivilegeEntity
import com.lorlara.fallinlove.entity.mine.VipEntity
import com.lorlara.fallinlove.entity.mine.VipListEntity
import com.lorlara.fallinlove.popup.member.PopupAttention
import com.lorlara.fallinlove.popup.member.PopupGift
import com.lorlara.fallinlove.popup.member.PopupGreet
import com.lorlara.fallinlove.popup.member.PopupNameplate
import com.lorlara.fallinlove.popup.member.PopupRedName
import com.lorlara.fallinlove.ui.web.WebActivity
import com.lorlara.fallinlove.vm.RechargeViewModel

/**
 * @Description 会员中心
 */
class MemberCenterActivity : ViewModelActivity<RechargeViewModel>(R.layout.activity_member_center) {
    /**
     * Lazily gets the ViewModel scoped to this activity, so every observer and click handler here
     * talks to the same instance.
     */
    override val viewModel: Lazy<RechargeViewModel> = viewModels()
    private var mAdapter: BaseQuickAdapter<VipEntity, BaseViewHolder>? = null
    private var privilegedAdapter: BaseQuickAdapter<PrivilegeEntity, BaseViewHolder>? = null

    /**
     * The string "0" means no plan is chosen, and the buy button does nothing while it holds. Ids
     * are kept as text, so they are compared as strings against item.id.
     */
    internal var vipId: String = "0"
    /**
     * Replaced as a whole on each plan change, never edited in place. The privilege adapter reads
     * it on every bind.
     */
    internal var privilegeIds: MutableList<String> = arrayListOf()

    override fun initUI() {
        mAdapter = object :
            BaseQuickAdapter<VipEntity, BaseViewHolder>(R.layout.item_member_vip) {
            override fun convert(helper: BaseViewHolder, item: VipEntity) {
                val tvCostPrice = helper.getView<TextView>(R.id.tvCostPrice)
                //设置中划线
                tvCostPrice.paint.flags = Paint.STRIKE_THRU_TEXT_FLAG

                // The prefix is the yen/yuan sign, so a price of 30 shows as "¥30".
                helper.setText(R.id.tvPrice, "\u00A5${item.price}")
                    .setText(R.id.tvVipName, item.name)
                    .setText(R.id.tvDay, "${item.day}天有效期")
                tvCostPrice.text = "\u00A5${item.sale_price}"
                // Only the row whose id equals vipId is drawn as selected. A plan tap redraws the
                // grid so the old row loses the mark.
                helper.getView<View>(R.id.viewPrivileged).isSelected = vipId == item.id


            }
        }
        privilegedAdapter =
            object : BaseQuickAdapter<PrivilegeEntity, BaseViewHolder>(R.layout.item_privileged) {
                override fun convert(helper: BaseViewHolder, item: PrivilegeEntity) {
                    helper.setText(R.id.tvPrivileged, item.name)
                    val llPrivileged = helper.getView<View>(R.id.llPrivileged)
                    val ivPrivileged = helper.getView<ImageView>(R.id.ivPrivileged)

                    // Every bind clears the row and marks it again when the chosen plan holds its
                    // id, so a rebound or recycled row shows only that plan's privileges. The list
                    // is left whole, and break ends the loop at the first match.
                    llPrivileged.isSelected = false
                    for (id in privilegeIds) {
                        if (item.id == id) {
                            llPrivileged.isSelected = true
                            break
                        }
                    }


                    // A nonzero have loads the normal icon, zero loads icon_failure. The string
                    // template turns a null icon into the text "null".
                    if (item.have != 0) {
                        ivPrivileged.loadRoundImage("${item.icon}")
                    } else {
                        ivPrivileged.loadRoundImage("${item.icon_failure}")
                    }
                }
            }
        // The row position, not the privilege id, picks the popup in popupShow, so the order of
        // the server's privilege list decides which popup opens. A missing item or have counts as
        // 0.
        privilegedAdapter?.setOnItemClickListener { _, _, position ->
            popupShow(position = position, privilegedAdapter?.data?.get(position)?.have ?: 0)
        }
        findViewById<RecyclerView>(R.id.rvVIP).let {
            // Plans are laid out three per row.
            it.layoutManager = GridLayoutManager(this, 3)
            it.adapter = mAdapter
        }
        findViewById<RecyclerView>(R.id.rvPrivileged).let {
            // Privileges are laid out four per row.
            it.layoutManager = GridLayoutManager(this, 4)
            it.adapter = privilegedAdapter
        }
        mAdapter?.setOnItemClickListener { _, _, position ->
            mAdapter?.data?.get(position)?.run {
                // Stored as text so the string comparison in the plan adapter's bind matches.
                vipId = "$id"
                // The tapped plan's privilege ids replace the chosen set. The privilege grid then
                // marks those rows as it rebinds.
                privilegeIds = this.privilege_ids.toMutableList()
                // Both grids must redraw: the plan grid moves the selection mark and the privilege
                // grid marks the new plan's privileges.
                mAdapter?.notifyDataSetChanged()
                privilegedAdapter?.notifyDataSetChanged()
            }
        }
        //开通会员
        findViewById<TextView>(R.id.tvRecharge).setOnClickListener {
            // Orders with type "2" and an empty third argument, and only once a plan is chosen.
            if (vipId != "0") viewModel.value.orderCreate("2", vipId, "")
        }
        //立即续费
        findViewById<TextView>(R.id.tvImmediatelyRenewal).setOnClickListener {
            // Renews the user's current plan from the last user-info result. Nothing happens if
            // that result or its user has not arrived yet.
            viewModel.value.vipUserLiveDate.value?.user?.run {
                viewModel.value.orderCreate("2", this.vip_id, "")
            }
        }
    }

    override fun initData() {
        // Both requests answer through LiveData, so the views fill in whichever order the answers
        // arrive.
        viewModel.value.userVipInfo()
        viewModel.value.vipGetList()
    }

    override fun initViewModel() {
        super.initViewModel()
        viewModel.value.vipListLiveDate.observe(this) {
            updateUI(it)
        }
        viewModel.value.orderCreateLiveData.observe(this) {
            // return@observe skips opening payment when money or order_number is null, so a
            // partial response opens nothing.
            PaymentActivity.open(
                this,
                it.money ?: return@observe,
                "购买VIP",
                it.order_number ?: return@observe
            )
        }
        // Unlike updateUI, this handler also switches between the card view and the purchase view.
        viewModel.value.vipUserLiveDate.observe(this) {
            //用户信息
            it.user?.run {
                findViewById<ImageView>(R.id.ivAvatar).loadCircleImage("${this.avatar}")
                findViewById<TextView>(R.id.tvName).text = this.nickname
                findViewById<TextView>(R.id.tvDutToTime).text = "${this.vip_end_time}到期"
                setBgVip(findViewById<ImageView>(R.id.ivVip), this.vip_id)
                findViewById<TextView>(R.id.tvDistanceDutTime).text =
                    SpannedString(buildSpannedString {
                        append(getString(R.string.distance_dut_time))
                        inSpans(RelativeSizeSpan(1.5F)) {
                            inSpans(
                                ForegroundColorSpan(
                                    Color.parseColor("#ffffff")
                                )
                            ) {
                                append(" ${this@run.vip_end_day} ")
                            }
                        }
                        append("天")

                    })
                // The ids "1", "2" and "3" pick the art named month, half year and year. Any other
                // value leaves the backgrounds as they were.
                when (this.vip_id) {
                    "1" -> {
                        findViewById<ConstraintLayout>(R.id.clVipBg).setBackgroundResource(R.mipmap.member_bg_vip_month)
                        findViewById<ImageView>(R.id.ivVip).setImageResource(R.mipmap.vip_level_month)
                        findViewById<View>(R.id.viewBg)
                            .setBackgroundResource(R.color.BA29)
                    }
                    "2" -> {
                        findViewById<ConstraintLayout>(R.id.clVipBg).setBackgroundResource(R.mipmap.member_bg_hald_vip_yeal)
                        findViewById<ImageView>(R.id.ivVip).setImageResource(R.mipmap.vip_level_half_year)
                        findViewById<View>(R.id.viewBg)
                            .setBackgroundResource(R.color.BL75)
                    }
                    "3" -> {
                        findViewById<ConstraintLayout>(R.id.clVipBg).setBackgroundResource(R.mipmap.member_bg_vip_yeal)
                        findViewById<ImageView>(R.id.ivVip).setImageResource(R.mipmap.vip_level_year)
                        findViewById<View>(R.id.viewBg)
                            .setBackgroundResource(R.color.YAD)
                    }
                }
                // "0" hides the card and shows the plan grid and buy button. Any other id shows
                // the card and hides both.
                if (this.vip_id == "0") {
                    findViewById<ConstraintLayout>(R.id.clVipBg).visibility = View.GONE
                    findViewById<RecyclerView>(R.id.rvVIP).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tvRecharge).visibility = View.VISIBLE
                } else {
                    findViewById<ConstraintLayout>(R.id.clVipBg).visibility = View.VISIBLE
                    findViewById<RecyclerView>(R.id.rvVIP).visibility = View.GONE
                    findViewById<TextView>(R.id.tvRecharge).visibility = View.GONE
                }
            }
        }
        // After a gift is claimed, user info is fetched again, so the card and status refresh
        // through the observer above.
        viewModel.value.receiveGiftLiveDate.observe(this) {
            viewModel.value.userVipInfo()
        }

    }

    /**
     * Preselects the first plan and its privileges before the new lists are bound. With an empty
     * list, the earlier selection stays.
     */
    fun updateUI(vipList: VipListEntity) {
        if (vipList.vip.size > 0) {
            vipId = "${vipList.vip[0].id}"
            privilegeIds = vipList.vip[0].privilege_ids.toMutableList()
        }

        // The note is only overwritten when the response has one.
        findViewById<TextView>(R.id.tvNote).let {
            vipList.note?.run {
                it.text = this
            }
        }
        // The selection fields were set just above, so the first bind already shows plan 0 and its
        // privileges as chosen.
        mAdapter?.setNewInstance(vipList.vip)
        privilegedAdapter?.setNewInstance(vipList.privilege)
        //用户信息
        vipList.user?.run {
            findViewById<ImageView>(R.id.ivAvatar).loadCircleImage("${this.avatar}")
            findViewById<TextView>(R.id.tvName).text = this.nickname
            findViewById<TextView>(R.id.tvDutToTime).text = "${this.vip_end_time}到期"
            setBgVip(findViewById<ImageView>(R.id.ivVip), this.vip_id)
            findViewById<TextView>(R.id.tvDistanceDutTime).text =
                SpannedString(buildSpannedString {
                    append(getString(R.string.distance_dut_time))
                    inSpans(RelativeSizeSpan(1.5F)) {
                        inSpans(
                            ForegroundColorSpan(
                                Color.parseColor("#ffffff")
                            )
                        ) {
                            append(" ${this@run.vip_end_day} ")
                        }
                    }
                    append("天")

                })
            when (this.vip_id) {
                "1" -> {
                    findViewById<ConstraintLayout>(R.id.clVipBg).setBackgroundResource(R.mipmap.member_bg_vip_month)
                    findViewById<ImageView>(R.id.ivVip).setImageResource(R.mipmap.vip_level_month)
                    findViewById<View>(R.id.viewBg)
                        .setBackgroundResource(R.color.BA29)
                }
                "2" -> {
                    findViewById<ConstraintLayout>(R.id.clVipBg).setBackgroundResource(R.mipmap.member_bg_hald_vip_yeal)
                    findViewById<ImageView>(R.id.ivVip).setImageResource(R.mipmap.vip_level_half_year)
                    findViewById<View>(R.id.viewBg)
                        .setBackgroundResource(R.color.BL75)
                }
                "3" -> {
                    findViewById<ConstraintLayout>(R.id.clVipBg).setBackgroundResource(R.mipmap.member_bg_vip_yeal)
                    findViewById<ImageView>(R.id.ivVip).setImageResource(R.mipmap.vip_level_year)
                    findViewById<View>(R.id.viewBg)
                        .setBackgroundResource(R.color.YAD)
                }
            }
        }
    }

    /**
     * Created on first use. Its confirm action orders the first plan of the last loaded list, if
     * there is one, then closes the popup.
     */
    private val popupNameplate: PopupNameplate by lazy {
        PopupNameplate(this) {
            viewModel.value.vipListLiveDate.value?.vip?.run {
                if (this.size > 0) {
                    viewModel.value.orderCreate("2", this[0].id, "")
                }
            }
            popupNameplate.dismiss()
        }
    }

    /**
     * Same action as the nameplate popup: it orders the first plan, if any, then closes.
     */
    private val popupGreet: PopupGreet by lazy {
        PopupGreet(this) {
            viewModel.value.vipListLiveDate.value?.vip?.let {
                if (it.size > 0) {
                    viewModel.value.orderCreate("2", it[0].id, "")
                }
            }
            popupGreet.dismiss()
        }
    }
    /**
     * Orders the third plan (index 2), so it needs at least three plans, and otherwise only
     * closes.
     */
    private val popupRedName: PopupRedName by lazy {
        PopupRedName(this) {
            viewModel.value.vipListLiveDate.value?.vip?.let {
                if (it.size > 2) {
                    viewModel.value.orderCreate("2", it[2].id, "")
                }
            }
            popupRedName.dismiss()
        }
    }
    /**
     * Orders the first plan, if any, then closes.
     */
    private val popupAttention: PopupAttention by lazy {
        PopupAttention(this) {
            viewModel.value.vipListLiveDate.value?.vip?.let {
                if (it.size > 0) {
                    viewModel.value.orderCreate("2", it[0].id, "")
                }
            }
            popupAttention.dismiss()
        }
    }
    private val popupGift: PopupGift by lazy {
        PopupGift(this) {
            // The callback value 0 orders the third plan, and 2 claims the gift through
            // receiveGift. Any other value only closes the popup.
            when (it) {
                0 -> {
                    viewModel.value.vipListLiveDate.value?.vip?.let {
                        if (it.size > 2) {
                            viewModel.value.orderCreate("2", it[2].id, "")
                        }
                    }
                }

                2 -> {
                    viewModel.value.receiveGift()
                }
            }
            popupGift.dismiss()
        }
    }

    /**
     * Positions 0 to 4 each open their own popup after passing it have. Position 5 uses have
     * instead: 0 and 1 show a message, and 2 opens a web page. Other positions and have values do
     * nothing.
     */
    internal fun popupShow(position: Int, have: Int) {
        when (position) {
            0 -> {
                popupNameplate.setVipStatus(have)
                popupNameplate.showPopupWindow()
            }
            1 -> {
                popupGreet.setVipStatus(have)
                popupGreet.showPopupWindow()
            }
            2 -> {
                popupRedName.setVipStatus(have)
                popupRedName.showPopupWindow()
            }
            3 -> {
                popupAttention.setVipStatus(have)
                popupAttention.showPopupWindow()
            }
            4 -> {
                // Besides have, the gift popup gets the text of the gift it offers.
                popupGift.setVipStatus(have, "玫瑰花x1")
                popupGift.showPopupWindow()
            }
            5 -> {
                when (have) {
                    0 -> {
                        showMessage("您还不是年卡会员哦")
                    }
                    1 -> {
                        showMessage("您已经领取过了")
                    }
                    2 -> {
                        // Opens WebActivity with the fixed number 888 and the page title.
                        WebActivity.start(this, 888, "个性靓号")
                    }
                }
            }
        }
    }
}
