/*
 * Activity base that applies status bar styling, inflates the layout given to the constructor,
 * then calls doBeforeUI, initUI and initData in that order from onCreate. Permission helpers check
 * with RxPermissions, request only what is missing and call onGrant or onDeny. The activity
 * observes its own lifecycle, so the stored request subscription is disposed on ON_DESTROY.
 */
package com.lorlara.common.base

import android.os.Bundle
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.lorlara.common.extension.toast
import com.lorlara.common.util.StatusBarUtils
import com.tbruyelle.rxpermissions3.RxPermissions
import io.reactivex.rxjava3.disposables.Disposable

abstract class BaseActivity(@LayoutRes private val layoutResId: Int) :
    AppCompatActivity(), UI, LifecycleObserver {
    private var permissionSubscribe: Disposable? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A return of 0 selects immersion with dark or light status bar text, and any other value
        // is used directly as the status bar colour; styling runs before setContentView.
        if (setStatusBarColor() == 0) {
            StatusBarUtils.setImmersion(this)
            StatusBarUtils.setStatusBarFontColor(this, setStatusBarFontDarkInImmersion())
        } else {
            StatusBarUtils.setStatusColor(this, setStatusBarColor())
        }
        setContentView(layoutResId)
        // Registering itself lets the ON_DESTROY handler below dispose the pending permission
        // request.
        lifecycle.addObserver(this)
        doBeforeUI()
        initUI()
        initData()
    }

    open fun setStatusBarColor(): Int = 0

    open fun setStatusBarFontDarkInImmersion(): Boolean = true

    open fun doBeforeUI() {}

    override fun initUI() {}

    override fun showLoading() {

    }

    override fun hideLoading() {

    }

    override fun showMessage(message: String) {
        toast(message)
    }

    override fun showMessage(resId: Int) {
        toast(resId)
    }

    open fun initData() {}

    /**
     * @param onDeny 拒绝授权的回调
     */
    fun getPermissions(
        permission: String,
        onGrant: () -> Unit,
        onDeny: () -> Unit
    ) {
        if (RxPermissions(this).isGranted(permission)) {
            onGrant()
        } else {
            permissionSubscribe = RxPermissions(this)
                .request(
                    permission
                ).subscribe { isGranted ->
                    if (isGranted) {
                        onGrant()
                    } else {
                        onDeny()
                    }
                }
        }
    }

    override fun getPermission(permissions: Array<String>, onGrant: () -> Unit, onDeny: () -> Unit) {
        val rxPermission = RxPermissions(this)
        val notGranted = arrayListOf<String>()
        for (permission in permissions) {
            if (!rxPermission.isGranted(permission)) {
                notGranted.add(permission)
            }
        }
        // Only missing permissions are requested, so with CAMERA granted and RECORD_AUDIO not, the
        // dialog asks for RECORD_AUDIO alone; RxPermissions emits true only if every requested one
        // is granted, and each call replaces permissionSubscribe.
        if (notGranted.isNotEmpty()) {
            permissionSubscribe = rxPermission.request(*notGranted.toTypedArray()).subscribe {
                if (it) onGrant()
                else onDeny()
            }
        } else {
            onGrant()
        }
    }

    @JvmName("getPermissionVararg")
    fun getPermission(vararg permissions: String, granted: () -> Unit, denied: () -> Unit) =
        getPermission(arrayOf(*permissions), granted, denied)

    /**
     * Returns true only when every listed permission is already granted, and true for an empty
     * list; it never shows a dialog.
     */
    fun isPermission(vararg permissions: String): Boolean {
        val rxPermission = RxPermissions(this)
        permissions.forEach {
            if (!rxPermission.isGranted(it))
                return false
        }
        return true
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    private fun dispose() {
        permissionSubscribe?.dispose()
    }

}
