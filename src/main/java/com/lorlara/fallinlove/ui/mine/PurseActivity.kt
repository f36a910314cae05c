/*
 * Shows the user's wallet. initData asks MineViewModel for the wallet, and the result arrives
 * through purseLiveData, which fillUI draws on screen and also copies into the cached account
 * info. initViewModel registers the observers, including a balance-change stream that triggers a
 * refetch. The recharge label opens RechargeActivity.
 */
package com.lorlara.fallinlove.ui.mine

import android.content.Context
import android.content.Intent
import android.view.View
import androidx.activity.viewModels
import com.lorlara.common.base.ViewModelActivity
import com.lorlara.common.extension.singleTop
import com.lorlara.common.util.manager.AccountManager
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.entity.mine.MyWallet
import com.lorlara.fallinlove.vm.MineViewModel
import kotlinx.android.synthetic.main.activity_purse.*

class PurseActivity : ViewModelActivity<MineViewModel>(R.layout.activity_purse) {
    override val viewModel: Lazy<MineViewModel> = viewModels()

    companion object {
        private const val TYPE = "type"
        fun start(context: Context, type: Int) {
            val intent = Intent(context, PurseActivity::class.java).putExtra(TYPE, type)
            context.startActivity(intent.singleTop())
        }
    }

    override fun initUI() {
        tvRecharge.setOnClickListener {
            startActivity(Intent(this, RechargeActivity::class.java).singleTop())
        }
    }

    override fun initData() {
        // Only starts the request; nothing is drawn here until purseLiveData emits.
        viewModel.value.myWallet()
    }

    private fun fillUI(item: MyWallet) {
        AccountManager.userInfo?.let {
            // Writes the fetched balance into the cached user info and saves it, so later reads of
            // AccountManager.userInfo see it; skipped when no user info is cached.
            it.balance_coin = item.balance_coin.toString()
            AccountManager.saveUserInfo(it)
        }
        tvFallinFans.text = item.balance_coin
        tvMoney.text = item.period_gold
        // The guild frame is only ever made visible here, never hidden again, so a later refetch
        // without a guild leaves it showing.
        if (item.guild != null) {
            frameGuild.visibility = View.VISIBLE
            tvSubordinateGuild.text = "所属公会：" + item.guild!!.name
            tvOpenDate.text = "加入时间：" + item.guild!!.create_time
        }
    }

    override fun initViewModel() {
        super.initViewModel()
        viewModel.value.purseLiveData.observe(this, { item ->
            fillUI(item)
        })

        // Any balance change refetches the wallet, whose result arrives through purseLiveData
        // and redraws this screen via fillUI.
        viewModel.value.balanceChangeSubscribe().observe(this, {
            viewModel.value.myWallet()
        })
    }
}
