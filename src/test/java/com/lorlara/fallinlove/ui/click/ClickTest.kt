/*
 * Runs the match-card deck and the picks grid against the backend of AppTest, opening each from a
 * tap on the home fragment. open waits until the list holds four girls before any test acts, so
 * the card counts checked below start from four. Each test logs a seeded user in first;
 * videoCallAMatchCard logs a second one in midway, so the same confirm tap on the same card gives
 * a different outcome.
 */
package com.lorlara.fallinlove.ui.click

import android.app.Activity
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.lorlara.common.network.ApiFactory
import com.lorlara.fallinlove.AppTest
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.entity.home.Girl
import com.lorlara.fallinlove.fallinlovdatasource.api.ClickApi
import com.lorlara.fallinlove.ui.home.HomeActivity
import com.lorlara.fallinlove.ui.home.HomeFragment
import com.lorlara.fallinlove.ui.home.find
import com.lorlara.fallinlove.ui.home.opens
import com.lorlara.fallinlove.ui.home.nextScreen
import com.lorlara.fallinlove.ui.home.online
import com.lorlara.fallinlove.ui.home.popup
import com.lorlara.fallinlove.ui.home.row
import com.lorlara.fallinlove.ui.home.started
import com.lorlara.fallinlove.ui.home.tap
import com.lorlara.fallinlove.ui.home.toast
import com.lorlara.nim.ui.ChatActivity
import com.netease.nim.avchatkit.activity.AVChatActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J33–J35: the match cards and the picks, opened from the home screen. */
@RunWith(RobolectricTestRunner::class)
class ClickTest : AppTest() {

    /**
     * entry is a view id in HomeFragment's layout; the screen it starts must hold a RecyclerView
     * whose adapter reaches 4 items within waitUntil's 10 s.
     */
    private fun open(entry: Int): Pair<Activity, RecyclerView> {
        launch(HomeActivity::class.java).find<HomeFragment>().requireView().tap(entry)
        val screen = nextScreen()
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil { list.adapter!!.itemCount == 4 }
        return screen to list
    }

    @Suppress("UNCHECKED_CAST")
    private fun RecyclerView.girls() = (adapter as BaseQuickAdapter<Girl, *>).data

    @Test
    fun swipeTheMatchCards() {
        loginAs("13800000000")
        val (_, deck) = open(R.id.viewClick)
        val liked = deck.girls()[0]
        // Liking removes the top card at once, 4 to 3; the wait then polls getPick until the liked
        // card's id is absent from it.
        deck.row(0).tap(R.id.ivLike)
        assertEquals(3, deck.girls().size)
        val picks = ApiFactory.create(ClickApi::class.java)
        waitUntil { picks.getPick().blockingFirst().data!!.none { it.id == liked.id } }

        // Revoking puts the liked card back on top; disliking it then leaves 3 cards and 3 picks
        // on the server.
        deck.row(0).tap(R.id.ivRevoke)
        assertEquals(liked, deck.girls()[0])
        deck.row(0).tap(R.id.ivDislike)
        assertEquals(3, deck.girls().size)
        assertEquals(3, picks.getPick().blockingFirst().data!!.size)
    }

    @Test
    fun videoCallAMatchCard() {
        loginAs("13800000001")
        val (_, deck) = open(R.id.viewClick)
        val girl = deck.girls()[0]
        deck.row(0).tap(R.id.ivVideo)
        val card = popup()
        // The confirm card shows the girl's video_coin as a price per minute.
        assertTrue("${girl.video_coin}萱粉/分钟" in texts(card))
        card.tap(R.id.tvConfirm)
        // The first user is refused for balance; after the other user logs in, the same card's
        // confirm leads to an offline notice popup, a different popup from the card, whose list
        // then fills to 4.
        waitUntil { toast() == "余额不足，无法发起视频通话" }

        loginAs("13800000000")
        card.tap(R.id.tvConfirm)
        waitUntil { popup() != card && "对方不在线，看看其他人吧" in texts(popup()) }
        waitUntil { popup().findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount == 4 }

        // online takes the phone of the card's owner, built from her id minus one, so id 3 gives
        // the number ending in 2; seeded ids and phones must stay in step.
        online("1390000000${girl.id!!.toInt() - 1}")
        card.tap(R.id.tvConfirm)
        // With the peer online, confirm starts AVChatActivity with her yx_accid as account.
        val call = opens(AVChatActivity::class.java)
        assertEquals(girl.yx_accid, call.getStringExtra("account"))
    }

    @Test
    fun browseThePicksAndChat() {
        loginAs("13800000000")
        val (screen, grid) = open(R.id.viewPick)
        val shown = grid.girls()
        screen.findViewById<TextView>(R.id.tvConfirm).performClick()
        // The wait asks for a new list object, not just 4 items, since the list shown before the
        // reload also held 4.
        waitUntil { grid.girls() !== shown && grid.girls().size == 4 }
        grid.row(1).performClick()
        val chat = started()
        // Tapping row 1 starts ChatActivity with that girl's yx_accid as sessionId.
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        assertEquals(grid.girls()[1].yx_accid, chat.getStringExtra("sessionId"))
    }
}
