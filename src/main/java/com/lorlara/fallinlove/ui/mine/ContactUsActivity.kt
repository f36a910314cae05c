/*
 * Shows a paged list of customer contacts fetched through MineViewModel, where tapping an entry
 * copies its account. Pull-to-refresh, load-more and the first load all call the same getCustomer
 * request. Results come back through customerListLiveData, and its observer either replaces or
 * extends the adapter's list depending on the view model's page. Paging therefore depends on state
 * kept inside the view model, not on any flag passed from here.
 */
package com.lorlara.fallinlove.ui.mine

import androidx.activity.viewModels
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lorlara.common.base.ViewModelActivity
import com.lorlara.common.extension.clipData
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.entity.mine.Customer
import com.lorlara.fallinlove.vm.MineViewModel
import com.scwang.smart.refresh.layout.SmartRefreshLayout

class ContactUsActivity : ViewModelActivity<MineViewModel>(R.layout.activity_contact_us) {

    override val viewModel: Lazy<MineViewModel> = viewModels<MineViewModel>()

    private var mAdapter: BaseQuickAdapter<Customer, BaseViewHolder>? = null

    override fun initUI() {
        // LoadMoreModule is mixed in so that the adapter exposes loadMoreModule, which the
        // listener and the observer below use.
        mAdapter = object : BaseQuickAdapter<Customer, BaseViewHolder>(R.layout.item_contact), LoadMoreModule {
            override fun convert(helper: BaseViewHolder, item: Customer) {
                helper.setText(R.id.tvNumber, "${item.name}：${item.account}")
            }

        }
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            loadData()
        }
        findViewById<RecyclerView>(R.id.recyclerView).apply {
            // The custom drawable becomes the divider between rows; if the resource cannot be
            // loaded, the default divider stays.
            addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL).apply {
                context.getDrawable(R.drawable.divider_vertical_15)?.also {
                    it.setBounds(it.intrinsicWidth, 0, it.intrinsicWidth, 0)
                    setDrawable(it)
                }
            })
            layoutManager = LinearLayoutManager(this@ContactUsActivity)
            adapter = mAdapter
        }
        mAdapter?.also {
            // Tapping an entry copies its account to the clipboard
            it.setOnItemClickListener { _, _, position ->
                it.data[position].account?.also {
                    // Inside this lambda `this` is still the activity, while `it` is the account
                    // string, which shadows the adapter.
                    clipData(this, it)
                }
            }
            it.loadMoreModule.setOnLoadMoreListener {
                loadData()
            }
        }
    }

    override fun initData() {
        loadData()
    }

    fun loadData() {
        // No refresh flag is passed, so which page is fetched is left to the view model's own
        // state.
        viewModel.value.getCustomer()
    }

    override fun initViewModel() {
        super.initViewModel()
        viewModel.value.customerListLiveData.observe(this) { list ->
            mAdapter?.also {
                // Page 1 replaces the list and any other page appends to it: a first page of 10
                // leaves 10 rows with load-more on, and a next page of 4 gives 14 rows with
                // load-more off.
                if (viewModel.value.page == 1) {
                    it.data.clear()
                }
                it.data.addAll(list)
                // Only a full page of 10 means more may follow
                it.loadMoreModule.isEnableLoadMore = list.size == 10
                it.loadMoreModule.loadMoreComplete()
                it.notifyDataSetChanged()
            }
            // This runs on every emission, so the refresh header stops whether the data came from
            // a pull or from load-more.
            findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
        }
    }

}
