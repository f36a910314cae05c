/*
 * Video player view that uses its own control layout, ignores double taps and swipe gestures, and
 * turns a tap on the surface into a start-icon click. setThumb can show a cropped cover image in
 * the base player's thumbnail area.
 */
package com.lorlara.common.widget.video

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.view.ViewGroup
import com.lorlara.common.extension.loadCropImage
import com.lorlara.fallinlove.R
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer

class EmptyVideoView : StandardGSYVideoPlayer {
    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    override fun getLayoutId(): Int {
        return R.layout.detail_control_video
    }

    /**
     * Left empty, so a double tap does nothing.
     */
    override fun touchDoubleUp() {
    }

    /**
     * The base logic runs first and may set these three flags. Clearing them afterwards cancels
     * any seek, volume or brightness change that a swipe would cause.
     */
    override fun touchSurfaceMoveFullLogic(absDeltaX: Float, absDeltaY: Float) {
        super.touchSurfaceMoveFullLogic(absDeltaX, absDeltaY)
        //不给触摸快进，如果需要，屏蔽下方代码即可
        mChangePosition = false

        //不给触摸音量，如果需要，屏蔽下方代码即可
        mChangeVolume = false

        //不给触摸亮度，如果需要，屏蔽下方代码即可
        mBrightness = false
    }

    /**
     * Does not call super, so a tap behaves like a tap on the start icon instead of running the
     * base toggle.
     */
    override fun onClickUiToggle() {
        clickStartIcon()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
    }

    fun performPlay() {
        startPlayLogic()
    }

    fun setThumb(cover: String?) {
        if (cover.isNullOrEmpty())
            return

        // A null or empty cover returns early and leaves the current thumbnail as it is. The
        // ImageView is created only on the first call and reused after that.
        if (thumbImageView == null) {
            val imageView = ImageView(context)
            imageView.layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            )
            thumbImageView = imageView
        }
        mThumbImageViewLayout.visibility = View.VISIBLE
        (thumbImageView as ImageView).loadCropImage(cover)
    }
}
