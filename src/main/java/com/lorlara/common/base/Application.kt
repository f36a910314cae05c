/*
 * Base application that stores itself in a static instance and runs per-process setup in every
 * process. Timber debug logging and main-process setup run only in the process whose name equals
 * the package name. Subclasses supply the two prepare hooks, and the all-processes hook runs
 * first.
 */
package com.lorlara.common.base

import android.app.ActivityManager
import android.os.Process
import timber.log.Timber

abstract class Application : android.app.Application() {
    companion object {
        lateinit var instance: android.app.Application
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        prepareOnAllProcesses()
        if (isMainProcess()) {
            Timber.plant(Timber.DebugTree())
            prepareOnMainProcess()
        }
    }

    /**
     * 仅在主进程运行
     */
    abstract fun prepareOnMainProcess()

    /**
     * 全进程运行
     */
    abstract fun prepareOnAllProcesses()

    private fun isMainProcess(): Boolean {
        val pid = Process.myPid()
        val activityManager: ActivityManager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        for (appProcess in activityManager.runningAppProcesses) {
            return if (appProcess.pid == pid) applicationInfo.packageName == appProcess.processName else continue
        }
        return false
    }

}
