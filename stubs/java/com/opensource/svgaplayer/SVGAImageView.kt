// Stand-in for SVGAPlayer's SVGAImageView: plays the frames of its SVGADrawable once, at the
// animation's fps, through the callback (onStep for each frame, then onFinished).
package com.opensource.svgaplayer

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.animation.LinearInterpolator
import android.widget.ImageView

class SVGAImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ImageView(context, attrs) {

    var callback: SVGACallback? = null

    private var animator: ValueAnimator? = null

    fun startAnimation() {
        val entity = (drawable as? SVGADrawable)?.videoItem ?: return
        animator?.cancel()
        if (entity.frames <= 0 || entity.fps <= 0) {
            callback?.onFinished()
            return
        }
        // Plays one pass and never calls onRepeat or onPause, unlike SVGAPlayer's SVGAImageView,
        // which repeats the animation without end while its loops stays 0.
        animator = ValueAnimator.ofInt(0, entity.frames - 1).apply {
            duration = entity.frames * 1000L / entity.fps
            interpolator = LinearInterpolator()
            var last = -1
            addUpdateListener {
                val frame = it.animatedValue as Int
                if (frame != last) {
                    last = frame
                    callback?.onStep(frame, (frame + 1).toDouble() / entity.frames)
                }
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    callback?.onFinished()
                }
            })
            start()
        }
    }
}
