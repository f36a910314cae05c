// Stand-in for the fungo BannerView: shows its pages in a ViewPager2 with a row of indicator dots
// and reports a tap on a page to its holder's onPageClick.
package com.fungo.banner

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.fungo.banner.holder.BaseBannerHolder

class BannerView<T> @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    RelativeLayout(context, attrs) {

    private val pager = ViewPager2(context)
    private val indicator = LinearLayout(context)
    private var selectedRes = 0
    private var unselectedRes = 0

    init {
        addView(pager, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(indicator, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            addRule(ALIGN_PARENT_BOTTOM)
            addRule(CENTER_HORIZONTAL)
            bottomMargin = dp(8)
        })
        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) = showIndicator(position)
        })
    }

    fun setIndicatorRes(selectedRes: Int, unselectedRes: Int) {
        this.selectedRes = selectedRes
        this.unselectedRes = unselectedRes
        showIndicator(pager.currentItem)
    }

    fun setPages(datas: List<T>?, creator: () -> BaseBannerHolder<T>) {
        val pages = datas.orEmpty()
        pager.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun getItemCount() = pages.size

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                val holder = creator()
                val view = LayoutInflater.from(parent.context).inflate(holder.getHolderResId(), parent, false)
                view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                view.tag = holder
                return object : RecyclerView.ViewHolder(view) {}
            }

            @Suppress("UNCHECKED_CAST")
            override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
                val holder = viewHolder.itemView.tag as BaseBannerHolder<T>
                holder.onBindData(viewHolder.itemView, pages[position])
                viewHolder.itemView.setOnClickListener { holder.onPageClick(it, position, pages[position]) }
            }
        }
        indicator.removeAllViews()
        repeat(if (pages.size > 1) pages.size else 0) {
            indicator.addView(ImageView(context), LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { marginStart = dp(4); marginEnd = dp(4) })
        }
        showIndicator(pager.currentItem)
    }

    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    private fun showIndicator(position: Int) {
        for (i in 0 until indicator.childCount) {
            (indicator.getChildAt(i) as ImageView).setImageResource(if (i == position) selectedRes else unselectedRes)
        }
    }
}
