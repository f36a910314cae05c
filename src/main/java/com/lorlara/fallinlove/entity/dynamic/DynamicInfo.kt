package com.lorlara.fallinlove.entity.dynamic

import com.chad.library.adapter.base.entity.node.BaseNode
import java.io.Serializable

/**
 * 动态信息
 * @param id 动态id
 * @param user_id 发表动态用户id
 * @param anchor_id 主播id
 * @param content 内容
 * @param type 动态类型
 * @param images 图片集
 * @param cover 封面
 * @param comments 评论数量
 * @param favors 点赞数量
 * @param shares 分享数量
 * @param view_count 浏览数量
 * @param nickname 昵称
 * @param anchor_level 主播等级 默认为0
 * @param level 用户等级
 * @param level_icon 等级图标
 * @param vip 是否vip
 * @param vip_id vip类别id
 * @param vip_icon vip勋章
 * @param avatar 用户头像
 * @param city 发表动态的城市
 * @param age 年龄
 * @param is_favor 是否已点赞
 * @param is_follow 是否已关注
 * @param tran_time 描述时间
 * @param status 状态
 *
 */
data class DynamicInfo(
    val id: String? = null,
    val user_id: String? = null,
    val anchor_id: String? = null,
    val content: String? = null,
    val type: String? = null,
    val images: List<String>? = null,
    val cover: String? = null,
    val comments: String? = null,
    var favors: Int = 0,
    val shares: String? = null,
    val view_count: String? = null,
    val nickname: String? = null,
    var anchor_level: String = "0",
    val level: String? = null,
    val level_icon: String? = null,
    val vip: String? = null,
    var vip_id: String = "0",
    val vip_icon: String? = null,
    val yx_accid: String? = null,
    val avatar: String? = null,
    val city: String? = null,
    val sex: Int = 0,
    val age: Int = 0,
    var is_favor: Int = 0,
    var is_follow: String? = null,
    val tran_time: String? = null,
    val status: Int? = 0,
) : BaseNode(), Serializable {
    /**
     * Null means this node has no children in the node tree. It is declared in the body, not the
     * constructor, so equals, hashCode, toString and copy ignore it.
     */
    override val childNode: MutableList<BaseNode>? = null
}
