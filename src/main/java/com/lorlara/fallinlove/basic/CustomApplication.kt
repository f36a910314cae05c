/*
 * Sets up app-wide defaults and long-lived event listeners on the application object.
 * prepareOnMainProcess sets pull-to-refresh defaults, video rendering, crash reporting, a global
 * RxJava error handler, IM and an HTTP response cache. It then subscribes to three RxBus event
 * types, and each one opens a screen on the main thread. prepareOnAllProcesses only initializes
 * the IM SDK. None of the subscriptions are disposed, so they last as long as the process.
 */
package com.lorlara.fallinlove.basic

import android.content.Intent
import android.net.http.HttpResponseCache
import com.fm.openinstall.OpenInstall
import com.lorlara.common.base.Application
import com.lorlara.common.base.BaseViewModel
import com.lorlara.common.bus.RxBus
import com.lorlara.common.config.Jump2MPersonalEvent
import com.lorlara.common.config.LoginTokenInvalidEvent
import com.lorlara.common.extension.clearTask
import com.lorlara.common.extension.newTask
import com.lorlara.common.util.manager.AccountManager
import com.lorlara.fallinlove.ui.home.PersonalInformationActivity
import com.lorlara.fallinlove.ui.login.LoginActivity
import com.lorlara.fallinlove.ui.mine.RechargeActivity
import com.lorlara.nim.NimHelper
import com.scwang.smart.refresh.header.ClassicsHeader
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.shuyu.gsyvideoplayer.utils.GSYVideoType
import com.tencent.bugly.crashreport.CrashReport
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.plugins.RxJavaPlugins
import java.io.File

class CustomApplication : Application() {

    companion object {
        /**
         * Reading this before it has been assigned throws UninitializedPropertyAccessException.
         */
        lateinit var INSTANCE: android.app.Application
    }

    override fun prepareOnMainProcess() {
        OpenInstall.init(applicationContext)
        /** 设置全局的Header等 */
        SmartRefreshLayout.setDefaultRefreshInitializer { _, refreshLayout ->
            refreshLayout.setEnableOverScrollBounce(true)
                .setEnableLoadMore(false)
                .setEnableOverScrollDrag(true)
                .setHeaderHeight(60f)
        }
        // This header is built for any layout that gets no other header: time text 10, title 12
        // and arrow 14.
        SmartRefreshLayout.setDefaultRefreshHeaderCreator { context, _ ->
            //全局设置（优先级最低）
            ClassicsHeader(context).setTextSizeTime(10f).setDrawableArrowSize(14f)
                .setTextSizeTitle(12f)
        }

        /** 视频展示强制使用 textureView */
        GSYVideoType.setShowType(4)
        GSYVideoType.setRenderType(0)

        /** bugly 初始化 */
        CrashReport.initCrashReport(this, "YOUR_BUGLY_APP_ID", false)

        /** 全局 rx error 处理器 */
        RxJavaPlugins.setErrorHandler {
            // Without a handler, RxJava rethrows errors it cannot deliver to a subscriber, which
            // crashes the app; here they are only printed.
            it.printStackTrace()
        }

        NimHelper.initIM()

        /** 网络请求缓存 */
        HttpResponseCache.install(File(cacheDir, "http"), 1024L * 1024 * 128) // 128 mb

        // observeOn moves the handler to the main thread, whatever thread posted the event,
        // because the handler starts an activity.
        RxBus.toObservable(LoginTokenInvalidEvent::class.java)
            .observeOn(AndroidSchedulers.mainThread()).subscribe({
                // token 过期通知
                AccountManager.clearUserInfo()
                // Local account data is cleared and the IM session closed before the login screen
                // opens, so that screen starts with no old session.
                NimHelper.logout()
                val intent = Intent(this, LoginActivity::class.java).clearTask().newTask()
                startActivity(intent)
            }, {
                // Under the RxJava contract, an error ends this subscription, so later events of
                // this type would go unhandled.
                it.printStackTrace()
            })

        // Opens the personal page for the event's userId and passes fromAvchat along.
        RxBus.toObservable(Jump2MPersonalEvent::class.java)
            .observeOn(AndroidSchedulers.mainThread()).subscribe({
                // 个人信息界面
                PersonalInformationActivity.start(this, it.userId, it.fromAvchat)
            }, {
                it.printStackTrace()
            })

        // Opens the recharge screen with the event's interView value.
        RxBus.toObservable(BaseViewModel.ToWalletEvent::class.java)
            .observeOn(AndroidSchedulers.mainThread()).subscribe({
                // 充值界面
                RechargeActivity.start(this, it.interView)
            }, {
                it.printStackTrace()
            })
    }

    override fun prepareOnAllProcesses() {
        // This is the only setup in this hook; the other IM call, initIM, happens in
        // prepareOnMainProcess.
        NimHelper.initSDK(this)
    }


}
