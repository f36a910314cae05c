/*
 * Collects bank payout details for an applicant. start() passes the real name in the intent, and
 * the screen shows it. The bind button checks the three bank fields before asking for confirmation
 * in a popup. Only a positive answer sends the details through anchorApply on MineViewModel. When
 * anchorLiveData emits, the screen opens TheHostAuthenticationActivity and finishes.
 */
package com.lorlara.fallinlove.ui.mine

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import androidx.activity.viewModels
import androidx.lifecycle.Observer
import com.lorlara.common.base.ViewModelActivity
import com.lorlara.common.extension.singleTop
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.popup.TipsPopupWindow
import com.lorlara.fallinlove.vm.MineViewModel
import kotlinx.android.synthetic.main.activity_collection_information.*

class CollectionInformationActivity : ViewModelActivity<MineViewModel>(R.layout.activity_collection_information) {

    override val viewModel: Lazy<MineViewModel> = viewModels()

    companion object {
        // This is the intent extra key that both start() and initUI() use, so the passed name
        // appears in tvName.
        private const val REAL_NAME = "real_name"

        fun start(context: Context, realName: String) {
            val intent = Intent(context, CollectionInformationActivity::class.java).putExtra(REAL_NAME, realName)
            context.startActivity(intent.singleTop())
        }
    }

    override fun initUI() {
        tvName.text = intent.getStringExtra(REAL_NAME)
        btnBind.setOnClickListener {
            if (isParamValid()) {
                tipsPopupWindow.setUpUI("收款信息添加后无法修改\n确定绑定？", getString(R.string.cancel), getString(R.string.confirm))
                tipsPopupWindow.showPopupWindow()
            }
        }
    }

    // The popup is created on first use, after the bind tap. Its boolean callback calls
    // anchorApply only when true. It passes card number, bank name and branch, and null for every
    // other argument.
    private val tipsPopupWindow: TipsPopupWindow by lazy {
        TipsPopupWindow(this@CollectionInformationActivity) {
            if (it)
                viewModel.value.anchorApply(
                    null,
                    etCreditCard.text.toString(),
                    etBankName.text.toString(),
                    etAccountOpeningBranch.text.toString(),
                    null,
                    null,
                    null,
                    null
                )
        }
    }

    override fun initViewModel() {
        super.initViewModel()
        viewModel.value.anchorLiveData.observe(this, Observer {
            TheHostAuthenticationActivity.start(this@CollectionInformationActivity, 0)
            finish()
        })
    }


    // Returns false at the first empty field without showing a message, so an incomplete form
    // makes the bind button do nothing.
    private fun isParamValid(): Boolean {
        if (TextUtils.isEmpty(etCreditCard.text)) return false
        if (TextUtils.isEmpty(etBankName.text)) return false
        if (TextUtils.isEmpty(etAccountOpeningBranch.text)) return false
        return true
    }
}
