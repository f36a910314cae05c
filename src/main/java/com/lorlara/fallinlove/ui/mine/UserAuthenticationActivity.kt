/*
 * Runs identity verification through the Aliyun face SDK. The SDK is installed first, then the
 * name and ID number fields are checked, and the view model is asked for a certify id using the
 * SDK's meta info. Each FaceInfo emitted by faceLiveData starts an SDK verification. A response
 * code of 1000 sends the certify id back to the view model for a result query. When
 * faceResultLiveData emits, the screen opens TheHostAuthenticationActivity and closes itself.
 */
package com.lorlara.fallinlove.ui.mine

import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import androidx.activity.viewModels
import androidx.lifecycle.Observer
import com.aliyun.aliyunface.api.ZIMFacade
import com.aliyun.aliyunface.api.ZIMFacadeBuilder
import com.lorlara.common.base.ViewModelActivity
import com.lorlara.common.extension.singleTop
import com.lorlara.common.extension.toast
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.entity.mine.FaceInfo
import com.lorlara.fallinlove.vm.FaceViewModel

class UserAuthenticationActivity: ViewModelActivity<FaceViewModel>(R.layout.activity_user_authentication) {

    override val viewModel: Lazy<FaceViewModel> = viewModels()

    override fun initUI() {
        initFace()
        // Only emptiness is checked, so a value made only of spaces still passes. The name is
        // checked before the number, so only the first missing field is reported.
        findViewById<TextView>(R.id.tvConfirm).setOnClickListener {
            val name = findViewById<EditText>(R.id.edtName).text.toString()
            val number = findViewById<EditText>(R.id.edtCardNO).text.toString()
            when {
                name.isEmpty() -> showMessage("姓名不能为空")
                number.isEmpty() -> showMessage("身份证号不能为空")
                else -> getFaceId(name, number)
            }
        }
    }

    override fun initViewModel() {
        super.initViewModel()
        // Each new FaceInfo emission starts a fresh SDK verification with that certify id.
        viewModel.value.faceLiveData.observe(this, Observer<FaceInfo> {
            // Failure is judged only by a null response or a code other than 1000. A null
            // certify_id on success leaves the callback without querying a result.
            ZIMFacadeBuilder.create(this@UserAuthenticationActivity)
                .verify(it.certify_id, true) { zimResponse ->
                    //建议您进行结果查询，并以此为准
                    if (zimResponse != null && zimResponse.code == 1000) {
                        //认证成功的处理逻辑
                        faceResult(it.certify_id?: return@verify true)
                    } else {
                        //认证失败的处理逻辑
                        toast("认证失败，请重试!")
                    }
                    true
                }
        })

        viewModel.value.faceResultLiveData.observe(this, Observer {
            toast("认证成功")
            // Calling finish after the start removes this screen, so going back skips the
            // verification form.
            startActivity(Intent(this, TheHostAuthenticationActivity::class.java).singleTop())
            finish()
        })
    }
    /**
     * Must run before getFaceId, which reads the SDK's meta info. initUI calls this before wiring
     * the button.
     */
    private fun initFace() {
        // 初始化人脸认证 SDK
        ZIMFacade.install(this)
    }

    private fun getFaceId(name: String, number: String) {
        viewModel.value.getFaceId(name, number, ZIMFacade.getMetaInfos(this))
    }

    internal fun faceResult(certifyId: String) {
        viewModel.value.faceResult(certifyId)
    }
}
