/*
 * Shows a paged list of users fed by MineViewModel.followMe, with pull-to-refresh, load-more
 * paging and tap-to-open profiles. initUI builds the adapter and wires the listeners, initData
 * asks for the first page, and initViewModel observes fansListLiveData to merge each arriving page
 * into the rows. Every request goes through loadData. The view model's page field decides whether
 * an arriving list replaces the rows or is added after them.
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
 * 粉丝列表
 *
 */
class FansActivity : ViewModelActivity<MineViewModel>(R.layout.activity_fans) {

    override val viewModel: Lazy<MineViewModel> = viewModels()

    /**
     * Created in initUI. The observer and every listener reach the rows only through this field.
     */
    private var mAdapter: BaseQuickAdapter<UserInfoEntity, BaseViewHolder>? = null

    override fun initUI() {
        mAdapter = object : BaseQuickAdapter<UserInfoEntity, BaseViewHolder>(R.layout.item_follow),
            LoadMoreModule {
            // Binds one row. level is forced with !! and turned into an Int before setLevel pairs
            // it with is_anchor, so a null level throws here.
            override fun convert(helper: BaseViewHolder, item: UserInfoEntity) {
                setLevel(
                    helper.getView(R.id.tvLevel),
                    item.is_anchor,
                    item.level!!.toInt()
                )

                // The string template turns a null avatar into the text "null" before it reaches
                // loadCircleImage.
                helper.getView<ImageView>(R.id.ivHead).loadCircleImage("${item.avatar}")
                helper.setText(R.id.tvName, item.nickname)
                    .setText(R.id.tvId, "ID:${item.num}")
                setBgVip(helper.getView(R.id.ivBg), item.vip_id)
            }
        }
        // Reaching the end of the list asks for more with refresh set to false, unlike the initial
        // load and pull-to-refresh paths.
        mAdapter!!.loadMoreModule.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore() {
                loadData(false)
            }

        })

        findViewById<RecyclerView>(R.id.rvFans).apply {
            layoutManager = LinearLayoutManager(this@FansActivity)
            adapter = mAdapter
        }
        mAdapter?.setOnItemClickListener(object : OnItemClickListener {
            // The tapped user is read from mAdapter's data at that position, not from the adapter
            // parameter, and its user_id opens the profile screen.
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
                PersonalInformationActivity.start(
                    this@FansActivity,
                    mAdapter!!.data[position].user_id
                )
            }

        })

        mAdapter?.setEmptyView(R.layout.layout_empty_fans)

        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            loadData(true)
        }
    }

    override fun initData() {
        loadData(true)
    }

    override fun initViewModel() {
        super.initViewModel()
        // Null emissions are skipped entirely, so neither the rows nor the refresh indicator
        // change for them.
        viewModel.value.fansListLiveData.observe(this, {
            it?.let { list ->
                mAdapter?.let { ad ->
                    if (viewModel.value.page == 1) {
                        // When the view model reports page 1, the old rows are dropped so the new
                        // list replaces them; on any other page it is appended.
                        ad.data.clear()
                    }
                    ad.data.addAll(list)
                    // Load-more stays on only for a page of exactly 10 rows. A page of 10 keeps it
                    // enabled, while a page of 7 turns it off, so no further request fires.
                    ad.loadMoreModule.isEnableLoadMore = list.size == 10
                    ad.loadMoreModule.loadMoreComplete()
                    // The data list is changed in place above, so the whole list is redrawn
                    // afterwards.
                    ad.notifyDataSetChanged()
                }
                // Stops the pull-to-refresh animation after any non-null result, including results
                // from load-more.
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
            }
        })
    }

    private fun loadData(refresh: Boolean) {
        viewModel.value.followMe(refresh)
    }
}
