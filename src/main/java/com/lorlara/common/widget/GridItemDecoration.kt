/*
 * Splits each column gap between neighbouring cells so that every cell keeps the same width.
 */
package com.lorlara.common.widget

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Even gaps between the cells of a grid: columnSpacing between columns, rowSpacing between rows (px).
 */
class GridItemDecoration(private val columnSpacing: Int, private val rowSpacing: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val spanCount = (parent.layoutManager as? GridLayoutManager)?.spanCount ?: 1
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION) return
        val column = position % spanCount
        outRect.left = column * columnSpacing / spanCount
        // With 3 columns and 30 px of spacing, column 0 gets 0 left and 20 right, column 1 gets 10
        // and 10, and column 2 gets 20 and 0, so each gap adds up to 30; this assumes each item
        // takes one span.
        outRect.right = columnSpacing - (column + 1) * columnSpacing / spanCount
        outRect.top = if (position >= spanCount) rowSpacing else 0
    }
}
