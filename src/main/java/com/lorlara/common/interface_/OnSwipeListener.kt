package com.lorlara.common.interface_

import androidx.recyclerview.widget.RecyclerView

/**
 * A card being swiped away, and the card that went.
 */
interface OnSwipeListener<T> {
    fun onSwiping(viewHolder: RecyclerView.ViewHolder?, ratio: Float, direction: Int)
    fun onSwiped(viewHolder: RecyclerView.ViewHolder?, t: T?, direction: Int)
    fun onSwipedClear()
}
