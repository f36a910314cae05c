/*
 * Drives another user's profile screen through Robolectric and checks both its labels and the data
 * read back through the app's APIs. Each test logs in first, because what the screen shows and
 * allows depends on the viewer. It then opens PersonalInformationActivity by user id with the same
 * start call the app uses, and waits for the nickname to load. After that it taps header, tab,
 * menu and bottom-bar views. The private helpers build on the shared ones: profile starts and
 * shows the screen, label reads a TextView as a String, and more opens the title bar's menu before
 * clicking an item.
 */
package com.lorlara.fallinlove.ui.home

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.lorlara.common.network.ApiFactory
import com.lorlara.fallinlove.AppTest
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.fallinlovdatasource.api.MineApi
import com.lorlara.fallinlove.ui.mine.DynamicDetailActivity
import com.lorlara.nim.ui.ChatActivity
import com.netease.nim.avchatkit.activity.AVChatActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** J36–J43: another user's profile and what can be done there. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class ProfileTest : AppTest() {

    /** The profile as the feeds, lists and searches open it. */
    private fun profile(id: String): PersonalInformationActivity {
        // start is given the application context, so the intent goes into the application's record
        // of started activities, which nextScreen reads and builds into a live screen.
        PersonalInformationActivity.start(app, id)
        val screen = nextScreen() as PersonalInformationActivity
        // The nickname arrives from a request after setup, so every header check must wait for it;
        // an empty nickname means the profile has not loaded yet.
        waitUntil { screen.findViewById<TextView>(R.id.tvNickName).text.isNotEmpty() }
        return screen
    }

    /**
     * The text is turned into a String so it compares equal to plain literals in assertEquals; a
     * CharSequence such as a spannable would not.
     */
    private fun PersonalInformationActivity.label(id: Int) = findViewById<TextView>(id).text.toString()

    private fun PersonalInformationActivity.more(id: Int) {
        // The menu entry is found by its visible text inside the title bar, not by id, and the !!
        // fails the test at once if no such text is shown; the item is then looked up in the
        // activity's own views.
        findViewById<View>(R.id.titlePersonalInfo).withText("更多")!!.performClick()
        findViewById<View>(id).performClick()
    }

    @Test
    fun viewAProfileWithItsInformationAndChatFromIt() {
        loginAs("13800000000")
        // Profile 6 is the viewer's own account (the password login test reads id 6 back for
        // 13800000000), so the bottom bar and the follow button stay hidden.
        val own = profile("6")
        assertFalse(own.findViewById<View>(R.id.viewBottom).isShown)
        assertFalse(own.findViewById<View>(R.id.tvAttention).isShown)

        val screen = profile("2")
        val header = texts(screen.findViewById(R.id.llHeader))
        // The viewer already follows user 2 in the backend's starting data, so the header offers
        // 取消关注 rather than 关注.
        assertTrue(header.containsAll(listOf("小雨", "ID: 100002", "空闲", "北京", "取消关注")))
        assertEquals("20  萱粉/分钟", screen.label(R.id.tvVideoCoin))
        assertTrue(screen.findViewById<View>(R.id.viewBottom).isShown)
        // The gift button stays hidden for this viewer; the anchor test below sees it for an
        // anchor.
        assertFalse(screen.findViewById<View>(R.id.tvGift).isShown)
        val info = screen.find<InformationFragment>().requireView()
        // The information page fills in after its own request, so the wait is on one field before
        // the rest are checked together.
        waitUntil { "自由职业" in texts(info) }
        assertTrue(texts(info).containsAll(listOf("单身", "真诚交友，期待遇见你", "温柔 文艺")))

        assertEquals("私信", screen.label(R.id.tvCall))
        screen.findViewById<View>(R.id.tvCall).performClick()
        val chat = started()
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        // The chat is keyed by the user's IM account, im2 for user 2, not by the profile id
        // itself.
        assertEquals("im2", chat.getStringExtra("sessionId"))
    }

    @Test
    fun theInformationPageKeepsItsDataWhenTheScreenTurns() {
        loginAs("13800000000")
        PersonalInformationActivity.start(app, "2")
        // The intent is built by hand instead of through nextScreen because recreate needs the
        // ActivityController, and nextScreen returns only the activity.
        val screen = Robolectric.buildActivity(PersonalInformationActivity::class.java, started()).setup()
        waitUntil { "自由职业" in texts(screen.get().find<InformationFragment>().requireView()) }
        // recreate destroys and rebuilds the activity as a configuration change does; the second
        // wait passes only if the information fragment shows its data again.
        screen.recreate()
        waitUntil { "自由职业" in texts(screen.get().find<InformationFragment>().requireView()) }
    }

    @Test
    fun browseAUsersPosts() {
        loginAs("13800000000")
        val screen = profile("2")
        // The second tab holds DynamicFragment, which is looked up only after the click.
        screen.findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.view.performClick()
        val list = screen.find<DynamicFragment>().requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // User 2 has exactly two posts in the backend's data; waiting on the count keeps row(0)
        // and row(1) from running before the list is filled.
        waitUntil { list.adapter!!.itemCount == 2 }
        assertTrue("今天的晚霞好美，想和你一起看" in texts(list.row(0)))
        list.row(0).performClick()
        val detail = started()
        assertEquals(DynamicDetailActivity::class.java.name, detail.component!!.className)
        // posts returns newest first, so the first row's detail must carry the id of
        // posts("2")[0].
        assertEquals(posts("2")[0].id, detail.getStringExtra("article_id"))
        // The message button inside a row opens a chat with the post's author, im2, rather than
        // the post detail.
        list.row(1).tap(R.id.tvARecommendMessage)
        assertEquals("im2", started().getStringExtra("sessionId"))
    }

    @Test
    fun followAndUnfollow() {
        loginAs("13800000000")
        val screen = profile("3")
        assertEquals("关注", screen.label(R.id.tvAttention))
        // Each click flips the label only after the backend answers, and is_follow is then read
        // back as the string 1 or 0.
        screen.findViewById<View>(R.id.tvAttention).performClick()
        waitUntil { screen.label(R.id.tvAttention) == "取消关注" }
        assertEquals("1", user("3").is_follow)
        screen.findViewById<View>(R.id.tvAttention).performClick()
        waitUntil { screen.label(R.id.tvAttention) == "关注" }
        assertEquals("0", user("3").is_follow)
    }

    @Test
    fun blockAndUnblock() {
        loginAs("13800000000")
        val screen = profile("3")
        // Block and unblock share one menu item whose label toggles, and both need the confirm
        // popup; is_black is read back as an Int, unlike is_follow.
        screen.more(R.id.tvBlock)
        popup().tap(R.id.tvConfirm)
        waitUntil { screen.label(R.id.tvBlock) == "取消拉黑" }
        assertEquals(1, user("3").is_black)
        screen.more(R.id.tvBlock)
        popup().tap(R.id.tvConfirm)
        waitUntil { screen.label(R.id.tvBlock) == "拉黑" }
        assertEquals(0, user("3").is_black)
    }

    @Test
    fun reportWithAReasonOtherNeedsText() {
        loginAs("13800000000")
        val screen = profile("3")
        // The menu is opened only once reportListLiveData holds the reasons, so the popup's list
        // is built from loaded data.
        waitUntil { screen.viewModel.value.reportListLiveData.value != null }
        screen.more(R.id.tvReport)
        val reasons = popup().findViewById<RecyclerView>(R.id.rvReport)
        // The popup's list is filled on the main looper, so the looper is idled before the five
        // reasons are counted.
        idle()
        assertEquals(5, reasons.adapter!!.itemCount)
        // the submit button (the rows hold views of the same id)
        val submit = (popup().findViewById<View>(R.id.tvCancel).parent as View).findViewById<View>(R.id.tvReport)
        // Row 4, the last of the five, is the reason that demands typed text; submitting without
        // it gives the 请输入其他原因 toast.
        reasons.row(4).tap(R.id.tvReason)
        submit.performClick()
        assertEquals("请输入其他原因", toast())
        popup().findViewById<EditText>(R.id.etReason).setText("发广告")
        submit.performClick()
        waitUntil { toast() == "举报成功" }
        // A successful report leaves a notice among the reporter's messages; type 1, page 1 is
        // read and its first entry checked.
        val notes = ApiFactory.create(MineApi::class.java).getMyMsg(mapOf("type" to "1", "page" to "1")).blockingFirst().data!!
        assertEquals("举报已受理", notes[0].title)
    }

    @Test
    fun anchorSendsAGiftWithinTheBalance() {
        // 13900000001 logs in as an anchor, and profile 6 belongs to 13800000000, so the gift
        // button shows.
        loginAs("13900000001")
        val screen = profile("6")
        screen.findViewById<View>(R.id.tvGift).performClick()
        waitUntil { shadowOf(app).latestPopupWindow?.isShowing == true }
        val gifts = popup()
        // The pager's first page is a RecyclerView nested inside the pager's own internal
        // RecyclerView; row(0) of that internal list is the grid of gifts.
        val page = (gifts.findViewById<ViewPager2>(R.id.vpGift).getChildAt(0) as RecyclerView).row(0) as RecyclerView
        // The balance starts at 172; the wait for 162 shows the first gift costs 10, and the sixth
        // must cost more than the 162 left.
        assertEquals("172", (gifts.findViewById<TextView>(R.id.tvAccountBalance)).text.toString())
        assertTrue((0..5).none { page.row(it).findViewById<View>(R.id.tvGiftCount).isShown }) // shop gifts have no count
        page.row(0).performClick()
        gifts.tap(R.id.tvSend)
        waitUntil { gifts.findViewById<TextView>(R.id.tvAccountBalance).text.toString() == "162" }
        // The new balance is also read from the backend, so the deduction is stored, not only
        // shown.
        assertEquals("162", ApiFactory.create(MineApi::class.java).getUserInfo().blockingFirst().data!!.balance_coin)

        page.row(5).performClick()
        gifts.tap(R.id.tvSend)
        // A gift above the balance is refused with a toast, and the shown balance stays at 162.
        waitUntil { toast() == "余额不足，请先充值" }
        assertEquals("162", gifts.findViewById<TextView>(R.id.tvAccountBalance).text.toString())
    }

    @Test
    fun anchorVideoCallsAnOnlineAnchorFromTheProfile() {
        loginAs("13900000001")
        // The callee must be online: online logs 13900000002 in and posts its IM credentials to
        // im/login.
        online("13900000002")
        val screen = profile("3")
        screen.findViewById<View>(R.id.viewVideo).performClick()
        // opens passes over any screens started before the call screen, whose account extra is the
        // callee's IM account, im3 for user 3.
        val call = opens(AVChatActivity::class.java)
        assertEquals("im3", call.getStringExtra("account"))
    }
}
