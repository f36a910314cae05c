/*
 * Robolectric tests that drive the chat screen end to end. Each test signs in, opens a chat with
 * talkTo and acts on the screen's views. It then checks both what the screen shows and what the
 * backend stored, which sent reads back through rain's im/history call. meetRain runs before every
 * test and recreates the peer, grants permissions and fixes the media length that the voice and
 * video checks rely on. Results that arrive asynchronously are polled with waitUntil, and idle
 * moves the paused main looper's clock on for timed behaviour.
 */
package com.lorlara.nim.ui

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.text.Selection
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.lorlara.common.network.ApiFactory
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.fallinlovdatasource.api.MineApi
import com.lorlara.fallinlove.ui.home.PersonalInformationActivity
import com.lorlara.fallinlove.ui.mine.RechargeActivity
import com.netease.nim.avchatkit.activity.AVChatActivity
import com.lorlara.nim.ImAppTest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** J48–J56: a chat of 阿杰 (im6) with 小雨 (im2). */
@RunWith(RobolectricTestRunner::class)
class ChatJobsTest : ImAppTest() {
    /**
     * Recreated before each test; the tests use it to send to im6 and to query the backend as the
     * other side of the chat.
     */
    private lateinit var rain: Peer

    @Before
    fun meetRain() {
        rain = Peer("13900000001")
        // Granted on the shadow application before any screen opens, since the voice, camera and
        // gallery tests use all of them.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
            Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // the device's media: each clip plays 3 s
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3000, 0) }
    }

    /** 阿杰 signs in (after what was sent before) and opens the chat. */
    private fun chat(account: String = "im2"): Activity {
        // Whatever rain sent before this call is already on the backend, so it arrives as history
        // rather than as live messages.
        signIn("13800000000")
        ChatActivity.talkTo(app, account)
        return screen()
    }

    private fun Activity.messages() = view(R.id.messageRecyclerView) as RecyclerView

    private fun Activity.edit() = view(R.id.etMessage) as EditText

    /** What 阿杰 has sent 小雨, as the backend holds it, oldest first. */
    private fun sent(): List<JSONObject> = (rain.im("im/history", "peer", "im6", "before", "0", "limit", "50") as JSONArray)
        .let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.filter { it.getString("from") == "im6" }

    /**
     * Robolectric's paused main looper runs every task due within the given milliseconds, so
     * delayed posts such as recording or playback ticks happen here.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun historyPagesThenLiveMessages() {
        (1..12).forEach { rain.send("im6", "第${it}条") }
        val chat = chat()
        // Twelve messages wait on the backend, but the first load is expected to bring only the
        // newest 10.
        waitUntil { chat.messages().adapter!!.itemCount == 10 }
        // The title row comes first in the screen's texts: back, the video call action, then the
        // peer's name.
        assertTrue(shown(chat), shown(chat).startsWith("返回|视频通话|小雨|"))
        assertTrue(shown(chat), shown(chat).contains("第12条"))
        // pulling to the top fetches the older page
        chat.messages().scrollToPosition(0)
        // Reaching the top row loads the older page, adding the remaining 2 of the 12.
        waitUntil { chat.messages().adapter!!.itemCount == 12 }
        // Sent after the history has loaded, so it has to arrive live and be appended as the 13th
        // row.
        rain.send("im6", "你好呀")
        waitUntil { chat.messages().adapter!!.itemCount == 13 }
        // Scrolling there makes row 12 laid out before its texts are read.
        chat.messages().scrollToPosition(12)
        // The filter keeps only exact matches, so this passes only if the row shows the text
        // exactly once.
        assertEquals(listOf("你好呀"), texts(chat.messages().row(12)).filter { it == "你好呀" })
        // the hint shows until it is closed once
        assertEquals(View.VISIBLE, chat.findViewById<View>(R.id.viewHint).visibility)
        // Closing the hint on this screen is what the next open must remember.
        chat.view(R.id.ivClose).performClick()
        // A fresh chat screen; the hint staying gone shows the close outlasts the activity that
        // received it.
        ChatActivity.talkTo(app, "im2")
        assertEquals(View.GONE, screen().findViewById<View>(R.id.viewHint).visibility)
    }

    @Test
    fun textEmojiAndQuickReplySent() {
        val chat = chat()
        // The send button is looked up from the window's root view, found through the input bar.
        val send = chat.view(R.id.switchMore).rootView.findViewById<View>(R.id.btnSend)
        // J49: nothing to send while empty; at most 1000 characters
        chat.edit().requestFocus()
        // The field is empty here, so the send button must be hidden even while the field has
        // focus.
        assertEquals(View.GONE, send.visibility)
        // 1200 characters are offered; the field keeps the first 1000 and drops the other 200.
        chat.edit().append("在的".padEnd(1200, '呀'))
        assertEquals(1000, chat.edit().text.length)
        chat.edit().setText("在的")
        send.performClick()
        // A successful send clears the field, which leaves it empty for the emoji step below.
        assertEquals("", chat.edit().text.toString())
        // The backend then holds exactly one message from im6, with this text.
        waitUntil { sent().map { it.getString("content") } == listOf("在的") }
        // J50: an emoji goes into the text as its tag
        chat.view(R.id.switchEmoji).performClick()
        // The first cell of the emoji grid.
        val emoji = (chat.view(R.id.emojiLayout) as RecyclerView).row(0)
        Selection.removeSelection(chat.edit().text) // no cursor in the field
        emoji.performClick()
        val tag = chat.edit().text.toString()
        // With the field empty and no cursor, the text is just the emoji's tag in square brackets,
        // such as a name between "[" and "]".
        assertTrue(tag, tag.matches(Regex("\\[.+]")))
        // Focus is taken again before sending the tag.
        chat.edit().requestFocus()
        send.performClick()
        // Only the count is checked here; the content is compared after the quick reply.
        waitUntil { sent().size == 2 }
        // J51: a quick reply goes at once
        chat.view(R.id.switchQuick).performClick()
        (chat.view(R.id.rvQuick) as RecyclerView).row(0).performClick()
        waitUntil { sent().size == 3 }
        // Contents in sending order; the first quick reply is the greeting text.
        assertEquals(listOf("在的", tag, "你好呀，很高兴认识你"), sent().map { it.getString("content") })
        assertTrue(shown(chat), shown(chat).contains("你好呀，很高兴认识你"))
    }

    @Test
    fun voiceMessageSentAndSlidingUpCancels() {
        val chat = chat()
        // Switches the input bar to voice mode, which shows the hold-to-record button.
        chat.view(R.id.switchAudio).performClick()
        val button = chat.view(R.id.tvAudioRecord)
        // Dispatches one touch at 5 px inside the button's top-left corner on screen, moved
        // vertically by dy; negative dy is upward.
        val touch = { action: Int, dy: Int ->
            val at = IntArray(2).also(button::getLocationOnScreen)
            button.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + 5f, at[1] + 5f + dy, 0))
        }
        // First recording: held 2 s, then the finger moves 1000 px up and is lifted there, which
        // must cancel it.
        touch(MotionEvent.ACTION_DOWN, 0)
        idle(2000)
        touch(MotionEvent.ACTION_MOVE, -1000)
        touch(MotionEvent.ACTION_UP, -1000)
        // Second recording: held 2 s and lifted on the button, which must send it.
        touch(MotionEvent.ACTION_DOWN, 0)
        idle(2000)
        touch(MotionEvent.ACTION_UP, 0)
        waitUntil { sent().isNotEmpty() }
        // One audio message only, so the slid-up recording was dropped.
        assertEquals(listOf("audio"), sent().map { it.getString("type") })
        // Integer division accepts 2000 to 2999 ms. The 3000 ms clip length set in meetRain would
        // fail this, so the duration has to come from the time the button was held.
        assertEquals(2, JSONObject(sent()[0].getString("attach")).getLong("duration") / 1000)
    }

    @Test
    fun picturesFromTheGalleryAndTheCameraAndAVideoFromTheCamera() {
        val chat = chat()
        // Opens the more panel that holds the picture, camera and call items.
        chat.view(R.id.switchMore).performClick()
        // J53: two pictures picked
        chat.view(R.id.tvMoreImage).performClick()
        // The gallery is started for a result, so the shadow can hand back a picked result below.
        val pick = shadowOf(chat).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        // Two files, p1.png of 100 bytes and p2.png of 200 bytes, whose sizes are checked later.
        val pictures = (1..2).map { Uri.fromFile(File(app.cacheDir, "p$it.png").apply { writeBytes(ByteArray(100 * it)) }) }
        // Both pictures arrive in one ClipData, as a multiple pick returns them.
        val picked = ClipData.newRawUri("", pictures[0]).apply { addItem(ClipData.Item(pictures[1])) }
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, Intent().apply { clipData = picked })
        // Each picked picture becomes its own message.
        waitUntil { sent().size == 2 }
        // J54: a photo taken
        chat.view(R.id.tvMoreTakePhoto).performClick()
        val camera = shadowOf(chat).nextStartedActivityForResult.intent
        // The camera is given the output file it must write to; the photo's bytes are read from
        // there, not from the result.
        val photo = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The test plays the camera and writes 300 bytes under the uri's last path segment in the
        // app's external Pictures folder.
        File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), photo.lastPathSegment!!).writeBytes(ByteArray(300))
        // The result carries no data, only RESULT_OK.
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null)
        waitUntil { sent().size == 3 }
        // J55: a video recorded with the camera item held down
        chat.view(R.id.tvMoreTakePhoto).performLongClick()
        val capture = shadowOf(chat).nextStartedActivityForResult.intent
        assertEquals(CaptureVideoActivity::class.java.name, capture.component!!.className)
        // The capture screen receives the file path it must record into.
        val video = capture.getStringExtra(CaptureVideoActivity.EXTRA_DATA_FILE_NAME)!!
        File(video).writeBytes(ByteArray(5000))
        // Every media player created from here on is collected, so its final state can be checked
        // after the video is sent.
        val players = mutableListOf<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, player -> players += player }
        shadowOf(chat).receiveResult(capture, Activity.RESULT_OK, Intent().putExtra(CaptureVideoActivity.EXTRA_DATA_FILE_NAME, video))
        waitUntil { sent().size == 4 }
        // Three pictures, then the video, in sending order.
        assertEquals(listOf("image", "image", "image", "video"), sent().map { it.getString("type") })
        // Sorted, so the check holds whatever order the sizes come in; each size is a byte count
        // written above.
        assertEquals(listOf(100L, 200L, 300L, 5000L), sent().map { JSONObject(it.getString("attach")).getLong("size") }.sorted())
        // One row per sent message: 2 + 1 + 1.
        assertEquals(4, chat.messages().adapter!!.itemCount)
        // the player that read the video's length is released
        assertEquals(listOf(ShadowMediaPlayer.State.END), players.map { it.state })
        // a recording the player cannot read is not sent
        ShadowMediaPlayer.setMediaInfoProvider { null }
        // The provider now gives null, so no player can read the next recording.
        chat.view(R.id.tvMoreTakePhoto).performLongClick()
        val recapture = shadowOf(chat).nextStartedActivityForResult.intent
        val unreadable = recapture.getStringExtra(CaptureVideoActivity.EXTRA_DATA_FILE_NAME)!!
        File(unreadable).writeBytes(ByteArray(6000))
        shadowOf(chat).receiveResult(recapture, Activity.RESULT_OK, Intent().putExtra(CaptureVideoActivity.EXTRA_DATA_FILE_NAME, unreadable))
        // Still 4 rows: the unreadable recording added none.
        assertEquals(4, chat.messages().adapter!!.itemCount)
    }

    @Test
    fun receivedPictureFullScreenAndVoicePlayed() {
        // A text sent before sign-in gives the chat one row of history.
        rain.send("im6", "看看这个")
        val chat = chat()
        waitUntil { chat.messages().adapter!!.itemCount == 1 }
        // Attachments are addressed under the app's own base_url.
        val base = app.getString(R.string.base_url)
        // Sent raw through im/send so the attach JSON can be written out; the picture is 64 by 64.
        rain.im("im/send", "to", "im6", "type", "image", "attach", """{"url":"${base}files/seed_1.png","width":64,"height":64}""")
        // Any source plays 3000 ms under the provider set in meetRain, so the file's content does
        // not matter here.
        rain.im("im/send", "to", "im6", "type", "audio", "attach", """{"url":"${base}files/seed_2.png","duration":3000}""")
        waitUntil { chat.messages().adapter!!.itemCount == 3 }
        // Row 2 is the voice message; rows 0 and 1 are the text and the picture.
        val voice = chat.messages().row(2)
        // A received voice message that has not been played shows the unread dot.
        waitUntil { voice.findViewById<View>(R.id.messageUnReadIndicatorOther).visibility == View.VISIBLE }
        // a picture opens full screen; Back closes it
        val decor = chat.window.decorView as ViewGroup
        // The number of layers on the window's decor view before the picture opens.
        val layers = decor.childCount
        // Tapping the picture is expected to add exactly one layer on top.
        chat.messages().row(1).findViewById<View>(R.id.ivMessage).performClick()
        waitUntil { decor.childCount == layers + 1 }
        // Back must remove that layer rather than leave the chat.
        chat.onBackPressed()
        assertEquals(layers, decor.childCount)
        // a voice plays: its time counts, then shows its length again
        voice.findViewById<View>(R.id.messageContainer).performClick()
        // Starting playback clears the unread dot at once.
        assertEquals(View.GONE, voice.findViewById<View>(R.id.messageUnReadIndicatorOther).visibility)
        // After 1.6 s the label shows whole seconds played, 1".
        idle(1600)
        assertEquals("1\"", texts(voice).last())
        // At 4.6 s the 3 s clip has ended, so the label is back to its length, 3".
        idle(3000)
        assertEquals("3\"", texts(voice).last())
    }

    @Test
    fun giftInChatWithTheBalanceCheckedAndChargeOpeningRecharge() {
        val chat = chat()
        // The peer's name in the title shows her details have loaded.
        waitUntil { shown(chat).contains("|小雨|") }
        chat.view(R.id.ivGift).performClick()
        val popup = popup("玫瑰花")
        val balance = popup.findViewById<TextView>(R.id.tvAccountBalance)
        // The account starts with 1000 coins.
        assertEquals("1000", balance.text.toString())
        // Shop items 0 to 5 are checked; none of them shows a count.
        assertTrue((0..5).none { gift(popup, it).findViewById<View>(R.id.tvGiftCount).isShown }) // shop gifts have no count
        // Item 0 is the rose.
        gift(popup, 0).performClick()
        popup.findViewById<View>(R.id.tvSend).performClick()
        // sent: the balance drops by its price and its effect plays
        waitUntil { balance.text.toString() == "990" && popup.findViewById<ImageView>(R.id.svgImage).drawable != null }
        // The server's balance agrees with the popup's.
        assertEquals("990", ApiFactory.create(MineApi::class.java).getUserInfo().blockingFirst().data!!.balance_coin)
        // the castle costs more than is left
        gift(popup, 5).performClick()
        popup.findViewById<View>(R.id.tvSend).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "余额不足，请先充值" }
        // a backpack rose picked, then back to all gifts: Send still takes the castle marked there
        val tabs = popup.findViewById<TabLayout>(R.id.tabLayout)
        tabs.getTabAt(1)!!.select()
        // Backpack items show a count, which tells that the backpack list has loaded.
        waitUntil { gift(popup, 0).findViewById<View>(R.id.tvGiftCount).isShown }
        gift(popup, 0).performClick()
        tabs.getTabAt(0)!!.select()
        // The toast count is taken first, because the new toast has the same text as the last one.
        val toasts = ShadowToast.shownToastCount()
        popup.findViewById<View>(R.id.tvSend).performClick()
        waitUntil { ShadowToast.shownToastCount() > toasts }
        // Send still uses the castle marked on the shown tab, not the rose picked in the backpack.
        assertEquals("余额不足，请先充值", ShadowToast.getTextOfLatestToast())
        // Nothing was spent.
        assertEquals("990", balance.text.toString())
        popup.findViewById<View>(R.id.tvCharge).performClick()
        val charge = started()
        assertEquals(RechargeActivity::class.java.name, charge.component!!.className)
        // getBooleanExtra falls back to false, so true proves the extra was set.
        assertEquals(true, charge.getBooleanExtra("type", false))
    }

    @Test
    fun videoCallFromChatButNotWithCustomerService() {
        // im1 is the customer service account.
        val service = chat("im1")
        waitUntil { shown(service).contains("|小恋客服|") }
        // The call action is found by its text among the title's views.
        arrayListOf<View>().also { service.view(R.id.titleChat).findViewsWithText(it, "视频通话", View.FIND_VIEWS_WITH_TEXT) }[0].performClick()
        assertEquals("无法向客服发起视频通话", ShadowToast.getTextOfLatestToast())
        // 小雨 offline: others are recommended, who open their profiles
        val chat = chat()
        waitUntil { shown(chat).contains("|小雨|") }
        chat.view(R.id.switchMore).performClick()
        chat.view(R.id.tvMoreAvChat).performClick()
        // The popup is found by its offline hint and lists other users.
        val popup = popup(app.getString(R.string.status_offline_hint))
        (popup.findViewById<View>(R.id.recyclerView) as RecyclerView).row(0).performClick()
        assertEquals(PersonalInformationActivity::class.java.name, started().component!!.className)
        // Closes the popup so the call item can be used again.
        popup.findViewById<View>(R.id.btnBack).performClick()
        // online: the call screen opens at her price
        rain.im("im/login")
        chat.view(R.id.tvMoreAvChat).performClick()
        val call = started()
        assertEquals(AVChatActivity::class.java.name, call.component!!.className)
        assertEquals("im2", call.getStringExtra("account"))
        // Her price is passed as the string "20".
        assertEquals("20", call.getStringExtra("videoCost"))
    }
}
