/*
 * Node that holds a list of recommended users as a single feed item. Its childNode is null, so it
 * has no child nodes.
 */
package com.lorlara.fallinlove.adapter

import com.chad.library.adapter.base.entity.node.BaseNode
import com.lorlara.fallinlove.entity.home.Girl

class RecommendList(val recommend: MutableList<Girl>? = null) : BaseNode() {
    override val childNode: MutableList<BaseNode>? = null
}
