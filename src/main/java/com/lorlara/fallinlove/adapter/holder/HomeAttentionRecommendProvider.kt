/*
 * Renders the RECOMMEND row of the home attention list as a nested RecyclerView of recommended
 * users. One HomeAnchorRecommendAdapter, created together with the provider, is refilled from the
 * RecommendList node on every bind. Item taps open that user's profile page, and attention taps
 * are passed to the constructor callback.
 */
package com.lorlara.fallinlove.adapter.holder

import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.entity.node.BaseNode
import com.chad.library.adapter.base.provider.BaseNodeProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.adapter.HomeAttentionAdapter
import com.lorlara.fallinlove.adapter.RecommendList
import com.lorlara.fallinlove.entity.home.Girl
import com.lorlara.fallinlove.ui.home.PersonalInformationActivity

class HomeAttentionRecommendProvider(onItemClick: (position: Int) -> Unit) : BaseNodeProvider() {

    override val itemViewType: Int = HomeAttentionAdapter.RECOMMEND
    override val layoutId: Int = R.layout.item_attention_recommend_list

    /**
     * This single adapter is shared by every row of this view type, so each bind replaces its
     * data.
     */
    private val recommendAdapter = HomeAnchorRecommendAdapter().apply {
        setOnItemClickListener { _, _, position ->
            PersonalInformationActivity.start(
                this@HomeAttentionRecommendProvider.context,
                (data[position] as? Girl)?.id
            )
        }
        setOnItemChildClickListener { _, view, position ->
            when (view.id) {
                // The position passed on is the index within the recommend list, not within the
                // outer list.
                R.id.tvAttention -> onItemClick.invoke(position)
            }
        }
        addChildClickViewIds(R.id.tvAttention)
    }

    override fun convert(helper: BaseViewHolder, item: BaseNode) {
        val rvAttentionRecommendList: RecyclerView =
            helper.getView(R.id.rvAttentionRecommendList)
        // The cast throws if a node of this view type is not a RecommendList.
        recommendAdapter.setNewInstance((item as RecommendList).recommend)
        rvAttentionRecommendList.adapter = recommendAdapter
    }

}
