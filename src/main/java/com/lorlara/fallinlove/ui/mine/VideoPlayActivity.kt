/*
 * Plays a single video full screen, using the string passed as the thumb extra both as the cropped
 * thumbnail source and as the play URL. When that extra is null, there is no thumbnail and nothing
 * is set up or played. On completion, the player is set up again with the same URL. The resume,
 * pause and destroy callbacks forward to GSYVideoManager, so playback follows the activity
 * lifecycle and is released when it ends.
 */
package com.lorlara.fallinlove.ui.mine

import android.content.Context
import android.content.Intent
import android.widget.ImageView
import com.lorlara.common.base.BaseActivity
import com.lorlara.common.extension.loadCropImage
import com.lorlara.common.extension.singleTop
import com.lorlara.common.widget.video.EmptyVideoView
import com.lorlara.fallinlove.R
import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack

class VideoPlayActivity: BaseActivity(R.layout.activity_video_play) {

    companion object {
        private const val EXTRA_THUMB = "thumb"

        fun start(context: Context, thumbUrl: String? = null) {
            val intent = Intent(context, VideoPlayActivity::class.java)
                .putExtra(EXTRA_THUMB, thumbUrl)
                .singleTop()
            context.startActivity(intent)
        }
    }

    override fun initUI() {
        findViewById<EmptyVideoView>(R.id.videoPicture).apply {
            val view = ImageView(this@VideoPlayActivity)
            intent.getStringExtra(EXTRA_THUMB)?.let { view.loadCropImage(it) }
            this.thumbImageView = view
            // Lets a tap on the thumbnail start playback.
            this.setThumbPlay(true)
            this.setVideoAllCallBack(object : GSYSampleCallBack() {
                override fun onAutoComplete(url: String?, vararg objects: Any?) {
                    // The view is looked up again because this here refers to the callback object,
                    // not the player.
                    this@VideoPlayActivity.findViewById<EmptyVideoView>(R.id.videoPicture).setUp(url, true, null)
                }
            })
        }

        intent.getStringExtra(EXTRA_THUMB)?.let {
            findViewById<EmptyVideoView>(R.id.videoPicture).apply {
                this.setUp(it, true, "")
                this.performPlay()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        com.shuyu.gsyvideoplayer.GSYVideoManager.onResume()
    }

    override fun onPause() {
        super.onPause()
        com.shuyu.gsyvideoplayer.GSYVideoManager.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        com.shuyu.gsyvideoplayer.GSYVideoManager.releaseAllVideos()
    }
}
