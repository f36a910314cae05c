/*
 * Mobile binding page of the login flow, sharing the activity-scoped LoginViewModel. setTicket
 * must be called before binding, or ticket and bindId stay empty strings. Sending a code uses type
 * 3, and the send result comes back through sendCodeLiveData, which starts the countdown.
 */
package com.lorlara.fallinlove.ui.login

import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import com.lorlara.common.base.ViewModelFragment
import com.lorlara.common.extension.countdownCode
import com.lorlara.common.extension.toast
import com.lorlara.common.util.StatusBarUtils
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.vm.LoginViewModel
import kotlinx.android.synthetic.main.fragment_bind_mobile.*

//绑定手机号
class BindMobileFragment : ViewModelFragment<LoginViewModel>(R.layout.fragment_bind_mobile) {

    private var ticket:String = ""
    private var bindId:String = ""
    override val viewModel: Lazy<LoginViewModel> = activityViewModels()

    override fun initData() {
    }

    override fun initViewModel() {
        // Observing with viewLifecycleOwner ties the observer to this fragment's view, so it stops
        // when the view is destroyed.
        viewModel.value.sendCodeLiveData.observe(viewLifecycleOwner, Observer {
            when(it.send_type){
                "3" ->{
                    tvSetCode.countdownCode(60)
                }
            }
        })
    }

    override fun initUI() {
        StatusBarUtils.setStatusBarFontColor(requireActivity(),true)
        tvSetCode.setOnClickListener {
            // Only an 11 character number is accepted for sending a code.
            if (edtBindMobile.text.toString().isNotEmpty() && edtBindMobile.text.toString().length == 11) {
                viewModel.value.sendCode(3,edtBindMobile.text.toString())
            } else {
                showMessage("手机号输入有误")
            }
        }
        tvBindCode.setOnClickListener {
            // An empty field toasts its own hint text; unlike sending a code, binding does not
            // check the length of 11.
            if(edtBindMobile.text.toString().isEmpty()){
                edtBindMobile.hint.toString().toast()
                return@setOnClickListener
            }
            if(etCode.text.toString().isEmpty()){
                etCode.hint.toString().toast()
                return@setOnClickListener
            }
            viewModel.value.oauthBindMobile(bindId, ticket, edtBindMobile.text.toString(), etCode.text.toString(), null)
        }

        titleLogin.setLeftClickListener {
            viewModel.value.pageIndexLiveData.value = LOGIN_OAUTH
        }
    }

    fun setTicket(ticket :String,id:String){
        this.ticket = ticket
        this.bindId = id
    }
}
