/*
 * Pairs an optional UserLevel with a privilege list that starts empty, never null.
 */
package com.lorlara.fallinlove.entity.mine

data class LevelInfo(
        var user: UserLevel? = null,
        var privilege: MutableList<Privilege> = mutableListOf()
)
