/*
 * Shows a member page: a four-column grid of privilege tiles, the user's avatar, name, expiry and
 * remaining days, and a renewal button. Its data comes from an activity-scoped RechargeViewModel,
 * so the view model and its LiveData are shared with other fragments of the same activity. initUI
 * builds the adapter, which setNewData later fills, so setNewData only updates the grid once
 * initUI has run. A tile click goes through popupShow to one of five lazily built popups, and
 * their confirm callbacks call orderCreate or receiveGift on the shared view model.
 */
package com.lorlara.fallinlove.ui.mine

import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lorlara.common.base.ViewModelFragment
import com.lorlara.common.extension.loadCircleImage
import com.lorlara.common.extension.loadRoundImage
import com.lorlara.common.extension.setBgVip
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.entity.mine.PrivilegeEntity
import com.lorlara.fallinlove.entity.mine.VipListEntity
import com.lorlara.fallinlove.popup.member.PopupAttention
import com.lorlara.fallinlove.popup.member.PopupGift
import com.lorlara.fallinlove.popup.member.PopupGreet
import com.lorlara.fallinlove.popup.member.PopupNameplate
import com.lorlara.fallinlove.popup.member.PopupRedName
import com.lorlara.fallinlove.ui.web.WebActivity
import com.lorlara.fallinlove.vm.RechargeViewModel

class MemberFragment : ViewModelFragment<RechargeViewModel>(R.layout.fragment_member) {
    /**
     * activityViewModels scopes the instance to the host activity, so vipListLiveDate and
     * vipUserLiveDate hold whatever the activity's other screens last loaded.
     */
    override val viewModel: Lazy<RechargeViewModel> = activityViewModels()

    /**
     * Built on first use through requireContext, so it must first be touched while the fragment is
     * attached. The callback can name popupNameplate itself because it only runs after the lazy
     * value exists.
     */
    private val popupNameplate: PopupNameplate by lazy {
        PopupNameplate(requireContext()) {
            // If the list or its vip array is null or empty, no order is made, but the popup is
            // still dismissed below.
            viewModel.value.vipListLiveDate.value?.vip?.let { vip ->
                if (vip.size > 0) {
                    viewModel.value.orderCreate("2", vip[0].id, "")
                }
            }

            popupNameplate.dismiss()
        }
    }

    private val popupGreet: PopupGreet by lazy {
        PopupGreet(requireContext()) {
            viewModel.value.vipListLiveDate.value?.vip?.let { vip ->
                if (vip.size > 0) {
                    viewModel.value.orderCreate("2", vip[0].id, "")
                }
            }

            popupGreet.dismiss()
        }
    }

    private val popupRedName: PopupRedName by lazy {
        PopupRedName(requireContext()) {
            // This popup orders the third vip entry, so it needs at least three entries, where the
            // popups above only need one.
            viewModel.value.vipListLiveDate.value?.vip?.let { vip ->
                if (vip.size > 2) {
                    viewModel.value.orderCreate("2", vip[2].id, "")
                }
            }

            popupRedName.dismiss()
        }
    }

    private val popupAttention: PopupAttention by lazy {
        PopupAttention(requireContext()) {
            viewModel.value.vipListLiveDate.value?.vip?.let { vip ->
                if (vip.size > 0) {
                    viewModel.value.orderCreate("2", vip[0].id, "")
                }
            }

            popupAttention.dismiss()
        }
    }

