/*
 * Lets the user pick one report reason from a list and optionally type extra text, then passes
 * both to onReport. setData loads the reasons into the adapter. Tapping a row's tvReason stores
 * its id and name in sltId and sltName and redraws the list, so convert highlights only the
 * matching row. The report button requires typed text only when the chosen name is "其他". Otherwise
 * it sends an empty string, and the popup closes after sending.
 */
package com.lorlara.fallinlove.popup

import android.content.Context
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lorlara.common.extension.toast
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.entity.mine.TagsEntity
import razerdp.basepopup.BasePopupWindow

class ReportPopupWindow(context: Context, val onReport: (others: String, reason: String) -> Unit) :
    BasePopupWindow(context) {

    private var mAdapter: BaseQuickAdapter<TagsEntity, BaseViewHolder>? = null
    /**
     * 0 means nothing chosen, so pressing report without a selection sends "0" with empty text.
     */
    var sltId: Int = 0
    var sltName: String = ""

    override fun onCreateContentView(): View {
        return createPopupById(R.layout.popup_report)
    }

    override fun onViewCreated(contentView: View) {
        val rvReport = contentView.findViewById<RecyclerView>(R.id.rvReport)
        val tvNumber = contentView.findViewById<TextView>(R.id.tvNumber)
        val etReason = contentView.findViewById<EditText>(R.id.etReason)
        etReason.addTextChangedListener(object :TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
               // Only shows the current length, for example 37 characters give "37/200". It does
               // not cut the text.
               tvNumber.text = "${s.toString().length}/200"
            }

        })

        mAdapter =
            object : BaseQuickAdapter<TagsEntity, BaseViewHolder>(R.layout.item_report, null) {
                init {
                    // Registering tvReason is what makes setOnItemChildClickListener fire for taps
                    // on it.
                    addChildClickViewIds(R.id.tvReason)
                }

                override fun convert(holder: BaseViewHolder, item: TagsEntity) {
                    val textView = holder.getView<TextView>(R.id.tvReason)
                    // Rows are matched by id, so at most the rows whose id equals sltId look
                    // selected.
                    textView.isSelected = item.id == sltId
                    textView.text = item.name
                }

            }
        rvReport.layoutManager = LinearLayoutManager(rvReport.context)
        rvReport.adapter = mAdapter

        mAdapter?.setOnItemChildClickListener { _, view, position ->
            if (view.id == R.id.tvReason) {
                sltName = mAdapter!!.data[position].name.toString()
                sltId = mAdapter!!.data[position].id!!
                // Rebinding every row clears the old highlight and draws the new one.
                mAdapter?.notifyDataSetChanged()
            }
        }
        contentView.findViewById<ImageView>(R.id.ivClose).setOnClickListener {
            dismiss()
        }
        contentView.findViewById<TextView>(R.id.tvCancel).setOnClickListener {
            dismiss()
        }
        contentView.findViewById<TextView>(R.id.tvReport).setOnClickListener {
            //其他
            if (sltName == "其他"){
                if (TextUtils.isEmpty(etReason.text)) {
                    toast("请输入其他原因")
                    return@setOnClickListener
                } else {
                    // The argument order is (typed text, reason id as a string), matching the
                    // lambda's others and reason.
                    onReport.invoke(etReason.text.toString(), sltId.toString())
                }
            } else {
                onReport.invoke("", sltId.toString())
            }
            dismiss()
        }
    }

    fun setData(report: MutableList<TagsEntity>) {
        // Replaces the list but keeps sltId and sltName, so a previous choice stays active.
        mAdapter?.setNewInstance(report)
    }

}
