/*
 * Drives the Mine tab of HomeActivity after logging in a seeded account, and checks results both
 * on screen and through the backend with the helpers of MineScreens. mineTab selects the tab and
 * waits for the fragment. tile clicks one row of the tile list, and each test then reads the
 * started screen with started() or next(). The tests cover the summary counts and ID copy, which
 * screen each tile opens, the do-not-disturb toggle both ways, and the contacts list that tile 11
 * opens once the stored service IM id is cleared.
 */
package com.lorlara.fallinlove.ui.mine

import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.lorlara.common.util.manager.AccountManager
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.ui.home.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J63 summary, J64 do-not-disturb, J65 beauty, J98 contacts, J99 customer service: the Mine tab. */
@RunWith(RobolectricTestRunner::class)
class MineTabTest : MineScreens() {

    private fun mineTab(): HomeActivity {
        val home = launch(HomeActivity::class.java)
        // Tab index 3 holds MineFragment. select() only switches tabs, so the wait below must pass
        // before any of the fragment's views can be looked up.
        home.findViewById<TabLayout>(R.id.tabHome).getTabAt(3)!!.select()
        waitUntil { home.supportFragmentManager.fragments.any { it is MineFragment && it.isVisible } }
        return home
    }

    /**
     * Goes through MineScreens.row, which scrolls first, so tiles below the fold can still be
     * clicked.
     */
    private fun HomeActivity.tile(i: Int) = findViewById<RecyclerView>(R.id.rvMineItem).row(i).performClick()

    @Test
    fun summaryCopiesIdAndTilesOpenTheirScreens() {
        loginAs("13800000000")
        val home = mineTab()
        // The username arrives from the user-info request. Reading the other labels before it
        // shows would catch empty or old text.
        waitUntil { home.text(R.id.tvUsername) == "阿杰" }
        assertEquals(listOf("ID：100006", "1", "0", "0"), listOf(R.id.tvId, R.id.tvFollow, R.id.tvFans, R.id.tvBrowse).map { home.text(it) })
        home.tap(R.id.tvCopy)
        assertEquals("100006", clip())
        // Covers tiles 0 to 11 except 7, which opens a popup rather than a screen, so eleven
        // activity names come back in tile order.
        val opened = (0..11).filter { it != 7 }.map { home.tile(it); started() }
        assertEquals(listOf("PurseActivity", "RechargeActivity", "BackpackActivity", "MemberCenterActivity", "LevelActivity",
            "TheHostAuthenticationActivity", "PrivilegeSetActivity", "InviteActivity", "FUBeautyActivity", "SetActivity", "ChatActivity"), opened)
        // The beauty tile is clicked again and its screen created with next(), to check that the
        // screen shows exactly one text, its unavailable message.
        home.tile(9)
        assertEquals(listOf("美颜相机在此设备上不可用"), texts(next().window.decorView))
        // With the service IM id present, tile 11 opens the chat directly on session im1.
        home.tile(11)
        val chat = next()
        assertEquals("im1", chat.intent.getStringExtra("sessionId"))
        waitUntil { "小恋客服" in texts(chat.window.decorView) }
    }

    @Test
    fun doNotDisturbTurnsOnAndOff() {
        loginAs("13800000000")
        val home = mineTab()
        waitUntil { home.text(R.id.tvUsername) == "阿杰" }
        // A lambda finds row 7 again on each call, so it reads the icon after the adapter rebinds
        // the row. createdFromResId tells which mipmap the drawable came from.
        val icon = { shadowOf(home.findViewById<RecyclerView>(R.id.rvMineItem).row(7).findViewById<ImageView>(R.id.ivItem).drawable).createdFromResId }
        home.tile(7)
        assertEquals(listOf("开启勿扰模式", "开启后将不再接收视频通话邀请"), texts(popup()).take(2))
        popup().tap(R.id.tv_confirm)
        waitUntil { icon() == R.mipmap.mine_quiet_hours_slt }
        // Reading is_disturb back through me() after the icon changes shows that the toggle was
        // saved, not only drawn.
        assertEquals(1, me().is_disturb)
        home.tile(7)
        assertEquals(listOf("关闭勿扰模式", "关闭后将可以接收视频通话邀请"), texts(popup()).take(2))
        popup().tap(R.id.tv_confirm)
        waitUntil { icon() == R.mipmap.mine_quiet_hours }
        assertEquals(0, me().is_disturb)
    }

    @Test
    fun contactsListCopiesAnAccount() {
        loginAs("13800000000")
        // Clearing service_yx_accid in the stored user before the tab loads makes tile 11 open a
        // contacts list instead of the chat.
        AccountManager.saveUserInfo(AccountManager.getUserInfo()!!.copy(service_yx_accid = null))
        val home = mineTab()
        home.tile(11)
        val contacts = next()
        val list = contacts.findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil { texts(contacts.window.decorView).contains("客服手机：13700000000") }
        // Clicking row 1 copies the bare number, without the label text shown with it.
        list.row(1).performClick()
        assertEquals("13700000000", clip())
    }
}
