package com.lorlara.fallinlove.ui.home

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.lorlara.common.entity.UserInfo
import com.lorlara.common.network.ApiFactory
import com.lorlara.fallinlove.AppTest
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.entity.dynamic.DynamicInfo
import com.lorlara.fallinlove.fallinlovdatasource.api.DynamicApi
import com.lorlara.fallinlove.fallinlovdatasource.api.LoginApi
import com.lorlara.fallinlove.fallinlovdatasource.api.PersonApi
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

// What the home, profile and post job tests share: fragments, list rows, popups, and the
// backend stand-in's state read back through the app's own API as the stored user.

internal fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

internal inline fun <reified T : Fragment> FragmentActivity.find(): T = all(supportFragmentManager).filterIsInstance<T>().first()

internal fun all(fm: FragmentManager): List<Fragment> = fm.fragments.flatMap { listOf(it) + all(it.childFragmentManager) }

/** The list's row at adapter position i, scrolled into view. */
internal fun RecyclerView.row(i: Int): View {
    scrollToPosition(i)
    idle()
    return findViewHolderForAdapterPosition(i)!!.itemView
}

internal fun View.tap(id: Int) = findViewById<View>(id).performClick()

/** The content of the popup shown last. */
internal fun popup(): View = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView

internal fun toast(): String? = ShadowToast.getTextOfLatestToast()

/** The next screen the app opened; permission requests are passed over. */
internal fun started(): Intent = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
    .first { it.action != PackageManager.ACTION_REQUEST_PERMISSIONS }

/** The next screen the app opened, created and shown. */
@Suppress("UNCHECKED_CAST")
internal fun nextScreen(): Activity = started().let { Robolectric.buildActivity(Class.forName(it.component!!.className) as Class<Activity>, it).setup().get() }

/** Waits for the app to open a screen of cls (the screens opened before it are passed over): its intent. */
internal fun AppTest.opens(cls: Class<*>): Intent {
    var intent: Intent? = null
    waitUntil {
        intent = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.firstOrNull { it.component?.className == cls.name }
        intent != null
    }
    return intent!!
}

/** The screen the app opened last; the record of opened screens is emptied. */
internal fun last(): Intent = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
    .last { it.action != PackageManager.ACTION_REQUEST_PERMISSIONS }

internal fun View.withText(text: String): View? = if (this is TextView && this.text.toString() == text) this
    else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).withText(text) } }

/** Brings a seeded user online for calls, as the IM login of his own app does. */
internal fun online(phone: String) {
    val u = ApiFactory.create(LoginApi::class.java).doLogin(1, phone, 1, null, "123456", null, "test").blockingFirst().data!!
    val im = FormBody.Builder().add("accid", u.yx_accid!!).add("token", u.yx_token!!).build()
    val base = RuntimeEnvironment.getApplication().getString(R.string.base_url)
    OkHttpClient().newCall(Request.Builder().url(base + "im/login").post(im).build()).execute().close()
}

internal fun user(id: String): UserInfo =
    ApiFactory.create(PersonApi::class.java).getUserData(mapOf("user_id" to id)).blockingFirst().data!!

internal fun post(id: String): DynamicInfo = ApiFactory.create(DynamicApi::class.java).dynamicDetail(id).blockingFirst().data!!

/** The posts of a user, newest first, as the stand-in now holds them. */
internal fun posts(userId: String): List<DynamicInfo> =
    ApiFactory.create(DynamicApi::class.java).getDynamicList(hashMapOf("anchor_id" to userId)).blockingFirst().data!!
