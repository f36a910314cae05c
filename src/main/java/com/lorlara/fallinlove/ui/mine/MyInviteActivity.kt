/*
 * Lists the people the user invited, with each one's recharge total and commission, and links to
 * the withdrawal screen. initData asks for the first page with myInvite(true), and the load-more
 * listener asks for later pages with false. The myInviteLiveData observer reads the view model's
 * page to choose between replacing the list and appending to it, and uses the page size to decide
 * whether more pages can load.
 */
package com.lorlara.fallinlove.ui.mine

import android.content.Intent
import androidx.activity.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lorlara.common.base.ViewModelActivity
import com.lorlara.common.extension.singleTop
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.entity.mine.InviteEntity
import com.lorlara.fallinlove.vm.MineViewModel
import kotlinx.android.synthetic.main.activity_my_invite.*

class MyInviteActivity : ViewModelActivity<MineViewModel>(R.layout.activity_my_invite) {


    override val viewModel: Lazy<MineViewModel> = viewModels()

    private var mAdapter: BaseQuickAdapter<InviteEntity, BaseViewHolder>? = null
    override fun initUI() {
        // Mixing in LoadMoreModule is what gives this adapter a loadMoreModule for the listener
        // and the observer to use.
        mAdapter = object : BaseQuickAdapter<InviteEntity, BaseViewHolder>(R.layout.item_invite), LoadMoreModule {
            override fun convert(helper: BaseViewHolder, item: InviteEntity) {
                helper.run {
                    setText(R.id.tvName, item.nickname)
                    setText(R.id.tvId, "ID:${item.num}")
                    setText(R.id.tvTotal, "￥ ${item.recharge_money}")
                    setText(R.id.tvEarnings, "￥ ${item.commission}")
                    setText(R.id.tvDate, item.create_time)
                }
            }
        }

        rvInvite.layoutManager = LinearLayoutManager(this)
        rvInvite.adapter = mAdapter

        tvWithdrawal.setOnClickListener {
            startActivity(singleTop(Intent(this, WithdrawalActivity::class.java)))
        }
        // Reaching the end asks for the next page; initData asks for the first.
        mAdapter?.loadMoreModule?.setOnLoadMoreListener { loadData(false) }

        // Shown in place of the list whenever the adapter holds no rows.
        mAdapter?.setEmptyView(R.layout.layout_empty_invite)
    }

    override fun initData() {
        loadData(true)
    }

    override fun initViewModel() {
        super.initViewModel()

        viewModel.value.myInviteLiveData.observe(this, {
            // Page 1 replaces the list and later pages are added after it; a full page of 10 means
            // more may follow.
            if (viewModel.value.page == 1) mAdapter?.setNewInstance(it?.toMutableList()) else mAdapter?.addData(it.orEmpty())
            mAdapter?.loadMoreModule?.run {
                // A page of 7 rows turns load-more off, and a page of 10 keeps it on. A null
                // result also turns it off, since null?.size is not 10. loadMoreComplete then
                // clears the loading state so the next scroll can fire again.
                isEnableLoadMore = it?.size == 10
                loadMoreComplete()
            }
        })
    }

    private fun loadData(refresh: Boolean) {
        viewModel.value.myInvite(refresh)
    }
}
