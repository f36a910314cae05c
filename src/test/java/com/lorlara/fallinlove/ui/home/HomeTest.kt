/*
 * Exercises HomeActivity's four tabs, the update popup, the recommend, nearby and followed feeds
 * and the search screen against the backend of AppTest. Tests set state through the APIs or the
 * backend before launching, then read the screen through adapter data and shown texts, and check
 * the server side again through the helpers user and post. Popups and started intents come from
 * Robolectric's shadow application, which keeps the latest popup and the queue of started intents,
 * so each test reads them right after the tap that makes them. Each test launches fresh
 * activities, so nothing on screen carries over.
 */
package com.lorlara.fallinlove.ui.home

import android.content.ClipboardManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.lorlara.common.network.ApiFactory
import com.lorlara.common.util.manager.AccountManager
import com.lorlara.fallinlove.AppTest
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.adapter.HomeAttentionAdapter
import com.lorlara.fallinlove.adapter.HomeRecommendAdapter
import com.lorlara.fallinlove.entity.dynamic.DynamicInfo
import com.lorlara.fallinlove.fallinlovdatasource.api.DynamicApi
import com.lorlara.fallinlove.fallinlovdatasource.api.HomeApi
import com.lorlara.fallinlove.ui.friend.FriendFragment
import com.lorlara.fallinlove.ui.login.LoginActivity
import com.lorlara.fallinlove.ui.mine.DynamicDetailActivity
import com.lorlara.fallinlove.ui.mine.MineFragment
import com.lorlara.nim.ui.ChatActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J19–J30: the main tabs, the update check, the community feeds and the search. */
@RunWith(RobolectricTestRunner::class)
class HomeTest : AppTest() {

    /**
     * Clicks the tab's view instead of selecting the tab, so the activity's click handling runs,
     * which for a guest starts login on tabs 2 and 3.
     */
    private fun HomeActivity.tab(i: Int) = findViewById<TabLayout>(R.id.tabHome).getTabAt(i)!!.view.performClick()

    /**
     * Returns the recommend list only after its adapter holds data, so callers can index posts at
     * once.
     */
    private fun HomeActivity.feed(): RecyclerView {
        val list = find<HomeRecommendFragment>().requireView().findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil { (list.adapter as HomeRecommendAdapter).data.isNotEmpty() }
        return list
    }

    private fun RecyclerView.posts() = (adapter as HomeRecommendAdapter).data

