/*
 * Covers the post screens: the logged-in user's own list (DynamicActivity), a post's detail with
 * its comments (DynamicDetailActivity), and the viewer its media opens (VideoDynamicActivity
 * hosting VideoDynamicFragment). Each test logs in a seeded account and drives the screens through
 * clicks and popups. It then checks the outcome through DynamicApi or through the home-package
 * helpers posts, post and user, which read the backend directly. detail and viewer open a screen
 * and block until its name label is filled, so later assertions do not race the first load.
 */
package com.lorlara.fallinlove.ui.mine

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.lorlara.common.network.ApiFactory
import com.lorlara.common.network.NetWorkError
import com.lorlara.common.widget.video.EmptyVideoView
import com.lorlara.fallinlove.AppTest
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.adapter.MyRecommendAdapter
import com.lorlara.fallinlove.fallinlovdatasource.api.DynamicApi
import com.lorlara.fallinlove.ui.home.all
import com.lorlara.fallinlove.ui.home.find
import com.lorlara.fallinlove.ui.home.nextScreen
import com.lorlara.fallinlove.ui.home.popup
import com.lorlara.fallinlove.ui.home.post
import com.lorlara.fallinlove.ui.home.posts
import com.lorlara.fallinlove.ui.home.row
import com.lorlara.fallinlove.ui.home.started
import com.lorlara.fallinlove.ui.home.tap
import com.lorlara.fallinlove.ui.home.toast
import com.lorlara.fallinlove.ui.home.user
import com.lorlara.nim.ui.ChatActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** J100–J108: my posts, a post's detail with its comments, and the post viewer. */
@RunWith(RobolectricTestRunner::class)
class PostTest : AppTest() {

    /**
     * A getter, so DynamicApi is created from ApiFactory on every read rather than held in a
     * field.
     */
    private val api get() = ApiFactory.create(DynamicApi::class.java)

    /**
     * start needs an Activity, so a throwaway one is built and set up only to launch from, and
     * nextScreen then creates the started detail. With loaded false it waits for the screen to
     * finish instead, which is what the unknown id 999 below must lead to.
     */
    private fun detail(id: String, loaded: Boolean = true): DynamicDetailActivity {
        DynamicDetailActivity.start(Robolectric.buildActivity(Activity::class.java).setup().get(), id)
        val screen = nextScreen() as DynamicDetailActivity
        // An empty name label means the detail request has not answered yet.
        waitUntil { if (loaded) screen.label(R.id.tvName).isNotEmpty() else screen.isFinishing }
        return screen
    }

    private fun Activity.label(id: Int) = findViewById<TextView>(id).text.toString()

    /** The post viewer the detail's media opens: its page. */
    private fun viewer(media: View): View {
        media.performClick()
        val viewer = nextScreen() as VideoDynamicActivity
        // The page is a fragment added after the activity is created, so requireView below would
        // throw before this wait passes.
        waitUntil { all(viewer.supportFragmentManager).any { it is VideoDynamicFragment && it.view != null } }
        val page = viewer.find<VideoDynamicFragment>().requireView()
        // Waits for the post to bind to the page, as detail does with its own name label.
        waitUntil { page.findViewById<TextView>(R.id.tvName).text.isNotEmpty() }
        return page
    }

