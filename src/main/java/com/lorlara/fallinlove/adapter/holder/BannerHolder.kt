/*
 * Binds one home banner page: the banner's image goes into ivBanner with 10 as the rounded-corner
 * argument, and a page tap opens the banner's url in WebActivity through the context kept from
 * construction.
 */
package com.lorlara.fallinlove.adapter.holder

import android.content.Context
import android.view.View
import android.widget.ImageView
import com.fungo.banner.holder.BaseBannerHolder
import com.lorlara.common.extension.loadRoundImage
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.entity.home.Banner
import com.lorlara.fallinlove.ui.web.WebActivity

class BannerHolder(context: Context) : BaseBannerHolder<Banner> {

    private var mContext: Context? = context

    override fun onBindData(itemView: View, data: Banner) {
        data.image?.let {
            itemView.findViewById<ImageView>(R.id.ivBanner).loadRoundImage(it, 10)
        }

    }

    override fun getHolderResId(): Int {
        return R.layout.item_banner_holder
    }

    override fun onPageClick(itemView: View, position: Int, data: Banner) {
        mContext?.let {
            // Banners without a url do nothing on tap, and a null title falls back to a fixed
            // default title.
            if (data.url != null) {
                WebActivity.start(it, data.url!!, data.title ?: "标题")
            }
        }
    }

}
