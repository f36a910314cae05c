package com.lorlara.fallinlove.ui.mine

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lorlara.common.network.ApiFactory
import com.lorlara.fallinlove.AppTest
import com.lorlara.fallinlove.fallinlovdatasource.api.MineApi
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Helpers of the Mine tab's job tests: the stand-in read back as the logged-in user, taps, texts. */
abstract class MineScreens : AppTest() {
    val mine: MineApi get() = ApiFactory.create(MineApi::class.java)
    fun me() = mine.getUserInfo().blockingFirst().data!!
    fun toast(): String? = ShadowToast.getTextOfLatestToast()
    fun clip() = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()

    /** Gives requests in flight time to come back and be handled. */
    fun settle() = repeat(5) {
        Thread.sleep(60)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The content of the popup shown last. */
    fun popup(): View = shadowOf(app).latestPopupWindow!!.contentView
    fun View.tap(id: Int) = findViewById<View>(id).performClick()
    fun View.type(id: Int, s: String) = findViewById<TextView>(id).setText(s)
    fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    fun Activity.tap(id: Int) = window.decorView.tap(id)
    fun Activity.type(id: Int, s: String) = window.decorView.type(id, s)
    fun Activity.text(id: Int) = window.decorView.text(id)
    /** Taps the right-hand action of a TitleBar. */
    fun Activity.tapTitleRight(bar: Int) = findViewById<ViewGroup>(bar).getChildAt(1).performClick()

    /** Row i of the list, laid out. */
    fun RecyclerView.row(i: Int): View {
        scrollToPosition(i)
        waitUntil { findViewHolderForAdapterPosition(i) != null }
        return findViewHolderForAdapterPosition(i)!!.itemView
    }

    /** The activity started next, once it is. */
    fun opened(): Activity {
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        return next()
    }

    /** The name of the activity started last. */
    fun started(): String = shadowOf(app).nextStartedActivity.component!!.className.substringAfterLast('.')
}
