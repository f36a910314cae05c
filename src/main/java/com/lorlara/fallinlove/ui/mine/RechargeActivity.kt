/*
 * Shows a grid of recharge amounts and lets the user pick one amount and a payment method, then
 * pays in three steps through the view model: create an order, fetch pay parameters, and launch
 * Alipay or WeChat Pay. The click listeners share rechargeId and payType, and each step starts
 * from the LiveData reply to the one before it. A successful payment closes the screen, first
 * opening AVChatActivity when the screen was started with TYPE set to true. Balance-change events
 * reload the config and the balance.
 */
package com.lorlara.fallinlove.ui.mine

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.activity.viewModels
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lorlara.common.base.BaseViewModel
import com.lorlara.common.base.ViewModelActivity
import com.lorlara.common.bus.RxBus
import com.lorlara.common.extension.newTask
import com.lorlara.common.extension.singleTop
import com.lorlara.common.util.PayUtils
import com.lorlara.common.util.WXPayEntity
import com.lorlara.common.util.manager.AccountManager
import com.lorlara.common.widget.TitleBar
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.entity.mine.Recharge
import com.lorlara.fallinlove.ui.web.WebActivity
import com.lorlara.fallinlove.vm.RechargeViewModel
import com.lorlara.nim.ui.ChatActivity
import com.netease.nim.avchatkit.activity.AVChatActivity

import kotlin.Lazy

class RechargeActivity : ViewModelActivity<RechargeViewModel>(R.layout.activity_recharge) {
    private var mAdapter: BaseQuickAdapter<Recharge, BaseViewHolder>? = null
    override val viewModel: Lazy<RechargeViewModel> = viewModels()

    /**
     * "0" means no amount is selected, and the recharge button ignores taps while it holds this
     * value.
     */
    var rechargeId: String = "0"
    private var payType = 3 //支付方式 3=支付宝支付 2=微信支付

    companion object {
        /**
         * @param interView：是否跳转到视频通话界面 true->需要，false或者其他->不需要
         */
        fun start(context: Context, interView: Boolean) {
            val intent = Intent(context, RechargeActivity::class.java).putExtra(TYPE, interView)
            context.startActivity(newTask(singleTop(intent)))
        }

        const val TYPE = "type"
    }

    override fun initUI() {
        findViewById<TextView>(R.id.tvTolMoney).text = "0"
        mAdapter = object : BaseQuickAdapter<Recharge, BaseViewHolder>(R.layout.item_recharge_amount) {
            override fun convert(helper: BaseViewHolder, item: Recharge) {
                // An item shows as selected only when its id equals rechargeId, so every redraw
                // after a click moves the highlight.
                helper.setText(R.id.tvRMB, "￥${item.money}").setText(R.id.tvGemstone, "${item.coin}萌粉")
                    .getView<View>(R.id.rlRechargeAmount).isSelected = rechargeId == item.id
            }
        }
        findViewById<RecyclerView>(R.id.rvMoney).apply {
            // Three amounts per row.
            layoutManager = GridLayoutManager(this@RechargeActivity, 3)
            adapter = mAdapter
            mAdapter?.let { amountAdapter ->
                amountAdapter.setOnItemClickListener { _, _, position ->
                    rechargeId = if (rechargeId == amountAdapter.data[position].id) "0" else amountAdapter.data[position].id.toString()
                    this@RechargeActivity.findViewById<TextView>(R.id.tvTolMoney).text = if (rechargeId == "0") "0" else amountAdapter.data[position].money
                    // Redraws the whole list, because the item that was selected before must also
                    // lose its highlight.
                    amountAdapter.notifyDataSetChanged()
                }
            }

        }

        // The two pay buttons stay mutually exclusive. The values 3 and 2 are the strings the
        // orderPay observer later checks in pay_type.
        findViewById<RelativeLayout>(R.id.btnAliPay).setOnClickListener {
            findViewById<RelativeLayout>(R.id.btnAliPay).isSelected = true
            findViewById<RelativeLayout>(R.id.btnWechatPay).isSelected = false
            payType = 3
        }
        findViewById<RelativeLayout>(R.id.btnWechatPay).setOnClickListener {
            findViewById<RelativeLayout>(R.id.btnWechatPay).isSelected = true
            findViewById<RelativeLayout>(R.id.btnAliPay).isSelected = false
            payType = 2
        }
        findViewById<TextView>(R.id.tvRecharge).setOnClickListener {
            if (rechargeId == "0") return@setOnClickListener
            // The order number comes back through orderCreateLiveData, which starts the next step.
            viewModel.value.orderCreate("1", "", rechargeId)
        }
        findViewById<TitleBar>(R.id.titleRecharge).setRightClickListener {
            //充值帮助
            WebActivity.start(
                this, "http://h5.example/jfrecharge-rules?type=3",
                getString(R.string.top_up_help)
            )
        }
        findViewById<TextView>(R.id.tvContactServices).setOnClickListener {
            // If no user info is cached, the tap does nothing.
            AccountManager.getUserInfo()?.let {
                ChatActivity.talkTo(this, it.service_yx_accid.toString())
            }
        }
    }

