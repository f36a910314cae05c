/*
 * Tests the wallet, recharge, backpack and VIP screens, checking what they show against the same
 * API responses. No payment completes: the device cannot pay by app, and balance payment is
 * refused. Each purchase test therefore ends with the coin balance or the VIP id unchanged. unpaid
 * is the toast shown when the device cannot pay.
 */
package com.lorlara.fallinlove.ui.mine

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.lorlara.common.network.ApiFactory
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.fallinlovdatasource.api.MessageApi
import com.lorlara.fallinlove.fallinlovdatasource.api.RechargeApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J70 wallet, J71 recharge, J72 backpack, J73 VIP centre, J74 buy VIP, J75 VIP privileges. */
@RunWith(RobolectricTestRunner::class)
class MineMoneyTest : MineScreens() {
    private val unpaid = "支付未完成：此设备不支持支付宝支付"
    private fun vip() = ApiFactory.create(RechargeApi::class.java).userVipInfo().blockingFirst().data!!.user!!

    @Test
    fun walletShowsBalanceAndGuildAndOpensRecharge() {
        loginAs("13900000001")
        val purse = launch(PurseActivity::class.java)
        val wallet = mine.myWallet().blockingFirst().data!!
        waitUntil { purse.text(R.id.tvFallinFans) == wallet.balance_coin }
        assertEquals(listOf(wallet.period_gold, "所属公会：星光公会"), listOf(purse.text(R.id.tvMoney), purse.text(R.id.tvSubordinateGuild)))
        purse.tap(R.id.tvRecharge)
        assertEquals("RechargeActivity", started())
    }

    @Test
    fun rechargeMakesAnOrderThatStaysUnpaid() {
        loginAs("13800000000")
        val screen = launch(RechargeActivity::class.java)
        val plans = screen.findViewById<RecyclerView>(R.id.rvMoney)
        // Five recharge plans are offered.
        waitUntil { plans.adapter!!.itemCount == 5 }
        // With no plan chosen, tapping recharge shows no toast.
        screen.tap(R.id.tvRecharge)
        settle()
        assertNull(toast())
        plans.row(1).performClick()
        // The plan in row 1 costs 30.00.
        assertEquals("30.00", screen.text(R.id.tvTolMoney))
        screen.tap(R.id.tvRecharge)
        waitUntil { toast() == unpaid }
        // With the other payment method chosen, the screen prompts to install its app. The screen
        // stays open and the balance stays at 1000.
        screen.tap(R.id.btnWechatPay)
        screen.tap(R.id.tvRecharge)
        waitUntil { toast() == "请先安装微信" }
        assertFalse(screen.isFinishing)
        assertEquals("1000", me().balance_coin)
    }

    @Test
    fun backpackListsMyGifts() {
        loginAs("13800000000")
        val list = launch(BackpackActivity::class.java).findViewById<RecyclerView>(R.id.recyclerView)
        // until the backpack arrives, row 0 is the empty view
        waitUntil { texts(list.row(0)) == listOf("玫瑰花", "x2", "10萱粉") }
    }

    @Test
    fun memberSeesCardAndRenewsUnpaid() {
        loginAs("13800000000")
        val center = launch(MemberCenterActivity::class.java)
        waitUntil { center.text(R.id.tvName) == "阿杰" }
        // The expiry text is the server's vip_end_time plus a suffix. A member sees the card, and
        // the plan list is hidden.
        assertEquals("${vip().vip_end_time}到期", center.text(R.id.tvDutToTime))
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(R.id.clVipBg, R.id.rvVIP).map { center.findViewById<View>(it).visibility })
        center.tap(R.id.tvImmediatelyRenewal)
        // Renewal opens the pay screen at 228.00.
        assertEquals("228.00", opened().text(R.id.tvPayPrice))
    }

    @Test
    fun nonMemberBuysVipUnpaid() {
        loginAs("13800000001")
        val center = launch(MemberCenterActivity::class.java)
        val plans = center.findViewById<RecyclerView>(R.id.rvVIP)
        waitUntil { plans.isShown && plans.adapter!!.itemCount == 3 }
        val tiles = center.findViewById<RecyclerView>(R.id.rvPrivileged)
        val marked = { (0..5).map { tiles.row(it).findViewById<View>(R.id.llPrivileged).isSelected } }
        // Choosing row 2 and then row 0 leaves exactly the first two tiles marked, so the later
        // choice alone decides the marks.
        plans.row(2).performClick()
        plans.row(0).performClick()
        assertEquals(listOf(true, true, false, false, false, false), marked())
        tiles.adapter!!.notifyDataSetChanged() // rebinds the tiles, as a scroll would
        // The marks must stay the same after the rebind.
        assertEquals(listOf(true, true, false, false, false, false), marked())
        plans.row(1).performClick()
        center.tap(R.id.tvRecharge)
        val pay = opened()
        // The plan in row 1 costs 128.00.
        assertEquals("128.00", pay.text(R.id.tvPayPrice))
        pay.tap(R.id.tvConfirmPayment)
        // Balance payment is refused, and the app payment then fails with the unpaid toast, so
        // vip_id stays "0".
        waitUntil { toast() == "余额支付暂不可用，请选择支付宝或微信支付" }
        pay.tap(R.id.viewAliPay)
        pay.tap(R.id.tvConfirmPayment)
        waitUntil { toast() == unpaid }
        assertEquals("0", vip().vip_id)
    }

    @Test
    fun privilegesOwnedClaimedOrOffered() {
        loginAs("13800000000")
        val center = launch(MemberCenterActivity::class.java)
        val tiles = center.findViewById<RecyclerView>(R.id.rvPrivileged)
        waitUntil { tiles.adapter!!.itemCount == 6 }
        (0..3).forEach {
            // For a member, tiles 0 to 3 say the privilege is already owned. Tile 4 is claimed
            // through a popup and raises the first backpack item's count to 3, and tile 5 opens a
            // web page.
            tiles.row(it).performClick()
            assertEquals("您已拥有该特权", popup().text(R.id.tvTips))
        }
        tiles.row(4).performClick()
        popup().tap(R.id.tvConfirm)
        waitUntil { ApiFactory.create(MessageApi::class.java).getBackpack().blockingFirst().data!![0].num.toString() == "3" }
        tiles.row(5).performClick()
        assertEquals("WebActivity", started())
    }

    @Test
    fun nonMemberIsOfferedVipFromAPrivilege() {
        loginAs("13800000001")
        val center = launch(MemberCenterActivity::class.java)
        val tiles = center.findViewById<RecyclerView>(R.id.rvPrivileged)
        waitUntil { tiles.adapter!!.itemCount == 6 }
        tiles.row(5).performClick()
        // A non-member tapping tile 5 is told they are not a member. Tile 2's popup leads to the
        // pay screen at the 228.00 price.
        assertEquals("您还不是年卡会员哦", toast())
        tiles.row(2).performClick()
        popup().tap(R.id.tvConfirm)
        assertEquals("228.00", opened().text(R.id.tvPayPrice))
    }
}
