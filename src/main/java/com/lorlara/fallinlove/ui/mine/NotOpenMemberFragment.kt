/*
 * Shows membership plans in a three-column grid and privileges in a four-column grid, both filled
 * by setNewData from a VipListEntity, and orders the selected plan through the activity-scoped
 * RechargeViewModel. The fields vipId and privilegeIds hold the current selection: setNewData
 * seeds them from the first plan, a plan tap replaces them, and both adapters read them on every
 * bind to highlight cells. Tapping a privilege opens a popup picked by its grid position, and that
 * popup's confirm orders a fixed plan index from the view model's live list. initUI must run
 * before setNewData, which writes through the adapters and requireView.
 */
package com.lorlara.fallinlove.ui.mine

import android.graphics.Paint
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lorlara.common.base.ViewModelFragment
import com.lorlara.common.extension.loadRoundImage
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.entity.mine.PrivilegeEntity
import com.lorlara.fallinlove.entity.mine.VipEntity
import com.lorlara.fallinlove.entity.mine.VipListEntity
import com.lorlara.fallinlove.popup.member.PopupAttention
import com.lorlara.fallinlove.popup.member.PopupGift
import com.lorlara.fallinlove.popup.member.PopupGreet
import com.lorlara.fallinlove.popup.member.PopupNameplate
import com.lorlara.fallinlove.popup.member.PopupRedName
import com.lorlara.fallinlove.vm.RechargeViewModel

class NotOpenMemberFragment : ViewModelFragment<RechargeViewModel>(R.layout.fragment_not_open_member) {

    /**
     * Null until initUI builds it, so the safe calls on it do nothing before then.
     */
    private var mAdapter: BaseQuickAdapter<VipEntity, BaseViewHolder>? = null

    var privilegedAdapter: BaseQuickAdapter<PrivilegeEntity, BaseViewHolder>? = null

    /**
     * activityViewModels gives the instance scoped to the host activity, so vipListLiveDate read
     * by the popups is that shared instance's data.
     */
    override val viewModel: Lazy<RechargeViewModel> = activityViewModels()

    /**
     * "0" means no plan is selected, and the recharge button does nothing while it holds that
     * value.
     */
    var vipId: String = "0"
    /**
     * Ids of the privileges the selected plan grants; the list is replaced as a whole, not edited.
     */
    var privilegeIds: MutableList<String> = mutableListOf()


