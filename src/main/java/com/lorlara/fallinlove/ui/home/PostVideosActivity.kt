/*
 * Lets the user attach one video, picked from the gallery or recorded with the camera, uploads it
 * at once, and then publishes it with the typed text as a post. The click handlers in initUI start
 * the pick or the capture. onActivityResult gets the file and uploads it through UploadUtils on
 * the io scheduler, and the success callback stores the returned url and cover in talentUrl and
 * videoCover. Publishing needs talentUrl to be set, and each release result closes the screen.
 * Both upload paths share one Disposable, which is disposed in onDestroy.
 */
package com.lorlara.fallinlove.ui.home

import android.Manifest
import android.content.Intent
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import androidx.activity.viewModels
import androidx.lifecycle.Observer
import com.lorlara.common.base.ViewModelActivity
import com.lorlara.common.extension.loadRoundImage
import com.lorlara.common.extension.singleTop
import com.lorlara.common.network.base.BaseResult
import com.lorlara.common.util.MatisseUtils
import com.lorlara.common.util.UploadUtils
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.popup.LoadPopupWindow
import com.lorlara.fallinlove.ui.mine.VideoPlayActivity
import com.lorlara.fallinlove.vm.DynamicViewModel
import com.lorlara.nim.ui.CaptureVideoActivity
import com.lorlara.nim.utils.storage.StorageType
import com.lorlara.nim.utils.storage.StorageUtil
import com.lorlara.nim.utils.string.StringUtil
import com.zhihu.matisse.Matisse
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.File
import kotlinx.android.synthetic.main.activity_post_video.*
import razerdp.basepopup.QuickPopupBuilder
import razerdp.basepopup.QuickPopupConfig
import razerdp.widget.QuickPopup

class PostVideosActivity : ViewModelActivity<DynamicViewModel>(R.layout.activity_post_video) {

    override val viewModel: Lazy<DynamicViewModel> = viewModels()

    /**
     * Request code for the gallery picker; onActivityResult compares it with requestCodeVideo to
     * tell gallery results from camera results.
     */
    private var talentCode = 9998

    /**
     * Remote url of the uploaded video; null means no video is attached, which decides both what a
     * tap on vdTalent does and whether publishing is allowed.
     */
    var talentUrl: String? = null
    /**
     * Local path of the picked or recorded file, used to play a preview before publishing.
     */
    var videoUrl: String? = null
    var videoCover: String? = null

    private var selectQuickPopup: QuickPopup? = null

    /**
     * Target file for the camera capture; it is set in chooseVideoFromCamera before the capture
     * screen starts and read back in onActivityResult.
     */
    private var videoFile: File? = null
    private var videoFilePath: String? = null
    private val requestCodeVideo = 10012
    /**
     * 加载中的弹窗
     */
    private val loadPopupWindow by lazy { LoadPopupWindow(this) }
    private var upload: Disposable? = null

