/*
 * Shows the account security screen. The password and mobile rows each open their own screen. The
 * WeChat row reads the cached user's is_wechat flag to choose between starting a WeChat login and
 * asking whether to unbind. Binding runs as a chain: the login result observed in initViewModel is
 * passed to bindWechat, and its LiveData reply then updates the label. After both bind and unbind
 * succeed, the flag is written back through AccountManager so that the next tap takes the other
 * branch.
 */
package com.lorlara.fallinlove.ui.mine

import android.content.Intent
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.viewModels
import com.lorlara.common.base.ViewModelActivity
import com.lorlara.common.extension.singleTop
import com.lorlara.common.util.ThirdLoginUtils
import com.lorlara.common.util.manager.AccountManager
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.popup.TipsPopupWindow
import com.lorlara.fallinlove.vm.MineViewModel

class AccountSecurityActivity : ViewModelActivity<MineViewModel>(R.layout.activity_account_security) {

    override val viewModel: Lazy<MineViewModel> = viewModels()

    /**
     * The popup is built on first use. The callback calls untieWechat only when the user confirms;
     * cancelling does nothing.
     */
    private val tipsPopupWindow: TipsPopupWindow by lazy {
        TipsPopupWindow(this) { confirmState ->
            if (confirmState) {
                viewModel.value.untieWechat()
            }
        }
    }

    override fun initUI() {
        findViewById<TextView>(R.id.tvPswChange).setOnClickListener {
            startActivity(Intent(this, ChangePswActivity::class.java).singleTop())
        }

        findViewById<RelativeLayout>(R.id.rlMobile).setOnClickListener {
            startActivity(Intent(this, ReplaceMobileActivity::class.java).singleTop())
        }

        findViewById<TextView>(R.id.tvBindWC).setOnClickListener {
            // With no cached user info the tap does nothing. A flag of 0 means not bound and
            // starts the login; any other value shows the unbind prompt.
            AccountManager.getUserInfo()?.let {
                //如果没有绑定
                if (it.is_wechat == 0) {
                    ThirdLoginUtils.wxLogin(this)
                } else {
                    with(tipsPopupWindow) {
                        setUpUI("是否解绑微信账号", this@AccountSecurityActivity.getString(R.string.cancel), this@AccountSecurityActivity.getString(R.string.ensure))
                        showPopupWindow()
                    }
                }
            }
        }

        AccountManager.getUserInfo()?.let {
            findViewById<TextView>(R.id.tvMobile).text = it.phone
            // Only a flag of exactly 1 replaces the layout's default label.
            if (it.is_wechat == 1) {
                findViewById<TextView>(R.id.tvBindWC).apply {
                    text = "已绑定"
                }
            }
        }
    }

    override fun initViewModel() {
        super.initViewModel()
        // Each login result's code feeds bindWechat, whose success arrives on bindWechatLiveData
        // below.
        viewModel.value.thirdLoginResultSubscribe().observe(this, {
            viewModel.value.bindWechat(it.code)
        })

        viewModel.value.bindWechatLiveData.observe(this, {
            // The label changes even when no cached user exists, so the label and the cached flag
            // can then disagree.
            AccountManager.getUserInfo()?.let { userInfo ->
                userInfo.is_wechat = 1
                AccountManager.saveUserInfo(userInfo)
            }

            findViewById<TextView>(R.id.tvBindWC).text = "已绑定"
        })

        viewModel.value.untieWechatLiveData.observe(this, {
            AccountManager.getUserInfo()?.let { userInfo ->
                userInfo.is_wechat = 0
                AccountManager.saveUserInfo(userInfo)
            }

            findViewById<TextView>(R.id.tvBindWC).text = "绑定"
        })
    }
}
