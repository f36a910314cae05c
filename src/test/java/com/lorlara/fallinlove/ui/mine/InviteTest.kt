/*
 * Exercises the invite screens against the backend: sharing the invite link, listing invitees with
 * their totals, paging the invitee list, and binding a payout account before withdrawing.
 * balance() reads the withdrawable amount straight from the API. This lets the last test compare
 * what the screen shows with what the server holds.
 */
package com.lorlara.fallinlove.ui.mine

import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.lorlara.common.network.ApiFactory
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.fallinlovdatasource.api.LoginApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J87 invite friends, J88 my invitees, J89 withdraw commission, J90 bind Alipay for withdrawals. */
@RunWith(RobolectricTestRunner::class)
class InviteTest : MineScreens() {
    private fun balance() = mine.getWithdrawInfo().blockingFirst().data!!.balance_money

    @Test
    fun sharesTheInviteLinkAndListsInvitees() {
        loginAs("13800000000")
        val invite = launch(InviteActivity::class.java)
        invite.tap(R.id.tvInviteFriends)
        waitUntil { shadowOf(app).latestPopupWindow?.isShowing == true }
        popup().tap(R.id.tvWx)
        assertEquals("您还没有安装微信", toast())
        invite.tap(R.id.tvInviteFriends)
        waitUntil { shadowOf(app).latestPopupWindow?.isShowing == true }
        // The first share target is reported as not installed, so the sheet is opened again and
        // the copy option taken instead.
        popup().tap(R.id.tvCopy)
        assertTrue(clip().endsWith("files/about.html?share_id=6"))
        invite.tapTitleRight(R.id.titleInvite)
        val rows = next().findViewById<RecyclerView>(R.id.rvInvite)
        waitUntil { rows.adapter!!.itemCount == 1 }
        // tvEarnings is a tenth of tvTotal for this invitee: 885.00 gives 88.50.
        assertEquals(listOf("小林", "ID:100007", "￥ 885.00", "￥ 88.50"),
            listOf(R.id.tvName, R.id.tvId, R.id.tvTotal, R.id.tvEarnings).map { rows.row(0).text(it) })
    }

    @Test
    fun inviteesLoadPageByPage() {
        val login = ApiFactory.create(LoginApi::class.java)
        (1..10).forEach { login.doLogin(3, null, null, "wx-$it", null, "6", "test").blockingFirst() }
        loginAs("13800000000")
        val rows = launch(MyInviteActivity::class.java).findViewById<RecyclerView>(R.id.rvInvite)
        val invitees = { (rows.adapter as BaseQuickAdapter<*, *>).data.size }
        waitUntil { invitees() == 10 }
        // Only scrolling to the last row loads the next page, which brings in the eleventh, older
        // invitee at row 10.
        rows.scrollToPosition(rows.adapter!!.itemCount - 1)
        waitUntil { invitees() == 11 }
        assertEquals("小林", rows.row(10).text(R.id.tvName))
    }

    @Test
    fun bindsAlipayThenWithdrawsWithinTheBalance() {
        loginAs("13800000000")
        val withdrawal = launch(WithdrawalActivity::class.java)
        waitUntil { withdrawal.text(R.id.tvModelMoney) == "88.5" }
        withdrawal.tap(R.id.btnAliPay)
        val bind = next()
        bind.tap(R.id.btnAliPayBind)
        popup().tap(R.id.btnSubmit)
        assertEquals("真实姓名不能为空", toast())
        // The first submit, with no name, is refused by a toast; with both fields filled, the
        // submit leads to a fresh withdrawal screen.
        bind.type(R.id.edtName, "张杰")
        bind.type(R.id.edtAlipayNO, "zhangjie@example.com")
        bind.tap(R.id.btnAliPayBind)
        popup().tap(R.id.btnSubmit)
        val again = opened()
        waitUntil { again.text(R.id.tvModelMoney) == "88.5" }
        // An amount above the balance is refused, and the field is reset to the balance itself.
        again.type(R.id.tvWithdrawMoney, "100")
        assertEquals("不能大于可提现金额", toast())
        assertEquals("88.5", again.text(R.id.tvWithdrawMoney))
        again.type(R.id.tvWithdrawMoney, "5")
        again.tap(R.id.btnAliPay)
        waitUntil { toast() == "提现金额不能少于10元" }
        // A lone dot is no number, so no estimate is shown.
        again.type(R.id.tvWithdrawMoney, ".")
        assertEquals("", again.text(R.id.tvEstimateMoney))
        again.type(R.id.tvWithdrawMoney, "50")
        // 50 gives an estimate of 45.0, so the estimate keeps 90% of the amount.
        assertEquals("预计到账45.0元", again.text(R.id.tvEstimateMoney))
        again.tap(R.id.btnAliPay)
        // Withdrawing 50 lowers the balance from 88.5 to 38.5, both on screen and at the server.
        waitUntil { again.text(R.id.tvModelMoney) == "38.5" }
        assertEquals(38.5, balance(), 0.001)
    }
}
