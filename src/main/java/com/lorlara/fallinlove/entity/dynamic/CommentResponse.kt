/*
 * Wraps an optional CommentDataEntity in the data field, which stays null until assigned.
 */
package com.lorlara.fallinlove.entity.dynamic

class CommentResponse {
    var data: CommentDataEntity? = null
}
