/*
 * Shows a popup built only from the popup_loadind layout, with no listeners and no state.
 */
package com.lorlara.fallinlove.popup

import android.content.Context
import android.view.View
import com.lorlara.fallinlove.R
import razerdp.basepopup.BasePopupWindow

class LoadPopupWindow constructor(context: Context) : BasePopupWindow(context) {

    override fun onCreateContentView(): View = createPopupById(R.layout.popup_loadind)

    override fun onViewCreated(contentView: View) {

    }

}
