/*
 * Pairs a display name with an Int image value, and both are required at construction.
 */
package com.lorlara.fallinlove.entity.mine

class MineItemEntity(var itemName: String, var img: Int)