    override fun initData() {
        // The reply arrives through rechargeLiveData and fills the amount grid.
        viewModel.value.rechargeConfig()
        // Alipay is preselected to match the default payType of 3.
        findViewById<RelativeLayout>(R.id.btnAliPay).isSelected = true

    }

    override fun initViewModel() {
        super.initViewModel()
        viewModel.value.rechargeLiveData.observe(this, {
            it.data?.let { data ->
                mAdapter?.setNewInstance(data.config)
                findViewById<TextView>(R.id.tvMoney).text = data.balance_coin
                AccountManager.getUserInfo()?.apply {
                    // Updates the cached account so other code that reads AccountManager sees the
                    // new balance.
                    this.balance_coin = data.balance_coin.toString()
                    AccountManager.saveUserInfo(this)
                }
            }
        })
        // payType is read when this reply arrives, so switching the method after tapping recharge
        // changes which payment is requested.
        viewModel.value.orderCreateLiveData.observe(this, {
            // 按所选支付方式发起支付
            it.order_number?.let { orderNumber -> viewModel.value.orderPay(orderNumber,payType.toString()) }
        })
        //拿到支付参数后调起对应的支付
        viewModel.value.orderPayLiveData.observe(this, {
            // Chooses the payment SDK from the pay_type string returned by the server, not from
            // the local payType.
            if (it.pay_type == "3") {
                PayUtils.aliPay(
                    activity = this,
                    authInfo = it.pay_data as String,
                    success = {
                        //如果是带上视频通话的支付则跳转上视频通话界面
                        if (intent.getBooleanExtra(TYPE, false)) {
                            startActivity(Intent(this, AVChatActivity::class.java))
                            finish()
                        } else {
                            finish()
                        }
                    },
                    error = { msg -> showMessage(msg) }
                )


            } else if (it.pay_type == "2") {//微信支付
                (it.pay_data as? Map<*, *>)?.let { map ->
                    PayUtils.wxPay(
                        this, WXPayEntity().apply {
                            this.appId = "YOUR_WECHAT_APP_ID"
                            // A missing key becomes an empty string. If pay_data is not a Map, the
                            // safe cast gives null, and no payment starts and no message is shown.
                            this.partnerId = map["partnerid"] as String? ?: ""
                            this.prepayId = map["prepayid"] as String? ?: ""
                            this.timestamp = map["timestamp"] as String? ?: ""
                            this.nonceStr = map["noncestr"] as String? ?: ""
                            this.packageValue = map["package"] as String? ?: ""
                            this.sign = map["sign"] as String? ?: ""
                        }, 0
                    )
                }
            } else {
                // Any pay_type other than "3" or "2" ends here.
                showMessage("不好意思,支付出错咯")
            }
        })

        viewModel.value.balanceChangeSubscribe().observe(this, {
            // Reloads the config so the balance shown here reflects the change.
            viewModel.value.rechargeConfig()
        })
        viewModel.value.payResult().observe(this, { payResult ->
            if (payResult.paySuccess) {
                // Tells other subscribers that the balance changed after a confirmed payment.
                RxBus.post(BaseViewModel.BalanceChangeEvent())
                //如果是带上视频通话的支付则跳转上视频通话界面
                if (intent.getBooleanExtra(TYPE, false)) {
                    startActivity(Intent(this, AVChatActivity::class.java))
                    finish()
                } else {
                    finish()
                }
            } else {
                // On failure the screen stays open so the user can try again.
                showMessage(payResult.payDesc)
            }
        })
    }

    override fun onBackPressed() {
        // When this screen was opened for a video call, going back opens AVChatActivity instead of
        // the previous screen.
        if (intent.getBooleanExtra(TYPE, false)) {
            startActivity(Intent(this, AVChatActivity::class.java))
            finish()
        } else {
            super.onBackPressed()
        }
    }
}
