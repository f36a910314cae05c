/*
 * Extensions that style small badge views from numeric or string codes. setLevel makes a TextView
 * level badge whose background tier depends on anchor or user level ranges. setGenderAndAge makes
 * a TextView pill whose icon and tint are chosen by gender. setBgVip makes an ImageView VIP badge
 * chosen by a string code. JvmName wrappers expose setLevel and setBgVip to Java callers.
 */
package com.lorlara.common.extension

import android.content.res.ColorStateList
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.lorlara.fallinlove.R

/**
 * 等级
 */
fun TextView.setLevel(isAnchor : Int, level: Int) {
    // Level 0 hides the badge, but the rest of the styling below still runs.
    visibility = if (level == 0) View.GONE else View.VISIBLE
    // The width and height are written into the existing layoutParams, so the view must already
    // have layout params before this call.
    layoutParams.width = px(40)
    layoutParams.height = px(17)
    // Only isAnchor == 1 selects anchor tiers: star below 13, moon for 13–24, sun from 25. Any
    // other value uses user tiers: silver below 21, jewel for 21–40, gold from 41. For example,
    // anchor level 24 shows moon and user level 41 shows gold.
    setBackgroundResource(if (isAnchor == 1) {
        if (level < 13) {
            R.mipmap.anchor_level_star
        } else if (level < 25) {
            R.mipmap.anchor_level_moon
        } else R.mipmap.anchor_level_sun
    } else {
        if (level < 21) {
            R.mipmap.user_level_silver
        } else if (level < 41) {
            R.mipmap.user_level_jewel
        } else R.mipmap.user_level_gold
    }
    )
    // Bottom-end gravity, no font padding and right-only padding place the number at the lower
    // right of the background.
    gravity = (Gravity.END or Gravity.BOTTOM)
    includeFontPadding = false
    setPadding(0, 0, px(9), 0)
    text = level.toString()
}


/**
 * 性别年龄
 */
fun TextView.setGenderAndAge(gender: Int, age: Int) {
    // Gender 1 gets the man icon and the BL65 tint. Every other value, including unknown codes,
    // gets the women icon and RF7.
    setCompoundDrawablesWithIntrinsicBounds(
        if (gender == 1) R.mipmap.sex_man else R.mipmap.sex_women,
        0,
        0,
        0
    )
    compoundDrawablePadding = px(5)
    // The side padding reuses the drawable padding value, so the icon gap and the horizontal
    // insets stay equal.
    setPadding(compoundDrawablePadding, 0, compoundDrawablePadding, 0)
    background = ContextCompat.getDrawable(context, R.drawable.bg_r100)
    backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(context,
        if (gender == 1) R.color.BL65 else R.color.RF7))
    // An age of 0 or below shows 保密 instead of a number.
    text = if (age <= 0) "保密" else age.toString()
}

/**
 * 0:普通用户  1:包月VIP  2:半年VIP 3:一年VIP
 */
fun ImageView.setBgVip(vip:String){
    // Any code other than "0" makes the view visible, but only "1", "2" and "3" set an image. An
    // unknown code therefore shows whatever image the view already had.
    visibility = if (vip == "0") View.GONE else View.VISIBLE
    when (vip) {
        "1" -> {
            setImageResource(R.mipmap.vip_level_month)
        }
        "2" -> {
            setImageResource(R.mipmap.vip_level_half_year)
        }
        "3" -> {
            setImageResource(R.mipmap.vip_level_year)
        }
    }
}

@JvmName("setLevelOf")
fun setLevel(view: TextView, isAnchor: Int, level: Int) = view.setLevel(isAnchor, level)

@JvmName("setBgVipOf")
fun setBgVip(view: ImageView, vip: String) = view.setBgVip(vip)