    @Test
    fun manageMyPostsThenDeleteOne() {
        loginAs("13900000001")
        val mine = launch(DynamicActivity::class.java)
        val list = mine.findViewById<RecyclerView>(R.id.recyclerView)
        // The list settles at two rows. posts("2") then reads the same posts from the backend for
        // the first one's id, used later to check the deletion.
        waitUntil { list.adapter!!.itemCount == 2 }
        val id = posts("2")[0].id!!
        // The like is checked twice: in the adapter's data through is_favor, and in the row's
        // count text.
        list.row(0).tap(R.id.ivAppFavor)
        waitUntil { (list.adapter as MyRecommendAdapter).data[0].is_favor == 1 }
        assertEquals("1", list.row(0).findViewById<TextView>(R.id.tvFabulousCount).text.toString())

        list.row(0).performClick()
        val detail = nextScreen()
        waitUntil { detail.label(R.id.tvName) == "小雨" }
        // The delete action is asserted shown before it is clicked. Clicking it deletes the post
        // and finishes the detail.
        detail.findViewById<View>(R.id.ivDtl).apply { assertTrue(isShown) }.performClick()
        waitUntil { detail.isFinishing }
        val back = started()
        assertEquals(DynamicActivity::class.java.name, back.component!!.className)
        // The detail goes back by starting DynamicActivity with FLAG_ACTIVITY_CLEAR_TOP, so the
        // existing list is reused rather than a copy stacked on top.
        assertTrue(back.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        assertEquals(1, posts("2").size)
        // Reading the deleted post must fail, and the NetWorkError set as the cause carries code
        // 1003.
        val gone = runCatching { post(id) }.exceptionOrNull()
        assertEquals(1003, (gone!!.cause as NetWorkError).code)
    }

    @Test
    fun myPostsLoadPageByPage() {
        loginAs("13900000001")
        // Nine more posts on top of the account's two make eleven. row(10) can only find a view
        // holder once the list holds all eleven, so the wait after it checks that later pages were
        // appended.
        repeat(9) { api.articleRelease(1, "动态$it", "", "").blockingFirst() }
        val list = launch(DynamicActivity::class.java).findViewById<RecyclerView>(R.id.recyclerView)
        val posts = (list.adapter as MyRecommendAdapter).data
        waitUntil { posts.isNotEmpty() }
        list.row(10)
        waitUntil { posts.size == 11 }
    }

    @Test
    fun viewAPostThenCommentReplyAndLikeAComment() {
        loginAs("13800000000")
        // An unknown id comes first: the detail must close itself rather than stay empty.
        detail("999", loaded = false)
        val id = posts("2")[0].id!!
        val screen = detail(id)
        val list = screen.findViewById<RecyclerView>(R.id.rvComment)
        // One existing comment, the post's text and its author must all be on screen before
        // commenting starts.
        waitUntil { list.adapter!!.itemCount == 1 && texts(screen.window.decorView).containsAll(listOf("今天的晚霞好美，想和你一起看", "阿杰", "好好看！")) }

        screen.findViewById<View>(R.id.tvCommentCount).performClick()
        val box = popup()
        // Sending from the empty box is refused, and the popup stays open.
        box.tap(R.id.ivSend)
        assertTrue(box.isShown)
        box.findViewById<EditText>(R.id.etComment).setText("真美")
        box.tap(R.id.ivSend)
        // A toast, a new row and a count of 2 are awaited together, since each arrives
        // asynchronously.
        waitUntil { toast() == "评论成功" && list.adapter!!.itemCount == 2 && screen.label(R.id.tvCommentCount) == "2" }

        // The newest comment sorts first, so row 1 is the older comment. Tapping its text opens a
        // reply box for that comment.
        list.row(1).tap(R.id.tvContent)
        popup().findViewById<EditText>(R.id.etComment).setText("谢谢")
        popup().tap(R.id.ivSend)
        waitUntil { "谢谢" in texts(list.row(1)) }
        list.row(1).tap(R.id.ivLike)
        waitUntil { list.row(1).findViewById<TextView>(R.id.tvCommentFavors).text.toString() == "1" }

        // The backend list confirms the order, newest first, the reply as the single child of the
        // older comment, and its favors count, which is a string.
        val held = api.commentList(id, null).blockingFirst().data!!
        assertEquals(listOf("真美", "好好看！"), held.map { it.content })
        assertEquals("谢谢", held[1].child!!.single().content)
        assertEquals("1", held[1].favors)
    }

    @Test
    fun likeAndUnlikeFromTheDetail() {
        loginAs("13800000000")
        val id = posts("3")[0].id!!
        // Each click toggles the selected state and the label, and the backend's favors follows:
        // 1, then 0.
        val screen = detail(id)
        screen.findViewById<View>(R.id.tvLikeCount).performClick()
        waitUntil { screen.findViewById<View>(R.id.tvLikeCount).isSelected }
        assertEquals("1", screen.label(R.id.tvLikeCount))
        assertEquals(1, post(id).favors)
        screen.findViewById<View>(R.id.tvLikeCount).performClick()
        waitUntil { !screen.findViewById<View>(R.id.tvLikeCount).isSelected }
        assertEquals(0, post(id).favors)
    }

    @Test
    fun swipeAPostsImagesLikeCommentAndMessageTheAuthor() {
        loginAs("13800000000")
        val id = posts("2")[0].id!!
        val screen = detail(id)
        // Child 1 of the image grid is the second picture. The viewer's pager holds both images of
        // the post.
        val page = viewer(screen.findViewById<ViewGroup>(R.id.ngvDynamic).getChildAt(1))
        assertEquals(2, page.findViewById<ViewPager2>(R.id.picturePager).adapter!!.itemCount)

        page.findViewById<View>(R.id.tvLikeCount).performClick()
        waitUntil { (page.findViewById<TextView>(R.id.tvLikeCount)).text.toString() == "1" }
        assertEquals(1, post(id).favors)

        // the sheet opens once the post's comments have loaded; a tap before that is ignored
        waitUntil { page.findViewById<View>(R.id.tvCommentCount).performClick(); shadowOf(app).latestPopupWindow != null }
        val sheet = popup()
        waitUntil { texts(sheet).containsAll(listOf("1条评论", "好好看！")) }
        // Clicking the only comment in the sheet opens a reply to it. Tapping the title afterwards
        // opens a comment on the post itself.
        sheet.findViewById<RecyclerView>(R.id.rvArticle).row(0).performClick()
        popup().findViewById<EditText>(R.id.etComment).setText("同感")
        popup().tap(R.id.ivSend)
        page.tap(R.id.tvTitle)
        popup().findViewById<EditText>(R.id.etComment).setText("好看")
        popup().tap(R.id.ivSend)
        // 3 counts the comment already there, the reply and the new top-level comment.
        waitUntil { page.findViewById<TextView>(R.id.tvCommentCount).text.toString() == "3" }
        val held = api.commentList(id, null).blockingFirst().data!!
        assertEquals("好看", held[0].content)
        assertEquals("同感", held[1].child!!.single().content)

        // For this author the action button reads 发私信, and tapping it starts ChatActivity on
        // session im2 instead of following.
        assertEquals("发私信", page.findViewById<TextView>(R.id.tvAttention).text.toString())
        page.tap(R.id.tvAttention)
        val chat = started()
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        assertEquals("im2", chat.getStringExtra("sessionId"))
    }

    @Test
    fun watchAVideoPostAndFollowItsAuthor() {
        loginAs("13900000002")
        // The video URL is built from base_url, so the post's media lives on the same backend the
        // app talks to.
        val video = app.getString(R.string.base_url) + "files/clip.mp4"
        // The second account publishes the video. posts("3") then finds it first, and the first
        // account logs back in to view it.
        api.articleRelease(2, "看我的视频", video, video).blockingFirst()
        val id = posts("3")[0].id!!
        loginAs("13800000000")
        val screen = detail(id)
        val page = viewer(screen.findViewById(R.id.cdViewVideo))
        val player = page.findViewById<EmptyVideoView>(R.id.videoView)
        // The player must be shown, with its start control in the selected state.
        assertTrue(player.isShown && player.findViewById<View>(R.id.start).isSelected)

        assertEquals("关注", page.findViewById<TextView>(R.id.tvAttention).text.toString())
        page.tap(R.id.tvAttention)
        // The follow is checked on the backend's record of user 3, not on the button.
        waitUntil { user("3").is_follow == "1" }
    }
}