    override fun initUI() {

        mAdapter = object : BaseQuickAdapter<VipEntity, BaseViewHolder>(R.layout.item_member_vip) {
            override fun convert(helper: BaseViewHolder, item: VipEntity) {
                val tvCostPrice = helper.getView<TextView>(R.id.tvCostPrice)
                val paint = tvCostPrice.paint
                // Assigning flags keeps only strike-through on tvCostPrice, which is filled with
                // sale_price below.
                paint.flags = Paint.STRIKE_THRU_TEXT_FLAG
                helper
                    .setText(R.id.tvPrice, "¥" + item.price)
                    .setText(R.id.tvVipName, item.name)
                    .setText(R.id.tvDay, item.day.toString() + "天有效期")
                tvCostPrice.text = "¥" + item.sale_price
                // Only the cell whose id equals vipId is selected, so at most the selected plan is
                // highlighted.
                helper.getView<View>(R.id.viewPrivileged).isSelected = vipId == item.id
            }
        }

        privilegedAdapter =
            object : BaseQuickAdapter<PrivilegeEntity, BaseViewHolder>(R.layout.item_privileged) {
                override fun convert(helper: BaseViewHolder, item: PrivilegeEntity) {
                    helper.setText(R.id.tvPrivileged, item.name)
                    val container = helper.getView<View>(R.id.llPrivileged)
                    val icon = helper.getView<ImageView>(R.id.ivPrivileged)
                    // Every bind clears the cell and marks it again when the selected plan holds
                    // its id, so a rebound or recycled cell shows only that plan's privileges;
                    // privilegeIds stays whole.
                    container.isSelected = false
                    for (x in privilegeIds) {
                        if (item.id == x) {
                            container.isSelected = true
                            break
                        }
                    }
                    // A have of 0 loads icon_failure and any other value loads icon, both after
                    // the same URL prefix.
                    if (item.have == 0)
                        icon.loadRoundImage("http://cdn.example" + item.icon_failure)
                    else
                        icon.loadRoundImage("http://cdn.example" + item.icon)
                }
            }.apply {
                // The raw position goes to popupShow, so which popup opens depends on the
                // privilege's place in the list, not its id.
                setOnItemClickListener { _, _, position -> popupShow(position) }
            }

        requireView().findViewById<RecyclerView>(R.id.rvVIP).apply {
            layoutManager = GridLayoutManager(requireContext(), 3)
            adapter = mAdapter
        }
        requireView().findViewById<RecyclerView>(R.id.rvPrivileged).apply {
            layoutManager = GridLayoutManager(requireContext(), 4)
            adapter = privilegedAdapter
        }
        // Tapping a plan replaces both selection fields, then rebinds both grids in full so the
        // old highlight and marks clear. For example, a plan with privilege_ids ["1","3"] marks
        // exactly the cells whose id is "1" or "3".
        mAdapter?.setOnItemClickListener { adapter, _, position ->
            val vip: VipEntity = adapter.data[position] as VipEntity
            vipId = "${vip.id}"
            // toMutableList makes a new list, so privilegeIds is not the same list object as the
            // entity's privilege_ids.
            privilegeIds = vip.privilege_ids.toMutableList()
            adapter.notifyDataSetChanged()
            privilegedAdapter?.notifyDataSetChanged()
        }
        requireView().findViewById<TextView>(R.id.tvRecharge).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                if (vipId != "0") {
                    // Orders the selected plan with type "2" and an empty rechargeId, the same
                    // arguments the privilege popups pass.
                    viewModel.value.orderCreate("2", vipId, "")
                }
            }
        })
    }

    override fun initData() {
        // Only starts the request; the grids stay empty until setNewData receives a VipListEntity.
        viewModel.value.vipGetList()
    }

    override fun initViewModel() {
        super.initViewModel()
    }

    /**
     * The selection is set before setNewInstance so the first bind already highlights the first
     * plan. With an empty vip list the previous vipId and privilegeIds stay, and may match no
     * shown plan.
     */
    fun setNewData(vipList: VipListEntity) {
        if (vipList.vip.size > 0) {
            val vipEntity = vipList.vip[0]
            vipId = "${vipEntity.id}"
            privilegeIds = vipEntity.privilege_ids.toMutableList()
        }
        // A null note leaves the text that tvNote already shows.
        if (vipList.note != null) {
            val tvNote = requireView().findViewById<TextView>(R.id.tvNote)
            tvNote.text = vipList.note
        }
        mAdapter?.setNewInstance(vipList.vip)
        privilegedAdapter?.setNewInstance(vipList.privilege)
    }


    /**
     * Built lazily on first show, which needs an attached context. Confirm orders the plan at
     * index 0 if any exists, then dismisses whether or not an order was made.
     */
    private val popupGreet: PopupGreet by lazy {
        PopupGreet(context = requireContext(), confirm = {
            viewModel.value.vipListLiveDate.value?.let {
                if (it.vip != null && it.vip.isNotEmpty()) {
                    viewModel.value.orderCreate(
                        type = "2",
                        vipId = it.vip[0].id,
                        rechargeId = ""
                    )
                }
            }
            popupGreet.dismiss()
        })
    }
    private val popupRedName: PopupRedName by lazy {
        PopupRedName(context = requireContext(), confirm = {
            viewModel.value.vipListLiveDate.value?.let {
                // size > 2 guards index 2; with one or two plans, confirm only dismisses.
                if (it.vip != null && it.vip.size > 2) {
                    viewModel.value.orderCreate(
                        type = "2",
                        vipId = it.vip[2].id,
                        rechargeId = ""
                    )
                }
            }
            popupRedName.dismiss()
        })
    }

    private val popupAttention: PopupAttention by lazy {
        PopupAttention(context = requireContext(), confirm = {
            viewModel.value.vipListLiveDate.value?.let {
                if (it.vip != null && it.vip.isNotEmpty()) {
                    viewModel.value.orderCreate(
                        type = "2",
                        vipId = it.vip[0].id,
                        rechargeId = ""
                    )
                }
            }
            popupAttention.dismiss()
        })
    }

    /**
     * Same as popupRedName: confirm orders the plan at index 2 when at least three exist.
     */
    private val popupGift: PopupGift by lazy {
        PopupGift(context = requireContext(), confirm = {
            viewModel.value.vipListLiveDate.value?.let {
                if (it.vip != null && it.vip.size > 2) {
                    viewModel.value.orderCreate(
                        type = "2",
                        vipId = it.vip[2].id,
                        rechargeId = ""
                    )
                }
            }
            popupGift.dismiss()
        })
    }

    /**
     * Internal rather than private, so other code in the module can reach this popup; confirm
     * orders the first plan.
     */
    internal val popupNameplate: PopupNameplate by lazy {
        PopupNameplate(
            context = requireContext(),
            confirm = {
                viewModel.value.vipListLiveDate.value?.let {
                    if (it.vip != null && it.vip.isNotEmpty()) {
                        viewModel.value.orderCreate(
                            type = "2",
                            vipId = it.vip[0].id,
                            rechargeId = ""
                        )
                    }
                }
                popupNameplate.dismiss()
            }
        )
    }

    /**
     * Positions 0 to 4 each open one popup, 5 only shows a message, and any other position does
     * nothing.
     */
    private fun popupShow(position: Int) {

        when (position) {
            0 -> {
                //铭牌
                popupNameplate.showPopupWindow()
            }
            1 -> {
                //热情招呼
                popupGreet.showPopupWindow()
            }
            2 -> {
                //红名特权
                popupRedName.showPopupWindow()
            }
            3 -> {
                //特别关注
                popupAttention.showPopupWindow()
            }
            4 -> {
                //礼物
                popupGift.showPopupWindow()
            }
            5 -> {
                // This position opens no popup and creates no order.
                showMessage(message = "您还不是年卡会员哦,请先购买")
            }
        }
    }
}
