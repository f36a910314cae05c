/*
 * Shows a popup listing comments, which slides in and is filled through setData. Tapping a comment
 * opens the reply popup tagged with that comment's id. Sending a reply there forwards it to onSend
 * and closes both popups. Tapping a commenter's avatar opens that user's profile and closes this
 * popup.
 */
package com.lorlara.fallinlove.popup

import android.content.Context
import android.view.animation.Animation
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.adapter.CommentDetailAdapter
import com.lorlara.fallinlove.entity.dynamic.Comment
import com.lorlara.fallinlove.ui.home.PersonalInformationActivity
import razerdp.basepopup.BasePopupWindow
import razerdp.util.SimpleAnimationUtils

class DetailCommentPopupWindow(
    context: Context,
    var onSend: (content: String, articleId: String) -> Unit
) : BasePopupWindow(context) {

    /**
     * Both fields stay null until onViewCreated assigns them, so setData's safe calls skip the
     * list and title before then.
     */
    var commentAdapter: CommentDetailAdapter? = null
    var tvTitle: TextView? = null

    // Reply input popup; forwards the sent reply and closes this window as well
    private val replyPopupWindow by lazy {
        CommentPopupWindow(context) { content, articleId ->
            onSend.invoke(content, articleId)
            dismiss()
        }
    }

    /**
     * Slides vertically from offset 1f to 0f over 500 ms; the dismiss animation runs the same path
     * in reverse.
     */
    override fun onCreateShowAnimation(): Animation {
        return SimpleAnimationUtils.getTranslateVerticalAnimation(1f, 0f, 500)
    }

    override fun onCreateDismissAnimation(): Animation {
        return SimpleAnimationUtils.getTranslateVerticalAnimation(0f, 1f, 500)
    }

    override fun onCreateContentView(): View {
        return createPopupById(R.layout.popup_article_comment_detail)
    }

    override fun onViewCreated(contentView: View) {
        commentAdapter = CommentDetailAdapter()
        tvTitle = contentView.findViewById<TextView>(com.lorlara.common.R.id.tvTitle)
        contentView.findViewById<ImageView>(R.id.ivClose).apply {
            setOnClickListener {
                dismiss()
            }
        }
        contentView.findViewById<RecyclerView>(R.id.rvArticle).apply {
            addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL).apply {
                // If the drawable resolves to null, setDrawable is skipped and the decoration
                // keeps its default divider.
                context.getDrawable(R.drawable.divider_vertical_15)?.let {
                    it.setBounds(0, 0, it.intrinsicWidth, it.intrinsicHeight)
                    this.setDrawable(it)
                }
            })
            layoutManager = LinearLayoutManager(context)
            adapter = commentAdapter
            commentAdapter?.apply {
                // Every item tap reuses the one lazily built reply popup and retags it with the
                // tapped comment's id before showing it.
                setOnItemClickListener { _, _, position ->
                    replyPopupWindow.apply {
                        getItem(position).id?.let {
                            setData(it)
                        }
                    }.showPopupWindow()
                }
                // Child clicks on views other than the avatar do nothing.
                setOnItemChildClickListener { _, view, position ->
                    if (view.id == R.id.ivIcon) {
                        PersonalInformationActivity.start(this@DetailCommentPopupWindow.context, getItem(position).user_id)
                        dismiss()
                    }
                }
            }
        }
    }

    /**
     * commentSize is shown as given, followed by a fixed suffix, and is not counted from list. A
     * null list reaches the adapter as null. The method returns this so the caller can chain
     * showPopupWindow.
     */
    fun setData(list: List<Comment>?, commentSize: String): DetailCommentPopupWindow {
        commentAdapter?.setNewInstance(list?.toMutableList())
        tvTitle?.text = "${commentSize}条评论"
        return this
    }
}
