/*
 * Shows a white splash screen for 1.5 seconds. It then opens HomeActivity when AccountManager
 * holds a non-empty token, or LoginActivity otherwise, and finishes itself.
 */
package com.lorlara.fallinlove.ui.login

import android.content.Intent
import com.lorlara.common.base.BaseActivity
import com.lorlara.common.extension.singleTop
import com.lorlara.common.util.manager.AccountManager
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.ui.home.HomeActivity
import com.lorlara.nim.NimHelper
import kotlinx.android.synthetic.main.activity_splash.*

class SplashActivity : BaseActivity(R.layout.activity_splash) {

    // Kept in a field so onDestroy can remove this exact instance from the view's queue.
    private val runnable = Runnable {
        startNextScreen()
    }

    override fun initUI() {
        window.decorView.setBackgroundResource(R.color.white)
        ivSplash.postDelayed(runnable, 1500)

    }


    fun startNextScreen() {
        // Skips navigation if the activity is already closing, for example after back was pressed
        // during the delay.
        if (isFinishing) return
        val userInfo = AccountManager.userInfo
        // The token check below runs after this clearing and logout, so routing uses whatever
        // AccountManager holds afterwards.
        if (userInfo?.is_set_info == 1) {
            AccountManager.clearUserInfo()
            NimHelper.logout()
        }

        if (AccountManager.token.isNotEmpty()) {
            startActivity(Intent(this, HomeActivity::class.java).singleTop())
        } else {
            startActivity(Intent(this, LoginActivity::class.java).singleTop())
        }
        finish()
    }

    override fun onDestroy() {
        // Removes the pending runnable so it cannot start a new screen after this activity is
        // destroyed.
        ivSplash.removeCallbacks(runnable)
        super.onDestroy()
    }


}
