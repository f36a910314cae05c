/*
 * Shows an update prompt that slides up from the bottom and back down over 300 ms. Touching
 * outside it or pressing back does not close it. setData stores the download url and setForce may
 * mark the update as forced; confirm passes both to onUpdate and leaves the popup open.
 */
package com.lorlara.fallinlove.popup

import android.content.Context
import android.view.View
import android.view.animation.Animation
import com.lorlara.fallinlove.R
import razerdp.basepopup.BasePopupWindow

class UpdatePopupWindow(context: Context, val onUpdate: (url: String?, force: Boolean) -> Unit) :
    BasePopupWindow(context) {

    /**
     * With outside taps and back disabled, the cancel button is the only way to close the popup.
     */
    init {
        setOutSideDismiss(false)
        setBackPressEnable(false)
    }

    private var url: String? = null

    private var force = false

    override fun onCreateContentView(): View = createPopupById(R.layout.popup_update)

    override fun onCreateShowAnimation(): Animation =
        getTranslateVerticalAnimation(1f, 0f, 300)

    override fun onCreateDismissAnimation(): Animation =
        getTranslateVerticalAnimation(0f, 1f, 300)

    override fun onViewCreated(contentView: View) {

        contentView.findViewById<View>(R.id.bt_cancel).setOnClickListener {
            dismiss()
        }
        contentView.findViewById<View>(R.id.bt_confirm).setOnClickListener {
            onUpdate(url, force)
        }
    }

    fun setData(url: String) {
        this.url = url
    }

    /**
     * Only 1 has an effect: force becomes true and cancel is hidden, leaving no control that
     * closes the popup. This reads the content view, so it must run after that view exists.
     */
    fun setForce(enforce: Int) {
        //强制更新
        if (enforce == 1) {
            force = true
            this.findViewById<View>(R.id.bt_cancel).visibility = View.GONE
        }

    }
}
