package com.lorlara.nim.utils.string

import java.util.UUID

object StringUtil {

    /** The number of characters, an emoji or other surrogate pair counting once. */
    fun counterChars(s: String): Int = s.codePointCount(0, s.length)

    /** A random UUID in its 36-character form. */
    fun get36UUID(): String = UUID.randomUUID().toString()
}
