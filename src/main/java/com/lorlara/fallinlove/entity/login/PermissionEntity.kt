/*
 * Stores the constructor's name, tips and img in mutable properties; init overwrites each default.
 */
package com.lorlara.fallinlove.entity.login

class PermissionEntity(name: String, tips: String, img: Int){
    var name = ""
    var tips = ""
    var img = -1
    init {
        this.name = name
        this.tips = tips
        this.img = img
    }
}
