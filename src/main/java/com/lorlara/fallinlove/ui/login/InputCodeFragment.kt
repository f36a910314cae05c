/*
 * Verification-code page shared by two flows, chosen by type: type 1 logs in with the code, and
 * type 2 sends it to resetPassword2 for password recovery. LoginActivity keeps one instance per
 * flow and configures it through setMobile, possibly before the view exists. Resending is gated on
 * the resend label: initData clears the code box and starts countdown(60) on it, and a tap resends
 * only while the label reads the no_code string.
 */
package com.lorlara.fallinlove.ui.login

import android.view.View
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import com.lorlara.common.base.ViewModelFragment
import com.lorlara.common.extension.countdown
import com.lorlara.common.util.StatusBarUtils
import com.lorlara.common.widget.TitleBar
import com.lorlara.common.widget.code.VerificationCodeView
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.vm.LoginViewModel

class InputCodeFragment : ViewModelFragment<LoginViewModel>(R.layout.fragment_input_code) {

    /**
     * 1 selects the login flow; any other value resends through resetPassword, and code completion
     * does nothing unless the value is 2.
     */
    var type: Int = 1
    /**
     * Empty until setMobile is called; the resend and completion handlers send whatever value it
     * holds.
     */
    var mobile: String = ""

    override val viewModel: Lazy<LoginViewModel> = activityViewModels()


    override fun initUI() {
        // On the first visit setMobile ran before the view existed, so the stored number is shown
        // here.
        requireView().findViewById<TextView>(R.id.tvMobile)?.text = mobile
        StatusBarUtils.setStatusBarFontColor(requireActivity(), true)
        requireView().findViewById<TitleBar>(R.id.titleInputCode).setLeftClickListener {
            viewModel.value.pageIndexLiveData.value = LOGIN_OAUTH
        }

        requireView().findViewById<TextView>(R.id.tvAnewSend).setOnClickListener {
            // Resend only once the countdown has finished and the label shows the resend text
            if (requireView().findViewById<TextView>(R.id.tvAnewSend).text.toString() == resources.getString(
                    R.string.no_code
                )
            ) {
                // The recovery instance is set to type 2 by LoginActivity, so its resend goes to
                // resetPassword instead of sendCode.
                if (type == 1) {
                    viewModel.value.sendCode(type, mobile)
                } else {
                    viewModel.value.resetPassword(mobile)
                }
                // Restarting the countdown changes the label away from no_code, so further taps
                // are ignored until it finishes.
                initData()
            }

        }

        requireView().findViewById<VerificationCodeView>(R.id.edtCode).setOnCodeFinishListener(object :
            VerificationCodeView.OnCodeFinishListener {
            override fun onComplete(view: View?, content: String?) {
                // A null content is ignored, so no request is sent.
                content?.let {
                    if (type == 1) {
                        // shareId is read from the host at completion time, so a value filled in
                        // by a later OpenInstall callback is still used; the fragment must be
                        // hosted by LoginActivity or the cast throws.
                        viewModel.value.login(
                            2,
                            mobile,
                            1,
                            it,
                            null,
                            (requireActivity() as LoginActivity).shareId
                        )
                    } else if (type == 2){
                        // LoginActivity moves to the reset page when sendCodeLiveData reports
                        // send_type "-2", and passes it the phone and ticket.
                        viewModel.value.resetPassword2(mobile, it)
                    }
                }
            }

            override fun onTextChange(view: View?, content: String?) {
            }

        })
    }

    /**
     * Called before the view exists on the first visit: initUI then shows the mobile.
     */
    fun setMobile(type: Int, mobile: String) {
        this.type = type
        this.mobile = mobile
        // Both lookups are null-safe: before the view is created only the fields change, and once
        // it is shown the number and the code box update in place.
        view?.findViewById<TextView>(R.id.tvMobile)?.text = mobile
        view?.findViewById<VerificationCodeView>(R.id.edtCode)?.setEmpty()
    }

    override fun initData() {
        // Also called from the resend handler, so every resend clears the partly typed code and
        // restarts the countdown.
        requireView().findViewById<VerificationCodeView>(R.id.edtCode)?.setEmpty()
        requireView().findViewById<TextView>(R.id.tvAnewSend).countdown(60)
    }

    override fun initViewModel() {
    }
}
