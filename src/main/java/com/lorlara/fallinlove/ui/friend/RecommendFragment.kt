/*
 * Shows a two-column grid of girl profiles with an optional banner, fed by FriendViewModel. initUI
 * uses the arguments to choose between the recommendation list and the full list, then wires
 * pull-to-refresh, the banner and the adapter. initData requests the first batch. Refresh and
 * load-more both go through loadData. The girlLiveData observer replaces or appends items
 * depending on the view model's page, then ends the refresh and load-more states.
 */
package com.lorlara.fallinlove.ui.friend

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.fungo.banner.BannerView
import com.lorlara.common.base.ViewModelFragment
import com.lorlara.common.extension.loadCircleImage
import com.lorlara.common.extension.loadRoundImage
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.adapter.holder.BannerHolder
import com.lorlara.fallinlove.entity.home.Banner
import com.lorlara.fallinlove.entity.home.Girl
import com.lorlara.fallinlove.ui.home.PersonalInformationActivity
import com.lorlara.fallinlove.vm.friend.FriendViewModel
import com.scwang.smart.refresh.layout.SmartRefreshLayout

class RecommendFragment : ViewModelFragment<FriendViewModel>(R.layout.fragment_friend_recommend) {

    companion object {
        /**
         * The empty default leaves isRecommend true, so newInstance() gives the recommendation
         * list and newInstance("x") gives the full list.
         */
        fun newInstance(type: String = ""): RecommendFragment {
            val instance = RecommendFragment()
            val bundle = Bundle()
            bundle.putString("EXTRA_KEY", type)
            instance.arguments = bundle
            return instance
        }
    }

    private var bannerView: BannerView<Banner>? = null
    private var mAdapter: BaseQuickAdapter<Girl, BaseViewHolder>? = null

    /**
     * This flag chooses the request in loadData and decides whether the banner is hidden, so it
     * must be settled before initBanner runs.
     */
    private var isRecommend: Boolean = true

    override val viewModel: Lazy<FriendViewModel> = viewModels<FriendViewModel>()

    override fun initUI() {
        // Any non-empty type switches from recommendations to the full list
        val from = arguments?.getString("EXTRA_KEY")
        if (!from.isNullOrEmpty()) {
            isRecommend = false
        }

        initRefresh()
        initBanner()
        initRecyclerView()
    }

    private fun initRefresh() {
        // A pull always reloads from the start by passing forceRefresh true.
        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout)
            .setOnRefreshListener { loadData(true) }
    }

    private fun initBanner() {
        bannerView = view?.findViewById<BannerView<Banner>>(R.id.banner_view)
        bannerView?.setIndicatorRes(
            R.drawable.indicator_banner_selected,
            R.drawable.indicator_banner_unselected
        )

        // The full list never shows a banner, but bannerLiveData still updates the hidden view if
        // it emits.
        if (!isRecommend) {
            bannerView?.visibility = View.GONE
        }
    }

    private fun initRecyclerView() {
        // The anonymous adapter also implements LoadMoreModule so that loadMoreModule is available
        // for paging below.
        mAdapter = object : BaseQuickAdapter<Girl, BaseViewHolder>(R.layout.item_friend_girl),
            LoadMoreModule {
            override fun convert(holder: BaseViewHolder, item: Girl) {
                val tvState = holder
                    .setText(R.id.tvNickname, item.nickname)
                    .setText(R.id.tvCoin, "${item.video_coin}\u8431\u7c89/\u5206\u949f")
                    .getView<TextView>(R.id.tvState)
                // Only the exact string "1" counts as idle. Any other value, including null, shows
                // the other label in the selected state.
                if (item.is_idle == "1") {
                    tvState.text = "空闲"
                    tvState.isSelected = false
                } else {
                    tvState.text = "忙碌"
                    tvState.isSelected = true
                }

                val ivGirl = holder.getView<ImageView>(R.id.ivGirl)
                // A null cover or avatar skips the image load for that row.
                item.cover?.let { ivGirl.loadRoundImage(it, 10) }

                val ivAvatar = holder.getView<ImageView>(R.id.ivAvatar)
                item.avatar?.let { ivAvatar.loadCircleImage(it) }
            }
        }
        val mRecyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerView)
        mRecyclerView.layoutManager = GridLayoutManager(requireContext(), 2)
        mRecyclerView.adapter = mAdapter
        mAdapter?.let {
            // The row is looked up in the adapter's current data, so the position must match the
            // list that was last notified.
            it.setOnItemClickListener { _, _, position ->
                PersonalInformationActivity.start(requireActivity(), it.data[position].user_id)
            }
            // Load-more asks for the next batch with forceRefresh false.
            it.loadMoreModule.setOnLoadMoreListener { loadData(false) }
        }
    }

    override fun initData() {
        loadData(true)
    }

    /**
     * Both calls pass an empty second argument. Which page comes next is left to the view model,
     * and the observer reads it back as viewModel.value.page.
     */
    private fun loadData(forceRefresh: Boolean) {
        if (isRecommend) {
            viewModel.value.getFriendRecommend(forceRefresh, "")
        } else {
            viewModel.value.getFriendAll(forceRefresh, "")
        }
    }

    override fun initViewModel() {
        // Observing with viewLifecycleOwner ties both observers to the view, so they stop once the
        // view is destroyed and requireView stays valid inside them.
        viewModel.value.bannerLiveData.observe(viewLifecycleOwner, Observer {
            bannerView?.setPages(it) {
                BannerHolder(requireContext())
            }
            // The banner reply also ends the refresh spinner, so a refresh ends on whichever of
            // the two replies arrives first.
            requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
        })

        viewModel.value.girlLiveData.observe(viewLifecycleOwner, Observer {
            mAdapter?.run {
                // Page 1 means a fresh load, so the old items are dropped before the new batch is
                // added. Later pages append.
                if (viewModel.value.page == 1) {
                    this.data.clear()
                }
                this.data.addAll(it)

                // A full page of 10 means more may follow
                this.loadMoreModule.run {
                    // For example, a batch of 7 turns load-more off, while a batch of exactly 10
                    // keeps it on even if nothing more exists.
                    isEnableLoadMore = it.size == 10
                    loadMoreComplete()
                }

                // A full notify is used because the list may have been cleared and refilled in one
                // step.
                this.notifyDataSetChanged()
            }

            requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
        })
    }
}
