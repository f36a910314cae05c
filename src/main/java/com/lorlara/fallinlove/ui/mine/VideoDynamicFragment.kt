/*
 * Shows one dynamic post as a full page: a looping video when its type is "2", or else a
 * horizontal pager of pictures, with avatar, name, text and like, comment, share and follow
 * buttons. The post comes from the fragment arguments and is drawn straight away in initData, and
 * dynamicDetail then fetches a fresh copy that dynamicDtlLiveData binds with the same logic.
 * Clicks send requests through DynamicViewModel or PersonViewModel, and the LiveData observers in
 * initViewModel apply the results to the views. dynamicId is empty until initData has run, and
 * every handler that sends it reads it at click time.
 */
package com.lorlara.fallinlove.ui.mine

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.viewModels
import androidx.viewpager2.widget.ViewPager2
import com.lorlara.common.base.ViewModelFragment
import com.lorlara.common.extension.loadCircleImage
import com.lorlara.common.util.manager.AccountManager
import com.lorlara.common.widget.video.EmptyVideoView
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.adapter.PictureAdapter
import com.lorlara.fallinlove.entity.dynamic.DynamicInfo
import com.lorlara.fallinlove.popup.CommentPopupWindow
import com.lorlara.fallinlove.popup.DetailCommentPopupWindow
import com.lorlara.fallinlove.popup.PopupShare
import com.lorlara.fallinlove.ui.home.PersonalInformationActivity
import com.lorlara.fallinlove.vm.DynamicViewModel
import com.lorlara.fallinlove.vm.home.PersonViewModel
import com.lorlara.nim.ui.ChatActivity
import com.shuyu.gsyvideoplayer.GSYVideoManager

class VideoDynamicFragment : ViewModelFragment<DynamicViewModel>(R.layout.fragment_video_dynamic) {
    companion object {
        private const val EXTRA_DATA = "data"

        /**
         * The post is stored under EXTRA_DATA and read back with getSerializable and an as? cast,
         * so if the stored value is not a DynamicInfo every reader gets null and does nothing.
         */
        fun newInstance(video: DynamicInfo): VideoDynamicFragment {
            return VideoDynamicFragment().apply {
                arguments = bundleOf(EXTRA_DATA to video)
            }
        }
    }

    private var dynamicId = ""

    override val viewModel = viewModels<DynamicViewModel>()

    private val pictureAdapter = PictureAdapter()

    /**
     * Built lazily because requireContext only works once the fragment is attached. Its callback
     * passes an empty string first and the popup's articleId third, while commentPopupWindow below
     * passes articleId first.
     */
    private val detailCommentPopupWindow by lazy {
        DetailCommentPopupWindow(requireContext()) { content, articleId ->
            viewModel.value.articleComment("", content, articleId)
        }
    }

    private val commentPopupWindow by lazy {
        CommentPopupWindow(requireContext()) { content, articleId ->
            viewModel.value.articleComment(articleId, content)
        }
    }

    private val popupShare by lazy {
        PopupShare(requireContext())
    }

    /**
     * Separate view model used only to follow the post's author.
     */
    var personViewModel = viewModels<PersonViewModel>()

