/*
 * Shows a seven-column grid of emoji keys, one for each tag in MoonUtil's table in its order,
 * followed by a delete key. A tap hands the key's tag, or DELETE, to the listener passed to show.
 * The adapter is built on the first show call only, and later calls just swap the listener, which
 * each key reads when it is tapped.
 */
package com.lorlara.nim.emoji

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lorlara.common.extension.px

/**
 * The emoji grid of the chat input: a tap hands the emoji's tag to the listener, and the last key
 * hands it DELETE.
 */
class EmoticonPickerView(context: Context, attrs: AttributeSet? = null) : RecyclerView(context, attrs) {
    companion object {
        /**
         * Has no square brackets, so MoonUtil's tag pattern never matches it and it is never
         * turned into an image.
         */
        const val DELETE = "/DEL"
        private const val COLUMNS = 7
    }

    private var listener: IEmoticonSelectedListener? = null

    init {
        layoutManager = GridLayoutManager(context, COLUMNS)
    }

    /** Fills the grid on first use; later picks go to listener. */
    fun show(listener: IEmoticonSelectedListener) {
        this.listener = listener
        if (adapter == null) {
            adapter = Keys(MoonUtil.tags(context))
        }
    }

    private inner class Keys(private val tags: List<String>) : Adapter<ViewHolder>() {
        /**
         * The extra position is the delete key: with four tags, positions 0 to 3 are emoji and
         * position 4 deletes.
         */
        override fun getItemCount(): Int = tags.size + 1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
            object : ViewHolder(ImageView(parent.context).apply {
                layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, px(44))
                scaleType = ImageView.ScaleType.CENTER_INSIDE
            }) {}

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val key = holder.itemView as ImageView
            // Null only at that last extra position, which picks the delete icon and the DELETE
            // key below.
            val tag = tags.getOrNull(position)
            if (tag == null) {
                key.setImageResource(android.R.drawable.ic_input_delete)
            } else {
                key.setImageDrawable(MoonUtil.drawable(context, tag, px(28)))
            }
            key.contentDescription = tag ?: DELETE
            // The listener is read at tap time, so a listener from a later show call also reaches
            // keys that are already bound.
            key.setOnClickListener { listener?.onEmojiSelected(tag ?: DELETE) }
        }
    }
}
