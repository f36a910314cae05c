// Stand-in for the fungo BannerView's BaseBannerHolder: the layout, binding and click of a page.
package com.fungo.banner.holder

import android.view.View

interface BaseBannerHolder<in T> {
    fun getHolderResId(): Int
    fun onBindData(itemView: View, data: T)
    fun onPageClick(itemView: View, position: Int, data: T) {}
}
