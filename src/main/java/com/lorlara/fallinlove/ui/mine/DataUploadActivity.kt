/*
 * Lets the user pick a cover image, one video and six photos, uploads each as soon as it is
 * picked, and submits the resulting urls through MineViewModel. initUI wires taps to permission
 * checks and then to the image picker or a video-capture screen, each started with its own request
 * code. onActivityResult routes the returned paths by that code to UploadUtils, whose work runs on
 * the io scheduler and reports back on the main thread. Uploaded urls are kept in coverUrl,
 * talentUrl and imgList, which btnSave checks and joins before calling anchorApply; photo uploads
 * reach imgList through pictureLiveData and its observer.
 */
package com.lorlara.fallinlove.ui.mine

import android.Manifest
import android.content.Intent
import android.view.Gravity
import android.view.View
import androidx.activity.viewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import com.lorlara.common.base.ViewModelActivity
import com.lorlara.common.extension.loadRoundImage
import com.lorlara.common.util.MatisseUtils
import com.lorlara.common.util.ScreenUtil
import com.lorlara.common.util.UploadUtils
import com.lorlara.common.widget.GridItemDecoration
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.adapter.SelectImgAdapter
import com.lorlara.fallinlove.entity.dynamic.UploadUIEntity
import com.lorlara.fallinlove.popup.LoadPopupWindow
import com.lorlara.fallinlove.vm.MineViewModel
import com.lorlara.nim.ui.CaptureVideoActivity
import com.lorlara.nim.utils.storage.StorageType
import com.lorlara.nim.utils.storage.StorageUtil
import com.lorlara.nim.utils.string.StringUtil
import com.zhihu.matisse.Matisse
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.File
import kotlinx.android.synthetic.main.activity_data_upload.*
import razerdp.basepopup.QuickPopupBuilder
import razerdp.basepopup.QuickPopupConfig
import razerdp.widget.QuickPopup

/**
 * 资料上传
 */
class DataUploadActivity : ViewModelActivity<MineViewModel>(R.layout.activity_data_upload) {

    //头像url
    var coverUrl: String? = null

    //视频
    var talentUrl: String? = null

    //视频链接，用于预览播放
    var videoUrl: String? = null

    //视频封面图
    var videoCover: String? = null

    /**
     * Set by chooseVideoFromCamera before the capture screen starts, and read back when the
     * requestCodeVideo result arrives; it may be replaced there by the file name the capture
     * screen returns.
     */
    private var videoFile: File? = null
    private var videoFilePath: String? = null

    /**
     * Built on the first tap of vdTalent and reused on later taps.
     */
    private var selectQuickPopup: QuickPopup? = null

    override val viewModel: Lazy<MineViewModel> = viewModels()

    /**
     * Each picker or capture launch uses one of these distinct codes so that onActivityResult can
     * tell the results apart.
     */
    private var coverCode = 9999
    private var talentCode = 9998
    private var imgCode = 9997
    private var imgList: MutableList<UploadUIEntity> = ArrayList()
    private val requestCodeVideo = 10012

