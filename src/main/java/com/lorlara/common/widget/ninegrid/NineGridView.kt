/*
 * Lays out up to nine adapter-supplied child views in rows of three square cells, with a gap
 * scaled by screen density. setAdapter reuses, swaps or removes children and then requests layout.
 * onMeasure and onLayout both take the cell side from cellSize, so the two agree only while both
 * use it.
 */
package com.lorlara.common.widget.ninegrid

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

/**
 * Up to nine pictures in a grid of three columns with square cells; a single picture takes two
 * thirds of the width.
 */
class NineGridView(context: Context, attrs: AttributeSet? = null) : ViewGroup(context, attrs) {

    interface NineGridAdapter<T> {
        fun getCount(): Int
        fun getItem(position: Int): T
        fun getView(position: Int, itemView: View?): View
    }

    fun interface OnImageClickListener {
        fun onImageClick(position: Int, view: View?)
    }

    private val spacing = (4 * resources.displayMetrics.density).toInt()
    private var listener: OnImageClickListener? = null

    fun setAdapter(adapter: NineGridAdapter<*>) {
        val count = minOf(adapter.getCount(), 9)
        for (position in 0 until count) {
            val old = getChildAt(position)
            val view = adapter.getView(position, old)
            // Identity check: when the adapter returns the view it was handed, that child stays in
            // place with no remove and add.
            if (view !== old) {
                if (old != null) removeViewAt(position)
                addView(view, position)
            }
            view.setOnClickListener { listener?.onImageClick(position, it) }
        }
        if (childCount > count) removeViews(count, childCount - count)
        requestLayout()
    }

    fun setOnImageClickListener(listener: OnImageClickListener) {
        this.listener = listener
    }

    /**
     * With width 300 and spacing 4, one child gets 200, and more children get (300 - 8) / 3 = 97.
     */
    private fun cellSize(width: Int) = if (childCount == 1) width * 2 / 3 else (width - 2 * spacing) / 3

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val cell = cellSize(width)
        // Rounds up: 4 children give 2 rows and a height of 2 * 97 + 4 = 198, and no children give
        // a height of 0.
        val rows = (childCount + 2) / 3
        val spec = MeasureSpec.makeMeasureSpec(cell, MeasureSpec.EXACTLY)
        for (i in 0 until childCount) getChildAt(i).measure(spec, spec)
        setMeasuredDimension(width, if (rows == 0) 0 else rows * cell + (rows - 1) * spacing)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val cell = cellSize(r - l)
        for (i in 0 until childCount) {
            // Index 4 lands in column 1, row 1, at left and top 101 for cell 97.
            val left = i % 3 * (cell + spacing)
            val top = i / 3 * (cell + spacing)
            getChildAt(i).layout(left, top, left + cell, top + cell)
        }
    }
}
