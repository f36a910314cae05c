/*
 * Drives the anchor certification against the backend: the level page, the certification hub, its
 * step screens for real name, guild, payout card and uploads, and the final application. Helpers
 * finish earlier steps directly through the API and read the application detail from it. Each test
 * can therefore start with the steps before its own done, and check only the screen for its step.
 * hub() waits for the view model's detail before returning, and pick() answers the picker the
 * screen has just opened.
 */
package com.lorlara.fallinlove.ui.mine

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.lorlara.common.network.ApiFactory
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.entity.dynamic.UploadUIEntity
import com.lorlara.fallinlove.fallinlovdatasource.api.FaceApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** J76 level, J77 certification hub, J78 apply, J79 face check, J80 guild, J81 bank card, J82 uploads. */
@RunWith(RobolectricTestRunner::class)
class MineAnchorTest : MineScreens() {
    private fun detail() = mine.applyDetail().blockingFirst().data!!
    /**
     * Finishes one step per call: a guild, a payout account with fixed bank and branch names, or a
     * cover used for all three image fields. The remaining arguments are left null.
     */
    private fun apply(guild: String? = null, account: String? = null, cover: String? = null) =
        mine.anchorApply(guild, account, account?.let { "工商银行" }, account?.let { "西湖支行" }, cover, cover, cover, null).blockingFirst()

    /** The real-name check done at the backend, as the face SDK would have it. */
    private fun realName() {
        val face = ApiFactory.create(FaceApi::class.java)
        // The certify_id returned here ties the result call below to this request.
        val id = face.getFaceId(mapOf("real_name" to "张杰", "id_num" to "11010519491231002X", "meta_info" to "{}")).blockingFirst().data!!.certify_id!!
        face.faceResult(mapOf("certify_id" to id)).blockingFirst()
    }

    private fun hub() = launch(TheHostAuthenticationActivity::class.java).also { h -> waitUntil { h.viewModel.value.applyDtlLiveData.value != null } }

    /** Answers the picker the screen opened with the given files. */
    private fun pick(screen: Activity, vararg names: String, present: Boolean = true) {
        // Each present file is written with 64 bytes. With present false the file is named but
        // never written, so its upload fails.
        val files = names.map { File(app.cacheDir, it).apply { if (present) writeBytes(ByteArray(64) { i -> i.toByte() }) } }
        val data = Intent().apply {
            // The first URI starts the ClipData and the rest are added as items, so one result
            // carries several files.
            clipData = ClipData.newRawUri("", Uri.fromFile(files[0])).also { c -> files.drop(1).forEach { c.addItem(ClipData.Item(Uri.fromFile(it))) } }
        }
        // The result goes to the latest request started for a result. The started activities are
        // then cleared so that this intent is not seen by a later pick or check.
        shadowOf(screen).receiveResult(shadowOf(screen).nextStartedActivityForResult.intent, Activity.RESULT_OK, data)
        shadowOf(app).clearNextStartedActivities()
    }

    @Test
    fun levelShowsWhatIsLeftToTheNext() {
        loginAs("13800000000")
        val level = launch(LevelActivity::class.java)
        val info = mine.levelInfo().blockingFirst().data!!.user!!
        // The expected tip is built from the same server response, from lack_coin and
        // upgrade_level.
        waitUntil { level.text(R.id.tvGradeTips) == "还需消费${info.lack_coin}萱粉升级LV.${info.upgrade_level}" }
        assertEquals(listOf("${info.level}", info.upgrade_level), listOf(level.text(R.id.tvCurrentGrade), level.text(R.id.tvNextGrade)))
        assertTrue("等级勋章" in texts(level.findViewById<RecyclerView>(R.id.rvPrivileged).row(0)))
    }

    @Test
    fun hubAsksForTheStepsFirst() {
        loginAs("13800000000")
        val hub = hub()
        // With no step done, three targets answer with a toast, while user authentication and
        // guild selection open their screens.
        assertEquals(listOf("请先完成身份模块认证", "请先完成实名认证", "请先完成身份模块认证"),
            listOf(R.id.tvForDating, R.id.clCollectionInformation, R.id.clUploadCover).map { hub.tap(it); toast() })
        assertEquals(listOf("UserAuthenticationActivity", "SelectGuildActivity"),
            listOf(R.id.clUserAuthentication, R.id.clSelectGuild).map { hub.tap(it); started() })
    }

    @Test
    fun submitsTheApplicationOnceTheStepsAreDone() {
        loginAs("13800000000")
        realName()
        // Each apply call adds one step. With real name, guild, card and cover done, submitting
        // turns the hub to pending and the server status to 0.
        apply(guild = "1")
        apply(account = "6222020000000000001")
        apply(cover = "http://127.0.0.1/x.png")
        val hub = hub()
        hub.tap(R.id.tvForDating)
        waitUntil { hub.text(R.id.tvForDating) == "待审核" }
        assertEquals("认证成功", toast())
        assertEquals(0, detail().info!!.status)
    }

