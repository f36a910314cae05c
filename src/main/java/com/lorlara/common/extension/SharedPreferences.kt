/*
 * Context extensions that keep state in two private SharedPreferences files. The "user" file holds
 * the current UserInfo as a single Gson JSON string. The "all" file holds a boolean telling
 * whether the message hint is still to be shown. JvmName wrappers give Java callers static entry
 * points for the hint flag.
 */
package com.lorlara.common.extension

import android.content.Context

import androidx.core.content.edit

import com.google.gson.Gson
import com.lorlara.common.entity.UserInfo

/**
 * user
 */
private const val USER = "user"
private const val USER_INFO = "userInfo"

fun Context.saveUserInfo(userInfo: UserInfo) {
    val sp = getSharedPreferences(USER, Context.MODE_PRIVATE)
    sp.edit {
        putString(USER_INFO, Gson().toJson(userInfo))
    }
}

fun Context.getUserInfo(): UserInfo? {
    val sp = getSharedPreferences(USER, Context.MODE_PRIVATE)
    // Returns null when nothing has been saved or after clearUserInfo. A stored string is parsed
    // back into UserInfo with Gson.
    val userInfoJson = sp.getString(USER_INFO, null)
    return if (userInfoJson != null) {
        Gson().fromJson(userInfoJson, UserInfo::class.java)
    } else null
}

fun Context.clearUserInfo() {
    val sp = getSharedPreferences(USER, Context.MODE_PRIVATE)
    // clear() removes every key in the "user" file, not only userInfo.
    sp.edit {
        clear()
    }
}

/**
 * all
 */
private const val ALL = "all"
private const val SHOW_MESSAGE_HINT = "message_hint"

/**
 * Writes false, so isFirstShowMessageHint returns true only until this runs once. Nothing in this
 * file sets the flag back to true.
 */
fun Context.saveFirstShowMessageHint() {
    val sp = getSharedPreferences(ALL, Context.MODE_PRIVATE)
    sp.edit {
        putBoolean(SHOW_MESSAGE_HINT, false)
    }
}

fun Context.isFirstShowMessageHint() :Boolean{
    val sp = getSharedPreferences(ALL, Context.MODE_PRIVATE)
    return sp.getBoolean(SHOW_MESSAGE_HINT, true)
}

@JvmName("saveFirstShowMessageHintOf")
fun saveFirstShowMessageHint(context: Context) = context.saveFirstShowMessageHint()

@JvmName("isFirstShowMessageHintOf")
fun isFirstShowMessageHint(context: Context) = context.isFirstShowMessageHint()

fun Context.saveFaceUnitParams() {
}
