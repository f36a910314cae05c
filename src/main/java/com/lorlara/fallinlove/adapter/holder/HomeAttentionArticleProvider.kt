/*
 * Renders a dynamic post row of the home attention list for the ARTICLE view type.
 * onCreateViewHolder builds a HomeRecommendHolder so convert can reach that row's own picture
 * adapter. convert then fills author details, counts and follow state, and shows either a
 * nine-image grid or a video cover depending on the post type. Taps on the registered child views
 * go to the owning adapter's child click listener, while taps on grid images open
 * VideoDynamicActivity directly.
 */
package com.lorlara.fallinlove.adapter.holder

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.entity.node.BaseNode
import com.chad.library.adapter.base.provider.BaseNodeProvider
import com.chad.library.adapter.base.util.getItemView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lorlara.common.extension.loadCircleImage
import com.lorlara.common.extension.loadCropImage
import com.lorlara.common.extension.setBgVip
import com.lorlara.common.extension.setGenderAndAge
import com.lorlara.common.widget.ninegrid.NineGridView
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.adapter.HomeAttentionAdapter
import com.lorlara.fallinlove.entity.dynamic.DynamicInfo
import com.lorlara.fallinlove.ui.mine.VideoDynamicActivity

class HomeAttentionArticleProvider : BaseNodeProvider() {

    init {
        // Only the views listed here raise the owning adapter's item child click events.
        addChildClickViewIds(
            R.id.ivRecommendAvatar,
            R.id.tvFabulousCount,
            R.id.tvARecommendAttention,
            R.id.tvARecommendMessage,
            R.id.nineGrid,
            R.id.ivARecommendVideo
        )
    }

    override val itemViewType: Int = HomeAttentionAdapter.ARTICLE
    override val layoutId: Int = R.layout.item_home_article

    override fun convert(helper: BaseViewHolder, baseNode: BaseNode) {
        // Every node routed to this view type must be a DynamicInfo, because any other node makes
        // this cast throw.
        val item = baseNode as DynamicInfo
        // onCreateViewHolder below builds a HomeRecommendHolder, whose picture adapter the grid
        // branch needs.
        if (helper is HomeRecommendHolder) {
            helper.setText(R.id.tvRecommendName, item.nickname)
                .setText(R.id.tvRecommendDate, item.tran_time)
                .setText(R.id.tvRecommendContent, item.content)
                .setText(R.id.tvCommentCount, item.comments)
                .setText(R.id.tvFabulousCount, item.favors.toString())
            item.avatar?.let {
                helper.getView<ImageView>(R.id.ivRecommendAvatar).loadCircleImage(it)
            }
            helper.getView<TextView>(R.id.tvRecommendInfo).setGenderAndAge(item.sex, item.age)
            helper.getView<ImageView>(R.id.tvRecommendVip).setBgVip(item.vip_id)
            // setGone(true) hides the view, so a followed author shows the message button and any
            // other is_follow value shows the attention button.
            helper.setGone(R.id.tvARecommendAttention, item.is_follow == "1")
                .setGone(R.id.tvARecommendMessage, item.is_follow != "1")
            // Unlike is_follow, the favor flag is compared with the number 1, not a string.
            helper.getView<View>(R.id.tvFabulousCount).isSelected = item.is_favor == 1
            // Type "1" marks an image post; every other type hides the grid and shows the video
            // cover instead.
            if (item.type == "1") {
                helper.setGone(R.id.nineGrid, false).setGone(R.id.ivARecommendVideo, true)
                // Null images empty the grid, so a recycled row shows none of its last item's.
                helper.nineGridAdapter.setData(item.images ?: emptyList())
                helper.getView<NineGridView>(R.id.nineGrid).setAdapter(helper.nineGridAdapter)
            } else {
                helper.setGone(R.id.nineGrid, true).setGone(R.id.ivARecommendVideo, false)
                item.cover?.let { helper.getView<ImageView>(R.id.ivARecommendCover).loadCropImage(it) }
            }
            // The listener is replaced on every bind, so a tap always opens the current item, the
            // one page of the list it hands over.
            helper.getView<NineGridView>(R.id.nineGrid)
                .setOnImageClickListener(object : NineGridView.OnImageClickListener {
                    override fun onImageClick(position: Int, view: View?) {
                        // The tapped image position is ignored, and the activity always opens at
                        // index 0.
                        VideoDynamicActivity.start(context, mutableListOf(item), 0)
                    }

                })
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        return HomeRecommendHolder(parent.getItemView(layoutId))
    }

}
