/*
 * Runs face verification requests against FaceApi: getFaceId submits real name, ID number and meta
 * info and posts the returned FaceInfo to faceLiveData, and faceResult queries an outcome by
 * certify_id and posts its data to faceResultLiveData. Both run through applySchedulers(), send
 * errors to handleThrowable and keep the subscription in disposes.
 */
package com.lorlara.fallinlove.vm

import androidx.lifecycle.MutableLiveData
import com.lorlara.common.base.BaseViewModel
import com.lorlara.common.network.ApiFactory
import com.lorlara.fallinlove.entity.mine.FaceInfo
import com.lorlara.fallinlove.fallinlovdatasource.api.FaceApi
import io.reactivex.rxjava3.disposables.Disposable

class FaceViewModel : BaseViewModel() {

    val faceLiveData = MutableLiveData<FaceInfo>()
    /**
     * Typed Any, so observers receive the result's data without a specific type.
     */
    val faceResultLiveData = MutableLiveData<Any>()
    private val api = ApiFactory.create(FaceApi::class.java)

    // 获取认证身份id
    fun getFaceId(real_name: String, id_num: String, meta_info: String) {
        val map = hashMapOf<String, Any>(
            "real_name" to real_name,
            "id_num" to id_num,
            "meta_info" to meta_info
        )
        val disposable: Disposable = api.getFaceId(map)
            .compose(applySchedulers())
            .subscribe({ this.faceLiveData.value = it.data }, { handleThrowable(it) })
        disposes.add(disposable)
    }

    // 人脸认证结果
    fun faceResult(certify_id: String) {
        val map = hashMapOf<String, Any>(
            "certify_id" to certify_id
        )
        val disposable: Disposable = api.faceResult(map)
            .compose(applySchedulers())
            .subscribe({ this.faceResultLiveData.value = it.data }, { handleThrowable(it) })
        disposes.add(disposable)
    }
}
