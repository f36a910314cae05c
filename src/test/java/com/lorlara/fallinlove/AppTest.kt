package com.lorlara.fallinlove

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lorlara.common.entity.UserInfo
import com.lorlara.common.network.ApiFactory
import com.lorlara.common.util.manager.AccountManager
import com.lorlara.fallinlove.fallinlovdatasource.api.LoginApi
import com.lorlara.nim.NimHelper
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.backend.BackendServer
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger

/**
 * Runs each test against the backend stand-in on the base_url setting, with the app's own
 * CustomApplication; helpers to log a seeded user in, read the SMS codes and wait for the screen.
 */
abstract class AppTest {
    lateinit var backend: BackendServer
    val app get() = RuntimeEnvironment.getApplication()
    private val smsCodes = HashMap<String, String>()
    private val backendLog = Logger.getLogger("backend") // held here: a logger is kept only weakly, and its handler with it
    private val smsLog = object : Handler() {
        override fun publish(record: LogRecord) {
            Regex("SMS code for (\\d+): (\\d+)").find(record.message ?: "")?.let { smsCodes[it.groupValues[1]] = it.groupValues[2] }
        }
        override fun flush() {}
        override fun close() {}
    }

    @Before
    fun startBackend() {
        backendLog.addHandler(smsLog)
        backend = BackendServer.start(app.getString(R.string.base_url))
    }

    @After
    fun stopBackend() {
        NimHelper.logout()
        backend.stop()
        backendLog.removeHandler(smsLog)
    }

    fun smsCode(phone: String): String {
        waitUntil { smsCodes.containsKey(phone) }
        return smsCodes.getValue(phone)
    }

    /** A stored session of a seeded user, as a password login leaves it. */
    fun loginAs(phone: String, password: String = "123456"): UserInfo {
        val user = ApiFactory.create(LoginApi::class.java)
            .doLogin(1, phone, 1, null, password, null, "test").blockingFirst().data!!
        AccountManager.saveToken(user.token!!)
        AccountManager.saveUserId(user.id!!)
        AccountManager.saveUserInfo(user)
        return user
    }

    fun <T : Activity> launch(cls: Class<T>): T = Robolectric.buildActivity(cls).setup().get()

    /** The activity the last one started, created and shown. */
    fun next(): Activity {
        val intent = shadowOf(app).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /** Runs the main looper (and the time it posts ahead) until cond holds, for 10 s at most. */
    fun waitUntil(cond: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!cond()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
