package com.lorlara.common.util

/**
 * 星座
 */
object ConstellationUtils {

    // the first day of each month that belongs to the next sign
    private val startDays = intArrayOf(20, 19, 21, 20, 21, 22, 23, 23, 23, 24, 23, 22)
    private val names = arrayOf(
        "摩羯座", "水瓶座", "双鱼座", "白羊座", "金牛座", "双子座",
        "巨蟹座", "狮子座", "处女座", "天秤座", "天蝎座", "射手座"
    )

    /** month 1-12 */
    fun getConstellation(month: Int, day: Int): String =
        names[if (day < startDays[month - 1]) month - 1 else month % 12]
}
