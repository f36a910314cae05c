/*
 * Shows one page of assistant users, with the type string taken from the fragment arguments.
 * Pull-to-refresh and load-more both go through loadData into FriendViewModel.getAssistant.
 * Results come back through girlLiveData and are merged into the adapter according to the view
 * model's page. initUI reads the type before initData triggers the first load.
 */
package com.lorlara.fallinlove.ui.message

import android.os.Bundle
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lorlara.common.base.ViewModelFragment
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.entity.home.Girl
import com.lorlara.fallinlove.ui.home.PersonalInformationActivity
import com.lorlara.fallinlove.vm.friend.FriendViewModel
import com.scwang.smart.refresh.layout.SmartRefreshLayout

class AssistantFragment : ViewModelFragment<FriendViewModel>(R.layout.fragment_recycler_view) {

    companion object {
        /**
         * The type is stored under "EXTRA_KEY", which initUI reads back.
         */
        fun newInstance(type: String = "1"): AssistantFragment {
            val fragment = AssistantFragment()
            val bundle = Bundle()
            bundle.putString("EXTRA_KEY", type)
            fragment.arguments = bundle
            return fragment
        }
    }

    override val viewModel: Lazy<FriendViewModel> = viewModels()

    private var mAdapter: BaseQuickAdapter<Girl, BaseViewHolder>? = null
    /**
     * Becomes null if arguments are absent, and loadData then does nothing.
     */
    private var type: String? = "1"

    override fun initUI() {
        type = arguments?.getString("EXTRA_KEY")
        initRefreshLayout()
        initRecyclerView()
    }

    private fun initRefreshLayout() {
        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout)
            .setOnRefreshListener { loadData(true) }
    }

    private fun initRecyclerView() {
        mAdapter = AssistantAdapter(R.layout.item_message_assistant)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter?.apply {
            // Opens the profile for the tapped row, using the id at that position in the adapter
            // data.
            setOnItemClickListener { _, _, position ->
                PersonalInformationActivity.start(requireContext(), data[position].id)
            }
            loadMoreModule.setOnLoadMoreListener { loadData(false) }
        }
    }

    override fun initData() {
        loadData(true)
    }

    /**
     * refresh is true for the first load and pull-to-refresh, and false for load-more.
     */
    private fun loadData(refresh: Boolean) {
        type?.let {
            viewModel.value.getAssistant(refresh, it)
        }
    }

    override fun initViewModel() {
        // Observing with viewLifecycleOwner stops delivery once the fragment's view is destroyed.
        viewModel.value.girlLiveData.observe(viewLifecycleOwner, object : Observer<List<Girl>> {
            override fun onChanged(list: List<Girl>) {
                mAdapter?.apply {
                    val page = viewModel.value.page
                    // Page 1 replaces the list and later pages append. For example, a refresh that
                    // returns 10 items clears the old rows and then adds those 10.
                    if (page == 1) {
                        data.clear()
                    }
                    data.addAll(list)
                    // Only a full page of 10 items suggests more may follow.
                    loadMoreModule.isEnableLoadMore = list.size == 10
                    loadMoreModule.loadMoreComplete()
                    notifyDataSetChanged()
                }
                // Runs on every emission, including load-more results, so any running refresh
                // animation is ended.
                requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
            }
        })
    }
}
