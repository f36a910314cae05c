/*
 * Shows a popup card for one Girl and reports taps through the single confirm callback.
 * onViewCreated wires the close, confirm and avatar clicks and caches the text and image views.
 * setData then fills those views from a Girl and stores the Girl and its id. The confirm button
 * passes the stored Girl but the avatar passes only the id string, so whoever supplies confirm
 * must check the argument's type.
 */
package com.lorlara.fallinlove.popup

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import com.lorlara.common.extension.loadCircleImage
import com.lorlara.common.extension.setGenderAndAge
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.entity.home.Girl
import razerdp.basepopup.BasePopupWindow

/**
 * confirm takes Any? because two clicks share it with different payloads: a Girl from tvConfirm
 * and a String id from ivAvatar.
 */
class PopupVideo(context: Context, private val confirm: (data: Any?) -> Unit) :
    BasePopupWindow(context) {

    private var tvName: TextView? = null
    private var tvFee: TextView? = null
    private var tvLocation: TextView? = null
    private var ivAvatar: ImageView? = null
    private var tvGender: TextView? = null
    private var tvStatus: TextView? = null
    private var girl: Girl? = null
    private var userId:String? = null

    override fun onCreateContentView(): View {
        return createPopupById(R.layout.popup_video)

    }

    override fun onViewCreated(contentView: View) {
        contentView.findViewById<View>(R.id.ivClose).setOnClickListener {
            dismiss()
        }
        contentView.findViewById<TextView>(R.id.tvConfirm).setOnClickListener {
            confirm.invoke(girl)
        }
        contentView.findViewById<ImageView>(R.id.ivAvatar).setOnClickListener {
            confirm.invoke(userId)
        }

        tvName = contentView.findViewById(R.id.tvName)
        tvStatus = contentView.findViewById(R.id.tvStatus)
        tvGender = contentView.findViewById(R.id.tvGender)
        tvLocation = contentView.findViewById(R.id.tvLocation)
        tvFee = contentView.findViewById(R.id.tvFee)
        ivAvatar = contentView.findViewById(R.id.ivAvatar)
    }

    /**
     * If the views have not been found yet, the safe calls skip them, and only girl and userId are
     * stored.
     */
    fun setData(item: Girl) {
        this.girl = item
        this.userId = item.id
        tvName?.text = item.nickname

        item.avatar?.let {
            ivAvatar?.loadCircleImage(it)
        }
        tvGender?.setGenderAndAge(item.sex, item.age)
        tvLocation?.text = item.city
        // A null or empty city hides the location view, so no blank label shows.
        tvLocation?.isVisible = !item.city.isNullOrEmpty()
        tvFee?.text = "${item.video_coin}萱粉/分钟"
        // is_idle is compared to the string "1". Any other value, including null, shows the busy
        // text and makes isSelected true.
        tvStatus?.text = if (item.is_idle == "1") "空闲" else "忙碌"
        tvStatus?.isSelected = item.is_idle != "1"
    }

}
