/*
 * Reads and writes strings in the private preferences file "app"; apply() updates memory at once
 * and writes to disk in the background.
 */
package com.lorlara.common.util

import android.content.Context
import android.content.SharedPreferences
import com.lorlara.common.base.Application

/**
 * The app's stored settings: one SharedPreferences file of the running Application.
 */
class SPUtil private constructor() {

    /**
     * Looked up on each access; Android caches the instance per file name.
     */
    private val sp: SharedPreferences
        get() = Application.instance.getSharedPreferences("app", Context.MODE_PRIVATE)

    fun putString(key: String, value: String) = sp.edit().putString(key, value).apply()

    fun getString(key: String): String? = sp.getString(key, null)

    fun clear() = sp.edit().clear().apply()

    companion object {
        private val instance = SPUtil()

        @JvmStatic
        fun getInstance(): SPUtil = instance
    }
}
