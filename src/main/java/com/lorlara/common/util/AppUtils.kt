/*
 * Reads this app's version code and name from the package manager, and checks whether another
 * package is installed.
 */
package com.lorlara.common.util

import android.content.Context
import android.content.pm.PackageManager

object AppUtils {

    @Suppress("DEPRECATION")
    fun getAppVersionCode(context: Context): Int =
        context.packageManager.getPackageInfo(context.packageName, 0).versionCode

    fun getApplicationVersion(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""

    fun isApplicationInstall(context: Context, packageName: String): Boolean = try {
        context.packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        // An unknown package throws NameNotFoundException, which is reported as not installed.
        false
    }
}
