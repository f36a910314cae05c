/*
 * Shows a two-column grid of Girl entries fetched through ClickViewModel.getPick and opens a chat
 * when one is tapped. Loading starts from initData, from tvConfirm and from the empty view's
 * refresh button. Each result arrives only through girlLiveData, whose observer passes it to
 * fillUI, which toggles tvConfirm and the empty view and replaces the adapter data.
 */
package com.lorlara.fallinlove.ui.click

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.viewModels
import androidx.recyclerview.widget.GridLayoutManager
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lorlara.common.base.ViewModelActivity
import com.lorlara.common.extension.loadCircleImage
import com.lorlara.common.extension.loadRoundImage
import com.lorlara.common.extension.setGenderAndAge
import com.lorlara.common.extension.singleTop
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.entity.home.Girl
import com.lorlara.fallinlove.vm.home.ClickViewModel
import com.lorlara.nim.ui.ChatActivity
import kotlinx.android.synthetic.main.activity_pick.*

class PickActivity : ViewModelActivity<ClickViewModel>(R.layout.activity_pick) {

    companion object {
        fun start(activity: Activity) {
            activity.startActivity(Intent(activity, PickActivity::class.java).singleTop())
        }
    }

    override val viewModel: Lazy<ClickViewModel> = viewModels()

    // Null until initRecyclerView runs, hence the safe calls on it.
    private var mAdapter: BaseQuickAdapter<Girl, BaseViewHolder>? = null

    override fun initData() {
        loadData()
    }

    private fun loadData() {
        // The result is not returned here; it comes back through girlLiveData, which is observed
        // in initViewModel.
        viewModel.value.getPick()
    }

    override fun initUI() {
        tvConfirm.setOnClickListener {
            loadData()
        }
        initRecyclerView()
    }

    private fun initRecyclerView() {
        mAdapter = object : BaseQuickAdapter<Girl, BaseViewHolder>(R.layout.item_friend_girl) {
            override fun convert(holder: BaseViewHolder, item: Girl) {
                // video_coin is shown with a fixed unit suffix appended, while cover and avatar
                // images are loaded only when they are non-null.
                holder.setText(R.id.tvName, item.nickname)
                    .setText(R.id.tvPrice, item.video_coin.toString() + "\u8431\u7c89/\u5206\u949f")
                    .getView<TextView>(R.id.tvState)
                    .setGenderAndAge(item.sex, item.age)
                holder.getView<ImageView>(R.id.ivGirl).apply {
                    item.cover?.let { this.loadRoundImage(it, 10) }
                }
                holder.getView<ImageView>(R.id.ivAvatar).apply {
                    item.avatar?.let { this.loadCircleImage(it) }
                }
            }
        }

        recyclerView.layoutManager = GridLayoutManager(this, 2)
        recyclerView.adapter = mAdapter

        //item点击监听
        mAdapter?.apply {
            // Entries without yx_accid are ignored; otherwise a chat is opened with that id.
            setOnItemClickListener { _, _, position ->
                data[position].yx_accid?.let { ChatActivity.talkTo(this@PickActivity, it) }
            }
        }
    }

    override fun initViewModel() {
        super.initViewModel()
        viewModel.value.girlLiveData.observe(this) {
            // Null emissions are skipped, leaving the grid as it was.
            it?.let { it1 -> fillUI(it1) }
        }
    }

    private fun fillUI(item: List<Girl>) {
        // On an empty result tvConfirm is hidden and a freshly inflated empty view is installed,
        // whose refresh button calls loadData again.
        if (item.isEmpty()) {
            tvConfirm.visibility = View.GONE
            mAdapter?.let {
                val view = layoutInflater.inflate(R.layout.layout_empty_girl, null)
                view.findViewById<TextView>(R.id.tvRefresh).let { textview ->
                    textview.setOnClickListener {
                        loadData()
                    }
                }
                it.setEmptyView(view)
            }
        } else {
            tvConfirm.visibility = View.VISIBLE
        }
        // Called for empty lists too, so the adapter can show the empty view; the list is copied
        // into a mutable one first.
        mAdapter?.setNewInstance(item.toMutableList())
    }
}
