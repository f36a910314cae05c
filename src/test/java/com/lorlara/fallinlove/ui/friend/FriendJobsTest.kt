/*
 * Walks the Friends tab of HomeActivity and the leaderboard screen it opens, on the ImAppTest
 * base, reading the screen through shown, which the assertions treat as one string of texts joined
 * by |. The expected strings pin both order and content, so changes to the seed data or the sort
 * order break them. The leaderboard test sends gifts as a peer through the backend before opening
 * the board and again midway, then checks that the rows follow.
 */
package com.lorlara.fallinlove.ui.friend

import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.ui.home.HomeActivity
import com.lorlara.fallinlove.ui.home.all
import com.lorlara.fallinlove.ui.web.WebActivity
import com.lorlara.nim.ImAppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J44–J46: the Friends tab's companions and leaderboards. */
@RunWith(RobolectricTestRunner::class)
class FriendJobsTest : ImAppTest() {

    /**
     * Tab 1 of tabHome is the Friends tab; the wait holds until a companion's per-minute price is
     * shown, so callers find the first page loaded.
     */
    private fun friendTab(): HomeActivity = launch(HomeActivity::class.java).apply {
        findViewById<TabLayout>(R.id.tabHome).getTabAt(1)!!.select()
        waitUntil { shown(this).contains("20萱粉/分钟") }
    }

    @Test
    fun recommendedWithBannersThenAllCompanions() {
        val home = friendTab()
        // FragmentStateAdapter tags each page fragment f plus its position, so page(i) finds the
        // i-th inner page, or null before it is created.
        val page = { i: Int ->
            home.supportFragmentManager.fragments.first { it is FriendFragment }.childFragmentManager.findFragmentByTag("f$i")?.view
        }
        // J44: the cheapest first; a banner opens its page, a companion her profile
        assertTrue(shown(home), shown(home).contains("小雨|20萱粉/分钟|空闲|安琪|30萱粉/分钟"))
        // The banner's first child is taken as its ViewPager2 and that pager's first child as its
        // RecyclerView, so a change to the banner widget's layout breaks this lookup.
        val banner = page(0)!!.findViewById<ViewGroup>(R.id.banner_view).getChildAt(0) as ViewPager2
        (banner.getChildAt(0) as RecyclerView).row(0).performClick()
        assertEquals(WebActivity::class.java.name, started().component!!.className)
        page(0)!!.findViewById<RecyclerView>(R.id.recyclerView).row(1).performClick()
        // Row 1 of the recommended list opens a profile with EXTRA_KEY 3.
        assertEquals("3", started().getStringExtra("EXTRA_KEY"))
        // J45: all companions, with no banner
        (home.view(R.id.tabLayout) as TabLayout).getTabAt(1)!!.select()
        // Tab 1 of the inner tab layout shows all companions; its page exists only after
        // selection, hence the null-safe wait for 4 items.
        waitUntil { page(1)?.findViewById<RecyclerView>(R.id.recyclerView)?.adapter?.itemCount == 4 }
        assertEquals(View.GONE, page(1)!!.findViewById<View>(R.id.banner_view).visibility)
    }

    @Test
    fun leaderboardsByDayWeekAndMonthPopularAndHot() {
        // a fourth anchor gets a rose this week
        Peer("13800000000").api("gift/sendGift", "gift_id", "1", "num", "1", "type", "1", "user_id", "5")
        friendTab().findViewById<View>(R.id.ivLeaderBoard).performClick()
        val board = screen()
        // The day tab shows two anchors and one empty slot, the day's rose giving the 10 to the
        // fourth anchor.
        waitUntil { shown(board).contains("52萱粉") }
        assertTrue(shown(board), shown(board).contains("糖糖|ID：100005|10萱粉|小雨|ID：100002|52萱粉|虚位以待"))
        board.findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.select()
        waitUntil { shown(board).contains("520萱粉") }
        // In the week tab the fourth place shows a plain rank 4 before her row, after the top
        // three.
        assertTrue(shown(board), shown(board).contains("小雨|ID：100002|52萱粉|安琪|ID：100003|520萱粉|若曦|ID：100004|40萱粉|4|糖糖|ID：100005|10萱粉"))
        // a reload after a second rose shows it in the rows too
        Peer("13800000000").api("gift/sendGift", "gift_id", "1", "num", "1", "type", "1", "user_id", "5")
        // The second rose raises her week value from 10 to 20; the fragment whose EXTRA_KEY is 2
        // is found among all fragments and reloaded by calling loadData directly.
        all((board as FragmentActivity).supportFragmentManager).filterIsInstance<LeaderBoardFragment>().single { it.requireArguments().getString("EXTRA_KEY") == "2" }.loadData()
        waitUntil { shown(board).contains("4|糖糖|ID：100005|20萱粉") }
        board.findViewById<RadioButton>(R.id.radioHot).performClick()
        // radioHot switches the board from gift values to minutes; tab 2 then shows values again,
        // so its wait checks that the minutes are gone.
        waitUntil { shown(board).contains("12分钟") }
        assertTrue(shown(board), shown(board).contains("小雨|ID：100002|6分钟|安琪|ID：100003|12分钟|虚位以待"))
        board.findViewById<TabLayout>(R.id.tabLayout).getTabAt(2)!!.select()
        waitUntil { !shown(board).contains("12分钟") && shown(board).contains("520萱粉") }
        // The first-place avatar opens her profile with EXTRA_KEY 3.
        board.view(R.id.ivAvatarFirst).performClick()
        assertEquals("3", started().getStringExtra("EXTRA_KEY"))
    }
}
