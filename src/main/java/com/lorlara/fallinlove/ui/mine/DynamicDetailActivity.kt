/*
 * Shows one article's detail page: the author, the text, an image grid or a video cover, like and
 * comment counts, and the comment list, all keyed by the article id in the launching intent. Click
 * handlers set up in initUI only call DynamicViewModel actions. Results come back through the
 * LiveData observers in initViewModel, which fill the views. After a comment or like, those
 * observers fetch the detail and the comment list again. initData makes the first fetch of both,
 * and a delete or the 1003 page code closes the page.
 */
package com.lorlara.fallinlove.ui.mine

import android.content.Context
import android.content.Intent
import androidx.activity.viewModels
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.lorlara.common.base.ViewModelActivity
import com.lorlara.common.extension.loadCircleImage
import com.lorlara.common.extension.loadRoundImage
import com.lorlara.common.extension.setBgVip
import com.lorlara.common.extension.setGenderAndAge
import com.lorlara.common.extension.setLevel
import com.lorlara.common.extension.singleTop
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.adapter.CommentAdapter
import com.lorlara.fallinlove.adapter.HomeRecommendPictureAdapter
import com.lorlara.fallinlove.entity.dynamic.DynamicInfo
import com.lorlara.fallinlove.popup.CommentPopupWindow
import com.lorlara.fallinlove.popup.PopupShare
import com.lorlara.fallinlove.ui.home.PersonalInformationActivity
import com.lorlara.fallinlove.vm.DynamicViewModel
import kotlinx.android.synthetic.main.activity_dynamic_detail.*

class DynamicDetailActivity : ViewModelActivity<DynamicViewModel>(R.layout.activity_dynamic_detail) {

    // Image adapter for the nine-grid view. fillUI gives it the images and attaches it to
    // ngvDynamic only when the article type is "1".
    private val nineGridAdapter = HomeRecommendPictureAdapter(this)


    // Holds the comment rows. Its data is replaced whole each time commentListLiveData emits, and
    // click positions index into it.
    private var commentAdapter = CommentAdapter()
    override val viewModel: Lazy<DynamicViewModel> = viewModels()

    // Set from the intent in initUI and read only by the share button; the other handlers read the
    // extra from the intent again. It is null when the extra is absent.
    private var articleId: String? = ""

    /**
     * 第一个参数表示评论内容，第二个参数表示文章id
     */
    private val commentPopupWindow by lazy {
        CommentPopupWindow(this) { content, articleId ->
            viewModel.value.articleComment(articleId, content)
        }
    }
    // Reply popup. setData is given a comment id, and the callback posts the content as a reply
    // with an empty article id and that comment id.
    internal val replyPopupWindow by lazy {
        CommentPopupWindow(this) { content, commentId ->
            viewModel.value.articleComment("", content, commentId)
        }
    }

    // Created on the first share result and then reused; the shareLiveData observer fills it
    // before each show.
    private val popupShare: PopupShare by lazy {
        PopupShare(this)
    }

    override fun initUI() {
        articleId = intent?.getStringExtra(ARTICLE_ID)
        // Type 1 from start() shows the delete button. Any other value, including the default 0,
        // leaves its visibility as the layout sets it.
        if (intent.getIntExtra(TYPE, 0) == 1) {
            ivDtl.isVisible = true
        }
        //评论
        tvCommentCount.setOnClickListener {
            commentPopupWindow.run {
                // Passes the article id so the popup hands it back to the callback as the second
                // argument. If the extra is missing, the popup still shows.
                intent.getStringExtra(ARTICLE_ID)?.let {
                    setData(it)
                }
                showPopupWindow()
            }
        }
        rvComment.run {
            val decoration = DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
            context.getDrawable(R.drawable.divider_vertical_15)?.let {
                // The bounds match the drawable's own size, so each divider is drawn at its
                // intrinsic height.
                it.setBounds(0, 0, it.intrinsicWidth, it.intrinsicHeight)
                decoration.setDrawable(it)
            }

            addItemDecoration(decoration)
            layoutManager = LinearLayoutManager(this@DynamicDetailActivity)
            adapter = commentAdapter

            commentAdapter.run {
                setOnItemChildClickListener { _, view, position ->
                    val comment = commentAdapter.data[position]
                    when (view.id) {
                        R.id.tvContent -> {
                            replyPopupWindow.run {
                                setData("${comment.id}")
                                showPopupWindow()
                            }
                        }
                        R.id.ivLike -> {
                            // The icon's selected state picks the action: selected cancels the
                            // like, otherwise the comment is liked. The article id is left empty
                            // so the call targets the comment.
                            if (view.isSelected) {
                                viewModel.value.articleFavorCancel(
                                    "", comment.id
                                )
                            } else {
                                viewModel.value.articleFavor(
                                    "", comment.id
                                )
                            }
                        }
                        R.id.ivAvatar -> {
                            comment.user_id?.let {
                                PersonalInformationActivity.start(this@DynamicDetailActivity, it)
                            }
                        }

                    }
                }
                setOnItemClickListener { _, _, _ ->
                }
                // Layout shown while the comment list has no rows.
                setEmptyView(R.layout.layout_empty_commnet)
            }

        }
        ngvDynamic.run {
            // Opens the viewer with a one-item list holding the loaded article, plus the tapped
            // image position. Nothing happens until the detail has loaded.
            setOnImageClickListener { position, _ ->
                viewModel.value.dynamicDtlLiveData.value?.let {
                    VideoDynamicActivity.start(
                        this@DynamicDetailActivity,
                        mutableListOf(it),
                        position
                    )
                }
            }
        }
        cdViewVideo.setOnClickListener {
            viewModel.value.dynamicDtlLiveData.value?.let {
                VideoDynamicActivity.start(this@DynamicDetailActivity, mutableListOf(it), 0)
            }
        }
        ivAvatar.setOnClickListener {
            viewModel.value.dynamicDtlLiveData.value?.let {
                it.user_id?.let { userId ->
                    PersonalInformationActivity.start(this@DynamicDetailActivity, userId)
                }
            }
        }
        ivDtl.setOnClickListener {
            intent.getStringExtra(ARTICLE_ID)?.let {
                // The second argument is null here. A successful delete is handled by the
                // dynamicDelLiveData observer.
                viewModel.value.articleDel(
                    it, null
                )
            }

        }
        tvLikeCount.setOnClickListener {

            intent.getStringExtra(ARTICLE_ID)?.let {
                // fillUI sets the selected state from is_favor, so a liked article gets a cancel
                // call and an unliked one gets a like call. The comment id is empty.
                if (tvLikeCount.isSelected) {
                    viewModel.value.articleFavorCancel(
                        it, ""
                    )
                } else {
                    viewModel.value.articleFavor(
                        it, ""
                    )
                }
            }
        }
        this.tvShare.setOnClickListener {
            // Uses the id read in initUI. The result arrives through shareLiveData, which opens
            // the share popup.
            viewModel.value.getShare("1", articleId)
        }
    }

