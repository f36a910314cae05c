/*
 * Lets the user withdraw their balance. initData fetches the withdrawal info, whose observer shows
 * the balance. The cached LiveData value then drives both the button click and the amount watcher.
 * The click opens the binding screen when no wallet is known, or submits the amount with the
 * wallet id. A finished withdrawal calls initData again, so the balance refreshes.
 */
package com.lorlara.fallinlove.ui.mine

import android.content.Intent
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.widget.LinearLayout
import androidx.activity.viewModels
import com.lorlara.common.base.ViewModelActivity
import com.lorlara.common.extension.singleTop
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.vm.MineViewModel
import kotlinx.android.synthetic.main.activity_withdrawal.*

class WithdrawalActivity : ViewModelActivity<MineViewModel>(R.layout.activity_withdrawal) {

    override val viewModel: Lazy<MineViewModel> = viewModels()

    override fun initUI() {
        findViewById<LinearLayout>(R.id.btnAliPay)?.setOnClickListener {
            it.isSelected = !it.isSelected
            // A null wallet also covers the case where the info has not loaded yet, so an early
            // tap opens the binding screen.
            if (viewModel.value.withdrawInfoLiveData.value?.wallet == null) {
                startActivity(
                    singleTop(
                        Intent(
                            this@WithdrawalActivity,
                            BindAliPayActivity::class.java
                        )
                    )
                )
            } else {
                if (!TextUtils.isEmpty(tvWithdrawMoney.text)) {
                    viewModel.value.withdrawInfoLiveData.value?.wallet?.id?.let { walletId ->
                        viewModel.value.withdraw(
                            walletId,
                            tvWithdrawMoney.text.toString()
                        )
                    }
                } else {
                    showMessage("提现金额不能为空")
                }
            }
        }

        tvWithdrawMoney.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Until the info arrives, edits are ignored and no estimate is shown.
                viewModel.value.withdrawInfoLiveData.value?.let { withdrawal ->
                    if (s.toString().toDoubleOrNull() == null) {
                        tvEstimateMoney.text = ""
                        return
                    }
                    if (!(s.toString().toDouble() <= withdrawal.balance_money)) {
                        showMessage("不能大于可提现金额")
                        tvWithdrawMoney.setText(withdrawal.balance_money.toString())
                        return
                    }
                    // The fee is a fraction: an amount of 100 with a fee of 0.01 gives 100 × 0.99
                    // = 99.0. With no fee, the previous estimate text stays.
                    withdrawal.withdraw_handling_fee?.let { handlingFee ->
                        val money = s.toString().toDouble() * (1 - handlingFee.toDouble())
                        tvEstimateMoney.text = "预计到账" + money + "元"
                    }
                }
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
    }

    override fun initData() {
        viewModel.value.getWithdrawInfo()
    }

    override fun initViewModel() {
        super.initViewModel()
        viewModel.value.withdrawInfoLiveData.observe(this) {
            tvModelMoney.text = it.balance_money.toString()
        }
        // After each withdrawal result, the info is fetched again so the shown balance and the cap
        // used by the watcher are current.
        viewModel.value.withdrawLiveData.observe(this) {
            initData()
        }
    }
}
