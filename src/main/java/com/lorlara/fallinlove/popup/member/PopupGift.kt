/*
 * Shows a membership gift popup whose confirm button passes the last step given to setVipStatus to
 * the callback, without dismissing. setVipStatus sets the content text, stores the step, and
 * restyles the tip and button for steps 0, 1 and 2.
 */
package com.lorlara.fallinlove.popup.member

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.lorlara.fallinlove.R
import razerdp.basepopup.BasePopupWindow

class PopupGift(context: Context, private val confirm: (Int) -> Unit) : BasePopupWindow(context) {

    override fun onCreateContentView(): View = createPopupById(R.layout.popup_member_gift)

    private var tvContent: TextView? = null
    private var tvConfirm: TextView? = null
    private var tvTips: TextView? = null
    /**
     * Holds the last step from setVipStatus, 0 until it is first called; the confirm click reads
     * it.
     */
    private var have = 0

    override fun onViewCreated(contentView: View) {
        tvConfirm = contentView.findViewById<TextView>(R.id.tvConfirm)
            .apply {
                setOnClickListener {
                    confirm(have)
                }
            }
        // This id comes from another module's R class rather than this app's.
        tvContent = contentView.findViewById(com.netease.nim.avchatkit.R.id.tvContent)
        tvTips = contentView.findViewById(R.id.tvTips)
    }

    /**
     * Content and have update for every step, but steps other than 0, 1 and 2 leave the styling as
     * it was. For example, step 1 shows the received label in the RFC tint, and a tap then calls
     * confirm(1).
     */
    fun setVipStatus(step: Int, content: String) {
        tvContent?.text = content
        have = step
        when (step) {
            1 -> {
                tvTips?.apply {
                    setTextColor(ContextCompat.getColor(context, R.color.RFC))
                    text = context.getString(R.string.member_tips_own)
                }
                tvConfirm?.apply {
                    setText(R.string.member_gift_received)
                    setTextColor(ContextCompat.getColorStateList(context, R.color.RFC))
                    setBackgroundResource(R.drawable.box_r100)
                    backgroundTintList = ContextCompat.getColorStateList(context, R.color.RFC)
                }
            }
            // Step 2 shows the same own-member tip as step 1 but keeps the button's default look,
            // changing only its label.
            2 -> {
                tvTips?.apply {
                    setTextColor(ContextCompat.getColor(context, R.color.RFC))
                    text = context.getString(R.string.member_tips_own)
                }
                tvConfirm?.apply {
                    setText(R.string.member_gift_receive)
                }
            }
            0 -> {
                tvConfirm?.setText(R.string.member_confirm_receive)
            }

        }
    }
}
