/*
 * Opens the agreement links of LoginActivity and checks two things in WebActivity. The first is
 * that the page is fed, through a JavaScript call, the protocol text the backend serves for types
 * 1 and 2, and that the matching title is shown. The second is that a cancelled file pick still
 * answers the page's chooser callback, with null. In both tests the WebView is the first child of
 * containerWeb.
 */
package com.lorlara.fallinlove.ui.web

import android.app.Activity
import android.net.Uri
import android.view.View
import android.webkit.WebView
import com.lorlara.common.network.ApiFactory
import com.lorlara.fallinlove.AppTest
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.fallinlovdatasource.api.WebApi
import com.lorlara.fallinlove.ui.login.LoginActivity
import kotlinx.android.synthetic.main.activity_web.*
import org.json.JSONObject
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J18: the agreement links open WebActivity with the text the backend serves for their type. */
@RunWith(RobolectricTestRunner::class)
class WebTextsTest : AppTest() {
    @Test
    fun agreementsShowTheBackendsTexts() {
        val login = launch(LoginActivity::class.java)
        waitUntil { login.findViewById<View>(R.id.tvLoginAgreement) != null }
        for ((link, type) in listOf(R.id.tvLoginAgreement to 1, R.id.tvPrivacyAgreement to 2)) {
            login.findViewById<View>(link).performClick()
            val web = next() as WebActivity
            val page = web.containerWeb.getChildAt(0) as WebView
            val text = ApiFactory.create(WebApi::class.java).getProtocol("$type").blockingFirst().data!!
            // The text reaches the page as a quoted JSON string argument of callJS, so the
            // expected URL is built with JSONObject.quote to match its escaping.
            waitUntil { shadowOf(page).lastLoadedUrl == "javascript:callJS(${JSONObject.quote(text)})" }
            assertTrue(texts(web.window.decorView).contains(app.getString(if (type == 1) R.string.user_agreement else R.string.privacy_agreement_1)))
        }
    }

    @Test
    fun aCancelledPickAnswersThePagesFileInput() {
        val login = launch(LoginActivity::class.java)
        waitUntil { login.findViewById<View>(R.id.tvLoginAgreement) != null }
        login.findViewById<View>(R.id.tvLoginAgreement).performClick()
        val web = next() as WebActivity
        val page = web.containerWeb.getChildAt(0) as WebView
        // Starts as a non-null empty array, so the final assertion shows that the callback really
        // ran and received null.
        var answer: Array<Uri>? = emptyArray()
        shadowOf(page).webChromeClient.onShowFileChooser(page, { answer = it }, null)
        // The chooser's result is cancelled with no data, and the page's callback must still be
        // answered.
        shadowOf(web).receiveResult(shadowOf(web).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertNull(answer)
    }
}
