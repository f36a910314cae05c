/*
 * Shows a paged list of users from the browse log, fed by MineViewModel.scanLog. The first load
 * and pull-to-refresh request with refresh set to true, while scrolling to the end requests the
 * next page with refresh false. Each result arrives through browseListLiveData, whose observer
 * clears the rows when the view model's page is 1, appends the new rows and decides whether more
 * pages may be loaded. Tapping a row opens that user's profile.
 */
package com.lorlara.fallinlove.ui.mine

import android.content.Context
import android.content.Intent
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lorlara.common.base.ViewModelActivity
import com.lorlara.common.entity.UserInfo
import com.lorlara.common.extension.loadCircleImage
import com.lorlara.common.extension.setBgVip
import com.lorlara.common.extension.setLevel
import com.lorlara.common.extension.singleTop
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.ui.home.PersonalInformationActivity
import com.lorlara.fallinlove.vm.MineViewModel
import com.scwang.smart.refresh.layout.SmartRefreshLayout

/**
 * 我的-我的浏览
 */
class BrowseActivity : ViewModelActivity<MineViewModel>(R.layout.activity_browse) {

    companion object {
        private const val TYPE = "type"
        /**
         * Launches the screen with type stored under the TYPE extra, and the intent goes through
         * singleTop before it is started.
         */
        fun start(context: Context, type: Int) {
            val intent = Intent(context, BrowseActivity::class.java).putExtra(TYPE, type)
            context.startActivity(intent.singleTop())
        }
    }

    override val viewModel: Lazy<MineViewModel> = viewModels()
    private var mAdapter: BaseQuickAdapter<UserInfo, BaseViewHolder>? = null
    override fun initUI() {
        mAdapter =
            object : BaseQuickAdapter<UserInfo, BaseViewHolder>(R.layout.item_browse), LoadMoreModule {
                override fun convert(helper: BaseViewHolder, item: UserInfo) {
                    helper.getView<TextView>(R.id.tvLevel).setLevel(item.is_anchor, item.level)
                    helper.getView<ImageView>(R.id.ivHeadBg).setBgVip(item.vip_id)
                    // A null avatar skips the image load for that row.
                    item.avatar?.apply {
                        helper.getView<ImageView>(R.id.ivHead).loadCircleImage(this)
                    }
                    helper.setText(R.id.tvName, item.nickname).setText(R.id.tvNumber, "ID：${item.num}")
                }
            }
        val recyclerView = findViewById<RecyclerView>(R.id.rvBrowse)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = mAdapter
        mAdapter?.setOnItemClickListener { adapter, view, position ->
            PersonalInformationActivity.start(this, mAdapter!!.data[position].user_id)
        }
        // Reaching the end of the list appends the next page instead of restarting from the first
        // one.
        mAdapter?.loadMoreModule?.setOnLoadMoreListener {
            loadData(false)
        }
        mAdapter?.setEmptyView(R.layout.layout_empty_browse)
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            initData()
        }
    }

    override fun initData() {
       loadData(true)
    }

    fun loadData( refresh: Boolean){
        viewModel.value.scanLog(refresh)
    }

    override fun initViewModel() {
        super.initViewModel()
        viewModel.value.browseListLiveData.observe(this) {
            mAdapter?.apply {
                // Clearing depends on the view model's page counter, not on the refresh flag
                // passed to loadData.
                if (viewModel.value.page == 1) {
                    data.clear()
                }
                // Example: a first page of 10 users replaces the rows and keeps load more on, and
                // a following page of 4 is appended, giving 14 rows, and turns load more off.
                data.addAll(it)
                notifyDataSetChanged()
                mAdapter?.loadMoreModule?.apply {
                    // a full page of 10 means more may follow
                    isEnableLoadMore = it.size == 10
                    loadMoreComplete()
                }
            }
            // Runs for every result, including load-more pages, so the refresh indicator is
            // stopped whatever started the request.
            findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
        }
    }

}
