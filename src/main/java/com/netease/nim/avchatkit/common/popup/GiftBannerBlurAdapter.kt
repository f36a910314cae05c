/*
 * Splits a flat gift list into pages of eight, each page drawn by its own padded inner
 * RecyclerView holder. setData replaces the list and rebinds every page, and onBindViewHolder
 * gives each holder its slice. A selection inside a page reports the page index together with the
 * gift's index across the whole list.
 */
package com.netease.nim.avchatkit.common.popup

import android.view.ViewGroup
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView
import com.lorlara.common.extension.px
import com.netease.nim.avchatkit.common.entity.Gift
import kotlin.math.min

class GiftBannerBlurAdapter(
    private val itemSelected: (Int, Int) -> Unit
) : RecyclerView.Adapter<SendGiftBlurViewHolder>() {
    val data = mutableListOf<Gift>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SendGiftBlurViewHolder {
        return SendGiftBlurViewHolder(
            RecyclerView(parent.context).apply {
                setPadding(15.px(), 0, 15.px(), 0)
                clipToPadding = false
                layoutParams =
                    RecyclerView.LayoutParams(
                        RecyclerView.LayoutParams.MATCH_PARENT,
                        RecyclerView.LayoutParams.MATCH_PARENT
                    )
                (itemAnimator as? DefaultItemAnimator)?.supportsChangeAnimations = false
            }
        ) {
            // The view type equals the position, so viewType is the page index; for page 2 and
            // inner index 3 this reports (2, 19).
            itemSelected(viewType, viewType * 8 + it)
        }
    }

    override fun getItemViewType(position: Int): Int {
        return position
    }

    override fun getItemCount(): Int {
        // With 17 gifts lastIndex is 16, so 16 / 8 + 1 gives 3 pages; an empty list gives -1 / 8 +
        // 1, still one page.
        return data.lastIndex / 8 + 1
    }

    override fun onBindViewHolder(holder: SendGiftBlurViewHolder, position: Int) {
        val from = position * 8
        // The last page is clamped to the list size, so with 17 gifts page 2 covers only index 16.
        val to = min((position + 1) * 8, data.size)
        // The single page of an empty list is cleared instead of sliced.
        data
            .takeIf { it.isNotEmpty() }
            ?.let { holder.giftAdapter.replaceData(it.subList(from, to)) }
            ?: holder.giftAdapter.setNewInstance(null)
    }

    fun setData(list: List<Gift>?) {
        data.clear()
        list?.let { data.addAll(it) }
        notifyDataSetChanged()
    }
}