    @Test
    fun faceCheckFailsWithTheStandIn() {
        loginAs("13800000000")
        val screen = launch(UserAuthenticationActivity::class.java)
        // The name is checked first, then the id number's form, and only a well-formed number
        // reaches the face check. That check fails here, leaving is_real at 0.
        screen.tap(R.id.tvConfirm)
        assertEquals("姓名不能为空", toast())
        screen.type(R.id.edtName, "张杰")
        screen.type(R.id.edtCardNO, "110105194912310021")
        screen.tap(R.id.tvConfirm)
        waitUntil { toast() == "身份证号码不正确" }
        screen.type(R.id.edtCardNO, "11010519491231002X")
        screen.tap(R.id.tvConfirm)
        waitUntil { toast() == "认证失败，请重试!" }
        assertEquals(0, me().is_real)
    }

    @Test
    fun joinsAGuildByItsNumber() {
        loginAs("13800000000")
        val screen = launch(SelectGuildActivity::class.java)
        screen.type(R.id.edtGuildNO, "9999")
        screen.tap(R.id.tvConfirm)
        // An unknown guild number gives a toast; a known one asks for confirmation, naming the
        // guild and its id.
        waitUntil { toast() == "公会不存在" }
        screen.type(R.id.edtGuildNO, "8001")
        screen.tap(R.id.tvConfirm)
        waitUntil { shadowOf(app).latestPopupWindow?.isShowing == true }
        assertEquals("确认加入星光公会(ID：1)吗\n仅可取消3次", popup().text(R.id.tvMessage))
        popup().tap(R.id.tvConfirm)
        assertEquals("TheHostAuthenticationActivity", started())
        // is_guild is polled, since the join may reach the server after the hub has opened.
        waitUntil { detail().is_guild == 1 }
    }

    @Test
    fun addsThePayoutCardAfterRealName() {
        loginAs("13800000000")
        realName()
        hub().tap(R.id.clCollectionInformation)
        val screen = opened()
        // The card screen takes the name from the real-name step.
        assertEquals("张杰", screen.text(R.id.tvName))
        screen.tap(R.id.btnBind)
        // Binding with empty fields opens no confirmation popup.
        assertNull(shadowOf(app).latestPopupWindow)
        screen.type(R.id.etCreditCard, "6222020000000000001")
        screen.type(R.id.etBankName, "工商银行")
        screen.type(R.id.etAccountOpeningBranch, "西湖支行")
        screen.tap(R.id.btnBind)
        assertEquals("收款信息添加后无法修改\n确定绑定？", popup().text(R.id.tvMessage))
        popup().tap(R.id.tvConfirm)
        assertEquals("TheHostAuthenticationActivity", opened().javaClass.simpleName)
        assertEquals("6222020000000000001", detail().info!!.account)
    }

    @Test
    fun uploadsCoverPhotosAndVideo() {
        loginAs("13800000000")
        realName()
        apply(guild = "1")
        apply(account = "6222020000000000001")
        hub().tap(R.id.clUploadCover)
        val screen = opened()
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        screen.tap(R.id.ivCover)
        pick(screen, "gone.png", present = false)
        waitUntil { toast() == "上传失败" }
        // After the failed upload, no popup is left showing.
        assertFalse(shadowOf(app).latestPopupWindow!!.isShowing)
        screen.tap(R.id.ivCover)
        pick(screen, "cover.png")
        val photos = screen.findViewById<RecyclerView>(R.id.ivImg)
        photos.row(0).performClick()
        // Tapping the add tile opens the picker; three photos plus the add tile make four items.
        pick(screen, "a.png", "b.png", "c.png")
        screen.tap(R.id.vdTalent)
        popup().tap(R.id.tvPhoto)
        pick(screen, "talent.mp4")
        waitUntil { photos.adapter!!.itemCount == 4 && (screen as DataUploadActivity).talentUrl != null && screen.coverUrl != null }
        assertEquals(UploadUIEntity.TYPE_ADD, photos.adapter!!.getItemViewType(3))
        screen.tap(R.id.btnSave)
        // Saving is refused until there are six photos.
        assertEquals("请上传6张", toast())
        screen.tap(R.id.vdTalent)
        assertTrue(opened().findViewById<View>(R.id.videoPicture).findViewById<View>(R.id.start).isSelected)
        // Deleting one photo leaves two photos and the add tile at position 2. Four more picks
        // then fill six slots, and with six photos no add tile remains.
        photos.row(0).tap(R.id.ivDelete)
        photos.row(2).performClick()
        pick(screen, "d.png", "e.png", "f.png", "g.png")
        waitUntil { photos.adapter!!.itemCount == 6 }
        assertTrue((0..5).all { photos.adapter!!.getItemViewType(it) == UploadUIEntity.TYPE_DATA })
        screen.tap(R.id.btnSave)
        assertEquals("TheHostAuthenticationActivity", opened().javaClass.simpleName)
        val info = detail().info!!
        // The server keeps the cover and video URLs, and the six image URLs joined by commas.
        assertTrue(info.cover!!.endsWith(".png") && info.video!!.endsWith(".mp4"))
        assertEquals(List(6) { ".png" }, info.images!!.split(",").map { it.takeLast(4) })
    }
}
