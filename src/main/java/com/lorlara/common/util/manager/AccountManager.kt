/*
 * Keeps the account's token, user id, a Gson-serialised UserInfo and a search history as strings
 * in SPUtil, and reads them back. The properties call their getters on each access, so they
 * reflect the current stored values; JvmName keeps their Java getters apart from getToken and the
 * other explicit getters.
 */
package com.lorlara.common.util.manager

import com.google.gson.Gson
import com.lorlara.common.entity.UserInfo
import com.lorlara.common.util.SPUtil

/**
 * 账户管理
 */
object AccountManager {

    //Token、UserId的存储键
    val TOKEN = "token"
    val USER_ID = "id"

    val token: String
        @JvmName("tokenValue") get() = getToken()
    val userId: String?
        @JvmName("userIdValue") get() = getUserId()
    val userInfo: UserInfo?
        @JvmName("userInfoValue") get() = getUserInfo()

    /**
     * 保存token
     */
    fun saveToken(token: String) {
        SPUtil.getInstance().putString(TOKEN, token)
    }

    /**
     * 获取token
     */
    fun getToken(): String {
        val token = SPUtil.getInstance().getString(TOKEN)
        // A missing token is returned as an empty string, so callers of token never see null.
        return token ?: ""
    }

    /**
     * 获取保存ID
     */
    fun getUserId(): String? {
        return SPUtil.getInstance().getString(USER_ID)
    }

    /**
     * 保存ID
     */
    fun saveUserId(id: String) {
        SPUtil.getInstance().putString(USER_ID, id)
    }

    /**
     * 清除所有保存的数据
     */
    fun clearUserInfo() {
        SPUtil.getInstance().clear()
    }

    /**
     * 保存一个User Entity
     */
    fun saveUserInfo(userInfo: UserInfo) {
        SPUtil.getInstance().putString("userInfo", Gson().toJson(userInfo))
    }

    /**
     * 获取保存的用户信息
     */
    fun getUserInfo(): UserInfo? {
        val userInfoStr = SPUtil.getInstance()
            .getString("userInfo")
        // Absent or empty JSON gives null; otherwise the key is read again and parsed into
        // UserInfo.
        return if (userInfoStr.isNullOrEmpty()) {
            null
        } else Gson().fromJson(SPUtil.getInstance().getString("userInfo"), UserInfo::class.java)
    }

    /**
     * 保存搜索记录
     */
    fun saveSearchRecord(list: List<String>){
        SPUtil.getInstance().putString("search",Gson().toJson(list))
    }

    /**
     * 获取搜索查询记录
     */
    fun getSearchRecord(): List<String> {
        val str = SPUtil.getInstance().getString("search")
        if (str.isNullOrEmpty()) {
            return mutableListOf()
        } else return Gson().fromJson(str, List::class.java) as MutableList<String>
    }
}
