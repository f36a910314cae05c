/*
 * Row holder that carries its own comment adapter, a new instance for each holder.
 */
package com.lorlara.fallinlove.adapter

import android.view.View
import com.chad.library.adapter.base.viewholder.BaseViewHolder

class CommentViewHolder(view: View) : BaseViewHolder(view) {

    val commentAdapter = CommentItemAdapter()
}
