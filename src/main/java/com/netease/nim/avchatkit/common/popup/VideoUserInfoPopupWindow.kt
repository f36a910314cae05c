/*
 * A profile card popup that slides up from the bottom and shows another user's avatar, nickname,
 * gender and age badge, ID, signature, follow and fan counts, and a follow button whose style
 * depends on a "1"/"0" follow flag. The base popup inflates the layout and then calls
 * onViewCreated, which caches the views. setData fills the views and keeps the UserInfo, which the
 * personal-page click and setAttentionStatus later read and update. setData and setAttentionStatus
 * are meant to run after the content view exists, because the cached views are null before then.
 */
package com.netease.nim.avchatkit.common.popup

import android.content.Context
import android.content.res.ColorStateList
import android.view.View
import android.view.animation.Animation
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.lorlara.common.bus.RxBus
import com.lorlara.common.config.Jump2MPersonalEvent
import com.lorlara.common.entity.UserInfo
import com.netease.nim.avchatkit.R
import razerdp.basepopup.BasePopupWindow
import razerdp.util.SimpleAnimationUtils

class VideoUserInfoPopupWindow(context: Context) : BasePopupWindow(context) {

    private var tvAttention: TextView? = null
    private var tvPersonal: TextView? = null
    private var ivAvatar: ImageView? = null
    private var userInfo: UserInfo? = null

    init {
        // Back press and a touch outside the popup both dismiss it.
        isBackPressEnable = true
        isOutSideDismiss = true
    }

    override fun onCreateContentView(): View {
        return createPopupById(R.layout.popup_video_user_info)
    }

    override fun onCreateShowAnimation(): Animation {
        // Slides in vertically over 500 ms, and the dismiss animation plays the same motion in
        // reverse.
        return SimpleAnimationUtils.getTranslateVerticalAnimation(1f, 0f, 500)
    }

    override fun onCreateDismissAnimation(): Animation {
        return SimpleAnimationUtils.getTranslateVerticalAnimation(0f, 1f, 500)
    }

    override fun onViewCreated(contentView: View) {
        tvAttention = contentView.findViewById(R.id.tvAttention)
        tvPersonal = findViewById(R.id.tvPersonal)
        ivAvatar = findViewById(R.id.ivAvatar)
        // The listener reads userInfo when the click happens, so it uses the user from the latest
        // setData call. If there is no user or the id is null, nothing is posted.
        tvPersonal?.setOnClickListener { userInfo?.id?.let { RxBus.post(Jump2MPersonalEvent(it, true)) } }
    }

    /**
     * 设置个人信息
     * @param userInfo UserInfo
     */
    fun setData(userInfo: UserInfo) {
        this.userInfo = userInfo
        ivAvatar?.let { Glide.with(it).load(userInfo.avatar).circleCrop().into(it) }
        findViewById<TextView>(R.id.tvNickName).text = userInfo.nickname
        // The flag is compared as a string, so any value other than "1", including null, counts as
        // not followed.
        val isAttention = userInfo.is_follow == "1"
        tvAttention?.text = if (isAttention) "已关注" else "关注"
        // 是否关注 是:1 否:0
        if (userInfo.is_follow == "1") {
            tvAttention?.setTextColor(context.getColor(R.color.RFC))
            tvAttention?.setBackgroundResource(R.drawable.box_r100)
            // In the followed state the background is tinted with the same colour as the text.
            tvAttention?.backgroundTintList = ColorStateList.valueOf(context.getColor(R.color.RFC))
        } else {
            tvAttention?.setTextColor(context.getColor(R.color.white))
            tvAttention?.setBackgroundResource(R.drawable.selector_button)
            // Clearing the tint lets the selector drawable show its own colours.
            tvAttention?.backgroundTintList = null
        }
        // Only sex == 1 counts as male; any other value gets the female badge and icon.
        val isMale = userInfo.sex == 1
        val tvGender = findViewById<TextView>(R.id.tvGender)
        tvGender.setBackgroundResource(if (isMale) R.drawable.male_bg else R.drawable.female_bg)
        // The badge shows the age as text, with the gender icon at its start edge.
        tvGender.text = userInfo.age.toString()
        tvGender.setCompoundDrawablesRelativeWithIntrinsicBounds(
            if (isMale) R.drawable.avchat_male else R.drawable.avchat_female,
            0, 0, 0
        )
        findViewById<TextView>(R.id.tvId).text = "ID: ${userInfo.num}"
        findViewById<TextView>(R.id.tvSignature).text = userInfo.signature
        findViewById<TextView>(R.id.tvAttentionCount).text = userInfo.attention
        findViewById<TextView>(R.id.tvFansCount).text = userInfo.fans
    }

    /**
     * 设置关注按钮点击事件
     * @param listener OnClickListener
     */
    fun setOnAttentionClick(listener: View.OnClickListener) {
        // The click goes only to the given listener, and the button's look changes only through
        // setData or setAttentionStatus.
        findViewById<View>(R.id.tvAttention).setOnClickListener(listener)
    }

    /**
     * 设置关注状态
     * @param attention Boolean
     */
    fun setAttentionStatus(attention: Boolean) {
        // Writing the flag back into the stored UserInfo keeps it in step with the button for
        // later reads.
        userInfo?.is_follow = if (attention) "1" else "0"
        tvAttention?.text = if (attention) "已关注" else "关注"
        // 是否关注 是:1 否:0
        if (userInfo?.is_follow == "1") {
            tvAttention?.setTextColor(context.getColor(R.color.RFC))
            tvAttention?.setBackgroundResource(R.drawable.box_r100)
            tvAttention?.backgroundTintList = ColorStateList.valueOf(context.getColor(R.color.RFC))
        } else {
            tvAttention?.setTextColor(context.getColor(R.color.white))
            tvAttention?.setBackgroundResource(R.drawable.selector_button)
            tvAttention?.backgroundTintList = null
        }
    }
}
