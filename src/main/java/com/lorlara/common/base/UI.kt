/*
 * Screen operations: setup, a loading indicator, messages by text or resource, and permission
 * requests with callbacks.
 */
package com.lorlara.common.base

/**
 * What every screen offers.
 */
interface UI {
    fun initUI()
    fun showLoading()
    fun hideLoading()
    fun showMessage(message: String)
    fun showMessage(resId: Int)
    fun getPermission(permissions: Array<String>, onGrant: () -> Unit, onDeny: () -> Unit)
}
