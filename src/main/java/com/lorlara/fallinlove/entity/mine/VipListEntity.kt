/*
 * Groups a note, one UserVip, and VipEntity and PrivilegeEntity lists that each start empty.
 */
package com.lorlara.fallinlove.entity.mine

class VipListEntity {
    var note: String? = null
    var user: UserVip? = null
    var vip: MutableList<VipEntity> = mutableListOf()
    var privilege: MutableList<PrivilegeEntity> = mutableListOf()
}
