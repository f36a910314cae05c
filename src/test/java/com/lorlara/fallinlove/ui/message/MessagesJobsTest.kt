package com.lorlara.fallinlove.ui.message

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.lorlara.common.network.ApiFactory
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.fallinlovdatasource.api.MineApi
import com.lorlara.fallinlove.ui.home.HomeActivity
import com.lorlara.nim.ImAppTest
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.msg.MsgService
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import io.reactivex.rxjava3.plugins.RxJavaPlugins
import io.reactivex.rxjava3.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

/** J47, J59–J62: the Messages tab, its conversations and its shortcuts. */
@RunWith(RobolectricTestRunner::class)
class MessagesJobsTest : ImAppTest() {

    /** The io scheduler that the conversations step holds back is given back, also when a step fails. */
    @After
    fun ioSchedulerBack() = RxJavaPlugins.setIoSchedulerHandler(null)

    private fun messagesTab(phone: String): HomeActivity {
        signIn(phone)
        return launch(HomeActivity::class.java).apply {
            findViewById<TabLayout>(R.id.tabHome).getTabAt(2)!!.select()
            waitUntil { shown(this).contains("礼物记录") }
        }
    }

    private fun rows(rv: View) = (rv as RecyclerView).let { r -> (0 until r.adapter!!.itemCount).map { texts(r.row(it)) } }

    @Test
    fun recentConversationsNewestFirstWithUnreadCountsAndServicePinned() {
        Peer("13900000002").send("im6", "晚上好")
        // the list's first query is held back until a message of 小雨's has come in: she is listed once
        val held = CountDownLatch(1)
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.from { thread { held.await(); it.run() } } }
        val home = messagesTab("13800000000")
        val list = home.view(R.id.rvMessage) as RecyclerView
        val listed = { accid: String -> NIMClient.getService(MsgService::class.java).queryRecentContactsBlock().any { it.contactId == accid } }
        waitUntil { listed("im3") }
        val rain = Peer("13900000001")
        rain.send("im6", "早上好")
        waitUntil { listed("im2") }
        RxJavaPlugins.setIoSchedulerHandler(null)
        held.countDown()
        waitUntil { shown(home).contains("晚上好") }
        rain.send("im6", "在吗")
        // a row's name comes with the IM user info, a moment after its message
        waitUntil { shown(home).contains("在吗") && rows(list).getOrNull(1)?.contains("小雨") == true }
        val shownRows = rows(list)
        assertEquals(shownRows.toString(), 3, shownRows.size)
        assertTrue(shownRows.toString(), shownRows[0].contains("小恋客服"))
        assertTrue(shownRows.toString(), shownRows[1].containsAll(listOf("小雨", "在吗", "2")))
        assertTrue(shownRows.toString(), shownRows[2].containsAll(listOf("安琪", "晚上好")) && !shownRows[2].contains("1"))
        // a row opens the chat, its avatar the profile
        list.row(1).performClick()
        assertEquals("im2", started().getStringExtra("sessionId"))
        list.row(1).findViewById<View>(R.id.ivRecentAvatar).performClick()
        assertEquals("2", started().getStringExtra("EXTRA_KEY"))
    }

    @Test
    fun anchorsOffersAssistantByTypeAndInteractiveMessages() {
        val jay = Peer("13800000000")
        jay.api("user/dataCard", "user_id", "2")
        jay.api("article/comment", "article_id", "10", "content", "好美")
        val home = messagesTab("13900000001")
        // J59: new, rich and seen users; a row opens the profile
        home.view(R.id.tvRecentAssistant).performClick()
        val assistant = screen()
        val list = { assistant.view(R.id.recyclerView) }
        waitUntil { rows(list()).size == 2 }
        assertEquals(listOf("小林", "阿杰"), rows(list()).map { it[0] })
        (assistant.view(R.id.tabLayout) as TabLayout).getTabAt(1)!!.select()
        waitUntil { rows(list()).map { it[0] } == listOf("阿杰", "小林") }
        (assistant.view(R.id.tabLayout) as TabLayout).getTabAt(2)!!.select()
        waitUntil { rows(list()).map { it[0] } == listOf("阿杰") }
        (list() as RecyclerView).row(0).performClick()
        assertEquals("6", started().getStringExtra("EXTRA_KEY"))
        // J62: a comment on her post; a tap opens the post
        home.view(R.id.tvInteractiveMsg).performClick()
        val interactive = screen()
        waitUntil { shown(interactive).contains("收到评论") }
        (interactive.view(R.id.rvInteractiveMsg) as RecyclerView).row(0).performClick()
        assertEquals("10", started().getStringExtra("article_id"))
    }

    @Test
    fun giftRecordsByDateAndSystemMessagesWithTheirDetail() {
        Peer("13900000001").api("gift/sendGift", "gift_id", "2", "num", "1", "type", "1", "user_id", "6")
        Peer("13800000001").api("follow/add", "user_id", "6")
        val home = messagesTab("13800000000")
        // J60: newest first, one date header per day; an avatar opens the profile
        home.view(R.id.tvRecentGift).performClick()
        val records = screen()
        val list = records.view(R.id.recyclerView) as RecyclerView
        waitUntil { rows(list).size == 3 }
        val shownRows = rows(list)
        // a row starts with its date header when it is the first of its day
        fun shows(row: Int, name: String, record: String) = shownRows[row].let { texts ->
            name in texts && texts.any { it.startsWith(record) }
        }
        assertTrue(shownRows.toString(), shows(0, "小雨", "收到 小雨 的 棒棒糖x1（20金币）"))
        assertTrue(shownRows.toString(), shows(1, "小雨", "送给 小雨 爱心x1（52金币）"))
        assertTrue(shownRows.toString(), "安琪" in shownRows[2])
        list.row(1).findViewById<View>(R.id.ivAvatar).performClick()
        assertEquals("2", started().getStringExtra("EXTRA_KEY"))
        // J61: unread until opened; a tap marks it read and shows its detail
        home.view(R.id.tvRecentSystem).performClick()
        val system = screen()
        val notes = system.view(R.id.rvSystemMessage) as RecyclerView
        waitUntil { rows(notes).size == 2 }
        assertEquals(View.VISIBLE, notes.row(0).findViewById<View>(R.id.indicator).visibility)
        notes.row(0).performClick()
        val detail = screen()
        assertEquals(View.GONE, notes.row(0).findViewById<View>(R.id.indicator).visibility)
        assertTrue(shown(detail), shown(detail).contains("新的关注|") && shown(detail).endsWith("|小林 关注了你"))
        val read = ApiFactory.create(MineApi::class.java).getMyMsg(mapOf("type" to "1", "page" to "1", "page_size" to "10"))
        assertEquals(listOf("1", "0"), read.blockingFirst().data!!.map { it.is_read })
        // a new message pulled in lands on the read one's row, and shows unread
        Peer("13900000002").api("follow/add", "user_id", "6")
        (system.view(R.id.refreshLayout) as SmartRefreshLayout).autoRefresh()
        waitUntil { rows(notes).size == 3 }
        assertEquals(listOf(View.VISIBLE, View.GONE, View.VISIBLE), (0..2).map { notes.row(it).findViewById<View>(R.id.indicator).visibility })
    }
}
