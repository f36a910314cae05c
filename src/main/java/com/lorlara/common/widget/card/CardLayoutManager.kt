/*
 * Lays out the card stack: every card fills the RecyclerView, and at most four cards (positions 3
 * down to 0) are added, with position 0 added last so that it is on top. Each deeper card is
 * shrunk, shifted down by a fraction of its height, and given lower elevation.
 */
package com.lorlara.common.widget.card

import android.view.View
import androidx.recyclerview.widget.RecyclerView

const val ROTATE_DEGREE = 15f

const val DEFAULT_SCALE_X = 0.08f

const val DEFAULT_SCALE = 0.1f

const val DEFAULT_SHOW_ITEM = 3

const val TRANSLATE_Y = 14f

class CardLayoutManager : RecyclerView.LayoutManager() {

    override fun generateDefaultLayoutParams(): RecyclerView.LayoutParams {
        return RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT)
    }

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State?) {

        detachAndScrapAttachedViews(recycler) //分离全部视图
        if (itemCount > DEFAULT_SHOW_ITEM) {
            // Iterating downward adds position 0 last, which makes it the last child, the one that
            // CardItemTouchHelperCallback treats as the swiped card.
            for (position in DEFAULT_SHOW_ITEM downTo 0) {
                val view = recycler.getViewForPosition(position)
                initLayout(view, position)
            }
        } else {
            for (position in itemCount - 1 downTo 0) {
                val view = recycler.getViewForPosition(position)
                initLayout(view, position)
            }
        }
    }

    private fun initLayout(view: View, position: Int) {
        addView(view)
        measureChildWithMargins(view, 0, 0)
        layoutDecoratedWithMargins(view, 0, 0, width, height)
        //这里是处理边界状态，保证每一个卡片的偏移都相差1/14
        //总数多于默认可显示的
        if (position == DEFAULT_SHOW_ITEM && itemCount > DEFAULT_SHOW_ITEM) {
            //将一些后序卡片隐藏，否则也会有偏移
            view.scaleX = 1 - (position - 1) * DEFAULT_SCALE_X
            view.scaleY = 1 - (position - 1) * DEFAULT_SCALE
            //这个是为了越到后面要显得偏移越大，因为渐小的投影效果
            view.translationY = ((position - 1) * view.measuredHeight / TRANSLATE_Y)
        } else if (position >= 0) {
            view.scaleX = 1 - position * DEFAULT_SCALE_X
            view.scaleY = 1 - position * DEFAULT_SCALE
            // Example: with a height of 1400 px, position 2 gets scaleX 0.84, scaleY 0.8 and
            // translationY 200.
            view.translationY = (position * view.measuredHeight / TRANSLATE_Y)
        }
        //设置卡片的阴影层
        view.elevation = DEFAULT_SHOW_ITEM + 5 - position.toFloat()
    }
}
