/*
 * Shows a membership nameplate popup in which cancel dismisses and confirm only invokes the
 * confirm callback. setVipStatus must follow onViewCreated to have an effect; for step 1 it
 * recolours and rewords the tip and hides both buttons.
 */
package com.lorlara.fallinlove.popup.member

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.lorlara.fallinlove.R
import razerdp.basepopup.BasePopupWindow

class PopupNameplate(context: Context, private val confirm: () -> Unit) : BasePopupWindow(context) {

    override fun onCreateContentView(): View = createPopupById(R.layout.popup_member_nameplate)

    private var tvTips: TextView? = null
    private var tvCancel: TextView? = null
    private var tvConfirm: TextView? = null

    override fun onViewCreated(contentView: View) {
        tvCancel = contentView.findViewById<TextView>(R.id.tvCancel)
            .apply {
                setOnClickListener { dismiss() }
            }
        tvConfirm = contentView.findViewById<TextView>(R.id.tvConfirm)
            .apply { setOnClickListener { confirm() } }
        tvTips = contentView.findViewById(R.id.tvTips)
    }

    /**
     * Unhandled steps leave the inflated layout untouched. With step 1 the buttons disappear, so
     * neither cancel nor confirm can be tapped afterwards.
     */
    fun setVipStatus(step: Int) {
        when (step) {
            1 -> {
                tvTips?.setTextColor(ContextCompat.getColor(context, R.color.RFC))
                tvTips?.text = context.getString(R.string.member_tips_own)
                tvCancel?.visibility = View.GONE
                tvConfirm?.visibility = View.GONE
            }
        }
    }
}