    // Loads the detail and the first comment list for the intent's article id. Without an id,
    // nothing is loaded.
    override fun initData() {
        intent.getStringExtra(ARTICLE_ID)?.run {
            viewModel.value.dynamicDetail(this)
            viewModel.value.commentList(this, null)
        }
    }

    // Writes one DynamicInfo into the header views. It runs on every detail emission, so it also
    // refreshes the counts and the like state after a like or a comment.
    private fun fillUI(dynamic: DynamicInfo) {
        tvCommentCount.text = dynamic.comments
        tvLikeCount.text = dynamic.favors.toString()
        tvRecommendGender.setGenderAndAge(dynamic.sex, dynamic.age)
        tvName.text = dynamic.nickname
        ivAvatar.loadCircleImage(dynamic.avatar.toString())
        tvCreate.text = dynamic.tran_time
        tvContent.text = dynamic.content

        ivRecommendVipLevel.setBgVip(dynamic.vip_id)
        tvRecommendLevel.setLevel(1, dynamic.anchor_level.toInt())

        // Type "1" shows the image grid and hides the video card; any other type shows the video
        // card with its cover at radius 10. A null images or cover list leaves the earlier content
        // in place.
        if (dynamic.type == "1") {
            cdViewVideo.isVisible = false
            ngvDynamic.isVisible = true
            dynamic.images?.let {
                nineGridAdapter.setData(it)
            }

            ngvDynamic.setAdapter(nineGridAdapter)
        } else {
            ngvDynamic.isVisible = false
            cdViewVideo.isVisible = true
            dynamic.cover?.let {
                ivCover.loadRoundImage(src = it, radius = 10)
            }
        }
        // Any is_favor other than 1 counts as not liked, so the next tap sends a like.
        tvLikeCount.isSelected = dynamic.is_favor == 1

    }

    override fun initViewModel() {
        super.initViewModel()
        viewModel.value.run {
            dynamicDtlLiveData.observe(this@DynamicDetailActivity) {
                fillUI(it)
            }
            // A successful comment or reply shows a toast, then fetches the detail and comments
            // again so the count and the list update.
            commentLiveData.observe(this@DynamicDetailActivity) {
                showMessage("评论成功")
                intent.getStringExtra(ARTICLE_ID)?.run {
                    viewModel.value.dynamicDetail(this)
                    viewModel.value.commentList(this, null)
                }
            }

            dynamicDelLiveData.observe(this@DynamicDetailActivity) {
                // Clear-top finishes this page and the stale list under it, and a new list opens
                // without the deleted item.
                startActivity(Intent(this@DynamicDetailActivity, DynamicActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
                finish()
            }
            commentListLiveData.observe(this@DynamicDetailActivity) {
                // setNewInstance replaces the rows instead of appending, so each reload shows only
                // the latest list.
                commentAdapter.setNewInstance(it.toMutableList())
            }
            // Runs the same reload after a like or an unlike, on the article or on a comment.
            // fillUI then resets the article's like state from the fetched data.
            favorLiveData.observe(this@DynamicDetailActivity) {
                intent.getStringExtra(ARTICLE_ID)?.run {
                    viewModel.value.dynamicDetail(this)
                    viewModel.value.commentList(this, null)
                }
            }
            shareLiveData.observe(this@DynamicDetailActivity) {
                this@DynamicDetailActivity.popupShare.setData(it)
                this@DynamicDetailActivity.popupShare.showPopupWindow()
            }
            pageIndexLiveData.observe(this@DynamicDetailActivity) {
                // 1003: the article is gone, close this page
                if (it == 1003) {
                    this@DynamicDetailActivity.finish()
                }
            }
        }
    }

    companion object {
        private val ARTICLE_ID = "article_id"
        private var TYPE = "type"

        /**
         * Puts the type and the article id into the intent. Type defaults to 0; only 1 makes
         * initUI show the delete button.
         */
        fun start(context: Context, articleId: String, type: Int = 0) {
            context.startActivity(
                Intent(context, DynamicDetailActivity::class.java)
                    .putExtra(TYPE, type)
                    .putExtra(ARTICLE_ID, articleId)
                    .singleTop()
            )
        }
    }
}
