/*
 * Shows a host applicant which authentication steps are done and lets them submit the application.
 * initData asks MineViewModel for the application detail, and the applyDtlLiveData observer turns
 * that detail into row highlights, upload counts and the submit button's text. The click handlers
 * read the same LiveData value again to decide whether to open a step screen or show a prompt. A
 * successful anchorApply is reported through anchorLiveData, whose observer shows a message and
 * reloads the detail; onNewIntent reloads it as well.
 */
package com.lorlara.fallinlove.ui.mine

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.activity.viewModels
import androidx.constraintlayout.widget.ConstraintLayout
import com.lorlara.common.base.ViewModelActivity
import com.lorlara.common.extension.singleTop
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.vm.MineViewModel

class TheHostAuthenticationActivity :
    ViewModelActivity<MineViewModel>(R.layout.activity_the_host_authentication) {

    override val viewModel: Lazy<MineViewModel> = viewModels()

    companion object {

        // Opens this screen with the given type stored under the TYPE extra, passing the intent
        // through singleTop().
        fun start(context: Context, type: Int) {
            val intent = Intent(context, TheHostAuthenticationActivity::class.java)
                .putExtra(TYPE, type)
            context.startActivity(intent.singleTop())
        }

        private const val TYPE = "type"
    }

    /**
     * A re-delivered intent reloads the detail, so steps finished on other screens show up when
     * the user comes back here.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        initData()
    }

    @SuppressLint("SetTextI18n")
    override fun initUI() {
        /*实名认证*/
        findViewById<ConstraintLayout>(R.id.clUserAuthentication).setOnClickListener {
            startActivity(Intent(this, UserAuthenticationActivity::class.java).singleTop())
        }

        /*选择公会*/
        findViewById<ConstraintLayout>(R.id.clSelectGuild).setOnClickListener {
            startActivity(Intent(this, SelectGuildActivity::class.java).singleTop())
        }

        /*收款信息*/
        findViewById<ConstraintLayout>(R.id.clCollectionInformation).setOnClickListener {
            // The real-name row is selected only after the observer has seen is_real == 1. If the
            // detail, its info or real_name is null, the click does nothing.
            if (findViewById<ConstraintLayout>(R.id.clUserAuthentication).isSelected) {
                val name = viewModel.value.applyDtlLiveData.value?.info?.real_name
                name?.let {
                    CollectionInformationActivity.start(this, name)
                }
            } else {
                showMessage("请先完成实名认证")
            }
        }

        /*上传我的照片*/
        findViewById<ConstraintLayout>(R.id.clUploadMyPhoto).setOnClickListener {
            // Nothing happens until a detail has loaded. All three flags must equal 1 to continue;
            // for example is_bank=1, is_guild=0, is_real=1 shows the prompt. The cover and video
            // rows below use the same check and open the same screen.
            viewModel.value.applyDtlLiveData.value?.let {
                if (it.is_bank == 1 && it.is_guild == 1 && it.is_real == 1) {
                    startActivity(Intent(this, DataUploadActivity::class.java).singleTop())
                } else {
                    showMessage("请先完成身份模块认证")
                }
            }
        }

        /*上传封面*/
        findViewById<ConstraintLayout>(R.id.clUploadCover).setOnClickListener {
            viewModel.value.applyDtlLiveData.value?.let {
                if (it.is_bank == 1 && it.is_guild == 1 && it.is_real == 1) {
                    startActivity(Intent(this, DataUploadActivity::class.java).singleTop())
                } else {
                    showMessage("请先完成身份模块认证")
                }
            }
        }

        /*上传才艺视频*/
        findViewById<ConstraintLayout>(R.id.clUploadTalentVideo).setOnClickListener {
            viewModel.value.applyDtlLiveData.value?.let {
                if (it.is_bank == 1 && it.is_guild == 1 && it.is_real == 1) {
                    startActivity(Intent(this, DataUploadActivity::class.java).singleTop())
                } else {
                    showMessage("请先完成身份模块认证")
                }
            }
        }

        /*申请成为主播*/
        findViewById<TextView>(R.id.tvForDating).setOnClickListener {
            // The button is selected only for status 2 or 3, and status 0 deselects it, so a
            // pending application can't be sent again. The info fields are resent as loaded, with
            // "1" as the last argument.
            if (it.isSelected) {
                viewModel.value.applyDtlLiveData.value?.let {
                    if (it.is_bank == 1 && it.is_guild == 1 && it.is_real == 1) {
                        val info = it.info
                        info?.let {
                            viewModel.value.anchorApply(
                                info.guild_id,
                                info.account,
                                info.bank_name,
                                info.bank_branch,
                                info.cover,
                                info.images,
                                info.video,
                                "1"
                            )
                        }
                    } else {
                        showMessage("请先完成身份模块认证")
                    }
                }
            }
        }
    }

    /**
     * Results arrive through the applyDtlLiveData observer, not through a return value.
     */
    override fun initData() {
        viewModel.value.applyDetail()
    }

    @SuppressLint("SetTextI18n")
    override fun initViewModel() {
        super.initViewModel()
        viewModel.value.apply {
            applyDtlLiveData.observe(this@TheHostAuthenticationActivity, {
                // Each row's selected state mirrors its flag, and the click handlers above read
                // the real-name row's state back.
                findViewById<ConstraintLayout>(R.id.clUserAuthentication).isSelected = it.is_real == 1
                findViewById<ConstraintLayout>(R.id.clSelectGuild).isSelected = it.is_guild == 1
                findViewById<ConstraintLayout>(R.id.clCollectionInformation).isSelected =
                    it.is_bank == 1


                /*对上传的资料进行回填显示*/
                it.info?.let {
                    // For statuses 0, 2 and 3 the counts reflect only whether a field is empty:
                    // any non-empty images value shows "6/6", whatever it holds. Status 1
                    // highlights the upload rows and hides the counts. Any other status leaves
                    // these views as they were.
                    when (it.status) {
                        0, 2, 3 -> {
                            if (it.cover.isNullOrEmpty()) {
                                findViewById<TextView>(R.id.tvCoverNum).text = "0/1"
                            } else {
                                findViewById<TextView>(R.id.tvCoverNum).text = "1/1"
                            }
                            if (it.video.isNullOrEmpty()) {
                                findViewById<TextView>(R.id.tvVideoNum).text = "0/1"
                            } else {
                                findViewById<TextView>(R.id.tvVideoNum).text = "1/1"
                            }
                            if (it.images.isNullOrEmpty()) {
                                findViewById<TextView>(R.id.tvPhotoNum).text = "0/6"
                            } else {
                                findViewById<TextView>(R.id.tvPhotoNum).text = "6/6"
                            }
                        }
                        1 -> {
                            findViewById<ConstraintLayout>(R.id.clUploadMyPhoto).isSelected = true
                            findViewById<ConstraintLayout>(R.id.clUploadCover).isSelected = true
                            findViewById<ConstraintLayout>(R.id.clUploadTalentVideo).isSelected =
                                true
                            findViewById<TextView>(R.id.tvCoverNum).visibility = View.GONE
                            findViewById<TextView>(R.id.tvPhotoNum).visibility = View.GONE
                            findViewById<TextView>(R.id.tvVideoNum).visibility = View.GONE
                        }
                    }

                    // Status 1 hides the submit button, statuses 2 and 3 enable it with resubmit
                    // or apply text, and 0 shows a disabled pending label. Other statuses leave
                    // the button unchanged.
                    when (it.status) {
                        1 -> {
                            findViewById<TextView>(R.id.tvForDating).visibility = View.GONE
                        }
                        2 -> {
                            findViewById<TextView>(R.id.tvForDating).text = "已拒绝,请重新提交"
                            findViewById<TextView>(R.id.tvForDating).isSelected = true
                        }
                        3 -> {
                            findViewById<TextView>(R.id.tvForDating).text =
                                getString(R.string.apply_for_dating_the_host)
                            findViewById<TextView>(R.id.tvForDating).isSelected = true
                        }
                        0 -> {
                            findViewById<TextView>(R.id.tvForDating).text = "待审核"
                            findViewById<TextView>(R.id.tvForDating).isSelected = false
                        }
                    }

                }

            })

            // Reloading after a successful apply refreshes the status, so the button switches to
            // its pending or hidden state.
            anchorLiveData.observe(this@TheHostAuthenticationActivity, {
                showMessage("认证成功")
                initData()
            })
        }
    }
}
