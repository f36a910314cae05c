/*
 * Shows a paged list of dynamic posts, optionally limited to one user, fetched through
 * DynamicViewModel. The first load and pull-to-refresh request page one, and reaching the list's
 * end requests the next page. Each page comes back through the view model's LiveData and either
 * replaces or extends the adapter's rows. Tapping a row opens its detail screen, and tapping its
 * message view starts a chat.
 */
package com.lorlara.fallinlove.ui.home

import android.os.Bundle
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lorlara.common.base.ViewModelFragment
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.adapter.RecommendAdapter
import com.lorlara.fallinlove.ui.mine.DynamicDetailActivity
import com.lorlara.fallinlove.vm.DynamicViewModel
import com.lorlara.nim.ui.ChatActivity
import com.scwang.smart.refresh.layout.SmartRefreshLayout

class DynamicFragment : ViewModelFragment<DynamicViewModel>(R.layout.fragment_location) {

    companion object {
        /**
         * The id is stored under "EXTRA_KEY" and read back in initUI. A null id is passed
         * unchanged to getDynamicList.
         */
        fun newInstance(userId: String?):
                DynamicFragment {
            return DynamicFragment().apply {
                arguments = Bundle().apply {
                    putString("EXTRA_KEY", userId)
                }
            }
        }
    }

    private var userId: String? = null
    private val mAdapter = RecommendAdapter()
    override val viewModel: Lazy<DynamicViewModel> = viewModels()
    override fun initUI() {
        userId = arguments?.getString("EXTRA_KEY")
        initRefresh()
        initRecyclerView()
    }

    private fun initRefresh() {
        // view!! requires this to run after the fragment's view exists. Passing true asks for the
        // list to start over.
        view!!.findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            loadData(true)
        }
    }

    private fun initRecyclerView() {
        view!!.findViewById<RecyclerView>(R.id.recyclerView).run {
            layoutManager = LinearLayoutManager(context)
            adapter = mAdapter
            mAdapter.setOnItemClickListener { _, _, position ->
                DynamicDetailActivity.start(
                    requireContext(), mAdapter.data[position].id.toString()
                )
            }
            mAdapter.setOnItemChildClickListener { _, view, position ->
                if (view.id == R.id.tvARecommendMessage) {
                    // Rows without a yx_accid ignore the message tap.
                    mAdapter.data[position].yx_accid?.let { ChatActivity.talkTo(requireContext(), it) }
                }

            }
        }

        mAdapter.loadMoreModule.setOnLoadMoreListener {
            loadData(false)
        }

        mAdapter.setEmptyView(R.layout.layout_empty_dynamic)
    }

    override fun initData() {
        loadData(true)
    }

    private fun loadData(refresh: Boolean) {
        viewModel.value.getDynamicList(refresh, userId)
    }

    override fun initViewModel() {
        viewModel.value.dynamicLiveData.observe(viewLifecycleOwner, { list ->
            mAdapter?.let { adapter ->
                if (viewModel.value.page == 1) {
                    adapter.data.clear()
                }
                adapter.data.addAll(list)
                // a full page of 10 means more may follow
                adapter.loadMoreModule.isEnableLoadMore = list.size == 10
                adapter.loadMoreModule.loadMoreComplete()
                adapter.notifyDataSetChanged()
            }
            // This runs on every delivery, load-more ones included, so the refresh header always
            // stops.
            view!!.findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
        })
    }
}
