/*
 * Second step of the number change. It validates the new number and code, then asks the
 * activity-shared LoginViewModel to send a code or to submit the change with the stored ticket.
 * The host activity observes the results, and setData must run before confirm is tapped.
 */
package com.lorlara.fallinlove.ui.mine

import android.text.TextUtils
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import com.lorlara.common.base.ViewModelFragment
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.vm.LoginViewModel
import kotlinx.android.synthetic.main.fragment_replace_mobile.*

class ReplaceMobileFragment : ViewModelFragment<LoginViewModel>(R.layout.fragment_replace_mobile) {

    override val viewModel: Lazy<LoginViewModel> = activityViewModels()
    // Stays empty until setData is called, so an earlier confirm would submit an empty ticket.
    private var ticket: String = ""

    override fun initUI() {
        requireView().findViewById<TextView>(R.id.tvDetermine).setOnClickListener {
            // The number must be exactly 11 characters; for example, a 10-character entry shows
            // the error message and sends nothing.
            if (TextUtils.isEmpty(edtMobile.text) || edtMobile.text.length != 11) {
                showMessage("手机号输入有误")
            } else if (!TextUtils.isEmpty(etCode.text)) {
                viewModel.value.resetPhone3(edtMobile.text.toString(), etCode.text.toString(), ticket)
            }
        }
        requireView().findViewById<TextView>(R.id.tvSetCode).setOnClickListener {
            if (TextUtils.isEmpty(edtMobile.text) || edtMobile.text.length != 11) {
                showMessage("手机号输入有误")
            } else {
                viewModel.value.sendCode(6, edtMobile.text.toString())
            }
        }
    }

    fun setData(ticket: String) {
        this.ticket = ticket
    }
}
