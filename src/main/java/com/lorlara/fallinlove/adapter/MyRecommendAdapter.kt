package com.lorlara.fallinlove.adapter

import android.view.View
import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.lorlara.common.extension.loadCircleImage
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.adapter.holder.HomeRecommendHolder
import com.lorlara.fallinlove.entity.dynamic.DynamicInfo

/**
 * Rows of the signed-in user's own dynamics. A tapped picture hands its item to [onImageClick];
 * the avatar, video cover and like button go to the owner's child-click listener.
 */
class MyRecommendAdapter(private val onImageClick: (DynamicInfo) -> Unit) :
    BaseQuickAdapter<DynamicInfo, HomeRecommendHolder>(R.layout.item_my_dynamic), LoadMoreModule {

    init {
        addChildClickViewIds(R.id.ivRecommendAvatar, R.id.ivAppVideo, R.id.ivAppFavor)
    }

    override fun convert(holder: HomeRecommendHolder, item: DynamicInfo) {
        holder.setText(R.id.tvRecommendName, item.nickname)
            .setText(R.id.tvRecommendDate, item.tran_time)
            .setText(R.id.tvRecommendContent, item.content)
            .setText(R.id.tvCommentCount, item.comments)
            .setText(R.id.tvFabulousCount, item.favors.toString())
        holder.getView<ImageView>(R.id.ivRecommendAvatar).loadCircleImage(item.avatar ?: "")
        // The owner reads this selected state to choose between liking and cancelling the like.
        holder.getView<View>(R.id.ivAppFavor).isSelected = item.is_favor == 1
        holder.bindMedia(item, R.id.ivAppVideo, onImageClick)
    }
}
