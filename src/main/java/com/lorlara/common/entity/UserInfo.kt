/*
 * Holds one user's profile, account, session and social counters as a single flat record, with
 * every property defaulted so an instance can be built empty and filled in field by field. Being a
 * data class, its generated equals, hashCode, toString and copy cover every constructor property.
 */
package com.lorlara.common.entity

/**
 * Counts and balances are strings defaulting to "0", while flags are Ints. Each instance gets its
 * own empty tag lists, exposed only as read-only List. is_black and scan_num are val, so changing
 * them needs copy.
 */
data class UserInfo(
    var phone: String? = null,  //手机号
    var avatar: String? = null,  //头像
    var nickname: String? = null,  //昵称
    var sex_str: String? = null,  //性别
    var num: String? = null,
    var ip: String? = null,  //ip
    var is_real: Int? = null,  //是否实名
    var real_name: String? = null,  //真实姓名
    var id_num: String? = null,  //身份证
    var update_time: String? = null,  //更新时间
    var create_time: String? = null,  //创建时间
    var id: String? = null, //用户Id
    var set_pass_ticket: String? = null,
    var is_set_info: Int? = 0, //是否设置了基本信息
    var token: String? = null, //令牌
    var last_login_time: String? = null,  //最后一次登陆时间
    var yx_accid: String? = null, //网易云信accid
    var yx_token: String? = null,//	网易云信token
    var name: String? = null,
    var video_coin: String? = "0",//	金币数量

    var level: Int = 0,//	用户等级
    var level_name: String? = null,//	等级名称
    var user_id: String? = null,//	用户Id
    var sex: Int = 0,//	性别


    var age: Int = 0,
    var province: String? = null,
    var city: String? = null,
    var area: String? = null,
    var vip_id: String = "0",
    var vip_name: String? = null,
    var distance: String? = null,
    var is_idle: String? = null,
    var is_follow: String? = null,
    var birthday: String? = null,
    var star: String = "未知",
    var work_str: String = "未知",
    var relationship: String = "0",
    var tag_str: List<String> = ArrayList(),
    var tag_ids: List<String> = ArrayList(),
    var cover: String? = null,
    var signature: String = "这个家伙懒得很~",
    var fans: String = "0",
    var attention: String = "0",
    var is_anchor: Int = 0,
    var back_rate: String? = null,
    val is_black: Int = 0,
    val scan_num: String? = null,
    var is_disturb: Int = 0,
    var ticket: String? = null,
    var is_wechat: Int = 0,
    var balance_coin: String = "0",
    var height: String? = null,
    var service_yx_accid:String?=null,
)
