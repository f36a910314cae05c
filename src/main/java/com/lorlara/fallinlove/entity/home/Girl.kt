/*
 * Profile record for a person shown in home lists, usable as a node in
 * BaseRecyclerViewAdapterHelper node adapters.
 */
package com.lorlara.fallinlove.entity.home

import com.chad.library.adapter.base.entity.node.BaseNode

class Girl(
    var video_coin: String? = null,
    var nickname: String? = null,
    var avatar: String? = null,
    var cover: String? = null,
    var sex: Int = 0,
    var age: Int = 0,
    var city: String? = null,
    var yx_accid: String? = null,
    var id: String? = null,
    var level: Int = 0,
    var vip_id: String = "0",
    var is_idle: String? = null,
    var is_follow: String? = null,
    var is_anchor: Int = 0,
    var distance: String? = null,
    var user_id: String? = null
) : BaseNode() {
    /**
     * A null child list makes each Girl a leaf node with no children.
     */
    override val childNode: MutableList<BaseNode>? = null
}
