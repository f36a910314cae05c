/*
 * Simple mutable name-and-content pair in which both fields are non-null Strings.
 */
package com.lorlara.fallinlove.entity.home

class InformationTypeEntity(
    var itemName: String,
    var itemContent: String) {
}
