/*
 * System-message list with paging. loadData asks MineViewModel.getMyMsg for either a fresh first
 * page or the next page, and messageLiveData delivers each page. A page replaces the list when
 * viewModel.page is 1 and is appended otherwise. Tapping a row calls msgRead with the message id
 * and the row position. When msgReadLiveData returns that position, the row is marked read
 * locally, redrawn, and MsgDetailActivity is opened. Both observers reach the adapter only through
 * mAdapter with null-safe calls, so a result that arrives before initUI has built the adapter is
 * dropped.
 */
package com.lorlara.fallinlove.ui.mine

import android.view.View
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

/**
 * 系统消息
 */
class SystemMessageActivity : ViewModelActivity<MineViewModel>(R.layout.activity_system_message) {

    override val viewModel: Lazy<MineViewModel> = viewModels()

    override fun initUI() {
        // The anonymous adapter also implements LoadMoreModule, so loadMoreModule is available.
        // Reaching the end of the list calls loadData(false) to fetch the next page.
        mAdapter =
            object : BaseQuickAdapter<MessageEntity, BaseViewHolder>(R.layout.item_messages),
                LoadMoreModule {
                override fun convert(helper: BaseViewHolder, item: MessageEntity) {
                    helper.setText(R.id.tvContent, item.content)
                        .setText(R.id.tvTime, item.date)
                        .setText(R.id.tvTitle, item.title)
                    // is_read is compared as the string "1", which hides the indicator; any other
                    // value shows it, also on a row recycled from a read message.
                    helper.getView<View>(R.id.indicator).visibility = if (item.is_read == "1") View.GONE else View.VISIBLE
                }
            }.apply {
                // 加载更多
                loadMoreModule.setOnLoadMoreListener { loadData(false) }
            }

        findViewById<RecyclerView>(R.id.rvSystemMessage).apply {
            layoutManager = LinearLayoutManager(this@SystemMessageActivity)
            adapter = mAdapter
        }

        mAdapter?.let { adapter ->
            adapter.setOnItemClickListener { _, _, position ->
                adapter.data[position].id?.let {
                    viewModel.value.msgRead(it, position)
                }
            }
        }

        // 空数据占位页面
        mAdapter?.setEmptyView(R.layout.layout_empty_system_msg)

        // 刷新页面
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            loadData(true)
        }

    }

    override fun initData() {
        loadData(true)
    }

    fun loadData(refresh: Boolean) {
        // refresh is true for the first load and for pull-to-refresh, and false for load-more. The
        // second argument is always "1".
        viewModel.value.getMyMsg(refresh, "1")
    }

    override fun initViewModel() {
        super.initViewModel()
        viewModel.value.messageLiveData.observe(this) { list ->
            if (list != null) {
                mAdapter?.let { adapter ->
                    if (viewModel.value.page == 1) {
                        // Only a page-1 result clears the rows, so a refresh replaces the list
                        // while later pages are added to the end.
                        adapter.data.clear()
                    }
                    adapter.data.addAll(list)

                    // A full page is taken to mean more may follow. For example, 10 items keep
                    // load-more on, while 7 items mark the last page and switch it off.
                    adapter.loadMoreModule.isEnableLoadMore = list.size == 10
                    adapter.loadMoreModule.loadMoreComplete()
                    adapter.notifyDataSetChanged()
                }
                // finishRefresh runs for every non-null result, including load-more pages, so the
                // pull indicator stops whatever started the load.
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
            }
        }

        viewModel.value.msgReadLiveData.observe(this) { position ->
            mAdapter?.data?.get(position)?.let {
                // Setting the local flag to "1" hides the unread indicator when the row is
                // rebound, without reloading the list.
                it.is_read = "1"
                mAdapter?.notifyItemChanged(position)
                // The detail screen receives the title, the date and hour joined by two spaces,
                // and the content.
                MsgDetailActivity.start(this,it.title.toString(), "${it.date}  ${it.hour}", it.content.toString())
            }
        }

    }

    private var mAdapter: BaseQuickAdapter<MessageEntity, BaseViewHolder>? = null

}
