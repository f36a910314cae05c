/*
 * Carries withdrawal figures: nullable fee and minimum-amount strings, Double balance, fee and
 * amount values defaulting to zero, plus an optional Wallet.
 */
package com.lorlara.fallinlove.entity.mine

data class Withdrawal(
    var withdraw_handling_fee:String? = null,
    var withdraw_min_amount:String? = null,//最小提现金额

    var balance_money:Double = 0.0,
    var handing_fee:Double = 0.0,//手续费
    var money:Double = 0.0,//本次提现金额

    var wallet:Wallet? = null
)
