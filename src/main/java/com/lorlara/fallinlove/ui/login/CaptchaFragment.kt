/*
 * Collects a mobile number on the captcha login page and asks the activity-scoped LoginViewModel
 * to send a verification code, but only while the agreement toggle is selected. Navigation never
 * swaps fragments directly: it writes a page index to pageIndexLiveData, and LoginActivity
 * observes that value and shows the matching fragment. Moving on to code entry is not done here
 * either; LoginActivity does it when the code-sent result arrives.
 */
package com.lorlara.fallinlove.ui.login

import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import com.lorlara.common.base.ViewModelFragment
import com.lorlara.common.util.ThirdLoginUtils
import com.lorlara.common.widget.TitleBar
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.ui.web.WebActivity
import com.lorlara.fallinlove.vm.LoginViewModel

class CaptchaFragment : ViewModelFragment<LoginViewModel>(R.layout.fragmet_captcha) {

    /**
     * activityViewModels returns the same LoginViewModel as LoginActivity and the sibling
     * fragments, so page-index writes here reach the activity's observer.
     */
    override val viewModel: Lazy<LoginViewModel> = activityViewModels()


    override fun initUI() {
        // The selected state of this TextView acts as the agreement checkbox; it starts selected,
        // so the agreement counts as accepted until the user taps it off.
        requireView().findViewById<TextView>(R.id.tvLoginAgree).isSelected = true
        requireView().findViewById<TextView>(R.id.tvLoginAgree).setOnClickListener {
            it.isSelected = !it.isSelected
        }
        requireView().findViewById<TextView>(R.id.tvAccountLogin).setOnClickListener {
            // Only a LiveData write; LoginActivity's observer hides the keyboard and shows the
            // account fragment for LOGIN_ACCOUNT.
            viewModel.value.pageIndexLiveData.value = LOGIN_ACCOUNT
        }

        requireView().findViewById<TextView>(R.id.tvLoginAgreement).setOnClickListener {
            WebActivity.start(requireContext(), 1, resources.getString(R.string.user_agreement))
        }
        requireView().findViewById<TextView>(R.id.tvPrivacyAgreement).setOnClickListener {
            WebActivity.start(requireContext(), 2, resources.getString(R.string.privacy_agreement_1))
        }
        requireView().findViewById<Button>(R.id.btn_login).setOnClickListener {

            // The user agreement must be accepted and an 11-digit mobile number entered
            if (requireView().findViewById<TextView>(R.id.tvLoginAgree).isSelected) {
                // Only the length is tested, so isNotEmpty adds nothing: "13800138000" passes,
                // while a 10-character entry shows the no_mobile message.
                if (requireView().findViewById<EditText>(R.id.etMobile).text.toString().isNotEmpty() && requireView().findViewById<EditText>(
                        R.id.etMobile
                    ).text.toString().length == 11
                ) {
                    // Nothing here navigates; LoginActivity moves to the code page only when
                    // sendCodeLiveData reports send_type "1" with a phone.
                    viewModel.value.sendCode(
                        1,
                        requireView().findViewById<EditText>(R.id.etMobile).text.toString()
                    )
                } else {
                    showMessage(getString(R.string.no_mobile))
                }
            } else {
                showMessage("请同意用户协议")
            }
        }

        requireView().findViewById<TitleBar>(R.id.titleLogin).setLeftClickListener {
            // The title bar's back action jumps to the OAuth page, because showFragment keeps no
            // back stack to pop.
            viewModel.value.pageIndexLiveData.value = LOGIN_OAUTH
        }

        requireView().findViewById<ImageView>(R.id.ivWechat).setOnClickListener {
            // The login result is not handled in this fragment; LoginActivity observes
            // thirdLoginResultSubscribe and logs in with the returned code.
            ThirdLoginUtils.wxLogin(requireContext())
        }
    }

    /**
     * Left empty: all setup happens in initUI, and results are observed by LoginActivity.
     */
    override fun initData() {
    }

    override fun initViewModel() {
    }
}