    /** The device's last known GPS fix, as Android's LocationManager holds it. */
    private fun fix(latitude: Double, longitude: Double) = shadowOf(app.getSystemService(LocationManager::class.java))
        .setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply { this.latitude = latitude; this.longitude = longitude })

    @Test
    fun tabsAskAGuestToLogInForMessagesAndMine() {
        // As a guest, tab 1 shows the Friends fragment, while tabs 2 and 3 start LoginActivity
        // instead of switching.
        val guest = launch(HomeActivity::class.java)
        guest.tab(1)
        idle()
        assertTrue(guest.find<FriendFragment>().isVisible)
        guest.tab(2)
        opens(LoginActivity::class.java)
        guest.tab(3)
        opens(LoginActivity::class.java)

        loginAs("13800000000")
        val home = launch(HomeActivity::class.java)
        home.tab(3)
        // After login tab 3 must show MineFragment with the user's nickname, and HomeFragment is
        // then hidden.
        waitUntil { home.supportFragmentManager.fragments.any { it is MineFragment && it.isVisible && "阿杰" in texts(it.requireView()) } }
        assertFalse(home.find<HomeFragment>().isVisible)
    }

    @Test
    fun updateCheckOffersOnlyANewerVersion() {
        val same = launch(HomeActivity::class.java)
        // With no newer release, the check still completes, setting versionLiveData, and no popup
        // appears.
        waitUntil { same.viewModel.value.versionLiveData.value != null }
        idle()
        assertNull(shadowOf(app).latestPopupWindow)

        // A release with a higher code shows a popup that has a cancel button; confirming starts
        // an ACTION_VIEW intent on files/about.html under base_url.
        backend.release(100, "2.0.0", false)
        launch(HomeActivity::class.java)
        waitUntil { shadowOf(app).latestPopupWindow?.isShowing == true }
        assertTrue(popup().findViewById<View>(R.id.bt_cancel).isShown)
        popup().tap(R.id.bt_confirm)
        val browser = started()
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals(app.getString(R.string.base_url) + "files/about.html", browser.dataString)

        // With the last argument true, the popup appears without a cancel button, so the wait
        // checks both conditions at once.
        backend.release(101, "2.0.1", true)
        launch(HomeActivity::class.java)
        waitUntil { shadowOf(app).latestPopupWindow?.let { it.isShowing && !it.contentView.findViewById<View>(R.id.bt_cancel).isShown } == true }
    }

    @Test
    fun guestBrowsesPostsPageByPageAndSendsItsFix() {
        // Three posts are made as one user, then the stored user info is cleared so the feed loads
        // as a guest, with a GPS fix already set.
        loginAs("13900000004")
        val dynamics = ApiFactory.create(DynamicApi::class.java)
        for (i in 1..3) dynamics.articleRelease(1, "新动态$i", "", "").blockingFirst()
        AccountManager.clearUserInfo()
        fix(30.25, 120.17)

        val feed = launch(HomeActivity::class.java).feed()
        // A page holds 10 posts, and the three new posts are among the first 3 in any order.
        assertEquals(10, feed.posts().size)
        assertEquals(setOf("新动态1", "新动态2", "新动态3"), feed.posts().take(3).map { it.content }.toSet())
        // Calling row(10) on a 10-row list is expected to bring the next page, as the wait for 11
        // posts shows.
        feed.row(10)
        waitUntil { feed.posts().size == 11 }
        assertTrue("今天的晚霞好美，想和你一起看" in texts(feed.row(10)))
        feed.row(10).performClick()
        // Tapping a post opens DynamicDetailActivity with its id as article_id.
        assertEquals(feed.posts()[10].id, opens(DynamicDetailActivity::class.java).getStringExtra("article_id"))
        // the guest's fix went to setPosition, so the stand-in measures distances from it
        val near = ApiFactory.create(HomeApi::class.java).location(mapOf("page" to "1")).blockingFirst().data!!
        // The expected 165.6km depends on the fix set above and on the seeded position of that
        // user.
        assertEquals("165.6km", near.first { it.nickname == "安琪" }.distance)
    }

    @Test
    fun followAPostAuthorThenMessageThem() {
        loginAs("13800000000")
        val feed = launch(HomeActivity::class.java).feed()
        // indexOfFirst takes that author's first post; following her must mark all her posts
        // is_follow 1 and set is_follow on user 3 on the server.
        val at = feed.posts().indexOfFirst { it.nickname == "安琪" }
        assertTrue(feed.row(at).findViewById<View>(R.id.tvARecommendAttention).isShown)
        feed.row(at).tap(R.id.tvARecommendAttention)
        waitUntil { feed.posts().filter { it.nickname == "安琪" }.all { it.is_follow == "1" } }
        assertEquals("1", user("3").is_follow)

        idle()
        // The message button starts ChatActivity with sessionId im3, the IM account of user 3.
        feed.row(at).tap(R.id.tvARecommendMessage)
        val chat = started()
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        assertEquals("im3", chat.getStringExtra("sessionId"))
    }

    @Test
    fun likeAndUnlikeAPostInTheFeed() {
        loginAs("13800000000")
        val feed = launch(HomeActivity::class.java).feed()
        val id = feed.posts()[0].id!!
        feed.row(0).tap(R.id.ivLike)
        // A like sets is_favor 1 on the listed post; after idle the row shows the like icon
        // selected with a count of 1, and the server's post has 1 favor.
        waitUntil { feed.posts()[0].is_favor == 1 }
        idle()
        assertTrue(feed.row(0).findViewById<View>(R.id.ivLike).isSelected)
        assertEquals("1", feed.row(0).findViewById<TextView>(R.id.tvFabulousCount).text.toString())
        assertEquals(1, post(id).favors)

        // A second tap undoes it: is_favor 0 in the list, and 0 favors and is_favor 0 on the
        // server.
        feed.row(0).tap(R.id.ivLike)
        waitUntil { feed.posts()[0].is_favor == 0 }
        assertEquals(0, post(id).favors)
        assertEquals(0, post(id).is_favor)
    }

    @Test
    fun shareAPostWithoutWeChat() {
        loginAs("13800000000")
        val feed = launch(HomeActivity::class.java).feed()
        val id = feed.posts()[0].id!!
        feed.row(0).tap(R.id.ivShare)
        waitUntil { shadowOf(app).latestPopupWindow?.isShowing == true }
        popup().tap(R.id.tvWx)
        // Without WeChat installed the wx option only toasts, yet the server already counts the
        // share as 1.
        assertEquals("您还没有安装微信", toast())
        assertEquals("1", post(id).shares)

        feed.row(0).tap(R.id.ivShare)
        waitUntil { shadowOf(app).latestPopupWindow?.isShowing == true }
        popup().tap(R.id.tvCopy)
        // The copy option puts a link on the clipboard that ends with the post's article_id.
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text
        assertTrue(clip.endsWith("article_id=$id"))
    }

    @Test
    fun browseNearbyUsersAndOpenOne() {
        // Location permissions are granted and the GPS fix set before launch, so the nearby page
        // can read the fix.
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION")
        fix(30.25, 120.17)
        loginAs("13800000000")
        val home = launch(HomeActivity::class.java)
        // Page 1 of the home pager is the nearby list; the first four rows must show the four
        // seeded companions in the order given, the first with 165.6km.
        home.findViewById<ViewPager>(R.id.pager).currentItem = 1
        val list = home.find<HomeLocationFragment>().requireView().findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil { list.adapter!!.itemCount >= 4 }
        assertEquals(listOf("安琪", "距离你165.6km"), texts(list.row(0)).filter { it == "安琪" || it.startsWith("距离你") })
        assertEquals(listOf("安琪", "若曦", "糖糖", "小雨"), (0..3).map { i -> texts(list.row(i)).first { it in setOf("安琪", "若曦", "糖糖", "小雨") } })
        list.row(0).performClick()
        val profile = started()
        // Tapping a row opens PersonalInformationActivity with that user's id as EXTRA_KEY.
        assertEquals(PersonalInformationActivity::class.java.name, profile.component!!.className)
        assertEquals("3", profile.getStringExtra("EXTRA_KEY"))
    }

    @Test
    fun followedUsersTheirPostsAndTheRecommendStrip() {
        loginAs("13800000000")
        val home = launch(HomeActivity::class.java)
        // Page 2 is the followed list: a followed user at row 0, the recommend strip at row 1,
        // then posts, 4 items in all.
        home.findViewById<ViewPager>(R.id.pager).currentItem = 2
        val list = home.find<HomeAttentionFragment>().requireView().findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil { list.adapter?.itemCount == 4 }
        assertTrue("小雨" in texts(list.row(0)))
        assertTrue("今天的晚霞好美，想和你一起看" in texts(list.row(2)))
        list.row(2).tap(R.id.ivShareARecommend)
        waitUntil { shadowOf(app).latestPopupWindow?.isShowing == true }
        popup().tap(R.id.tvCopy)
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text
        // The adapter holds rows of several kinds, so data[2] is cast to DynamicInfo to read the
        // post id.
        assertTrue(clip.endsWith("article_id=" + ((list.adapter as HomeAttentionAdapter).data[2] as DynamicInfo).id))
        val strip = list.row(1).findViewById<RecyclerView>(R.id.rvAttentionRecommendList)
        assertTrue("安琪" in texts(strip.row(0)))
        // Following from the strip changes its label to followed and sets is_follow on user 3 on
        // the server.
        strip.row(0).tap(R.id.tvAttention)
        waitUntil { "已关注" in texts(strip.row(0)) }
        assertEquals("1", user("3").is_follow)

        list.row(0).performClick()
        // Row 0 opens the profile of the followed user, user 2.
        assertEquals("2", started().getStringExtra("EXTRA_KEY"))
    }

    @Test
    fun followFromTheEmptyStateWhenFollowingNobody() {
        loginAs("13800000001")
        val home = launch(HomeActivity::class.java)
        home.findViewById<ViewPager>(R.id.pager).currentItem = 2
        val list = home.find<HomeAttentionFragment>().requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // This user follows nobody, so the list holds 5 items, with a recommended user card at row
        // 1 whose follow button sets is_follow on user 2.
        waitUntil { list.adapter?.itemCount == 5 }
        val card = list.row(1)
        assertTrue("小雨" in texts(card))
        card.tap(R.id.tvAttentionAttention)
        waitUntil { "已关注" in texts(list.row(1)) }
        assertEquals("1", user("2").is_follow)
    }

    @Test
    fun searchUsersAndReuseTheSearchRecord() {
        loginAs("13800000000")
        launch(HomeActivity::class.java).find<HomeFragment>().requireView().tap(R.id.tvSearch)
        val search = nextScreen()
        val box = search.findViewById<EditText>(R.id.etSearchKeyword)
        val results = search.findViewById<RecyclerView>(R.id.rvSearchResult)
        // A blank keyword runs no search and stores no record; a real keyword is saved to the
        // search record, which a fresh SearchActivity lists and runs again on tap.
        box.setText("  ")
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertTrue(AccountManager.getSearchRecord().isEmpty())
        box.setText("安")
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        waitUntil { results.adapter!!.itemCount == 1 }
        assertTrue("安琪" in texts(results.row(0)))
        results.row(0).performClick()
        // The single result opens that user's profile with EXTRA_KEY 3.
        assertEquals("3", started().getStringExtra("EXTRA_KEY"))

        val again = launch(SearchActivity::class.java)
        val records = again.findViewById<RecyclerView>(R.id.rvSearchRecord)
        assertEquals(listOf("安"), texts(records.row(0)))
        records.row(0).performClick()
        waitUntil { "安琪" in texts(again.findViewById(R.id.rvSearchResult)) }
    }
}
