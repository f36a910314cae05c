/*
 * Shows a home tab that lists content from followed users or, when none are followed, a grid of
 * recommended users to follow. The attentionLiveData result decides which of two adapters and grid
 * layout managers the one RecyclerView gets. When follows exist, it also asks for the first page
 * of posts, which dynamicLiveData appends page by page. Follow, like and unlike actions send a row
 * index to HomeViewModel, and the matching LiveData returns that index so the fragment can flip
 * local flags and redraw. Pull-to-refresh repeats the attention request.
 */
package com.lorlara.fallinlove.ui.home

import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.entity.node.BaseNode
import com.lorlara.common.base.ViewModelFragment
import com.lorlara.common.extension.px
import com.lorlara.common.widget.GridItemDecoration
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.adapter.HomeAttentionAdapter
import com.lorlara.fallinlove.adapter.HomeEmptyAttentionAdapter
import com.lorlara.fallinlove.adapter.RecommendList
import com.lorlara.fallinlove.entity.dynamic.DynamicInfo
import com.lorlara.fallinlove.entity.home.Girl
import com.lorlara.fallinlove.ui.mine.DynamicDetailActivity
import com.lorlara.fallinlove.vm.DynamicViewModel
import com.lorlara.fallinlove.vm.home.HomeViewModel
import com.lorlara.nim.ui.ChatActivity
import com.scwang.smart.refresh.layout.SmartRefreshLayout

class HomeAttentionFragment : ViewModelFragment<HomeViewModel>(R.layout.fragment_location) {

    override val viewModel: Lazy<HomeViewModel> = viewModels()

    private val dynamicViewModel: Lazy<DynamicViewModel> = activityViewModels()

    private val attentionAdapter: HomeAttentionAdapter by lazy {
        // The callback's argument indexes the recommend list, not the adapter data. The same index
        // goes to addAttention so that addLiveData can mark that recommend entry as followed.
        HomeAttentionAdapter {
            val items = viewModel.value.attentionLiveData.value?.recommend
            items?.get(it)?.id?.let { id ->
                viewModel.value.addAttention(id, it)
            }
        }.apply {
            // Girl rows open a profile and DynamicInfo rows open the post detail; any other row
            // type, such as the recommend block, does nothing.
            setOnItemClickListener { adapter, _, position ->
                val item = attentionAdapter.data[position]
                if (item is Girl) {
                    PersonalInformationActivity.start(requireActivity(), item.id)
                } else if (item is DynamicInfo) {
                    DynamicDetailActivity.start(requireContext(), item.id ?: "")
                }
            }

            // Load more asks for the next page without resetting, so results are appended by the
            // dynamicLiveData observer.
            loadMoreModule.setOnLoadMoreListener {
                loadDynamic(false)
            }
            addChildClickViewIds(R.id.ivShareARecommend, R.id.tvFabulousCount)

            setOnItemChildClickListener { adapter, view, position ->
                when (view.id) {
                    R.id.tvARecommendMessage -> {
                        val item = attentionAdapter.data[position]
                        (item as? DynamicInfo)?.yx_accid?.let {
                            ChatActivity.talkTo(requireContext(), it)
                        }
                    }
                    R.id.ivShareARecommend -> {
                        dynamicViewModel.value.getShare("1", (attentionAdapter.data[position] as? DynamicInfo)?.id)
                    }
                    R.id.ivRecommendAvatar -> {
                        val item = attentionAdapter.data[position]
                        PersonalInformationActivity.start(requireActivity(), (item as? DynamicInfo)?.user_id)
                    }

                    // The view's selected state tells whether the post is already liked. The
                    // position is sent along so favorLiveData can toggle that same row.
                    R.id.tvFabulousCount -> {
                        if (view.isSelected) {
                            viewModel.value.articleFavorCancel((attentionAdapter.data[position] as? DynamicInfo)?.id, "", position)
                        } else {
                            viewModel.value.articleFavor((attentionAdapter.data[position] as? DynamicInfo)?.id, "", position)
                        }
                    }

                    else -> {}
                }
            }
        }
    }

