/*
 * Node-based feed adapter that mixes followed users, a recommendation strip and posts, with
 * load-more support. getItemType picks a view type from each node's class, and the provider
 * registered for that type renders it.
 */
package com.lorlara.fallinlove.adapter

import com.chad.library.adapter.base.BaseNodeAdapter
import com.chad.library.adapter.base.entity.node.BaseNode
import com.chad.library.adapter.base.module.LoadMoreModule
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.adapter.holder.HomeAttentionArticleProvider
import com.lorlara.fallinlove.adapter.holder.HomeAttentionProvider
import com.lorlara.fallinlove.adapter.holder.HomeAttentionRecommendProvider
import com.lorlara.fallinlove.entity.dynamic.DynamicInfo
import com.lorlara.fallinlove.entity.home.Girl

class HomeAttentionAdapter(onItemClick: (Int) -> Unit) : BaseNodeAdapter(), LoadMoreModule {

    companion object {
        val ATTENTION = 0
        val RECOMMEND = 1
        val ARTICLE = 2
    }

    init {
        // Clicks on these child views are reported through the adapter's child-click listener.
        addChildClickViewIds(R.id.ivRecommendAvatar, R.id.ivAVatarCommonRecommend, R.id.ivClose, R.id.nineGrid,
                R.id.tvDetail, R.id.tvARecommendMessage)
        addNodeProvider(HomeAttentionProvider())
        // Only the recommendation provider receives onItemClick. It and the article provider span
        // the full row; followed-user items do not.
        addFullSpanNodeProvider(HomeAttentionRecommendProvider(onItemClick))
        addFullSpanNodeProvider(HomeAttentionArticleProvider())
    }

    override fun getItemType(data: List<BaseNode>, position: Int): Int {
        // Any node that is not a Girl or a RecommendList is treated as an article, not only
        // DynamicInfo.
        return when (data[position]) {
            is Girl -> ATTENTION
            is RecommendList -> RECOMMEND
            is DynamicInfo -> ARTICLE
            else -> ARTICLE
        }
    }
}
