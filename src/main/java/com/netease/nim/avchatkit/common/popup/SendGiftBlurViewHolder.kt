/*
 * ViewHolder for one pager page, whose item view must be a RecyclerView or the cast below throws.
 * It shows that page's gifts in a four-column grid through its own adapter and reports taps by
 * position within the page.
 */
package com.netease.nim.avchatkit.common.popup

import android.view.View
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lorlara.common.extension.px
import com.lorlara.common.widget.GridItemDecoration

class SendGiftBlurViewHolder(view: View, private val itemSelected: (position: Int) -> Unit) :
    RecyclerView.ViewHolder(view) {

    val giftAdapter = GiftBlurAdapter()

    init {
        (view as RecyclerView).apply {
            isNestedScrollingEnabled = false
            overScrollMode = View.OVER_SCROLL_NEVER
            layoutManager = GridLayoutManager(context, 4)
            addItemDecoration(GridItemDecoration(0, px(10)))
            adapter = giftAdapter
            (itemAnimator as? DefaultItemAnimator)?.supportsChangeAnimations = false
        }

        // The position is relative to this page's giftAdapter, not to the whole gift list.
        giftAdapter.setOnItemClickListener { _, _, position ->
            itemSelected(position)
        }

    }


}
