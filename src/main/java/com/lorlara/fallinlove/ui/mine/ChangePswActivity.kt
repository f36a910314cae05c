/*
 * Lets the signed-in user reset their password. It prefills the phone field from the stored
 * account and requests a verification code for an 11-character number. Once the code and both
 * password fields are filled and the passwords match, it submits the new password with the code.
 * MineViewModel carries both requests, and the two observers registered in initViewModel react to
 * their results. A successful reset opens AccountSecurityActivity and closes this screen.
 */
package com.lorlara.fallinlove.ui.mine

import android.content.Intent
import android.text.TextUtils
import androidx.activity.viewModels
import androidx.lifecycle.Observer
import com.lorlara.common.base.ViewModelActivity
import com.lorlara.common.extension.countdownCode
import com.lorlara.common.extension.singleTop
import com.lorlara.common.util.manager.AccountManager
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.vm.MineViewModel
import kotlinx.android.synthetic.main.activity_recharge_pwd.*

class ChangePswActivity : ViewModelActivity<MineViewModel>(R.layout.activity_recharge_pwd) {
    override val viewModel: Lazy<MineViewModel> = viewModels()

    override fun initUI() {
        val userInfo = AccountManager.getUserInfo()
        userInfo?.let { edtMobile.setText(it.phone) }
        tvSetCode.setOnClickListener {
            // The isNotEmpty check is already covered by the length test. Any input other than
            // exactly 11 characters, such as a 10-digit number, shows the error and sends no code.
            if (edtMobile.text.toString().isNotEmpty() && edtMobile.text.toString().length == 11) {
                tvSetCode.countdownCode(60)
                viewModel.value.sendCode(4, edtMobile.text.toString())
            } else {
                showMessage("手机号输入有误")
            }
        }

        tvRecharge.setOnClickListener {
            if (!TextUtils.isEmpty(etCode.text)) {
                if (!TextUtils.isEmpty(etPsw.text)) {
                    // This is reached only when etCode and etPsw are non-empty. The value sent is
                    // etPsw, so edtPsw serves only as the entry it must equal.
                    if (edtPsw.text.toString() == etPsw.text.toString()) {
                        viewModel.value.setPassword(etPsw.text.toString(), etCode.text.toString())
                    } else {
                        showMessage("两次密码输入不一致")
                    }

                } else {
                    showMessage("密码不能为空")
                }
            } else {
                showMessage("验证码不能为空")
            }
        }
    }

    override fun initViewModel() {
        super.initViewModel()
        viewModel.value.setPswLiveData.observe(this, Observer {
            showMessage("密码重置成功")
            startActivity(Intent(this, AccountSecurityActivity::class.java).singleTop())
            finish()
        })
        viewModel.value.sendCodeLiveData.observe(this, Observer {
            showMessage("验证已发送")
        })
    }
}
