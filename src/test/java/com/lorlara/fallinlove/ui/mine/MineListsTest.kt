package com.lorlara.fallinlove.ui.mine

import android.app.Activity
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lorlara.common.network.ApiFactory
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.fallinlovdatasource.api.PersonApi
import com.lorlara.fallinlove.ui.home.PersonalInformationActivity
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J67 whom I follow, J68 my fans, J69 browse history, J96 blacklist. */
@RunWith(RobolectricTestRunner::class)
class MineListsTest : MineScreens() {

    private fun follows() = mine.myFollow(mapOf("page" to 1, "page_size" to 10)).blockingFirst().data!!.map { it.nickname }

    /** Row 0 of the list, once it shows name: tapped, it opens that user's profile. */
    private fun openRow(screen: Activity, list: Int, name: String): Activity {
        val rv = screen.findViewById<RecyclerView>(list)
        // Waits for the name as well as a row, since a row may lack tvName before data arrives,
        // which is why the lookup is null-safe.
        waitUntil { rv.adapter!!.itemCount > 0 && rv.row(0).findViewById<TextView>(R.id.tvName)?.text == name }
        rv.row(0).performClick()
        return next() as PersonalInformationActivity
    }

    /** Taps the profile's follow button once it reads label. */
    private fun tapFollow(profile: Activity, label: String) {
        // The label reflects the current follow state, so waiting on it confirms the state and
        // keeps the tap from landing before the profile loads.
        waitUntil { profile.text(R.id.tvAttention) == label }
        profile.tap(R.id.tvAttention)
    }

    @Test
    fun unfollowThroughMyFollowList() {
        loginAs("13800000000")
        tapFollow(openRow(launch(FollowActivity::class.java), R.id.rvFollow, "小雨"), "取消关注")
        waitUntil { follows().isEmpty() }
    }

    @Test
    fun followBackAFan() {
        loginAs("13900000001")
        tapFollow(openRow(launch(FansActivity::class.java), R.id.rvFans, "阿杰"), "关注")
        waitUntil { follows() == listOf("阿杰") }
    }

    @Test
    fun browseHistoryListsWhoViewedMe() {
        loginAs("13900000002")
        // Opening the profile of user 6 as another user records a visit, which the browse list of
        // that profile's owner then shows.
        ApiFactory.create(PersonApi::class.java).getUserData(mapOf("user_id" to "6")).blockingFirst()
        loginAs("13800000000")
        val browse = launch(BrowseActivity::class.java)
        val profile = openRow(browse, R.id.rvBrowse, "安琪")
        // The visitor's profile opens with the visitor's user id in EXTRA_KEY.
        assertEquals("3", profile.intent.getStringExtra("EXTRA_KEY"))
        val refresh = browse.findViewById<SmartRefreshLayout>(R.id.refreshLayout)
        // A refresh must start and then come back to the idle state.
        assertTrue(refresh.autoRefresh())
        waitUntil { refresh.state == RefreshState.None }
    }

    @Test
    fun unblockFromTheBlacklist() {
        loginAs("13800000000")
        mine.pullBlack("4").blockingFirst()
        launch(SetActivity::class.java).tap(R.id.tvBlackList)
        val screen = next()
        // User 4 was blocked through the API, so the count shows one.
        waitUntil { screen.text(R.id.tvBlackNumber) == "黑名单1人" }
        screen.findViewById<RecyclerView>(R.id.rvBlackList).row(0).performClick()
        assertEquals("4", (next() as PersonalInformationActivity).intent.getStringExtra("EXTRA_KEY"))
        // Deleting the row unblocks the user: the count drops to zero and the server total reads
        // "0".
        screen.findViewById<RecyclerView>(R.id.rvBlackList).row(0).tap(R.id.tvDlt)
        waitUntil { screen.text(R.id.tvBlackNumber) == "黑名单0人" }
        assertEquals("0", mine.blackList(mapOf("page" to 1, "page_size" to 10)).blockingFirst().data!!.total)
    }
}
