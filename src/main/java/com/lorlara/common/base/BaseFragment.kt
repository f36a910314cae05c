/*
 * Fragment base whose layout is inflated by the Fragment constructor. onViewCreated runs
 * doBeforeUI then initUI on every view creation, while initData runs once, at the first onResume,
 * guarded by hasLoaded. Permission helpers mirror the activity's: they check with RxPermissions,
 * request only missing ones, call the grant or deny callback, and keep the subscriptions so
 * onDestroy can dispose them.
 */
package com.lorlara.common.base

import android.os.Bundle
import android.view.View
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import com.lorlara.common.extension.toast
import com.tbruyelle.rxpermissions3.RxPermissions
import io.reactivex.rxjava3.disposables.Disposable
import timber.log.Timber

abstract class BaseFragment(@LayoutRes private val layoutRes: Int) : Fragment(layoutRes), UI {
    private var permissionDisposable: Disposable? = null
    private var permissionSubscribe: Disposable? = null
    /**
     * Stays true for the fragment instance, so coming back from the back stack with a new view
     * does not run initData again.
     */
    private var hasLoaded: Boolean = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        Timber.e("${this::class.simpleName}'s onViewCreated invoke")
        doBeforeUI()
        initUI()
    }

    override fun onResume() {
        super.onResume()
        if (!hasLoaded) {
            initData()
            hasLoaded = true
        }
    }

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
        // When the single permission is already granted, onGrant runs synchronously, before this
        // method returns.
        if (RxPermissions(this).isGranted(permission)) {
            onGrant()
        } else {
            permissionDisposable = RxPermissions(this)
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

    override fun onDestroy() {
        Timber.e("${this::class.simpleName}'s onDestroy invoke")
        super.onDestroy()
        // This disposes the last request made through getPermission or requestPermission, since
        // each call replaces permissionSubscribe, and the last made through getPermissions.
        permissionDisposable?.dispose()
        // The isDisposed check skips the call when the subscription was already disposed.
        permissionSubscribe?.let {
            if (!it.isDisposed) {
                it.dispose()
            }
        }
    }

    /**
     * Returns without a dialog when nothing is missing; otherwise one request covers all missing
     * permissions, and onGrant runs only if RxPermissions reports them all granted.
     */
    override fun getPermission(permissions: Array<String>, onGrant: () -> Unit, onDeny: () -> Unit) {
        val rxPermission = RxPermissions(this)
        val notGranted = arrayListOf<String>()
        for (permission in permissions) {
            if (!rxPermission.isGranted(permission)) {
                notGranted.add(permission)
            }
        }
        if (notGranted.isNotEmpty()) {
            permissionSubscribe = rxPermission.request(*notGranted.toTypedArray()).subscribe {
                if (it) onGrant()
                else onDeny()
            }
        } else {
            onGrant()
        }
    }

    /**
     * Gives the same outcome as getPermission with different callback names: success runs at once
     * when the missing list is empty, and the second check then skips the request.
     */
    fun requestPermission(permissions: Array<String>, success: () -> Unit, failure: () -> Unit) {
        val notGranted = arrayListOf<String>()
        val rxPermission = RxPermissions(this)
        for (permission in permissions) {
            if (!rxPermission.isGranted(permission)) {
                notGranted.add(permission)
            }
        }
        if (notGranted.isEmpty()) {
            success()
        }
        if (notGranted.isNotEmpty()) {
            permissionSubscribe = rxPermission.request(*notGranted.toTypedArray()).subscribe {
                if (it) success()
                else failure()
            }
        }
    }

}
