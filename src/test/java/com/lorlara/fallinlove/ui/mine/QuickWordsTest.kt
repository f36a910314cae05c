/*
 * Checks the quick-reply list reached from the privilege settings, and its editor, against the
 * backend list that saved reads. list creates QuickWordsArtActivity from the intent the settings
 * screen started and keeps its controller, so the editor's return can be delivered as a new
 * intent. shown reads the texts of the rows. The account starts with the three seeded replies.
 */
package com.lorlara.fallinlove.ui.mine

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lorlara.fallinlove.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J83 my quick replies, J84 add one, J85 edit one, J86 delete one. */
@RunWith(RobolectricTestRunner::class)
class QuickWordsTest : MineScreens() {
    private val seeded = listOf("你好呀，很高兴认识你", "在吗？想和你聊聊天", "可以视频聊聊吗")
    /**
     * Reads the first page of ten with is_chat 0, mapped to names, which is more than the four
     * replies these tests reach.
     */
    private fun saved() = mine.quickMsgList(mapOf("page" to 1, "page_size" to 10, "is_chat" to 0)).blockingFirst().data!!.map { it.name }

    /** The list opened from the privilege settings; the editor brings it back (singleTask: a new intent). */
    private fun list() = launch(PrivilegeSetActivity::class.java).tap(R.id.clQuickWords).let {
        // The started intent builds the list screen as the app would. The controller is returned,
        // not the activity, so newIntent can be called on it later.
        Robolectric.buildActivity(QuickWordsArtActivity::class.java, shadowOf(app).nextStartedActivity).setup()
    }

    private fun shown(screen: QuickWordsArtActivity): List<String> {
        val rv = screen.findViewById<RecyclerView>(R.id.rvQuickWords)
        // the rows, without the list's load-more footer
        return (0 until rv.adapter!!.itemCount).mapNotNull { rv.row(it).findViewById<TextView>(R.id.tvQuickWords)?.text?.toString() }
    }

    @Test
    fun listsAndAddsAQuickReply() {
        loginAs("13800000000")
        val list = list()
        waitUntil { shown(list.get()) == seeded }
        list.get().tapTitleRight(R.id.titleQuickWords)
        val editor = next()
        editor.tap(R.id.tvConfirm)
        assertEquals("内容不能为空", toast())
        editor.type(R.id.etWords, "晚安啦")
        // The counter shows the typed length over the limit: 晚安啦 is three characters, hence 3/15.
        assertEquals("3/15", editor.text(R.id.tvWordsSize))
        editor.tap(R.id.tvConfirm)
        waitUntil { editor.isFinishing }
        // The editor starts the list again. Delivering that intent to the existing controller is
        // what refreshes it, with the new reply last.
        list.newIntent(shadowOf(app).nextStartedActivity)
        waitUntil { shown(list.get()) == seeded + "晚安啦" }
        assertEquals(seeded + "晚安啦", saved())
    }

    @Test
    fun editsAndDeletesAQuickReply() {
        loginAs("13800000000")
        val rv = list().get().findViewById<RecyclerView>(R.id.rvQuickWords)
        waitUntil { rv.adapter!!.itemCount == 3 }
        rv.row(0).performClick()
        val editor = next()
        assertEquals(seeded[0], editor.text(R.id.etWords))
        editor.type(R.id.etWords, "你好")
        editor.tap(R.id.tvConfirm)
        // The edit is awaited on the backend, which the wait polls.
        waitUntil { saved()[0] == "你好" }
        rv.row(1).performClick()
        // The editor opened from row 1 offers delete. Afterwards the second seeded reply is gone
        // and the other two remain.
        next().tap(R.id.tvDelete)
        waitUntil { saved() == listOf("你好", seeded[2]) }
    }
}
