/*
 * Shows a popup listing recommended users horizontally and passes the tapped user's id to
 * onItemClick. Outside taps do not close it, while back press, the close icon and the back button
 * do. setTitle looks up its view in the content created by onCreateContentView.
 */
package com.netease.nim.avchatkit.common.popup

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.netease.nim.avchatkit.R
import com.netease.nim.avchatkit.adapter.CallRecommendAdapter
import com.netease.nim.avchatkit.common.entity.CallRecommend
import razerdp.basepopup.BasePopupWindow

class RecommendPopupWindow(
    context: Context,
    private val onItemClick: (String) -> Unit
) : BasePopupWindow(context) {
    /**
     * Stays null until onViewCreated runs, so setData called earlier is dropped by the safe call.
     */
    private var itemAdapter: CallRecommendAdapter? = null

    init {
        setBackPressEnable(true)
        setOutSideDismiss(false)
    }

    override fun onCreateContentView(): View {
        return createPopupById(R.layout.popup_recommend)
    }

    override fun onViewCreated(contentView: View) {
        findViewById<View>(R.id.ivClose).setOnClickListener { dismiss() }
        findViewById<View>(R.id.btnBack).setOnClickListener { dismiss() }
        findViewById<RecyclerView>(R.id.recyclerView).run {
            layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
            itemAdapter = CallRecommendAdapter().apply {
                setOnItemClickListener { _, _, position ->
                    onItemClick(data[position].user_id ?: "")
                }
            }
            adapter = itemAdapter
        }
    }

    fun setData(list: List<CallRecommend>?) {
        // toMutableList hands the adapter its own mutable copy; a null list stays null.
        itemAdapter?.setNewInstance(list?.toMutableList())
    }

    fun setTitle(resId: Int) {
        findViewById<TextView>(R.id.tvTitle).setText(resId)
    }
}
