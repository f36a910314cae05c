/*
 * Carries a single nullable certify_id string that stays null until assigned.
 */
package com.lorlara.fallinlove.entity.mine

data class FaceInfo(
    var certify_id: String? = null
)
