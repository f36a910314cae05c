/*
 * Shows a popup listing report reasons as tags, where one tag can be selected and an optional text
 * box adds detail. Tapping a row stores its id and name in shared fields, and the adapter then
 * redraws every row from those fields. Submit reads the fields and passes them to onReport, then
 * closes the popup. setData does nothing until onViewCreated has created mAdapter.
 */
package com.netease.nim.avchatkit.common.popup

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
import com.netease.nim.avchatkit.R
import com.lorlara.fallinlove.entity.mine.TagsEntity

import razerdp.basepopup.BasePopupWindow

/**
 * onReport is called with the typed reason text first and the selected tag id, as a string,
 * second.
 */
class ReportPopupWindow(context: Context, val onReport: (String, String) -> Unit) :
    BasePopupWindow(context) {

    private var mAdapter: BaseQuickAdapter<TagsEntity, BaseViewHolder>? = null
    /**
     * Zero stands for no selection, so submitting without tapping a row passes "0" as the id.
     */
    private var selectedId = 0
    private var selectedName = ""

    override fun onCreateContentView(): View {
        return createPopupById(R.layout.popup_report_call)
    }

    override fun onViewCreated(contentView: View) {
        val rv = contentView.findViewById<RecyclerView>(R.id.rvReport)
        val tvWordsSize = contentView.findViewById<TextView>(R.id.tvWordsSize)
        val etWords = contentView.findViewById<EditText>(R.id.etWords)

        etWords.addTextChangedListener(object :TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                // The counter shows the current length over 200, so 12 typed characters show
                // "12/200".
                tvWordsSize.text = "${s.toString().length}/200"
            }
        })
        mAdapter =
            object : BaseQuickAdapter<TagsEntity, BaseViewHolder>(R.layout.item_report) {
                override fun convert(helper: BaseViewHolder, item: TagsEntity) {
                    val tvReport = helper.getView<TextView>(R.id.tvReport)
                    // Highlighting is recomputed from selectedId on every bind, so only rows whose
                    // id matches appear selected.
                    tvReport.isSelected = item.id == selectedId
                    tvReport.text = item.name
                }
            }.apply {
                addChildClickViewIds(R.id.tvReport)
            }
        rv.layoutManager = LinearLayoutManager(rv.context)
        rv.adapter = mAdapter
        mAdapter?.run {
            setOnItemChildClickListener { _, view, position ->
                when (view.id) {
                    R.id.tvReport -> {
                        selectedName = data[position].name.toString()
                        // The !! throws if a tapped tag has a null id.
                        selectedId = data[position].id!!
                        // A full refresh is needed so the previously selected row loses its
                        // highlight.
                        notifyDataSetChanged()
                    }
                }
            }
        }
        contentView.findViewById<ImageView>(R.id.ivClose).setOnClickListener {
            dismiss()
        }
        contentView.findViewById<TextView>(R.id.tvCancel).setOnClickListener {
            dismiss()
        }
        contentView.findViewById<TextView>(R.id.tvSubmit).setOnClickListener {
            // Only the "其他" reason needs typed text; any other reason sends an empty string and
            // ignores the text box.
            if (selectedName == "其他") {
                if (TextUtils.isEmpty(etWords.text)) {
                    toast("请输入其他原因")
                    // Returning here keeps the popup open so the user can type a reason.
                    return@setOnClickListener
                }
                onReport(etWords.text.toString(), selectedId.toString())
            } else {
                onReport("", selectedId.toString())
            }
            dismiss()
        }
    }

    fun setData(report: MutableList<TagsEntity>) {
        mAdapter?.setNewInstance(report)
    }
}
