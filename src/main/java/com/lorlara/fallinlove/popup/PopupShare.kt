/*
 * Shares a stored ShareInfo through WXShareUtil.shareWeb, copies its url to the clipboard, or
 * cancels, closing the popup after each action. Call setData before any tap, because while share
 * is null the share and copy actions only dismiss.
 */
package com.lorlara.fallinlove.popup

import android.content.Context
import android.view.View
import android.widget.TextView
import com.blankj.utilcode.util.ImageUtils
import com.lorlara.common.extension.clipData
import com.lorlara.common.util.WXShareUtil
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.entity.dynamic.ShareInfo
import razerdp.basepopup.BasePopupWindow

/**
 * Button codes passed to share, where each is compared with the stored ShareInfo's own type field.
 */
const val TYPE_WX = 1
const val TYPE_FRIEND = 2

class PopupShare constructor(context: Context) : BasePopupWindow(context) {

    override fun onCreateContentView(): View = createPopupById(R.layout.popup_share)

    private var share:ShareInfo? = null

    override fun onViewCreated(contentView: View) {
        contentView.findViewById<TextView>(R.id.tvWx).setOnClickListener {  share(TYPE_WX)}
        contentView.findViewById<TextView>(R.id.tvFriend).setOnClickListener { share(TYPE_FRIEND) }
        contentView.findViewById<TextView>(R.id.tvCopy).setOnClickListener {  copy() }
        contentView.findViewById<TextView>(R.id.tv_cancel).setOnClickListener { dismiss() }
    }

    /**
     * Returns true for back presses without calling dismiss here.
     */
    override fun onBackPressed(): Boolean { return true }

    private fun share(type: Int) {
        share?.apply {
            // Inside apply, url, title and description come from the stored ShareInfo, while the
            // bare type is the tapped button's code. The last argument is true only when the two
            // codes match, for example tvWx (1) with a ShareInfo whose type is 1.
            WXShareUtil.shareWeb(
                context,
                url,
                title,
                description, ImageUtils.getBitmap(R.mipmap.ic_launcher),this.type==type)
        }
        dismiss()
    }

    private fun copy() {
        share?.url?.let { context.clipData(it) }
        dismiss()
    }

    fun setData(item: ShareInfo) {
        share = item
    }



}
