/*
 * Robolectric tests of video calls, both as the callee and as the caller. For incoming calls the
 * test signs in as 13900000001 while a Peer rings it through ring: the backend's im/call creates
 * the call and video/initiate opens the billed channel with the same id. The screen that comes up
 * is then answered or declined. state reads the backend's state for a call id, and balance reads
 * the signed-in user's coins through MineApi. Asynchronous results are polled with waitUntil and
 * waitFor, never asserted at once.
 */
package com.netease.nim.avchatkit.activity

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.lorlara.common.network.ApiFactory
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.fallinlovdatasource.api.MineApi
import com.lorlara.nim.ImAppTest
import com.netease.nim.avchatkit.AVChatKit
import com.netease.nim.avchatkit.common.api.AVChatApi
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.msg.MsgService
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** J110–J112: video calls between 阿杰 and 小雨 (20 coins a minute). */
@RunWith(RobolectricTestRunner::class)
class CallJobsTest : ImAppTest() {

    /** caller calls 小雨 and opens the billed channel; her call screen. */
    private fun ring(caller: Peer): Pair<String, Activity> {
        // The call's id comes back from im/call; type "2" is passed as given.
        val id = (caller.im("im/call", "to", "im2", "type", "2") as JSONObject).getString("id")
        // The call's id doubles as the channel id, tying billing to this call.
        caller.api("video/initiate", "user_id", "2", "channel_id", id)
        return id to screen()
    }

    /**
     * The backend's state of the call, such as "accepted" or "rejected".
     */
    private fun Peer.state(id: String) = (im("im/call", "id", id) as JSONObject).getString("state")

    /**
     * blockingFirst waits for the first emission of the RxJava call; the balance is a string such
     * as "990".
     */
    private fun balance() = ApiFactory.create(MineApi::class.java).getUserInfo().blockingFirst().data!!.balance_coin