    /**
     * The same adapter instance backs the ivImg grid and supplies the photo urls joined in
     * btnSave.
     */
    var imgAdapter: SelectImgAdapter = SelectImgAdapter(6)
    override fun initUI() {
        ivCover.setOnClickListener {
            //1、选择头像，申请读取sd卡权限，因为需要读取图片资源
            getPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, {
                //访问相册或拍照选择头像，只选择一张
                MatisseUtils.selectPicture(this, coverCode, 1)
            }) {
                showMessage(getString(R.string.read_permission_deny))
            }
        }
        vdTalent.setOnClickListener {
            // With no uploaded video yet, a tap opens the pick-or-record popup; once talentUrl is
            // set, the same tap plays the video instead.
            if (talentUrl.isNullOrEmpty()) {
                getPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, {
                    if (selectQuickPopup == null) {
                        selectQuickPopup = QuickPopupBuilder.with(this)
                            .contentView(R.layout.popup_select_video)
                            .config(
                                QuickPopupConfig.generateDefault().gravity(Gravity.BOTTOM)
                                    .withClick(R.id.tvCancel) {
                                        selectQuickPopup?.dismiss()
                                    }
                                    .withClick(R.id.tvPhoto) {
                                        selectQuickPopup?.dismiss()
                                        MatisseUtils.selectPictureVideo(this, talentCode, 1)
                                    }
                                    .withClick(R.id.tvCamera) {
                                        selectQuickPopup?.dismiss()
                                        chooseVideoFromCamera()
                                    }
                            ).build()
                    }
                    selectQuickPopup?.showPopupWindow()
                }) {
                    showMessage(getString(R.string.read_permission_deny))
                }
            } else {
                // videoUrl holds the local path recorded when the video was picked or recorded,
                // not the uploaded url.
                VideoPlayActivity.start(this, videoUrl)
            }
        }

        ivImg.run {
            addItemDecoration(GridItemDecoration(0, ScreenUtil.dip(this@DataUploadActivity, 14)))
            layoutManager = GridLayoutManager(this@DataUploadActivity, 3)
            adapter = imgAdapter
        }
        with(imgAdapter) {
            setOnItemClickListener { adapter, view, position ->
                if (data[position].itemType == UploadUIEntity.TYPE_ADD) {
                    getPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, {
                        //访问相册选择图片，最多补满6张
                        MatisseUtils.selectPicture(this@DataUploadActivity, imgCode, 7 - data.size)
                    }) {
                        showMessage(getString(R.string.read_permission_deny))
                    }
                }
            }
            setOnItemChildClickListener { adapter, view, position ->
                if (view.id == R.id.ivDelete) {
                    // The removal is skipped when position is outside imgList, and the adapter is
                    // refilled from imgList in either case.
                    if (imgList.size > position) {
                        imgList.removeAt(position)
                    }
                    imgAdapter.setNewData(imgList)
                }
            }
        }
        ivDelete.setOnClickListener {
            // Clearing talentUrl makes isParamValid fail until a new video is uploaded, and makes
            // the next vdTalent tap reopen the picker rather than play.
            talentUrl = null
            videoCover = null
            videoUrl = null
            vdTalent.setImageResource(R.mipmap.img_add_long)
            ivDelete.visibility = View.GONE
            imgPlay.visibility = View.GONE
        }
        btnSave.setOnClickListener {
            // Only a wrong photo count shows a message; a missing cover or video stops the save
            // silently.
            if (!isParamValid()) return@setOnClickListener
            var urlStr: String? = null
            // Joins the photos' urls with commas, e.g. "a", "b" gives "a,b"; the add tile is left
            // out, so with no photos urlStr stays null.
            imgAdapter.data.filter { it.itemType == UploadUIEntity.TYPE_DATA }.forEach(action = {
                urlStr = if (urlStr == null) {
                    "${it.url}"
                } else {
                    "${urlStr},${it.url}"
                }
            })
            // Only the cover url, the joined photo urls and the video url are passed; every other
            // argument is null.
            viewModel.value.anchorApply(
                null,
                null,
                null,
                null,
                coverUrl,
                urlStr,
                talentUrl,
                null
            )
        }
    }

    override fun initViewModel() {
        super.initViewModel()
        // Any value posted to anchorLiveData opens TheHostAuthenticationActivity, whatever the
        // value is.
        viewModel.value.anchorLiveData.observe(this, Observer {
            TheHostAuthenticationActivity.start(this, 0)
        })
        viewModel.value.pictureLiveData.observe(this, Observer {
            run {
                // Each upload batch is appended, so imgList grows across picks and the adapter is
                // refilled from the whole list.
                imgList.addAll(it)
                imgAdapter.setData(imgList)
            }
        })
    }

    /**
     * Requires an uploaded cover, an uploaded video and exactly six entries in imgList, checked in
     * that order.
     */
    private fun isParamValid(): Boolean {
        if (coverUrl == null) {
            return false
        }
        if (talentUrl == null) {
            return false
        }
        if (imgList.size != 6) {
            showMessage("请上传6张")
            return false
        }
        return true
    }

    /**
     * One lazily created loading popup is shared by all upload flows; each shows it before
     * subscribing and dismisses it on both success and failure.
     */
    private val loadPopupWindow: LoadPopupWindow by lazy { LoadPopupWindow(this) }

    // Uploads still running when the screen is destroyed are disposed then.
    private val uploads = CompositeDisposable()

    override fun onDestroy() {
        super.onDestroy()
        uploads.dispose()
    }

    /**
     * The three picker branches act only on RESULT_OK, while the camera branch runs for any result
     * code and relies on the file checks below.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK && requestCode == coverCode) {
            val result = Matisse.obtainPathResult(data)
            val path = result[0]
            // The picked local image is shown at once and is replaced by the uploaded url when the
            // upload succeeds.
            ivCover.loadRoundImage(path, 10)
            if (result.isNotEmpty()) {
                loadPopupWindow.showPopupWindow()
                UploadUtils.uploadImages(UploadUtils.TYPE_MODEL, result)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        // An empty upload result leaves coverUrl unchanged, but the loading popup
                        // is still dismissed, as it is on a failure.
                        if (it.size > 0) {
                            coverUrl = it[0].url.toString()
                            ivCover.loadRoundImage(it[0].url.toString())
                        }
                        loadPopupWindow.dismiss()
                    }, {
                        it.printStackTrace()
                        loadPopupWindow.dismiss()
                        showMessage("上传失败")
                    }).also { uploads.add(it) }
            }

        } else if (resultCode == RESULT_OK && requestCode == talentCode) {

            val result = Matisse.obtainPathResult(data)
            if (result.isNotEmpty()) {
                // videoUrl is set before the upload, so a failed upload still leaves a local path
                // while talentUrl stays null.
                videoUrl = result[0]
                loadPopupWindow.showPopupWindow()
                UploadUtils.uploadVideo(UploadUtils.TYPE_USER, result[0])
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        loadPopupWindow.dismiss()
                        talentUrl = it.url.toString()
                        ivDelete.visibility = View.VISIBLE
                        imgPlay.visibility = View.VISIBLE
                        // This branch does not set videoCover; only the camera branch stores it.
                        vdTalent?.loadRoundImage(it.videoCover.toString(), 10)
                    }, {
                        it.printStackTrace()
                        loadPopupWindow.dismiss()
                        showMessage("上传失败")
                    }).also { uploads.add(it) }
            }
        } else if (resultCode == RESULT_OK && requestCode == imgCode) {

            val result = Matisse.obtainPathResult(data)
            if (result.isNotEmpty()) {
                loadPopupWindow.showPopupWindow()
                UploadUtils.uploadImages(UploadUtils.TYPE_MODEL, result)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        loadPopupWindow.dismiss()
                        // Posting here runs the pictureLiveData observer, which appends the batch
                        // to imgList; the main-thread callback permits a direct value assignment.
                        viewModel.value.pictureLiveData.value = it
                    }, {
                        it.printStackTrace()
                        loadPopupWindow.dismiss()
                        showMessage("上传失败")
                    }).also { uploads.add(it) }
            }
        } else if (requestCode == requestCodeVideo) {
            // Whenever videoFile is null or its file does not exist, the file name in the result
            // extras is used instead, if it is non-empty.
            if (resultCode == RESULT_OK && videoFile == null || videoFile?.exists() != true) {
                val videoFileName: String? = data?.getStringExtra(CaptureVideoActivity.EXTRA_DATA_FILE_NAME)
                if (!videoFileName.isNullOrEmpty()) {
                    videoFile = File(videoFileName)
                }
            }

            // No usable file, for example after a cancelled recording with no file name returned,
            // ends the handling without an upload.
            if (videoFile == null || !videoFile!!.exists()) {
                return
            } else if ((videoFile?.length() ?: 0L) <= 0L) {
                // A zero-length recording is deleted and nothing is uploaded.
                videoFile?.delete()
                return
            }

            videoUrl = videoFile?.path
            loadPopupWindow.showPopupWindow()
            UploadUtils.uploadVideo(UploadUtils.TYPE_USER, videoFile?.path.toString())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // Unlike the gallery branch, the returned cover url is stored in videoCover
                    // and then loaded into vdTalent.
                    talentUrl = it.url.toString()
                    videoCover = it.videoCover.toString()
                    ivDelete.visibility = View.VISIBLE
                    imgPlay.visibility = View.VISIBLE
                    vdTalent?.loadRoundImage(videoCover.toString(), 10)
                    loadPopupWindow.dismiss()
                }, {
                    it.printStackTrace()
                    loadPopupWindow.dismiss()
                    showMessage("上传失败")
                }).also { uploads.add(it) }

        }
    }

    /**
     * Prepares a temporary .mp4 path named with a random UUID and opens the capture screen, which
     * writes to that path and answers with requestCodeVideo.
     */
    fun chooseVideoFromCamera() {
        // Returns silently when StorageUtil reports too little space for a video write.
        if (!StorageUtil.hasEnoughSpaceForWrite(this, StorageType.TYPE_VIDEO, true)) {
            return
        }
        val outputPath = StorageUtil.getWritePath(
            this,
            StringUtil.get36UUID() + ".mp4",
            StorageType.TYPE_TEMP
        )
        videoFilePath = outputPath
        // A null outputPath leaves videoFile null, so the result handler then depends on the file
        // name the capture screen returns.
        videoFile = outputPath?.let { File(it) }
        CaptureVideoActivity.start(this, videoFilePath, requestCodeVideo)
    }
}
