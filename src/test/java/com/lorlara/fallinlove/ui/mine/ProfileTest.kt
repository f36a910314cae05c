/*
 * Edits the profile of a seeded account on MyProfileActivity, saves through the title bar's
 * right-hand action, and checks the user the backend then returns. pick drives the picker dialogs:
 * it finds the dialog's NumberPickers in view order and sets them. Other fields are set through
 * popups. The first test walks every field before a single save, so each step relies on the one
 * before having finished. The other two save a single change each.
 */
package com.lorlara.fallinlove.ui.mine

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.NumberPicker
import androidx.recyclerview.widget.RecyclerView
import com.lorlara.fallinlove.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** J66: edit my profile, each change read back from the stand-in. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest : MineScreens() {

    /**
     * A depth-first walk of the view tree, so pickers come back in layout order, which pick relies
     * on to pair each value with its column.
     */
    private fun pickers(v: View): List<NumberPicker> =
        if (v is NumberPicker) listOf(v) else if (v is ViewGroup) (0 until v.childCount).flatMap { pickers(v.getChildAt(it)) } else emptyList()

    /** Sets the shown picker dialog's columns (null keeps one) and taps OK. */
    private fun pick(vararg values: Int?) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // zip stops at the shorter list, so with fewer values than columns the extra columns keep
        // their value, as a null does for one column.
        pickers(dialog.window!!.decorView).zip(values).forEach { (p, v) -> v?.let { p.value = it } }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Waits for the dialog to close before the next step reads the screen.
        waitUntil { !dialog.isShowing }
    }

    private fun profile(): Activity {
        loginAs("13900000001")
        val screen = launch(MyProfileActivity::class.java)
        waitUntil { screen.text(R.id.tvNickName) == "小雨" }
        return screen
    }

    @Test
    fun editsEachFieldAndSaves() {
        val screen = profile() as MyProfileActivity
        // The permission is granted so that the avatar tap goes on to start the picker for a
        // result.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        screen.tap(R.id.ivAvatar)
        val photo = File(app.cacheDir, "me.png").apply { writeBytes(ByteArray(64)) }
        // Answers that picker with a 64-byte cached file passed as clip data. The camera overlay
        // turning invisible marks the avatar as taken.
        shadowOf(screen).receiveResult(shadowOf(screen).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().apply { clipData = ClipData.newRawUri("", Uri.fromFile(photo)) })
        waitUntil { screen.findViewById<View>(R.id.ivCamera).visibility == View.INVISIBLE }
        screen.tap(R.id.clBirthday)
        pick(1996, 8, 8)
        // The star sign shown is derived from the picked date, 1996-08-08.
        assertEquals(listOf("1996-08-08", "狮子座"), listOf(screen.text(R.id.tvBirthday), screen.text(R.id.tvStar)))
        // The city row is tapped only once the view model holds the province data.
        waitUntil { screen.viewModel.value.provinceUIData != null }
        screen.tap(R.id.clCity)
        // Keeps the first two columns and moves the third to index 1. The resulting city text is
        // read back from tvCity before saving rather than predicted.
        pick(null, null, 1)
        screen.tap(R.id.clRelationship)
        popup().tap(R.id.tvInLove)
        screen.tap(R.id.clSignature)
        // An empty signature is refused with a toast, and the popup stays open for typing.
        popup().tap(R.id.tvConfirm)
        assertEquals("签名不能为空", toast())
        popup().type(R.id.etSign, "今天也要开心")
        popup().tap(R.id.tvConfirm)
        screen.tap(R.id.tvSkill)
        // The skill popup offers seven choices. Row 2 is picked and confirmed with tvOpen, which
        // gives the work_str checked at the end.
        waitUntil { shadowOf(app).latestPopupWindow!!.isShowing && popup().findViewById<RecyclerView>(R.id.rvLabel).adapter!!.itemCount == 7 }
        popup().findViewById<RecyclerView>(R.id.rvLabel).row(2).performClick()
        popup().tap(R.id.tvOpen)
        val tags = screen.findViewById<RecyclerView>(R.id.rvLabel)
        // Deleting row 0 twice removes the first two tags shown. The two picked from the eight
        // offered next are then the only tag_ids saved.
        repeat(2) { tags.row(0).tap(R.id.labelDlt) }
        screen.tap(R.id.tvLabel)
        waitUntil { shadowOf(app).latestPopupWindow!!.isShowing && popup().findViewById<RecyclerView>(R.id.rvLabel).adapter!!.itemCount == 8 }
        listOf(2, 3).forEach { popup().findViewById<RecyclerView>(R.id.rvLabel).row(it).performClick() }
        popup().tap(R.id.tvConfirm)
        screen.type(R.id.edtHeight, "165")
        val city = screen.text(R.id.tvCity)
        screen.tapTitleRight(R.id.titleProfile)
        waitUntil { screen.isFinishing }
        assertEquals("资料更新成功", toast())
        val me = me()
        assertTrue(me.avatar!!.endsWith(".png"))
        // The city expected is tvCity's text, compared with province, city and area joined. "2" is
        // the relationship the tvInLove choice saves.
        assertEquals(listOf("1996-08-08", "狮子座", city, "2", "今天也要开心", "金融", "165", listOf("3", "4")),
            listOf(me.birthday, me.star, "${me.province}${me.city}${me.area}", me.relationship, me.signature, me.work_str, me.height, me.tag_ids))
    }

    @Test
    fun savesWithTheStoredCityThatHasNoProvince() {
        // The seeded account's stored city has no province, and saving with only the height
        // changed must still succeed.
        val screen = profile()
        screen.type(R.id.edtHeight, "170")
        screen.tapTitleRight(R.id.titleProfile)
        waitUntil { screen.isFinishing }
        assertEquals("170", me().height)
    }

    @Test
    fun renamesFromTheNicknamePopup() {
        val screen = profile()
        screen.tap(R.id.tvNickName)
        // An empty nickname is refused with a toast. A valid one saves and finishes the screen.
        popup().tap(R.id.tvConfirm)
        assertEquals("昵称不能为空", toast())
        popup().type(R.id.etName, "小雨点")
        popup().tap(R.id.tvConfirm)
        waitUntil { screen.isFinishing }
        assertEquals("小雨点", me().nickname)
    }
}