    override fun initUI() {
        val pager = requireView().findViewById<ViewPager2>(R.id.picturePager)
        pager.orientation = ViewPager2.ORIENTATION_HORIZONTAL
        pager.adapter = pictureAdapter

        requireView().findViewById<TextView>(R.id.tvAttention).setOnClickListener {
            (arguments?.getSerializable(EXTRA_DATA) as? DynamicInfo)?.let { video ->
                // Not logged in: nothing to do
                if (AccountManager.getToken().isEmpty()) return@let
                // is_follow "0" sends a follow request, and any other value opens a chat with the
                // author's yx_accid. Neither branch changes the button's text or selected state;
                // only initData and the dynamicDtlLiveData observer set those.
                if (video.is_follow == "0") {
                    personViewModel.value.addAttention(video.user_id)
                } else {
                    ChatActivity.talkTo(requireContext(), video.yx_accid.toString())
                }
            }
        }

        requireView().findViewById<TextView>(R.id.tvLikeCount).setOnClickListener {
            (arguments?.getSerializable(EXTRA_DATA) as? DynamicInfo)?.let {
                val tvLikeCount = requireView().findViewById<TextView>(R.id.tvLikeCount)
                // The selected state marks the post as already liked, so it decides between cancel
                // and like. The count itself changes only when favorLiveData reports back.
                if (tvLikeCount.isSelected) {
                    viewModel.value.articleFavorCancel(dynamicId, "")
                } else {
                    viewModel.value.articleFavor(dynamicId, "")
                }
            }
        }

        requireView().findViewById<TextView>(R.id.tvCommentCount).setOnClickListener {
            (arguments?.getSerializable(EXTRA_DATA) as? DynamicInfo)?.let { video ->
                video.comments?.let { comments ->
                    viewModel.value.commentListLiveData.value?.let {
                        // The popup opens only when the post has a comments value and a comment
                        // list has already arrived in commentListLiveData; otherwise the click
                        // does nothing. The list is requested at the end of initData and again
                        // after each posted comment.
                        detailCommentPopupWindow.setData(it.toMutableList(), comments)
                        detailCommentPopupWindow.showPopupWindow()
                    }
                }
            }
        }

        requireView().findViewById<TextView>(R.id.tvShareCount).setOnClickListener {
            viewModel.value.getShare("1", dynamicId)
        }

        val videoView = requireView().findViewById<EmptyVideoView>(R.id.videoView)
        // Looping makes the video restart on its own, with no replay control needed.
        videoView.setLooping(true)

        requireView().findViewById<ImageView>(R.id.ivAvatar).setOnClickListener {
            (arguments?.getSerializable(EXTRA_DATA) as? DynamicInfo)?.let { video ->
                PersonalInformationActivity.start(requireContext(), video.user_id)
            }
        }

        requireView().findViewById<TextView>(R.id.tvTitle).setOnClickListener {
            commentPopupWindow.setData(dynamicId)
            commentPopupWindow.showPopupWindow()
        }
    }

    override fun initData() {
        (arguments?.getSerializable(EXTRA_DATA) as? DynamicInfo)?.let { video ->
            dynamicId = video.id.toString()
            // Sent before the views are filled from the argument, so the reply from the server
            // replaces these values through dynamicDtlLiveData.
            viewModel.value.dynamicDetail(dynamicId)

            video.avatar?.let {
                requireView().findViewById<ImageView>(R.id.ivAvatar).loadCircleImage(it)
            }
            requireView().findViewById<TextView>(R.id.tvName).text = video.nickname
            requireView().findViewById<TextView>(R.id.tvTitle).text = video.content
            requireView().findViewById<TextView>(R.id.tvShareCount).text = video.shares
            requireView().findViewById<TextView>(R.id.tvCommentCount).text = video.comments
            requireView().findViewById<TextView>(R.id.tvLikeCount).text = video.favors.toString()
            requireView().findViewById<TextView>(R.id.tvLikeCount).isSelected = video.is_favor == 1
            requireView().findViewById<TextView>(R.id.tvAttention).isSelected = video.is_follow == "1"
            requireView().findViewById<TextView>(R.id.tvAttention).text = if (video.is_follow == "1") "发私信" else "关注"

            if (video.type == "2") {
                requireView().findViewById<EmptyVideoView>(R.id.videoView).visibility = View.VISIBLE
                requireView().findViewById<ViewPager2>(R.id.picturePager).visibility = View.GONE

                requireView().findViewById<EmptyVideoView>(R.id.videoView).setThumb(video.cover)

                // For a video post the first entry of images is the video address; if images is
                // null or empty the player only gets the cover thumbnail and performPlay still
                // runs.
                if (!video.images.isNullOrEmpty()) {
                    requireView().findViewById<EmptyVideoView>(R.id.videoView)
                        .setUp(video.images[0], true, "")
                }

                requireView().findViewById<EmptyVideoView>(R.id.videoView).performPlay()
            } else {
                requireView().findViewById<EmptyVideoView>(R.id.videoView).visibility = View.GONE
                requireView().findViewById<ViewPager2>(R.id.picturePager).visibility = View.VISIBLE

                // A null images list passes null to the adapter, which gets no picture list.
                pictureAdapter.setNewInstance(video.images?.toMutableList())
            }

            // Passing null as the second argument requests the comments for this post.
            viewModel.value.commentList(dynamicId, null)
        }
    }

