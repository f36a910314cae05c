/*
 * Binds an Alipay account for withdrawals. A button opens a popup form that is built once and kept
 * in bindQuickPopup. The form's submit handler checks the real name and account fields, then sends
 * them to MineViewModel.bindAccount. When bindWithdrawLiveData emits, the activity opens
 * WithdrawalActivity as singleTop and finishes itself.
 */
package com.lorlara.fallinlove.ui.mine

import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.activity.viewModels
import com.lorlara.common.base.ViewModelActivity
import com.lorlara.common.extension.singleTop
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.vm.MineViewModel
import razerdp.basepopup.QuickPopupBuilder
import razerdp.basepopup.QuickPopupConfig
import razerdp.widget.QuickPopup

class BindAliPayActivity : ViewModelActivity<MineViewModel>(R.layout.activity_bind_ali_pay) {

    override val viewModel = viewModels<MineViewModel>()
    /**
     * Null until the first tap; every later tap reuses the same popup instance.
     */
    private var bindQuickPopup: QuickPopup? = null


    override fun initUI() {
        findViewById<TextView>(R.id.btnAliPayBind).setOnClickListener {

            if (bindQuickPopup == null) {
                // Built with no show or dismiss animation; back press closes it, while touches
                // outside do not.
                bindQuickPopup = QuickPopupBuilder.with(this)
                    .contentView(R.layout.popup_bind_ali_pay)
                    .config(QuickPopupConfig.generateDefault()
                        .withDismissAnimation(null)
                        .withShowAnimation(null)
                        .backpressEnable(true)
                        .outSideDismiss(false)
                        .withClick(R.id.tvCancel, View.OnClickListener {
                            // Cancel only hides the popup, which stays cached for the next tap.
                            bindQuickPopup?.dismiss()
                        })
                        .withClick(R.id.btnSubmit, View.OnClickListener {
                            // The name is checked before the account, so with both fields empty
                            // only the name message appears; bindAccount runs only when both are
                            // non-empty.
                            if (!TextUtils.isEmpty(findViewById<EditText>(R.id.edtName).text)) {
                                if (!TextUtils.isEmpty(findViewById<EditText>(R.id.edtAlipayNO).text)) {
                                    viewModel.value.bindAccount(
                                        findViewById<EditText>(R.id.edtName).text.toString(),
                                        findViewById<EditText>(R.id.edtAlipayNO).text.toString()
                                    )
                                } else {
                                    showMessage("支付宝账号不能为空")
                                }
                            } else {
                                showMessage("真实姓名不能为空")
                            }
                            // Runs after every submit, so the popup closes even when a validation
                            // message was shown.
                            bindQuickPopup?.dismiss()
                        })
                    )
                    .build()
            }
            // Shows the popup on every tap, whether it was just built or reused.
            bindQuickPopup?.showPopupWindow()
        }

    }


    /**********************************************ViewModel****************************************/

    override fun initViewModel() {
        super.initViewModel()
        // Any emission triggers navigation, and the emitted value itself is ignored.
        viewModel.value.bindWithdrawLiveData.observe(this) {
            startActivity(Intent(this, WithdrawalActivity::class.java).singleTop())
            // Finishing removes this screen, so pressing back from the withdrawal screen does not
            // return here.
            finish()
        }

    }
}
