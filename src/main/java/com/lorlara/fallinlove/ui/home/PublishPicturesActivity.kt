/*
 * Lets the user choose pictures, upload them and publish a text post that carries the uploaded
 * picture URLs. Tapping the add tile asks for read permission and opens the picker. The picker's
 * result comes back through onActivityResult, which uploads the files off the main thread and
 * posts the result to pictureLiveData. The observer appends it to imgList, the list shared by the
 * grid, the delete button and the publish button. Publishing joins the URLs and calls
 * articleRelease. releaseLiveData then returns the user to HomeActivity.
 */
package com.lorlara.fallinlove.ui.home

import android.app.Activity
import android.content.Intent
import android.text.TextUtils
import android.widget.EditText
import android.widget.TextView
import androidx.activity.viewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lorlara.common.base.ViewModelActivity
import com.lorlara.common.extension.singleTop
import com.lorlara.common.util.MatisseUtils
import com.lorlara.common.util.ScreenUtil
import com.lorlara.common.util.UploadUtils
import com.lorlara.common.widget.GridItemDecoration
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.adapter.SelectImgAdapter
import com.lorlara.fallinlove.entity.dynamic.UploadUIEntity
import com.lorlara.fallinlove.popup.LoadPopupWindow
import com.lorlara.fallinlove.vm.DynamicViewModel
import com.zhihu.matisse.Matisse
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.schedulers.Schedulers

class PublishPicturesActivity : ViewModelActivity<DynamicViewModel>(R.layout.activity_public_pictures) {

    /**
     * Request code that onActivityResult checks to recognise the picker's result.
     */
    private var imgCode = 9997
    /**
     * Grows only through the pictureLiveData observer, shrinks through the delete button, and is
     * read when publishing.
     */
    private var imgList = mutableListOf<UploadUIEntity>()
    /**
     * Kept so onDestroy can dispose an upload that is still running.
     */
    private var upload: Disposable? = null
    private val loadPopupWindow: LoadPopupWindow by lazy {
        LoadPopupWindow(this)
    }

    override val viewModel: Lazy<DynamicViewModel> = viewModels()
    var imgAdapter = SelectImgAdapter(9)
    /**
     * Reset to empty on each publish click, so URLs from an earlier attempt do not carry over.
     */
    var images: String = ""
    override fun initUI() {
        //图片
        findViewById<RecyclerView>(R.id.ivImg).apply {
            addItemDecoration(GridItemDecoration(0, ScreenUtil.dip(this@PublishPicturesActivity, 14)))
            layoutManager = GridLayoutManager(this@PublishPicturesActivity, 3)
            adapter = imgAdapter
        }
        imgAdapter.apply {
            setOnItemClickListener { _, _, position ->
                val entity = data[position]
                // Plain clicks on tiles other than the add tile do nothing.
                if (entity.itemType == UploadUIEntity.TYPE_ADD) {
                    getPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, {
                        // Requests up to 9 minus the current count, so with 3 images already
                        // chosen the picker offers 6 more.
                        MatisseUtils.selectPicture(this@PublishPicturesActivity, imgCode, 9-imgList.size)
                    }, {
                        // When permission is denied, the picker is not opened and only a message
                        // is shown.
                        showMessage(getString(R.string.read_permission_deny))
                    })
                }
            }
            setOnItemChildClickListener { _, view, position ->
                when (view.id) {
                    R.id.ivDelete -> {
                        if (imgList != null) {
                            // Removes only when position lies inside imgList. The adapter is reset
                            // to the list either way.
                            if (imgList.size > position) {
                                imgList.removeAt(position)
                            }
                            imgAdapter.setNewData(imgList)
                        }
                    }
                }
            }
        }
        //发布
        findViewById<TextView>(R.id.btnPublish).setOnClickListener {
            images = ""
            val content: EditText = findViewById(R.id.etContent)
            if (TextUtils.isEmpty(content.text)) {
                showMessage("分享内容不能为空")
            } else {
                // At least one uploaded picture is required before publishing (the add tile does
                // not count).
                if (imgList.isNotEmpty()) {
                    imgList.forEach {
                        if (!it.url.isNullOrEmpty()) {
                            // With URLs a and b this builds "a,b". Entries whose url is null or
                            // empty are skipped.
                            if (images == "") {
                                images = it.url.toString()
                            } else {
                                images = "$images,${it.url}"
                            }
                        }
                    }
                    viewModel.value.articleRelease(1, findViewById<EditText>(R.id.etContent).text.toString(), images, "")
                }else{
                    showMessage("图片不能为空")
                }
            }

        }

    }

    override fun initViewModel() {
        super.initViewModel()
        viewModel.value.pictureLiveData.observe(this, Observer {
            // Appends rather than replaces, so each picker round adds to the pictures already
            // chosen.
            imgList.addAll(it)
            imgAdapter.setData(imgList)
        })
        viewModel.value.releaseLiveData.observe(this, Observer {
            showMessage("发布成功")
            // Opens HomeActivity with a singleTop intent and finishes, which takes this screen off
            // the back stack.
            startActivity(Intent(this@PublishPicturesActivity, HomeActivity::class.java).singleTop())
            finish()
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled picks and results for other request codes are ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == imgCode) {
            val pathResult = Matisse.obtainPathResult(data)
            // The loading popup and the upload start only when at least one path came back.
            if (pathResult.isNotEmpty()) {
                loadPopupWindow.showPopupWindow()
                // The upload runs on the io scheduler and the callbacks run on the main thread. On
                // success, the popup is dismissed and the uploaded entities are posted to
                // pictureLiveData, whose observer updates the grid.
                upload = UploadUtils.uploadImages(UploadUtils.TYPE_MODEL, pathResult).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Consumer {
                        loadPopupWindow.dismiss()
                        viewModel.value.pictureLiveData.value = it
                    }) {
                        // On failure, the popup is dismissed and a message is shown, and imgList
                        // stays unchanged.
                        it.printStackTrace()
                        loadPopupWindow.dismiss()
                        showMessage("上传失败")
                    }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing stops a pending upload from calling back into the popup and view model after
        // the activity is gone.
        upload?.dispose()
    }

}
