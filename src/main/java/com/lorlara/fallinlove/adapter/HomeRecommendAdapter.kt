package com.lorlara.fallinlove.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.lorlara.common.extension.loadCircleImage
import com.lorlara.common.extension.loadCropImage
import com.lorlara.common.extension.setBgVip
import com.lorlara.common.extension.setGenderAndAge
import com.lorlara.common.widget.ninegrid.NineGridView
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.adapter.holder.HomeRecommendHolder
import com.lorlara.fallinlove.entity.dynamic.DynamicInfo
import com.lorlara.fallinlove.ui.mine.VideoDynamicActivity

/**
 * Dynamics feed rows: author, follow or message, text, pictures or video cover, and comment, like
 * and share buttons. Taps on the ids registered in init go to the owner's child-click listener.
 */
class HomeRecommendAdapter : BaseQuickAdapter<DynamicInfo, HomeRecommendHolder>(R.layout.item_home_recommend),
    LoadMoreModule {

    init {
        addChildClickViewIds(
            R.id.ivRecommendAvatar, R.id.tvARecommendAttention, R.id.tvARecommendMessage, R.id.nineGrid,
            R.id.ivDynamicListComment, R.id.ivShare, R.id.ivLike
        )
    }

    override fun convert(holder: HomeRecommendHolder, item: DynamicInfo) {
        holder.setText(R.id.tvRecommendName, item.nickname)
            .setText(R.id.tvRecommendDate, item.tran_time)
            .setText(R.id.tvRecommendContent, item.content)
            .setText(R.id.tvCommentCount, item.comments)
            .setText(R.id.tvFabulousCount, item.favors.toString())
            // Exactly one of the follow and message buttons shows: follow before following,
            // message after.
            .setGone(R.id.tvARecommendAttention, item.is_follow == "1")
            .setGone(R.id.tvARecommendMessage, item.is_follow != "1")
        holder.getView<ImageView>(R.id.ivRecommendAvatar).loadCircleImage(item.avatar ?: "")
        holder.getView<TextView>(R.id.tvRecommendInfo).setGenderAndAge(item.sex, item.age)
        holder.getView<ImageView>(R.id.tvRecommendVip).setBgVip(item.vip_id)
        // The owner reads this selected state to choose between liking and cancelling the like.
        holder.getView<View>(R.id.ivLike).isSelected = item.is_favor == 1
        holder.bindMedia(item, R.id.ivARecommendVideo) { VideoDynamicActivity.start(context, mutableListOf(it), 0) }
    }
}

/**
 * Type "1" shows the picture grid, any other type the video cover inside [videoId]; a tapped
 * picture hands the item to [onImageClick].
 */
internal fun HomeRecommendHolder.bindMedia(item: DynamicInfo, videoId: Int, onImageClick: (DynamicInfo) -> Unit) {
    setGone(R.id.nineGrid, item.type != "1").setGone(videoId, item.type == "1")
    if (item.type == "1") {
        nineGridAdapter.setData(item.images ?: emptyList())
        getView<NineGridView>(R.id.nineGrid).apply {
            setAdapter(nineGridAdapter)
            setOnImageClickListener { _, _ -> onImageClick(item) }
        }
    } else {
        getView<ImageView>(R.id.ivARecommendCover).loadCropImage(item.cover ?: "")
    }
}
