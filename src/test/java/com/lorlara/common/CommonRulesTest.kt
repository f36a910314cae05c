/*
 * Checks, under Robolectric, small rules of the common module that screens depend on: the two
 * TextView countdowns, the province picker's three columns, the constellation boundaries and
 * TitleBar's text colour reset. The countdown checks move time by idling the main looper, so no
 * real waiting happens and the assertions see exactly the seconds that were run.
 */
package com.lorlara.common

import android.content.res.ColorStateList
import android.graphics.Color
import android.widget.TextView
import com.lorlara.common.extension.countdown
import com.lorlara.common.extension.countdownCode
import com.lorlara.common.util.ConstellationUtils
import com.lorlara.common.util.ProvinceListUtil
import com.lorlara.common.widget.TitleBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** The rules of com.lorlara.common that the login and profile jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class CommonRulesTest {
    /**
     * A getter, so each use reads the application Robolectric set up for the running test.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    @Test
    fun countdownsEndOnTheTextsTheScreensCompare() {
        val resend = TextView(context)
        resend.countdown(3)
        // After 1 s of a 3 s countdown the text is still counting and must end with the resend
        // suffix; after 3 more seconds, 4 in all, the count has run out and the text is the
        // no_code string.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertTrue(resend.text.endsWith("后重新发送"))
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        assertEquals(context.getString(com.lorlara.fallinlove.R.string.no_code), resend.text.toString())

        val getCode = TextView(context).apply { text = "获取验证码" }
        // countdownCode disables the view while it counts; 3 s of looper time outlasts the 2 s
        // count, after which the view is enabled again and shows the text it held before.
        getCode.countdownCode(2)
        assertFalse(getCode.isEnabled)
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        assertEquals("获取验证码", getCode.text.toString())
        assertTrue(getCode.isEnabled)
    }

    @Test
    fun provincePickerColumnsFollowTheProvinceList() {
        val provinces = ProvinceListUtil.getProvinceList(context)
        val ui = ProvinceListUtil.getProvinceUIList(provinces)
        assertEquals("北京市", provinces[0].provinceName)
        assertEquals("110101", provinces[0].cityList[0].areaList[0].id)
        // The UI list is built from the parsed list, so positions must line up: the last province
        // and the last area of its last city are compared at the same indexes in both.
        val last = provinces.size - 1
        assertEquals(provinces[last].provinceName, ui.provinceUIList[last].pickerViewText)
        val city = provinces[last].cityList.last()
        assertEquals(city.areaList.last().areaName, ui.areaUIList[last].last().last().pickerViewText)
    }

    @Test
    fun constellationChangesOnItsFirstDay() {
        // Each pair checks the day before a sign starts and its first day: Jan 19 against 20, and
        // Dec 21 against 22, where the sign that spans the year end begins.
        assertEquals("摩羯座", ConstellationUtils.getConstellation(1, 19))
        assertEquals("水瓶座", ConstellationUtils.getConstellation(1, 20))
        assertEquals("射手座", ConstellationUtils.getConstellation(12, 21))
        assertEquals("摩羯座", ConstellationUtils.getConstellation(12, 22))
    }

    @Test
    fun titleBarTakesItsDefaultTextColourBackForNull() {
        val bar = TitleBar(context).setLeftTextColor(ColorStateList.valueOf(Color.RED))
        val left = bar.getChildAt(0) as TextView
        assertEquals(Color.RED, left.currentTextColor)
        // Passing null must put back the default colour, #0A0A0A, not keep the red set above.
        bar.setLeftTextColor(null)
        assertEquals(Color.parseColor("#0A0A0A"), left.currentTextColor)
    }
}
