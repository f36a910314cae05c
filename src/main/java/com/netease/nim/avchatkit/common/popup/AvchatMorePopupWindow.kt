/*
 * Shows a popup whose content is inflated from the popup_avchat_more layout and adds no behavior
 * beyond the base popup window.
 */
package com.netease.nim.avchatkit.common.popup

import android.content.Context
import android.view.View
import com.netease.nim.avchatkit.R
import razerdp.basepopup.BasePopupWindow

class AvchatMorePopupWindow(context: Context) : BasePopupWindow(context) {

    override fun onCreateContentView(): View {
        return createPopupById(R.layout.popup_avchat_more)
    }
}
