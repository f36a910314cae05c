package com.lorlara.nim

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.lorlara.common.network.ApiFactory
import com.lorlara.fallinlove.AppTest
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.fallinlovdatasource.api.LoginApi
import com.netease.nimlib.sdk.impl.NimCore
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Job tests of friends, messages and calls: a second account on the IM paths, list rows, screens. */
abstract class ImAppTest : AppTest() {

    /** A seeded user's session as a cold start finds it: stored, and the IM logged in again. */
    /** A stored session, and the IM login the app makes at start, waited for as a user would. */
    fun signIn(phone: String) = loginAs(phone).also {
        NimHelper.initIM()
        waitUntil { NimCore.INSTANCE.account() != null }
    }

    /** Another seeded account, acting through the backend's paths with its own tokens. */
    inner class Peer(phone: String) {
        val user = ApiFactory.create(LoginApi::class.java)
            .doLogin(1, phone, 1, null, "123456", null, "test").blockingFirst().data!!
        val accid = user.yx_accid!!

        fun im(path: String, vararg kv: String) = post(path, "accid", accid, "token", user.yx_token!!, *kv)
        fun api(path: String, vararg kv: String) = post(path, "token", user.token!!, *kv)
        fun send(to: String, text: String) = im("im/send", "to", to, "type", "text", "content", text)
    }

    fun post(path: String, vararg kv: String): Any? {
        val form = FormBody.Builder().apply { kv.toList().chunked(2).forEach { add(it[0], it[1]) } }.build()
        val request = Request.Builder().url(app.getString(R.string.base_url) + path).header("Connection", "close").post(form).build()
        val reply = JSONObject(OkHttpClient().newCall(request).execute().body!!.string())
        check(reply.getInt("code") == 2000) { reply.getString("msg") }
        return reply.opt("data")
    }

    fun shown(activity: Activity) = texts(activity.window.decorView).joinToString("|")

    /** The shown view of that id under this one. */
    fun View.shown(id: Int): View? = if (this.id == id && isShown) this
    else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).shown(id) } }

    fun Activity.view(id: Int): View = window.decorView.shown(id)!!

    fun RecyclerView.row(position: Int): View {
        scrollToPosition(position)
        waitUntil { findViewHolderForAdapterPosition(position) != null }
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    fun <T : Any> waitFor(value: () -> T?): T {
        var found: T? = null
        waitUntil { found = value(); found != null }
        return found!!
    }

    /** The content of the popup shown last, once it shows text. */
    fun popup(text: String): View {
        waitUntil { shadowOf(app).latestPopupWindow?.let { it.isShowing && texts(it.contentView).contains(text) } == true }
        return shadowOf(app).latestPopupWindow.contentView
    }

    /** A gift of the gift popup's first page. */
    fun gift(popup: View, position: Int) =
        ((popup.findViewById<ViewGroup>(R.id.vpGift).getChildAt(0) as RecyclerView).row(0) as RecyclerView).row(position)

    /** The next screen of the app started (permission requests passed over), not yet created. */
    fun started(): Intent {
        var intent: Intent? = null
        waitUntil { intent = shadowOf(app).nextStartedActivity?.takeIf { it.component?.packageName == app.packageName }; intent != null }
        return intent!!
    }

    /** That screen, created and shown. */
    fun screen(): Activity = started().let {
        @Suppress("UNCHECKED_CAST")
        Robolectric.buildActivity(Class.forName(it.component!!.className) as Class<Activity>, it).setup().get()
    }
}
