/*
 * Shows a paged list of users fed by MineViewModel.myFollow, using the same row layout and paging
 * flow as the fans screen. initUI creates the adapter and attaches click, load-more and
 * pull-to-refresh handlers, initData requests the first page, and initViewModel observes
 * followListLiveData to fill the rows. The view model's page value chooses between replacing and
 * extending the current list.
 */
package com.lorlara.fallinlove.ui.mine

import android.view.View
import androidx.activity.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.chad.library.adapter.base.listener.OnLoadMoreListener
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lorlara.common.base.ViewModelActivity
import com.lorlara.common.extension.loadCircleImage
import com.lorlara.common.extension.setBgVip
import com.lorlara.common.extension.setLevel
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.entity.mine.UserInfoEntity
import com.lorlara.fallinlove.ui.home.PersonalInformationActivity
import com.lorlara.fallinlove.vm.MineViewModel
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import android.widget.ImageView
import kotlin.Lazy

/**
 * 我的关注
 *
 */
class FollowActivity :
    ViewModelActivity<MineViewModel>(R.layout.activity_follow) {

    override val viewModel: Lazy<MineViewModel> = viewModels()

    /**
     * Null until initUI assigns it, which is why the listeners and the observer reach it with safe
     * calls or !!.
     */
    private var mAdapter: BaseQuickAdapter<UserInfoEntity, BaseViewHolder>? = null

    override fun initUI() {
        mAdapter = object : BaseQuickAdapter<UserInfoEntity, BaseViewHolder>(R.layout.item_follow),
            LoadMoreModule {
            // Fills one row. The !! on level throws if the entity carries no level, and the Int
            // result goes to setLevel together with is_anchor.
            override fun convert(helper: BaseViewHolder, item: UserInfoEntity) {
                setLevel(
                    helper.getView(R.id.tvLevel),
                    item.is_anchor,
                    item.level!!.toInt()
                )

                // A null avatar becomes the literal text "null" through the template.
                helper.getView<ImageView>(R.id.ivHead).loadCircleImage("${item.avatar}")
                helper.setText(R.id.tvName, item.nickname)
                    .setText(R.id.tvId, "ID:${item.num}")
                setBgVip(helper.getView(R.id.ivBg), item.vip_id)
            }
        }

        findViewById<RecyclerView>(R.id.rvFollow).apply {
            layoutManager = LinearLayoutManager(this@FollowActivity)
            adapter = mAdapter
        }
        mAdapter?.setOnItemClickListener(object : OnItemClickListener {
            // Opens the profile of the user at the tapped position, read from mAdapter's own data
            // list.
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
                PersonalInformationActivity.start(
                    this@FollowActivity,
                    mAdapter!!.data[position].user_id
                )
            }

        })
        // Scrolling to the end calls loadData(false), which is the only path that passes false.
        mAdapter?.loadMoreModule?.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore() {
                loadData(false)
            }

        })

        mAdapter?.setEmptyView(R.layout.layout_empty_follow)

        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            loadData(true)
        }
    }

    override fun initData() {
        loadData(true)
    }

    override fun initViewModel() {
        super.initViewModel()
        // Only non-null lists are handled, and a null emission leaves the refresh indicator
        // running.
        viewModel.value.followListLiveData.observe(this, {
            it?.let { list ->
                mAdapter?.let { ad ->
                    if (viewModel.value.page == 1) {
                        // Page 1 means a fresh load: the existing rows are cleared first, so a
                        // pull-to-refresh does not duplicate entries.
                        ad.data.clear()
                    }
                    ad.data.addAll(list)
                    // A full page of 10 keeps paging enabled. A shorter page, such as 4 rows,
                    // disables it because no later page is expected.
                    ad.loadMoreModule.isEnableLoadMore = list.size == 10
                    ad.loadMoreModule.loadMoreComplete()
                    ad.notifyDataSetChanged()
                }
                // Ends the refresh animation whether this result came from pull-to-refresh or from
                // load-more.
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
            }
        })
    }

    private fun loadData(refresh: Boolean) {
        viewModel.value.myFollow(refresh)
    }
}