    override fun initUI() {
        vdTalent.setOnClickListener {
            // With no uploaded video, a tap asks for storage read permission and then opens the
            // source chooser; once a video is uploaded, a tap plays the local copy instead.
            if (talentUrl.isNullOrEmpty()) {
                getPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, {
                    // The popup is built on the first tap and kept, so later taps reuse it.
                    if (selectQuickPopup == null) {
                        selectQuickPopup = QuickPopupBuilder.with(this)
                            .contentView(R.layout.popup_select_video)
                            .config(
                                QuickPopupConfig.generateDefault()
                                    .gravity(Gravity.BOTTOM)
                                    .withClick(R.id.tvCancel, View.OnClickListener {
                                        selectQuickPopup?.dismiss()
                                    })
                                    .withClick(R.id.tvPhoto, View.OnClickListener {
                                        selectQuickPopup?.dismiss()
                                        // Passes talentCode so the picker's result lands in the
                                        // gallery branch of onActivityResult.
                                        MatisseUtils.selectPictureVideo(
                                            this@PostVideosActivity,
                                            talentCode,
                                            1
                                        )
                                    })
                                    .withClick(R.id.tvCamera, View.OnClickListener {
                                        selectQuickPopup?.dismiss()
                                        chooseVideoFromCamera()
                                    })
                            )
                            .build()
                    }
                    selectQuickPopup?.showPopupWindow()
                }, {
                    showMessage(getString(R.string.read_permission_deny))
                })
            } else {
                VideoPlayActivity.start(this@PostVideosActivity, videoUrl)
            }
        }
        ivDelete.setOnClickListener {
            // Clearing talentUrl is enough to block publishing and make the next tap open the
            // chooser again; videoUrl and videoCover stay as they were until the next upload
            // overwrites them.
            talentUrl = null
            vdTalent.setImageResource(R.mipmap.img_add_long)
            ivDelete.visibility = View.GONE
            imgPlay.visibility = View.GONE
        }
        btnPublish.setOnClickListener {
            // The text is checked first, so if both text and video are missing, the user only sees
            // the empty-content message.
            if (!TextUtils.isEmpty(etContent.text)) {
                if (talentUrl != null) {
                    // Sends the remote url and cover from the upload, not the local videoUrl.
                    viewModel.value.articleRelease(
                        2,
                        etContent.text.toString(),
                        talentUrl.toString(),
                        videoCover.toString()
                    )
                } else {
                    showMessage("视频不能为空")
                }
            } else {
                showMessage("分享内容不能为空")
            }
        }
    }

    override fun initViewModel() {
        super.initViewModel()

        // Each value posted to releaseLiveData is treated as success: a message is shown,
        // HomeActivity is started through the singleTop wrapper, and this screen finishes.
        viewModel.value.releaseLiveData.observe(this, Observer<BaseResult<Any>> {
            showMessage("发布成功")
            startActivity(singleTop(Intent(this@PostVideosActivity, HomeActivity::class.java)))
            finish()
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        //相册返回视频
        if (resultCode == RESULT_OK && requestCode == talentCode) {
            // Only the first returned path is used.
            val mSelected: List<String> = Matisse.obtainPathResult(data)
            //图片路径 同样视频地址也是这个 根据requestCode
            if (mSelected.isNotEmpty()) {
                // The loading popup is dismissed in both the success and the error callback, so it
                // closes however the upload ends.
                loadPopupWindow.showPopupWindow()
                this.videoUrl = mSelected[0]
                upload = UploadUtils.uploadVideo(UploadUtils.TYPE_USER, mSelected[0])
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        this.talentUrl = it.url.toString()
                        this.videoCover = it.videoCover.toString()
                        ivDelete.visibility = View.VISIBLE
                        imgPlay.visibility = View.VISIBLE
                        vdTalent?.loadRoundImage(videoCover.toString(), 10)
                        loadPopupWindow.dismiss()
                    }, {
                        it.printStackTrace()
                        loadPopupWindow.dismiss()
                        showMessage("上传失败")
                    })
            }
        } else if (requestCode == requestCodeVideo) {
            // Because && binds tighter than ||, the file name is read from the result Intent when
            // the result is OK and no file was prepared, or whenever the prepared file is null or
            // missing, whatever the result code.
            if (resultCode == RESULT_OK && videoFile == null || videoFile?.exists() != true) {
                val filePath = data?.getStringExtra(CaptureVideoActivity.EXTRA_DATA_FILE_NAME)
                if (!filePath.isNullOrEmpty()) {
                    videoFile = File(filePath)
                }
            }
            videoFile?.let {
                if (!it.exists()) {
                    // With no file on disk there is nothing to upload, so the method returns.
                    return
                }
                // A zero-length file is deleted and skipped instead of being uploaded.
                if ((videoFile?.length() ?: 0) <= 0) {
                    videoFile?.delete()
                    return
                }

                videoUrl = videoFile?.path
                loadPopupWindow.showPopupWindow()
                // Same upload and view updates as the gallery branch; only the source path
                // differs.
                upload = UploadUtils.uploadVideo(UploadUtils.TYPE_USER, videoFile?.path.toString())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        this.talentUrl = it.url.toString()
                        this.videoCover = it.videoCover.toString()
                        ivDelete.visibility = View.VISIBLE
                        imgPlay.visibility = View.VISIBLE
                        vdTalent?.loadRoundImage(videoCover.toString(), 10)
                        loadPopupWindow.dismiss()
                    }, {
                        it.printStackTrace()
                        loadPopupWindow.dismiss()
                        showMessage("上传失败")
                    })
            }
        }
    }

    fun chooseVideoFromCamera() {
        // Without enough free space, the capture screen is never started.
        if (!StorageUtil.hasEnoughSpaceForWrite(this, StorageType.TYPE_VIDEO, true)) {
            return
        }

        // A new random name for each capture keeps recordings from overwriting each other in temp
        // storage.
        videoFilePath =
            StorageUtil.getWritePath(this, StringUtil.get36UUID() + ".mp4", StorageType.TYPE_TEMP)
        videoFile = if (videoFilePath != null) {
            File(videoFilePath!!)
        } else {
            null
        }

        // videoFilePath may be null here; onActivityResult then falls back to the file name in the
        // result Intent.
        CaptureVideoActivity.start(this, videoFilePath, requestCodeVideo)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing the upload stops a pending callback from touching the views of a destroyed
        // activity; only the latest upload is held in this field.
        upload?.dispose()
    }
}