    override fun initViewModel() {
        super.initViewModel()
        viewModel.value.favorLiveData.observe(viewLifecycleOwner) {
            requireView().findViewById<TextView>(R.id.tvLikeCount).apply {
                if (isSelected) {
                    // Moves the shown count by one, then flips the selected state. For example
                    // "12" while selected becomes "11" and unselected. The text must parse as an
                    // Int, or toInt throws NumberFormatException.
                    text = (text.toString().toInt() - 1).toString()
                } else {
                    text = (text.toString().toInt() + 1).toString()
                }

                isSelected = !isSelected
            }
        }

        viewModel.value.shareLiveData.observe(viewLifecycleOwner) {
            // Each share reply opens the share popup with that data.
            popupShare.setData(it)
            popupShare.showPopupWindow()
        }

        // Repeats the binding from initData, so the page shows the server's values once the detail
        // arrives.
        viewModel.value.dynamicDtlLiveData.observe(viewLifecycleOwner) {
            it.avatar?.let {
                requireView().findViewById<ImageView>(R.id.ivAvatar).loadCircleImage(it)
            }
            requireView().findViewById<TextView>(R.id.tvName).text = it.nickname
            requireView().findViewById<TextView>(R.id.tvTitle).text = it.content
            requireView().findViewById<TextView>(R.id.tvShareCount).text = it.shares
            requireView().findViewById<TextView>(R.id.tvCommentCount).text = it.comments
            requireView().findViewById<TextView>(R.id.tvLikeCount).text = it.favors.toString()
            requireView().findViewById<TextView>(R.id.tvLikeCount).isSelected = it.is_favor == 1
            requireView().findViewById<TextView>(R.id.tvAttention).text = if (it.is_follow == "1") "发私信" else "关注"
            requireView().findViewById<TextView>(R.id.tvAttention).isSelected = it.is_follow == "1"

            if (it.type == "2") {
                requireView().findViewById<EmptyVideoView>(R.id.videoView).visibility = View.VISIBLE
                requireView().findViewById<ViewPager2>(R.id.picturePager).visibility = View.GONE

                requireView().findViewById<EmptyVideoView>(R.id.videoView).setThumb(it.cover)

                if (!it.images.isNullOrEmpty()) {
                    requireView().findViewById<EmptyVideoView>(R.id.videoView)
                        .setUp(it.images[0], true, "")
                }

                requireView().findViewById<EmptyVideoView>(R.id.videoView).performPlay()
            } else {
                requireView().findViewById<EmptyVideoView>(R.id.videoView).visibility = View.GONE
                requireView().findViewById<ViewPager2>(R.id.picturePager).visibility = View.VISIBLE

                pictureAdapter.setNewInstance(it.images?.toMutableList())
            }
        }

        // After a comment is posted, reloads the detail for fresh counts and the comment list that
        // the comment popup shows.
        viewModel.value.commentLiveData.observe(viewLifecycleOwner) {
            viewModel.value.dynamicDetail(dynamicId)
            viewModel.value.commentList(dynamicId, null)
        }
    }

    override fun onPause() {
        super.onPause();
        // Pauses the video player while the fragment is paused.
        GSYVideoManager.onPause();
    }

    override fun onDestroyView() {
        // Releases only this page's player, so the page in view plays on.
        requireView().findViewById<EmptyVideoView>(R.id.videoView).release()
        super.onDestroyView()
    }
}
