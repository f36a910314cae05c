/*
 * Drives the one-tap login screen. initData reports the policy grant, starts SecVerify
 * pre-verification and installs its UI settings, and initUI styles the agreement links and wires
 * the buttons. Tapping the oauth button runs SecVerify.verify. On completion it passes the
 * result's token, opToken and operator, plus the host activity's shareId, to the shared
 * LoginViewModel's doLogin. On other-login, cancel or failure it switches pageIndexLiveData to
 * LOGIN_CAPTCHA.
 */
package com.lorlara.fallinlove.ui.login

import android.content.Intent
import android.graphics.Paint
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import com.lorlara.common.base.ViewModelFragment
import com.lorlara.common.extension.loadGif
import com.lorlara.common.extension.single
import com.lorlara.common.util.ThirdLoginUtils
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.ui.home.HomeActivity
import com.lorlara.fallinlove.ui.web.WebActivity
import com.lorlara.fallinlove.vm.LoginViewModel
import com.mob.MobSDK
import com.mob.secverify.ResultCallback
import com.mob.secverify.SecVerify
import com.mob.secverify.VerifyResultCallback
import com.mob.secverify.datatype.UiSettings
import com.mob.secverify.datatype.VerifyResult
import com.mob.secverify.exception.VerifyException

class OauthFragment : ViewModelFragment<LoginViewModel>(R.layout.fragment_oauth) {
    /**
     * activityViewModels scopes the instance to the host activity, so any fragment of that
     * activity that also uses activityViewModels shares this LoginViewModel and its page index.
     */
    override val viewModel: Lazy<LoginViewModel> = activityViewModels()
    override fun initUI() {
        // Assigning flags replaces every existing paint flag with only the underline flag, which
        // clears anti-aliasing; that is why the next line switches it back on.
        requireView().findViewById<TextView>(R.id.tvLoginAgreement).paint.flags = Paint.UNDERLINE_TEXT_FLAG
        requireView().findViewById<TextView>(R.id.tvLoginAgreement).paint.isAntiAlias = true
        requireView().findViewById<TextView>(R.id.tvPrivacyAgreement).paint.flags = Paint.UNDERLINE_TEXT_FLAG
        requireView().findViewById<TextView>(R.id.tvPrivacyAgreement).paint.isAntiAlias = true
        requireView().findViewById<Button>(R.id.btn_oauth).setOnClickListener {
            SecVerify.verify(object : VerifyResultCallback {
                override fun initCallback(callback: VerifyResultCallback.VerifyCallCallback) {
                    callback.onOtherLogin(object : VerifyResultCallback.OtherLoginCallback {
                        override fun handle() {
                            // Choosing another login method falls back to the captcha page instead
                            // of leaving the screen.
                            viewModel.value.pageIndexLiveData.value = LOGIN_CAPTCHA
                        }
                    })
                    callback.onCancel(object : VerifyResultCallback.CancelCallback {
                        override fun handle() {
                            viewModel.value.pageIndexLiveData.value = LOGIN_CAPTCHA
                        }
                    })
                    callback.onComplete(object : ResultCallback.CompleteCallback<VerifyResult> {
                        override fun handle(result: VerifyResult) {
                            // The cast assumes the host is LoginActivity; hosted in any other
                            // activity it throws ClassCastException.
                            val shareId = (requireActivity() as LoginActivity).shareId
                            viewModel.value.doLogin(5, result.token, result.opToken, result.operator, shareId)
                        }
                    })
                    callback.onFailure(object : ResultCallback.ErrorCallback {
                        override fun handle(e: VerifyException?) {
                            // Unlike cancel and other-login, a failure also shows a message
                            // telling the user to log in with a verification code before the page
                            // switches.
                            showMessage("获取手机号失败，请使用验证码登录")
                            viewModel.value.pageIndexLiveData.value = LOGIN_CAPTCHA
                        }
                    })
                }
            })
        }
        requireView().findViewById<ImageView>(R.id.ivBackground).loadGif(R.drawable.login_bg)

        requireView().findViewById<TextView>(R.id.tvSkip).setOnClickListener {
            startActivity(Intent(requireContext(), HomeActivity::class.java).single())
            // Finishing the activity after starting HomeActivity means pressing back does not
            // return to this login screen.
            requireActivity().finish()
        }
        requireView().findViewById<Button>(R.id.btnWeChat).setOnClickListener {
            ThirdLoginUtils.wxLogin(requireContext())
        }

        requireView().findViewById<TextView>(R.id.tvLoginAgreement).setOnClickListener {
            WebActivity.start(requireContext(), 1,resources.getString(R.string.user_agreement))
        }

        requireView().findViewById<TextView>(R.id.tvPrivacyAgreement).setOnClickListener {
            WebActivity.start(requireContext(), 2, resources.getString(R.string.privacy_agreement_1))
        }
    }

    override fun initData() {
        // Called first in initData, so the grant is reported before preVerify and setUiSettings
        // run.
        MobSDK.submitPolicyGrantResult(true, null)
        SecVerify.preVerify(object : ResultCallback<Void> {
            override fun initCallback(callback: ResultCallback.Callback<Void>) {
                callback.onComplete(object : ResultCallback.CompleteCallback<Void> {
                    // Both pre-verify outcomes are ignored, so a pre-verify failure gives no
                    // feedback on this screen.
                    override fun handle(v: Void?) {}
                })
                callback.onFailure(object : ResultCallback.ErrorCallback {
                    override fun handle(e: VerifyException?) {}
                })
            }
        })
        val builder = UiSettings.Builder()
        builder.apply {
            // The agreement checkbox starts checked and is also hidden from view.
            setCheckboxDefaultState(true)
            setLoginBtnImgId(R.drawable.selector_button)
            setAgreementColorId(R.color.RFC)
            setCheckboxHidden(true)
        }
        SecVerify.setUiSettings(builder.build())
    }

}
