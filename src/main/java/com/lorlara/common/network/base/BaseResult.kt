package com.lorlara.common.network.base

/**
 * The envelope of every backend reply: {code, msg, data}.
 */
open class BaseResult<T> {
    val code: Int = 0
    val msg: String? = null
    val data: T? = null

    fun isSuccess() = code == CODE_SUCCESS

    /** The token is missing, unknown or expired: the user must log in again. */
    fun isInvalid() = code == CODE_TOKEN_INVALID

    companion object {
        const val CODE_SUCCESS = 2000
        const val CODE_TOKEN_INVALID = 401
    }
}
