/*
 * A bottom popup that lists tags in a four-column grid, lets the user pick one and passes its id
 * and name to onOpen. setData clears the choice, writes the maxSlt limit into tvMax and loads the
 * list. Each tap stores the item's id and name and redraws, so only the matching tag is selected.
 * The open button always calls onOpen and dismisses, so with nothing picked it sends 0 and "". The
 * single sltID holds one choice at a time.
 */
package com.lorlara.fallinlove.popup

import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.entity.mine.TagsEntity
import razerdp.basepopup.BasePopupWindow

class SkillSelectPopupWindow(context: Context, var maxSlt:Int,val onOpen: (id: Int, name: String) -> Unit) :
    BasePopupWindow(context) {

    var sltID: Int = 0
    var sltName:String = ""

    init {
        setPopupGravity(Gravity.BOTTOM)
        // Outside taps do not close the popup. In this class, only the open button calls dismiss.
        setOutSideDismiss(false)
    }

    private var mAdapter: BaseQuickAdapter<TagsEntity, BaseViewHolder>? = null
    var tvMax:TextView? = null
    override fun onCreateContentView(): View {
        return createPopupById(R.layout.popup_label)
    }

    @SuppressLint("UseCompatLoadingForDrawables", "NotifyDataSetChanged")
    override fun onViewCreated(contentView: View) {
        mAdapter = object : BaseQuickAdapter<TagsEntity, BaseViewHolder>(R.layout.item_label, null) {
            override fun convert(holder: BaseViewHolder, item: TagsEntity) {
                val tvLabelName = holder.getView<TextView>(R.id.tvLabelName)
                tvLabelName.isSelected = item.id == sltID
                tvLabelName.text = item.name
            }
        }
        val rvLabel = contentView.findViewById<RecyclerView>(R.id.rvLabel)
        rvLabel.run {
            // A VERTICAL divider adds the drawable's height below each item, which gives the grid
            // its row gaps.
            val decoration = DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
            context.getDrawable(R.drawable.divider_vertical_15)?.let {
                it.setBounds(it.intrinsicWidth, 0, it.intrinsicWidth, 0)
                decoration.setDrawable(it)
            }
            addItemDecoration(decoration)
            layoutManager = GridLayoutManager(context, 4)
            adapter = mAdapter
        }

        contentView.findViewById<TextView>(R.id.tvOpen).setOnClickListener {
            onOpen.invoke(sltID, sltName)
            dismiss()
        }
        tvMax = contentView.findViewById(R.id.tvMax)
        mAdapter?.setOnItemClickListener { _, _, position ->
            mAdapter!!.data[position].id?.let {
                sltID = it.toInt()
                sltName = mAdapter!!.data[position].name.toString()

                // Rebinding every cell moves the selected state to the new id.
                mAdapter?.notifyDataSetChanged()
            }
        }
    }

    fun setData(labelList: List<TagsEntity>) {
        // Resetting sltID and sltName clears the choice and its highlight for the new list. tvMax
        // and mAdapter exist only after onViewCreated, so earlier calls have no effect.
        sltID = 0
        sltName = ""
        tvMax?.text = "最多选${maxSlt}个"
        mAdapter?.setNewInstance(labelList.toMutableList())
    }

}