    @Test
    fun incomingCallsAnsweredRejectedOrRefusedForACallerWhoCannotPay() {
        val jay = Peer("13800000000")
        // A message sent before she signs in, so she has a recent contact once the first pull
        // completes.
        jay.send("im2", "在吗")
        signIn("13900000001")
        // calls are heard from the pull after the first
        waitUntil { NIMClient.getService(MsgService::class.java).queryRecentContactsBlock().isNotEmpty() }
        // First call, answered.
        val (first, answered) = ring(jay)
        waitUntil { shown(answered).contains("阿杰|邀请你视频通话") }
        answered.view(R.id.tvAvchatAccept).performClick()
        waitUntil { shown(answered).contains("通话中") }
        assertEquals("accepted", jay.state(first))
        // The caller hangs up through the backend, and the callee's screen must close on its own.
        jay.im("im/callState", "id", first, "state", "hangup")
        waitUntil { answered.isFinishing }
        assertEquals("通话已结束", ShadowToast.getTextOfLatestToast())
        val (second, rejected) = ring(jay)
        waitUntil { shown(rejected).contains("邀请你视频通话") }
        // The hang-up button on a ringing call rejects it.
        rejected.view(R.id.tvAvchatHangUp).performClick()
        waitUntil { rejected.isFinishing }
        assertEquals("rejected", jay.state(second))
        // 小林 has no coins
        val lin = Peer("13800000001")
        // The same flow from a caller with no coins.
        val (third, refused) = ring(lin)
        waitUntil { shown(refused).contains("小林|邀请你视频通话") }
        refused.view(R.id.tvAvchatAccept).performClick()
        waitUntil { refused.isFinishing }
        assertEquals("对方余额不足，无法接听", ShadowToast.getTextOfLatestToast())
        // Accepting cannot go through, so the backend records the call as rejected.
        assertEquals("rejected", lin.state(third))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text at its real size, as the screen shows it
    fun callRunsWithItsInCallActionsAndIsBilledByTheMinuteOnHangUp() {
        signIn("13800000000")
        // She logs in, so the call can reach her.
        val rain = Peer("13900000001").apply { im("im/login") }
        AVChatKit.outgoingCall(app, "im2", "小雨", 2, 1, 10010, "20", "1")
        val call = screen()
        // The title, the waiting text and the price of 20 coins a minute show together.
        waitUntil { shown(call).contains("小雨|正在等待对方接听…|20金币/分钟") }
        // J111: she answers
        val id = waitFor { (rain.im("im/pull", "since", "0") as JSONObject).getJSONArray("calls").optJSONObject(0)?.getString("id") }
        // runCatching turns a failed request into null, so waitFor retries until the accept
        // succeeds.
        waitFor { runCatching { rain.api("video/isAccept", "accept", "1", "channel_id", id) }.getOrNull() }
        rain.im("im/callState", "id", id, "state", "accepted")
        waitUntil { shown(call).contains("通话中") }
        // J112: her card, unfollowed from it, and her profile
        call.view(R.id.ivAvchatAvatar).performClick()
        // The card is found by its following label.
        val card = popup("已关注")
        assertTrue(texts(card).toString(), texts(card).containsAll(listOf("小雨", "ID: 100002")))
        card.findViewById<View>(R.id.tvAttention).performClick()
        // The label changes once the unfollow is done.
        waitUntil { !texts(card).contains("已关注") }
        // The server now records her as not followed.
        assertEquals("0", ApiFactory.create(AVChatApi::class.java).getUserData("2").blockingFirst().data!!.is_follow)
        card.findViewById<View>(R.id.tvPersonal).performClick()
        val profile = started()
        assertEquals("2", profile.getStringExtra("EXTRA_KEY"))
        // getBooleanExtra falls back to false, so true proves "from" was set.
        assertTrue(profile.getBooleanExtra("from", false))
        // the price line shows above the buttons
        val (price, gift) = listOf(R.id.tvAvchatPrice, R.id.tvAvchatGift).map { Rect().apply { call.view(it).getGlobalVisibleRect(this) } }
        assertTrue("$price $gift", price.bottom <= gift.top)
        // a rose
        call.view(R.id.tvAvchatGift).performClick()
        val gifts = popup("玫瑰花")
        gift(gifts, 0).performClick()
        gifts.findViewById<View>(R.id.tvSend).performClick()
        waitUntil { !gifts.isShown }
        // The rose costs 10: 1000 becomes 990.
        assertEquals("990", balance())
        // a report: "其他" needs its reason
        call.view(R.id.tvAvchatReport).performClick()
        // Row 4 of the report list is the "其他" choice, which needs a typed reason.
        val report = popup("其他")
        (report.findViewById<View>(R.id.rvReport) as RecyclerView).row(4).findViewById<View>(R.id.tvReport).performClick()
        report.findViewById<View>(R.id.tvSubmit).performClick()
        // Submitting "其他" with no reason is refused with a toast.
        assertEquals("请输入其他原因", ShadowToast.getTextOfLatestToast())
        report.findViewById<EditText>(R.id.etWords).setText("言语骚扰")
        report.findViewById<View>(R.id.tvSubmit).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "举报成功" }
        // Page 1 of type-1 notices, up to 10, newest expected first.
        val notes = ApiFactory.create(MineApi::class.java).getMyMsg(mapOf("type" to "1", "page" to "1", "page_size" to "10"))
        assertEquals("你对 小雨 的举报已提交，我们会尽快处理", notes.blockingFirst().data!![0].content)
        call.view(R.id.tvAvchatMore).performClick()
        // Only the popup's presence is checked.
        popup("暂无更多功能")
        // hung up: one minute begun, at her price
        call.view(R.id.tvAvchatHangUp).performClick()
        waitUntil { call.isFinishing }
        // A call shorter than a minute is billed a whole one: 990 − 20 = 970.
        assertEquals("970", balance())
    }
}
