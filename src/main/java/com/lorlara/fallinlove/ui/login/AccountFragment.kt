/*
 * Password login page of the login flow, sharing an activity-scoped LoginViewModel with the other
 * login pages. It switches pages by writing LOGIN_CAPTCHA, LOGIN_FORGET or LOGIN_OAUTH into
 * pageIndexLiveData. The login button checks the agreement box, then the mobile, then the
 * password, and only if all pass calls login with the shareId taken from the host LoginActivity.
 */
package com.lorlara.fallinlove.ui.login

import android.text.TextUtils
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import androidx.fragment.app.activityViewModels
import com.lorlara.common.base.ViewModelFragment
import com.lorlara.common.util.ThirdLoginUtils
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.ui.web.WebActivity
import com.lorlara.fallinlove.vm.LoginViewModel
import kotlinx.android.synthetic.main.fragment_account.*

//账号登录
class AccountFragment : ViewModelFragment<LoginViewModel>(R.layout.fragment_account) {

    // activityViewModels gives every fragment of the same activity one shared instance, so page
    // changes written here reach the activity.
    override val viewModel: Lazy<LoginViewModel> = activityViewModels()

    override fun initData() {
    }

    override fun initViewModel() {
    }

    override fun initUI() {
        // The agreement starts accepted, so login is not blocked until the user unticks it.
        tvLoginAgree.isSelected = true
        ivPsw.setOnClickListener {
            // The selected state tracks visibility: selected means the password is shown, so a
            // click while selected hides it again.
            if (ivPsw.isSelected) {
                //隐藏密码
                etPsw.transformationMethod = PasswordTransformationMethod.getInstance()
            } else {
                //显示密码
                etPsw.transformationMethod = HideReturnsTransformationMethod.getInstance()
            }
            ivPsw.isSelected = !ivPsw.isSelected
            // Keeps the cursor at the end of the text after the transformation method is swapped.
            etPsw.setSelection(etPsw.text.length)
        }
        tvCodeLogin.setOnClickListener {
            viewModel.value.pageIndexLiveData.value = LOGIN_CAPTCHA
        }
        tvLoginAgree.setOnClickListener {
            it.isSelected = !it.isSelected
        }
        tvNoPsw.setOnClickListener {
            viewModel.value.pageIndexLiveData.value = LOGIN_FORGET
        }
        btn_login.setOnClickListener {
            // Checks run in this order and stop at the first failure, so only one message is shown
            // per click.
            if (!tvLoginAgree.isSelected) {
                showMessage("请同意用户协议")
                return@setOnClickListener
            }
            if (TextUtils.isEmpty(etMobile.text)) {
                showMessage("手机号不为空")
                return@setOnClickListener
            }
            if (TextUtils.isEmpty(etPsw.text)) {
                showMessage("密码不能为空")
                return@setOnClickListener
            }
            // This cast throws unless the host activity is a LoginActivity.
            val shareId = (requireActivity() as LoginActivity).shareId
            viewModel.value.login(
                1, etMobile.text.toString(), 1,
                null, etPsw.text.toString(), shareId
            )
        }
        ivWechat.setOnClickListener {
            ThirdLoginUtils.wxLogin(requireContext())
        }
        tvLoginAgreement.setOnClickListener {
            WebActivity.start(
                requireContext(),
                1,
                resources.getString(R.string.user_agreement)
            )
        }
        tvPrivacyAgreement.setOnClickListener {
            WebActivity.start(
                requireContext(),
                2,
                resources.getString(R.string.privacy_agreement_1)
            )
        }
        titleLogin.setLeftClickListener {
            viewModel.value.pageIndexLiveData.value = LOGIN_OAUTH
        }
    }

}
