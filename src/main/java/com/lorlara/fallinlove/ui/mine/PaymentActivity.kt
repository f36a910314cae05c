/*
 * Lets the user pay an order by wallet balance, WeChat or Alipay, then moves on to the next
 * screen. open() puts the price, purchase type and order number into the intent. initUI shows the
 * price and balance, keeps payType in step with the selected row, and sends the order number with
 * payType to orderPay. orderPayLiveData then acts on the returned pay_type. starActivity picks the
 * next screen from the PAY_TYPE extra and closes this one.
 */
package com.lorlara.fallinlove.ui.mine

import android.app.Activity
import android.content.Intent
import android.widget.FrameLayout
import android.widget.TextView
import androidx.activity.viewModels
import com.lorlara.common.base.ViewModelActivity
import com.lorlara.common.extension.singleTop
import com.lorlara.common.util.PayUtils
import com.lorlara.common.util.WXPayEntity
import com.lorlara.common.util.manager.AccountManager
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.ui.home.HomeActivity
import com.lorlara.fallinlove.vm.RechargeViewModel

class PaymentActivity : ViewModelActivity<RechargeViewModel>(R.layout.activity_payment) {
    /**
     * viewModels() gives a Lazy, so the code reaches the model through viewModel.value.
     */
    override val viewModel: Lazy<RechargeViewModel> = viewModels()
    companion object {
        // These are the keys for the extras that open writes and that initUI, the confirm click
        // and starActivity read.
        var PAY_PRICE = "pay_price"
        var PAY_TYPE = "pay_type"
        var ORDER_NUMBER = "order_number"
        fun open(activity: Activity, payPrice: String, payType: String, orderNumber: String) {
            val intent = Intent(activity, PaymentActivity::class.java)
                .putExtra(PAY_PRICE, payPrice)
                .putExtra(PAY_TYPE, payType)
                .putExtra(ORDER_NUMBER, orderNumber)
            activity.startActivity(intent.singleTop())
        }
    }
    // 支付方式 1 余额  2微信支付 3 支付宝支付
    var payType = "0"
    override fun initUI() {
        AccountManager.userInfo?.let {
            findViewById<TextView>(R.id.tvBalancePrice).text = "钱包余额：${it.balance_coin}萱粉"

        }
        val payPrice = findViewById<TextView>(R.id.tvPayPrice)
        payPrice.text = intent.getStringExtra(PAY_PRICE)

        findViewById<FrameLayout>(R.id.viewBalance).setOnClickListener {
            // selectPayType updates the highlight first, then the matching code is stored for the
            // confirm click.
            selectPayType(it.id)
            //勿修改 1是余额：
            payType="1"
        }

        findViewById<FrameLayout>(R.id.viewWeChat).setOnClickListener {
            selectPayType(it.id)
            payType="2"
        }
        findViewById<FrameLayout>(R.id.viewAliPay).setOnClickListener {
            selectPayType(it.id)
            payType="3"
        }
        findViewById<TextView>(R.id.tvConfirmPayment).setOnClickListener {
            // Nothing is sent when the order number extra is absent.
            intent.getStringExtra(ORDER_NUMBER)?.let { orderNumber ->
                viewModel.value.orderPay(orderNum = orderNumber,payType = payType)
            }
        }

    }
    /**
     * Each row is selected only when its id equals the tapped id, so at most one row stays
     * highlighted.
     */
    private fun selectPayType(viewId: Int) {
        findViewById<FrameLayout>(R.id.viewBalance).isSelected = viewId == findViewById<FrameLayout>(R.id.viewBalance).id
        findViewById<FrameLayout>(R.id.viewWeChat).isSelected = viewId == findViewById<FrameLayout>(R.id.viewWeChat).id
        findViewById<FrameLayout>(R.id.viewAliPay).isSelected = viewId == findViewById<FrameLayout>(R.id.viewAliPay).id
    }
    override fun initViewModel() {
        super.initViewModel()
        // Acts on the server's pay_type, not on the local payType field.
        viewModel.value.orderPayLiveData.observe(this){
            //3 支付宝支付
            if (it.pay_type=="3"){
                // On success it shows a message and leaves through starActivity. On failure it
                // shows the returned text and keeps the screen open.
                PayUtils.aliPay(this,it.pay_data as String,onSuccess = {
                    showMessage("支付成功")
                    starActivity()
                }, onFail = {
                    showMessage(it)
                })
            }else if (it.pay_type=="2"){
                //微信支付
                it.pay_data?.let { payData ->
                   val map: Map<String,String> = payData as? Map<String, String>?:return@let
                    // A pay_data that is not a map was already skipped by return@let. Missing keys
                    // become empty strings.
                    val entity =  WXPayEntity()
                    entity.appId = "YOUR_WECHAT_APP_ID"
                    entity.partnerId = map["partnerid"]?:""
                    entity.prepayId = map["prepayid"]?:""
                    entity.timestamp = map["timestamp"]?:""
                    entity.nonceStr = map["noncestr"]?:""
                    entity.packageValue = map["package"]?:""
                    entity.sign = map["sign"]?:""
                    // This branch does not call starActivity itself.
                    PayUtils.wxPay(this,entity,0)
                }
            }else{
                // Any other pay_type, such as balance, counts as settled and leaves at once.
                starActivity()
            }
        }

        viewModel.value.payResult().observe(this){
            // A success leaves the screen. A failure only shows payDesc.
            if (it.paySuccess) starActivity() else showMessage(it.payDesc)

        }

    }

    internal fun starActivity(){
        // A missing extra, or any value other than "购买VIP", leads to HomeActivity.
        when(intent.getStringExtra(PAY_TYPE)){
            "购买VIP" ->{
                AccountManager.userInfo?.let {
                    // Sets vip_id to "1" on the cached user and saves it before the member center
                    // opens.
                    it.vip_id = "1"
                    AccountManager.saveUserInfo(it)
                }
                startActivity(Intent(this,MemberCenterActivity::class.java).singleTop())
                finish()
            }
            else->{
                startActivity(Intent(this, HomeActivity::class.java).singleTop())
                finish()
            }
        }

    }

    override fun initData() {
    }
}
