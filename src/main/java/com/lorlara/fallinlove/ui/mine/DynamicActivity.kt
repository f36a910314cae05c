/*
 * Lists the signed-in user's dynamic posts, using AccountManager.userId, with pull-to-refresh and
 * load-more paging. Rows open a detail screen, the poster's profile or a video screen, and they
 * can toggle a favor. Each favor or cancel result arrives on favorLiveData and triggers a reload
 * from the first page, instead of patching the row in place. dynamicLiveData fills the adapter,
 * clearing it when the view model reports page 1.
 */
package com.lorlara.fallinlove.ui.mine

import androidx.activity.viewModels
import androidx.recyclerview.widget.RecyclerView
import com.lorlara.common.base.ViewModelActivity
import com.lorlara.common.util.manager.AccountManager
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.adapter.MyRecommendAdapter
import com.lorlara.fallinlove.ui.home.PersonalInformationActivity
import com.lorlara.fallinlove.vm.DynamicViewModel
import com.scwang.smart.refresh.layout.SmartRefreshLayout

class DynamicActivity : ViewModelActivity<DynamicViewModel>(R.layout.activity_dynamic) {

    override val viewModel: Lazy<DynamicViewModel> = viewModels<DynamicViewModel>()

    /**
     * The adapter's callback opens VideoDynamicActivity with only the given value, as a one-item
     * list starting at index 0.
     */
    private val mAdapter = MyRecommendAdapter() {
        VideoDynamicActivity.start(this, mutableListOf(it), 0)
    }

    override fun initUI() {
        initRefresh()
        initRecyclerView()
    }

    private fun initRefresh() {
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            loadData(true)
        }
    }

    private fun initRecyclerView() {
        findViewById<RecyclerView>(R.id.recyclerView).apply {
            adapter = mAdapter
        }
        mAdapter.also {
            // The item id is turned into a string for the detail screen.
            it.setOnItemClickListener { _, _, position ->
                DynamicDetailActivity.start(this@DynamicActivity, "${it.data[position].id}", 1)
            }
            it.setOnItemChildClickListener { _, view, position ->
                when (view.id) {
                    R.id.ivRecommendAvatar -> {
                        // The profile opens only when the row has a non-null user_id, which is
                        // passed as a string.
                        it.data[position].user_id?.also {
                            PersonalInformationActivity.start(this, "${it}")
                        }
                    }
                    R.id.ivAppVideo -> {
                        // The video screen gets just this row, in a one-item list at index 0.
                        VideoDynamicActivity.start(this@DynamicActivity, mutableListOf(it.data[position]), 0)
                    }
                    // Neither call changes the row here; the row's state is only updated when
                    // favorLiveData triggers a full reload.
                    R.id.ivAppFavor -> {
                        // A selected favor button means the item is already favored
                        if (view.isSelected) {
                            viewModel.value.articleFavorCancel(it.data[position].id, "")
                        } else {
                            viewModel.value.articleFavor(it.data[position].id, "")
                        }
                    }
                }
            }
            // This layout shows whenever the adapter holds no rows.
            it.setEmptyView(R.layout.layout_empty_dynamic)
            it.loadMoreModule.setOnLoadMoreListener { loadData(false) }
        }
    }

    override fun initData() {
        loadData(true)
    }

    private fun loadData(isRefresh: Boolean) {
        // isRefresh goes to the view model, and the observer then reads viewModel.page to choose
        // between clearing and appending.
        viewModel.value.getDynamicList(isRefresh, userId = AccountManager.userId)
    }

    override fun initViewModel() {
        super.initViewModel()
        viewModel.value.dynamicLiveData.observe(this) { list ->
            mAdapter.also { adapter ->
                if (viewModel.value.page == 1) {
                    adapter.data.clear()
                }
                adapter.data.addAll(list)
                // Only a full page of 10 means more may follow
                adapter.loadMoreModule.isEnableLoadMore = list.size == 10
                adapter.loadMoreModule.loadMoreComplete()
                adapter.notifyDataSetChanged()
            }
            findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
        }
        viewModel.value.favorLiveData.observe(this) {
            // Any favor result reloads from the first page, so rows from pages after the first are
            // dropped until they are loaded again.
            initData()
        }
    }

}
