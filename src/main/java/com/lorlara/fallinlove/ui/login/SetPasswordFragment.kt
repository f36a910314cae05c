/*
 * Lets the user enter a password and submits it through the shared LoginViewModel in one of two
 * modes, held in type. setMobile must run before initUI and initData for its type, mobile and
 * ticket to take effect, because initUI decides the title bar's visibility and initData sets the
 * heading from type. On confirm, type 1 calls passwordByTicket with the ticket, and type 2 calls
 * resetPassword3 with the mobile and ticket.
 */
package com.lorlara.fallinlove.ui.login

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import com.blankj.utilcode.util.KeyboardUtils
import com.lorlara.common.base.ViewModelFragment
import com.lorlara.common.util.StatusBarUtils
import com.lorlara.common.widget.TitleBar
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.vm.LoginViewModel

class SetPasswordFragment : ViewModelFragment<LoginViewModel>(R.layout.fragment_set_password) {
    /**
     * 1--设置密码
     * 2--找回密码
     */
    var type = 1
    var mobile = ""
    private var ticket = ""
    override val viewModel: Lazy<LoginViewModel> = activityViewModels()
    override fun initUI() {
        // INVISIBLE keeps the title bar's space in the layout but hides its back button in
        // set-password mode.
        if (type == 1){
            requireView().findViewById<TitleBar>(R.id.titleSetPsw).visibility = View.INVISIBLE
        }
        StatusBarUtils.setStatusBarFontColor(requireActivity(), true)
        requireView().findViewById<TitleBar>(R.id.titleSetPsw).setLeftClickListener {
            viewModel.value.pageIndexLiveData.value = LOGIN_OAUTH
        }

        requireView().findViewById<TextView>(R.id.tvConfirm).setOnClickListener {
            KeyboardUtils.hideSoftInput(requireView().findViewById<TextView>(R.id.tvConfirm))
            val psw = requireView().findViewById<EditText>(R.id.edtSetPsw).text.toString()
            // Only an empty field is rejected; whitespace-only input passes. The field's hint is
            // shown as the error message.
            if (psw.isEmpty()) {
                showMessage(requireView().findViewById<EditText>(R.id.edtSetPsw).hint.toString())
                return@setOnClickListener
            }

            // Any type other than 1 or 2 makes confirm do nothing after the empty check.
            when (type) {
                1 ->
                    viewModel.value.passwordByTicket(requireView().findViewById<EditText>(R.id.edtSetPsw).text.toString(), ticket, 1)

                2 -> {
                    viewModel.value.resetPassword3(mobile, requireView().findViewById<EditText>(R.id.edtSetPsw).text.toString(), ticket)
                }
            }
        }
    }

    override fun initViewModel() {

    }

    fun setMobile(type:Int, mobile: String, ticket:String){
        this.type = type
        this.mobile = mobile
        this.ticket = ticket
    }

    override fun initData() {
        when (type) {
            1 ->
                requireView().findViewById<TextView>(R.id.tvSetPassword).text = resources.getString(R.string.set_psw)

            2 ->
                requireView().findViewById<TextView>(R.id.tvSetPassword).text = resources.getString(R.string.retriever_psw)
        }

    }

}
