/*
 * An article row holder that owns one picture adapter, built from the view's context and reused on
 * every rebind.
 */
package com.lorlara.fallinlove.adapter.holder

import android.view.View
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lorlara.fallinlove.adapter.HomeRecommendPictureAdapter

class HomeRecommendHolder(view: View) : BaseViewHolder(view) {

    val nineGridAdapter = HomeRecommendPictureAdapter(view.context)
}
