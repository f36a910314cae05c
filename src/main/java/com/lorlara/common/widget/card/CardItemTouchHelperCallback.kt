/*
 * Drives a stack of swipeable cards through ItemTouchHelper. A left or right swipe removes the top
 * card from the adapter's data and reports it to the listener. An up or down swipe only refreshes
 * the adapter, so the card returns to its place. While a card is being swiped, onChildDraw tilts
 * it and enlarges and lifts the cards beneath it. Those cards are the children laid out by
 * CardLayoutManager, with the topmost card added last.
 */
package com.lorlara.common.widget.card

import android.graphics.Canvas
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.ItemTouchHelper.ACTION_STATE_SWIPE
import androidx.recyclerview.widget.ItemTouchHelper.DOWN
import androidx.recyclerview.widget.ItemTouchHelper.LEFT
import androidx.recyclerview.widget.ItemTouchHelper.RIGHT
import androidx.recyclerview.widget.ItemTouchHelper.UP
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lorlara.common.interface_.OnSwipeListener
import com.lorlara.fallinlove.entity.home.Girl

/**
 * The adapter is typed to Girl, but the item handed to the listener is cast to T, so T must match
 * the adapter's item type.
 */
class CardItemTouchHelperCallback<T>(adapter: BaseQuickAdapter<Girl, BaseViewHolder>) : ItemTouchHelper.Callback() {

    private var mListener: OnSwipeListener<T>? = null
    private var mAdapter: BaseQuickAdapter<Girl, BaseViewHolder>? = adapter

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: ViewHolder): Int {
        // The drag flag is DOWN, but onMove returns false, so a drag never reorders items.
        return makeMovementFlags(DOWN, UP or DOWN or LEFT or RIGHT)
    }

    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: ViewHolder,
        target: ViewHolder
    ): Boolean {
        return false
    }

    fun setOnSwipedListener(listener: OnSwipeListener<T>) {
        mListener = listener
    }

    @Suppress("UNCHECKED_CAST")
    override fun onSwiped(viewHolder: ViewHolder, direction: Int) {

        // The top card is adapter position 0 under CardLayoutManager.
        val position = viewHolder.layoutPosition
        if (direction == UP || direction == DOWN) {
            //上下滑出时不移除卡片，刷新后回到原位
            mAdapter?.run { notifyDataSetChanged() }
        } else {
            if (mListener != null) {
                //position是第一个
                val topCard = mAdapter?.data?.get(position)
                mListener!!.onSwiped(viewHolder, topCard as T, direction)
            }
            mAdapter?.run {
                // After removal, notifyDataSetChanged makes CardLayoutManager lay out the next
                // cards; itemCount is then checked against the shrunken data.
                data.removeAt(position)
                notifyDataSetChanged()
                if (itemCount == 0) {
                    if (mListener != null) {
                        mListener!!.onSwipedClear()
                    }
                }
            }
        }
    }

    /**
     * @param c                 绘制卡片的画布
     * @param recyclerView      RecyclerView
     * @param viewHolder        ViewHolder
     * @param dX                移动的大小 + 向右   - 向左
     * @param dY                移动的大小 + 向下   - 向上
     * @param actionState       ACTION、DRAG & SWIPE
     * @param isCurrentlyActive 是否完成滑动操作释放
     */
    override fun onChildDraw(
        c: Canvas,
        recyclerView: RecyclerView,
        viewHolder: ViewHolder,
        dX: Float,
        dY: Float,
        actionState: Int,
        isCurrentlyActive: Boolean
    ) {
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
        val itemView = viewHolder.itemView
        if (actionState == ACTION_STATE_SWIPE) {
            //边界处理，判断比例renovation，最大为1，最小为-1防止卡片飞出去
            var ratio = dX / getThreshold(recyclerView, viewHolder)
            if (ratio > 1) {
                ratio = 1f
            } else if (ratio < -1) {
                ratio = -1f
            }
            //动画效果
            //移动一定距离的时候，卡片会倾斜，手势和卡片方向保持一致。
            itemView.rotation = ROTATE_DEGREE * ratio
            val childCount = recyclerView.childCount
            if (childCount > DEFAULT_SHOW_ITEM) {
                // With more than three children, child 0 is the extra card at position 3, hidden
                // behind the others, and the last child is the card being swiped; both are
                // skipped.
                for (i in 1 until childCount - 1) {
                    // index is the card's depth below the swiped card. For example, with 4
                    // children, i = 2 gives index 1.
                    val index = childCount - i - 1
                    val view = recyclerView.getChildAt(i)
                    //移动一定距离时，下个卡片逐渐放大
                    view.scaleX =
                        1 - index * DEFAULT_SCALE_X + Math.abs(ratio) * DEFAULT_SCALE_X
                    // For index 1 at ratio 0.5: scaleX = 1 − 0.08 + 0.04 = 0.96 and scaleY = 0.95,
                    // while translationY halves to h/28. At ratio 1, the card reaches the top
                    // card's scale of 1 and translation of 0.
                    view.scaleY =
                        1 - index * DEFAULT_SCALE + Math.abs(ratio) * DEFAULT_SCALE
                    //移动一定距离时，下个卡片逐渐上浮
                    view.translationY =
                        (index - Math.abs(ratio)) * itemView.measuredHeight / TRANSLATE_Y
                }
            } else {
                // With three or fewer children, there is no hidden card, so every child except the
                // swiped one moves.
                for (i in 0 until childCount - 1) {
                    val index = childCount - i - 1
                    val view = recyclerView.getChildAt(i)
                    view.scaleX =
                        1 - index * DEFAULT_SCALE_X + Math.abs(ratio) * DEFAULT_SCALE_X
                    view.scaleY =
                        1 - index * DEFAULT_SCALE + Math.abs(ratio) * DEFAULT_SCALE
                    view.translationY =
                        (index - Math.abs(ratio)) * itemView.measuredHeight / TRANSLATE_Y
                }
            }
            if (mListener != null) {
                // The reported direction depends only on the sign of the horizontal ratio; a zero
                // ratio is reported as UP.
                if (ratio != 0f) {
                    mListener!!.onSwiping(
                        viewHolder,
                        ratio,
                        if (ratio < 0) LEFT else RIGHT
                    )
                } else {
                    mListener!!.onSwiping(
                        viewHolder,
                        ratio,
                        UP
                    )
                }
            }
        }
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        // Only the rotation is reset here; the other cards' scale and translation are set again on
        // the next layout.
        viewHolder.itemView.rotation = 0f
    }

    /**
     * 滑动阈值对应的横向距离
     * @param recyclerView   RecyclerView
     * @param viewHolder     ViewHolder
     */
    private fun getThreshold(recyclerView: RecyclerView, viewHolder: ViewHolder): Float {
        // The horizontal distance at which a swipe counts, taken as a fraction of the
        // RecyclerView's width.
        return recyclerView.width * getSwipeThreshold(viewHolder)
    }
}
