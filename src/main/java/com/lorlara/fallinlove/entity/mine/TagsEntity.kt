package com.lorlara.fallinlove.entity.mine

/**
 * A named choice from a server list (tags, jobs, report reasons); selected is set on screen.
 */
class TagsEntity(
    val name: String? = null,
    val id: Int? = null
) {
    var selected: Boolean = false
}
