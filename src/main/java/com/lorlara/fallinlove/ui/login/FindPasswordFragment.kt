/*
 * Takes the mobile number for password recovery and starts the reset through the shared
 * LoginViewModel. The same 11-character length rule as the captcha page applies. LoginActivity
 * then shows the recovery code page when sendCodeLiveData reports send_type "-1", and the title
 * bar returns to the OAuth page.
 */
package com.lorlara.fallinlove.ui.login

import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import com.lorlara.common.base.ViewModelFragment
import com.lorlara.common.util.StatusBarUtils
import com.lorlara.common.widget.TitleBar
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.vm.LoginViewModel

class FindPasswordFragment : ViewModelFragment<LoginViewModel>(R.layout.fragment_find_psw) {

    override val viewModel: Lazy<LoginViewModel> = activityViewModels()


    override fun initUI() {
        StatusBarUtils.setStatusBarFontColor(requireActivity(), true)
        requireView().findViewById<TextView>(R.id.tvNext).setOnClickListener {
            if (requireView().findViewById<EditText>(R.id.etMobile).text.toString()
                    .isNotEmpty() && requireView().findViewById<EditText>(
                    R.id.etMobile
                ).text.toString().length == 11
            ) {
                // The number is passed as typed; LoginActivity later hands the phone from the
                // response to the recovery code fragment.
                viewModel.value.resetPassword(
                    requireView().findViewById<EditText>(R.id.etMobile).text.toString()
                )
            } else {
                showMessage(getString(R.string.no_mobile))
            }
        }

        requireView().findViewById<TitleBar>(R.id.titleLogin).setLeftClickListener {
            viewModel.value.pageIndexLiveData.value = LOGIN_OAUTH
        }
    }

    override fun initViewModel() {
    }

}