    private val attentionLayoutManager: GridLayoutManager by lazy {
        GridLayoutManager(context, 2)
    }

    private val attentionEmptyAdapter: HomeEmptyAttentionAdapter by lazy {
        // The header is inflated with no parent and load more is turned off, because this list is
        // filled once from recommend and never paged.
        HomeEmptyAttentionAdapter().apply {
            val headerView = layoutInflater.inflate(R.layout.item_attention_empty, null)
            setHeaderView(headerView)
            loadMoreModule.isEnableLoadMore = false
            setOnItemClickListener { adapter, view, position ->
                PersonalInformationActivity.start(requireActivity(), (attentionEmptyAdapter.data[position] as? Girl)?.id)
            }

            setOnItemChildClickListener { adapter, view, position ->
                when (view.id) {
                    R.id.tvAttentionAttention -> {
                        // Click positions index the data list, which was filled from recommend, so
                        // the index matches the lookup that the addLiveData observer does in
                        // recommend.
                        attentionEmptyAdapter.data[position].id?.let {
                            viewModel.value.addAttention(it, position)
                        }
                    }
                }
            }
        }
    }

    /**
     * Each adapter has its own manager instance, which is swapped in together with that adapter.
     */
    private val emptyLayoutManager: GridLayoutManager by lazy {
        GridLayoutManager(context, 2)
    }

    override fun initUI() {
        // Refresh reloads only the attention data; post paging restarts from that result when
        // follows exist.
        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            loadAttention()
        }
        requireView().findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(GridItemDecoration(15.px, 15.px))
    }

    override fun initData() {
        loadAttention()
    }

    private fun loadAttention() {
        viewModel.value.attention()
    }

    private fun loadDynamic(refresh: Boolean) {
        viewModel.value.attentionDynamic(refresh)
    }

    override fun initViewModel() {
        viewModel.value.attentionLiveData.observe(viewLifecycleOwner) { rep ->
            rep?.apply {
                // A null or empty attention list selects the recommend-only layout.
                if (attention.isNullOrEmpty()) {
                    attentionEmptyAdapter.setNewInstance(recommend)
                    requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = emptyLayoutManager
                    requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = attentionEmptyAdapter
                } else {
                    // The first page is requested before the list is rebuilt. With 3 followed
                    // users plus recommendations there are 4 rows, and a first page of 10 posts
                    // makes 14.
                    loadDynamic(true)
                    attentionAdapter.setNewInstance(mutableListOf<BaseNode>().apply {
                        addAll(attention)
                        if (!recommend.isNullOrEmpty()) add(RecommendList(recommend))
                    })
                    requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = attentionLayoutManager
                    requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = attentionAdapter
                }
            }
            // The refresh indicator stops even when the response is null.
            requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
        }

        viewModel.value.dynamicLiveData.observe(viewLifecycleOwner) { list ->
            attentionAdapter?.apply {
                // Pages are only appended here; the list is reset only by setNewInstance in the
                // attention observer. A page of 7 posts turns load more off.
                data.addAll(list)
                // A full page of 10 means more may follow
                loadMoreModule.isEnableLoadMore = list.size == 10
                loadMoreModule.loadMoreComplete()
                notifyDataSetChanged()
            }
        }

        viewModel.value.addLiveData.observe(viewLifecycleOwner) {
            // The value is a recommend index. Both adapters are redrawn because either of them may
            // be showing that entry.
            viewModel.value.attentionLiveData.value?.recommend?.get(it)?.apply {
                is_follow = "1"
            }
            attentionEmptyAdapter.notifyDataSetChanged()
            attentionAdapter.notifyDataSetChanged()
        }

        viewModel.value.favorLiveData.observe(viewLifecycleOwner) {
            // The value is an adapter data position. A post with is_favor 0 and 5 favors becomes 1
            // and 6, and a second toggle returns it to 0 and 5.
            attentionAdapter.data[it].apply {
                if (this is DynamicInfo) {
                    if (`is_favor`==0) {
                        is_favor = 1
                        favors++
                    }else{
                        is_favor = 0
                        favors--
                    }
                }
            }
            attentionAdapter.notifyItemChanged(it)
        }
    }
}
