/*
 * Shows a paged list of received gift records, grouped under date headings, with pull-to-refresh
 * and load-more on scroll. Refresh and the first load call loadData(true), and reaching the list
 * end calls loadData(false). The view model's getRecord publishes each page through
 * giftRecordLiveData. Its observer merges the page into the adapter, recomputes which row heads
 * each date, and resets the load-more and refresh indicators. Tapping an avatar opens that user's
 * profile.
 */
package com.lorlara.fallinlove.ui.message

import android.app.Activity
import android.content.Intent
import android.widget.ImageView
import androidx.activity.viewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemChildClickListener
import com.chad.library.adapter.base.listener.OnLoadMoreListener
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lorlara.common.base.ViewModelActivity
import com.lorlara.common.extension.loadCircleImage
import com.lorlara.common.extension.singleTop
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.entity.message.GiftRecord
import com.lorlara.fallinlove.ui.home.PersonalInformationActivity
import com.lorlara.fallinlove.vm.message.GiftViewModel
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshListener

class GiftRecordActivity : ViewModelActivity<GiftViewModel>(R.layout.activity_gift_record) {

    /**
     * The LoadMoreModule interface gives the adapter its loadMoreModule, which drives the
     * end-of-list loading that initRecyclerView wires to loadData(false).
     */
    private val mAdapter = object :
        BaseQuickAdapter<GiftRecord, BaseViewHolder>(R.layout.item_gift_record), LoadMoreModule {
        override fun convert(holder: BaseViewHolder, item: GiftRecord) {
            // The date header is only shown on the first record of each date
            holder.setGone(R.id.tvDate, holder.layoutPosition != item.headerPosition)
                .setText(R.id.tvDate, item.date)
                .setText(R.id.tvName, item.nickname)
                .setText(R.id.tvContent, item.description)
                .getView<ImageView>(R.id.ivAvatar).loadCircleImage(item.avatar ?: return)
        }
    }


    override val viewModel: Lazy<GiftViewModel> = viewModels()

    override fun initUI() {
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener(
            OnRefreshListener {
                loadData(true)
            }
        )

        initRecyclerView()
    }

    override fun initData() {
        loadData(true)
    }

    private fun loadData(refresh: Boolean) {
        viewModel.value.getRecord(refresh)
    }

    private fun initRecyclerView() {
        findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter
        mAdapter.apply {
            // Avatar clicks must be registered here before setOnItemChildClickListener will
            // receive them.
            addChildClickViewIds(R.id.ivAvatar)
            loadMoreModule.setOnLoadMoreListener(OnLoadMoreListener {
                loadData(false)
            })
            // The position i indexes the adapter's data, so the profile opened is for the record
            // that was tapped.
            setOnItemChildClickListener(OnItemChildClickListener { _, _, i ->
                PersonalInformationActivity.start(this@GiftRecordActivity, mAdapter.data[i].user_id)
            })
        }
    }

    override fun initViewModel() {
        super.initViewModel()
        viewModel.value.giftRecordLiveData.observe(this, Observer { list ->
            mAdapter?.run {
                // On page 1 the new list replaces the old rows instead of being appended.
                if (viewModel.value.page == 1) {
                    data.clear()
                }
                data.addAll(list)
                // Header positions are recomputed over the whole merged list, because a new page
                // may continue the last date of the previous one.
                setHeaderPosition(data)
                loadMoreModule?.let {
                    // A full page of 10 means more records may follow
                    it.isEnableLoadMore = list.size == 10
                    it.loadMoreComplete()
                }
                // The whole list is redrawn because the header flags of rows already shown may
                // change.
                notifyDataSetChanged()
            }
            findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
        })
    }


    /**
     * Stores on each record the index of the first record with its date, which convert compares
     * with the row position. For dates [A, A, B] the positions are 0, 0, 2, so rows 0 and 2 show a
     * date. Records are expected to be grouped by date, since a date that comes back later starts
     * a new header.
     */
    private fun setHeaderPosition(data: List<GiftRecord>) {
        var temp: String? = null
        data.forEachIndexed { index, giftRecord ->
            if (giftRecord.date != temp) {
                temp = giftRecord.date
                giftRecord.headerPosition = index
            }
        }
    }

    companion object {
        fun start(activity: Activity) {
            activity.startActivity(Intent(activity, GiftRecordActivity::class.java).singleTop())
        }
    }
}
