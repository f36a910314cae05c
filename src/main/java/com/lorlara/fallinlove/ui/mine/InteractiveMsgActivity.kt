/*
 * Shows a paged list of interactive messages with pull-to-refresh and load-more. Both gestures and
 * the first load go through loadData, which asks MineViewModel.getMyMsg for message type "2".
 * Results come back only through messageLiveData, where the observer either replaces or extends
 * the adapter's rows. Tapping a row that carries params opens DynamicDetailActivity for that id.
 */
package com.lorlara.fallinlove.ui.mine

import androidx.activity.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lorlara.common.base.ViewModelActivity
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.entity.mine.MessageEntity
import com.lorlara.fallinlove.vm.MineViewModel
import com.scwang.smart.refresh.layout.SmartRefreshLayout

class InteractiveMsgActivity : ViewModelActivity<MineViewModel>(R.layout.activity_interactive_msg) {
    private var mAdapter: BaseQuickAdapter<MessageEntity, BaseViewHolder>? = null
    override val viewModel: Lazy<MineViewModel> = viewModels()

    override fun initUI() {
        mAdapter =
            object : BaseQuickAdapter<MessageEntity, BaseViewHolder>(R.layout.item_interactive_msg),
                LoadMoreModule {
                override fun convert(helper: BaseViewHolder, item: MessageEntity) {
                    helper.setText(R.id.tvContent, item.title.toString())
                        .setText(R.id.tvDate, item.date.toString())
                }
            }.apply {
                // Reaching the end of the list requests the next page without resetting it.
                loadMoreModule.setOnLoadMoreListener {
                    loadData(false)
                }
            }
        findViewById<RecyclerView>(R.id.rvInteractiveMsg).apply {
            layoutManager = LinearLayoutManager(this@InteractiveMsgActivity)
            adapter = mAdapter
        }
        mAdapter?.run {
            setOnItemClickListener { _, _, position ->
                val params = data[position].params
                if (params != null) {
                    DynamicDetailActivity.start(this@InteractiveMsgActivity, params.id.toString())
                }
            }
            setEmptyView(R.layout.layout_empty_interactive_msg)
        }
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            loadData(true)
        }
    }

    override fun initData() {
        loadData(true)
    }


    fun loadData(refresh: Boolean) {
        viewModel.value.getMyMsg(refresh, "2")
    }

    override fun initViewModel() {
        super.initViewModel()
        // Null emissions are skipped, so neither the list nor the refresh spinner changes for
        // them.
        viewModel.value.messageLiveData.observe(this) { it ->
            it?.run {
                mAdapter?.run {
                    // When the view model reports page 1, the batch replaces the current rows
                    // instead of being appended.
                    if (viewModel.value.page == 1) {
                        data.clear()
                    }
                    data.addAll(it)
                    // Here size is the incoming batch, not the adapter, so a batch of 10 keeps
                    // load-more on and a batch of 7 turns it off.
                    loadMoreModule.isEnableLoadMore = size == 10
                    loadMoreModule.loadMoreComplete()
                    notifyDataSetChanged()
                }
                // Runs for every non-null batch, including load-more pages, so a pending
                // pull-to-refresh always ends.
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
            }
        }
    }
}
