package com.lorlara.common.network

import java.io.IOException

/**
 * A reply whose code is not a success: the code and the backend's message.
 */
class NetWorkError(val code: Int, val msg: String?) : IOException(msg)