    private val popupGift: PopupGift by lazy {
        PopupGift(requireContext()) { type: Int ->
            when (type) {
                0 -> {
                    viewModel.value.vipListLiveDate.value?.vip?.let { vip ->
                        if (vip.size > 2) {
                            viewModel.value.orderCreate("2", vip[2].id, "")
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
     * Stays null until initUI runs. setNewData uses a safe call, so data that arrives earlier is
     * dropped for the grid.
     */
    private var privilegedAdapter: BaseQuickAdapter<PrivilegeEntity, BaseViewHolder>? = null

    override fun initUI() {
        privilegedAdapter = object : BaseQuickAdapter<PrivilegeEntity, BaseViewHolder>(R.layout.item_privileged) {
            override fun convert(helper: BaseViewHolder, item: PrivilegeEntity) {
                helper.setText(R.id.tvPrivilegedName, item.name)

                val llPrivileged = helper.getView<View>(R.id.llPrivileged)
                val ivPrivileged = helper.getView<ImageView>(R.id.ivPrivileged)
                // A tile is selected only when have is positive. With have 1 it is selected and
                // shows icon, and with have 0 it is unselected and shows icon_failure.
                llPrivileged.setSelected(item.have > 0)

                if (item.have != 0) {
                    ivPrivileged.loadRoundImage("http://cdn.example" + item.icon)
                } else {
                    ivPrivileged.loadRoundImage("http://cdn.example" + item.icon_failure)
                }
            }
        }.apply {
            // The tile's position, not its content, picks the popup, so the order of privilege
            // entries from the server must match the cases in popupShow.
            setOnItemClickListener { _, _, position ->
                popupShow(position, data[position].have)
            }
        }

        requireView().findViewById<RecyclerView>(R.id.rvPrivileged).apply {
            layoutManager = GridLayoutManager(requireContext(), 4)
            adapter = privilegedAdapter
        }

        requireView().findViewById<TextView>(R.id.tvImmediatelyRenewal).setOnClickListener {
            // Renews at the user's current vip_id. Nothing happens if the user info has not loaded
            // yet.
            viewModel.value.vipUserLiveDate.value?.user?.let { user ->
                viewModel.value.orderCreate("2", user.vip_id, "")
            }
        }
    }

    override fun initData() {
        // Both requests run at once. Their results come back through the view model, not as return
        // values here.
        viewModel.value.userVipInfo()
        viewModel.value.vipGetList()
    }

    override fun initViewModel() {
        super.initViewModel()
    }

    fun setNewData(vipList: VipListEntity) {
        // Replaces the whole adapter list with the privilege list.
        privilegedAdapter?.setNewInstance(vipList.privilege)

        // Without a user object, only the grid is updated and the header keeps its layout
        // defaults.
        vipList.user?.run {
            requireView().findViewById<ImageView>(R.id.ivAvatar).loadCircleImage("${avatar}")
            requireView().findViewById<TextView>(R.id.tvName).text = nickname
            requireView().findViewById<TextView>(R.id.tvDutToTime).text = "${vip_end_time}到期"

            val ivVip = requireView().findViewById<ImageView>(R.id.ivVip)
            ivVip.setBgVip(vip_id)

            requireView().findViewById<TextView>(R.id.tvDistanceDutTime).apply {
                val builder = SpannableStringBuilder()

                builder.append(getString(R.string.distance_dut_time))
                val sizeSpan = RelativeSizeSpan(1.5f)
                // sizeStart and colorStart are both the length after the prefix, so both spans
                // cover the same range: the day count and its padding spaces.
                val sizeStart = builder.length
                val colorSpan = ForegroundColorSpan(Color.parseColor("#ffffff"))
                val colorStart = builder.length
                builder.append(" ${vip_end_day} ")
                // Both spans end before the unit text appended next, and SPAN_INCLUSIVE_EXCLUSIVE
                // keeps that appended text outside them. For example, with a 5-character prefix
                // and vip_end_day 30, the range 5 to 9 (" 30 ") is drawn white at 1.5 times size,
                // and the unit is drawn plain.
                builder.setSpan(colorSpan, colorStart, builder.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                builder.setSpan(sizeSpan, sizeStart, builder.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                builder.append("天")
                // Sets an immutable copy of the builder.
                text = SpannedString(builder)
            }

            // Only vip_id values "1", "2" and "3" restyle the header. Any other value keeps the
            // layout's backgrounds and shows only what setBgVip set.
            when (vip_id) {
                "1" -> {
                    requireView().findViewById<ConstraintLayout>(R.id.clVipBg).setBackgroundResource(R.mipmap.member_bg_vip_month)
                    requireView().findViewById<ImageView>(R.id.ivVip).setImageResource(R.mipmap.vip_level_month)
                    requireView().findViewById<View>(R.id.viewBg).setBackgroundResource(R.color.BA29)
                }

                "2" -> {
                    requireView().findViewById<ConstraintLayout>(R.id.clVipBg).setBackgroundResource(R.mipmap.member_bg_hald_vip_yeal)
                    requireView().findViewById<ImageView>(R.id.ivVip).setImageResource(R.mipmap.vip_level_half_year)
                    requireView().findViewById<View>(R.id.viewBg).setBackgroundResource(R.color.BL75)
                }

                "3" -> {
                    requireView().findViewById<ConstraintLayout>(R.id.clVipBg).setBackgroundResource(R.mipmap.member_bg_vip_yeal)
                    requireView().findViewById<ImageView>(R.id.ivVip).setImageResource(R.mipmap.vip_level_year)
                    requireView().findViewById<View>(R.id.viewBg).setBackgroundResource(R.color.YAD)
                }
            }
        }
    }

    /**
     * have is passed from the tapped item so each popup can show its state. Positions above 5 do
     * nothing.
     */
    private fun popupShow(position: Int, have: Int) {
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
                // Unlike the others, the gift popup also gets a fixed label string.
                popupGift.setVipStatus(have, "玫瑰花x1")
                popupGift.showPopupWindow()
            }

            5 -> {
                // Tile 5 opens no popup. Values 0 and 1 only show a message, 2 opens a web page,
                // and any other value does nothing.
                when (have) {
                    0 -> {
                        showMessage("您还不是年卡会员哦")
                    }

                    1 -> {
                        showMessage("您已经领取过了")
                    }

                    2 -> {
                        WebActivity.start(requireContext(), 888, "个性靓号")
                    }
                }
            }
        }
    }
}
