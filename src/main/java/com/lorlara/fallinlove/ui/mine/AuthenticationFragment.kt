/*
 * Lets the signed-in user confirm their phone number with an SMS code. initUI takes the phone from
 * the stored account, shows it in the prompt, and wires two buttons to a LoginViewModel that is
 * shared with the host activity through activityViewModels. The send button starts a 60-second
 * countdown and calls sendCode with type 6. The submit button passes the phone and the typed code
 * to resetPhone2.
 */
package com.lorlara.fallinlove.ui.mine

import android.text.TextUtils
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import com.lorlara.common.base.ViewModelFragment
import com.lorlara.common.extension.countdownCode
import com.lorlara.common.util.manager.AccountManager
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.vm.LoginViewModel

class AuthenticationFragment : ViewModelFragment<LoginViewModel>(R.layout.fragment_authentication) {

    override val viewModel = activityViewModels<LoginViewModel>()
    /**
     * Stays empty when no account is stored, so the send button then always takes the error
     * branch.
     */
    var mobile = ""


    override fun initUI() {
        AccountManager.getUserInfo()?.let {
            mobile = it.phone.toString()
            requireView().findViewById<TextView>(R.id.tvMobile).text =
                "请输入${it.phone}收到的短信验证码"
        }

        requireView().findViewById<TextView>(R.id.tvSetCode).setOnClickListener {
            // Only an 11-character number passes; a 10-character one shows the error message
            // instead.
            if (mobile.isNotEmpty() && mobile.length == 11) {
                // The countdown starts before the request, whatever the request's outcome.
                requireView().findViewById<TextView>(R.id.tvSetCode).countdownCode(60)
                viewModel.value.sendCode(6, mobile)
            } else {
                showMessage("手机号输入有误")
            }
        }

        requireView().findViewById<TextView>(R.id.tvRecharge).setOnClickListener {
            // Only the code's emptiness is checked; mobile is passed as it stands.
            if (!TextUtils.isEmpty(requireView().findViewById<EditText>(R.id.etCode).text)) {
                viewModel.value.resetPhone2(
                    mobile,
                    requireView().findViewById<EditText>(R.id.etCode).text.toString()
                )
            } else {
                showMessage("验证码不能为空")
            }
        }
    }
}
