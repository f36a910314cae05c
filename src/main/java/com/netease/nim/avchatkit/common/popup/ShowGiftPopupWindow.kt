/*
 * Popup that plays one SVGA gift animation fetched from a URL and closes itself when playback
 * ends. Its view is looked up in onViewCreated, so setData does nothing until then. If decoding
 * fails, a short toast appears and the popup stays open.
 */
package com.netease.nim.avchatkit.common.popup

import android.content.Context
import android.view.View
import com.blankj.utilcode.util.ToastUtils
import com.netease.nim.avchatkit.R
import com.opensource.svgaplayer.SVGACallback
import com.opensource.svgaplayer.SVGADrawable
import com.opensource.svgaplayer.SVGAImageView
import com.opensource.svgaplayer.SVGAParser
import com.opensource.svgaplayer.SVGAVideoEntity
import java.net.URL
import razerdp.basepopup.BasePopupWindow

class ShowGiftPopupWindow(context: Context) : BasePopupWindow(context) {

    private var svgaImageView: SVGAImageView? = null
    override fun onCreateContentView(): View = createPopupById(R.layout.popup_show_gift)

    override fun onViewCreated(contentView: View) {
        svgaImageView = findViewById(R.id.svga)

        // The shared parser must be initialised before setData decodes with it.
        SVGAParser.shareParser().init(context)

        svgaImageView?.callback = object : SVGACallback {
            override fun onFinished() {
                // The popup is dismissed once a single playback completes.
                dismiss()
            }

            override fun onPause() {

            }

            override fun onRepeat() {

            }

            override fun onStep(frame: Int, percentage: Double) {

            }

        }
    }

    /**
     * Decoding is asynchronous, so the animation starts later in onComplete. A malformed string
     * throws from the URL constructor.
     */
    fun setData(url:String) {
        svgaImageView?.let { image->
            SVGAParser.shareParser().decodeFromURL(URL(url), object : SVGAParser.ParseCompletion {
                override fun onComplete(videoItem: SVGAVideoEntity) {
                    svgaImageView?.visibility = View.VISIBLE
                    val drawable = SVGADrawable(videoItem)
                    image.setImageDrawable(drawable)
                    image.startAnimation()
                }

                override fun onError() {
                    // On failure only a toast is shown, and the popup is not dismissed.
                    ToastUtils.showShort("礼物播放失败")
                }
            })
        }
    }
}
