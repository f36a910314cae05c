/*
 * Shows a popup with a text box and a send icon. Tapping send passes the typed text and the
 * article id stored by setData to onSend, then clears the box and closes the popup.
 */
package com.lorlara.fallinlove.popup

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import com.lorlara.fallinlove.R
import razerdp.basepopup.BasePopupWindow

class CommentPopupWindow(
    context: Context,
    val onSend: (content: String, articleId: String) -> Unit
) : BasePopupWindow(context) {

    /**
     * Set through setData and sent unchanged with every message until it is set again.
     */
    var articleId = ""

    override fun onCreateContentView(): View {
        return createPopupById(R.layout.popup_comment)
    }

    override fun onViewCreated(contentView: View) {
        val etComment = contentView.findViewById<EditText>(R.id.etComment)
        contentView.findViewById<ImageView>(R.id.ivSend).apply {
            setOnClickListener {
                // Only an empty box is ignored; text made only of spaces still counts as content
                // and is sent.
                if (!TextUtils.isEmpty(etComment.text)) {
                    onSend.invoke(etComment.text.toString(), articleId)
                    etComment.setText("")
                    dismiss()
                }
            }
        }
    }

    fun setData(articleId: String) {
        this.articleId = articleId
    }
}
