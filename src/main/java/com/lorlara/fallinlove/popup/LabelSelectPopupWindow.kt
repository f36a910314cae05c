/*
 * Shows a bottom popup of tags in a four-column grid where the user toggles tags on and off, up to
 * maxSlt at a time. setData loads the list and resets the running count, and the item click
 * listener keeps sltNumber in step with each toggle. The confirm button hands the whole list, with
 * its selected flags, to onOpen before dismissing. The adapter and tvMax exist only after
 * onViewCreated, so setData changes nothing visible if called earlier.
 */
package com.lorlara.fallinlove.popup

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lorlara.common.extension.toast
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.entity.mine.TagsEntity
import razerdp.basepopup.BasePopupWindow

/**
 * 选择标签
 */
class LabelSelectPopupWindow constructor(
    context: Context, var maxSlt: Int,
    val onOpen: (List<TagsEntity>) -> Unit
) : BasePopupWindow(context) {

    private var mAdapter: BaseQuickAdapter<TagsEntity, BaseViewHolder>? = null

    var tvMax: TextView? = null
    /**
     * Count of tags turned on by clicks since the last setData; it is compared with maxSlt to
     * block further selections.
     */
    private var sltNumber = 0

    init {
        setPopupGravity(Gravity.BOTTOM)
        // Taps outside the popup do not close it, so it closes through the confirm button or an
        // explicit dismiss.
        setOutSideDismiss(false)
    }

    override fun onCreateContentView(): View = createPopupById(R.layout.popup_label)

    override fun onViewCreated(contentView: View) {
        mAdapter = object : BaseQuickAdapter<TagsEntity, BaseViewHolder>(R.layout.item_label) {
            override fun convert(helper: BaseViewHolder, item: TagsEntity) {
                val tvLabelName = helper.getView<TextView>(R.id.tvLabelName)
                // Mirrors the entity's flag on the view, so each notifyItemChanged redraws the
                // item in its current selected state.
                tvLabelName.isSelected = item.selected
                tvLabelName.text =item.name
            }
        }

        val rvLabel = contentView.findViewById<RecyclerView>(R.id.rvLabel)
        val divider = DividerItemDecoration(rvLabel.context, DividerItemDecoration.VERTICAL)//获取分割线
        val drawable = rvLabel.context.getDrawable(R.drawable.divider_vertical_15)

        drawable?.let {
            it.setBounds(it.intrinsicWidth, 0, it.intrinsicWidth, 0)
            divider.setDrawable(it)
        }
        rvLabel.addItemDecoration(divider)
        rvLabel.layoutManager = GridLayoutManager(rvLabel.context, 4)
        rvLabel.adapter = mAdapter

        contentView.findViewById<TextView>(R.id.tvConfirm).setOnClickListener {
            // Passes every item, not only the chosen ones, so the receiver must read each entity's
            // selected flag to find the picks.
            mAdapter?.data?.let { onOpen(it) }
            dismiss()
        }
        tvMax = contentView.findViewById(R.id.tvMax)
        // Example with maxSlt = 3: with three tags on, tapping an unselected tag only shows the
        // limit toast. Tapping a selected tag turns it off and drops sltNumber to 2, after which
        // one more tag can be picked.
        mAdapter?.setOnItemClickListener { adapter, view, position ->
            if (mAdapter!!.data[position].selected) {
                sltNumber--
                mAdapter!!.data[position].selected = !mAdapter!!.data[position].selected
                mAdapter!!.notifyItemChanged(position)
            } else if (sltNumber < maxSlt) {
                sltNumber++
                mAdapter!!.data[position].selected = !mAdapter!!.data[position].selected
                mAdapter!!.notifyItemChanged(position)
            } else {
               toast("最多选${maxSlt}个")
            }
        }

    }

    fun setData(labelList: List<TagsEntity>) {
        // The count restarts at zero because the new list replaces every earlier selection.
        sltNumber = 0
        tvMax?.text = "最多选${maxSlt}个"
        mAdapter?.setNewInstance(labelList.toMutableList())
    }
}
