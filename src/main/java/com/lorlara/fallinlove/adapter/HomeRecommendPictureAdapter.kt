/*
 * Supplies image views to a nine-grid from a list of image URLs set through setData. Until data is
 * set, it reports zero items.
 */
package com.lorlara.fallinlove.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.lorlara.common.extension.loadRoundImage
import com.lorlara.common.widget.ninegrid.NineGridView

class HomeRecommendPictureAdapter(val context: Context) : NineGridView.NineGridAdapter<String> {

    private var list: List<String>? = null
    override fun getCount(): Int {
        return list?.size ?: 0
    }

    override fun getItem(position: Int): String {
        // Returns an empty string only when no list has been set.
        return list?.get(position) ?: ""
    }

    override fun getView(position: Int, itemView: View?): View {
        // Reuses the given view when it is an ImageView. Otherwise it builds one at full width
        // with wrapped height.
        val view = (itemView as? ImageView) ?: ImageView(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }

        list?.get(position)?.let { view.loadRoundImage(it) }

        return view
    }

    fun setData(list: List<String>) {
        // Only stores the list reference and does not trigger a redraw itself.
        this.list = list
    }
}
