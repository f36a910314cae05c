/*
 * Settings screen that shows how much space the app's cache directory takes, lets the user clear
 * it through a confirmation popup, and sends taps on other rows to further screens or web pages.
 * All listeners are wired in initUI, and the logout observer is attached in initViewModel. Logout
 * is two-step: the tap asks LoginViewModel to log out, and only when its logoutLiveData emits does
 * the activity post a LoginTokenInvalidEvent on RxBus, leaving the rest to whatever subscribes to
 * that event. The clear-cache popup is kept in clearQuickPopup, so it is built once and reused on
 * later taps.
 */
package com.lorlara.fallinlove.ui.mine

import android.content.Intent
import android.text.format.Formatter
import android.view.View
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import androidx.activity.viewModels
import com.lorlara.common.base.ViewModelActivity
import com.lorlara.common.bus.RxBus
import com.lorlara.common.config.LoginTokenInvalidEvent
import com.lorlara.common.extension.singleTop
import com.lorlara.common.util.FileUtils
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.ui.web.WebActivity
import com.lorlara.fallinlove.vm.LoginViewModel
import razerdp.basepopup.QuickPopupBuilder
import razerdp.basepopup.QuickPopupConfig
import razerdp.widget.QuickPopup

/**
 * 设置
 */
class SetActivity : ViewModelActivity<LoginViewModel>(R.layout.activity_set) {

    /**
     * The androidx viewModels delegate creates the LoginViewModel on the first viewModel.value
     * access and keeps it across configuration changes.
     */
    override val viewModel: Lazy<LoginViewModel> = viewModels()

    /**
     * The cache size label is measured once, when the screen is set up. It is measured again only
     * after a successful clear.
     */
    override fun initUI() {
        // 初始化清除缓存按钮
        findViewById<TextView>(R.id.tvClearCache).text =
            Formatter.formatFileSize(this, FileUtils.getFolderSize(cacheDir))
        // 初始化通知开关
        findViewById<Switch>(R.id.scNotifications).setOnCheckedChangeListener { _, b ->
        }

        // 跳转到账户安全
        findViewById<TextView>(R.id.tvAccountSecurity).setOnClickListener {
            startActivity(singleTop(Intent(this, AccountSecurityActivity::class.java)))
        }

        // 显示清除缓存弹窗
        findViewById<RelativeLayout>(R.id.rlClearCache).setOnClickListener {
            // The popup is built on the first tap only. Its click handlers reach it through the
            // nullable field, because the field is assigned only after build() returns.
            if (clearQuickPopup == null) {
                clearQuickPopup =
                    QuickPopupBuilder.with(this).contentView(R.layout.popup_clear_chare)
                        .config(
                            QuickPopupConfig.generateDefault()
                                .withDismissAnimation(null)
                                .withShowAnimation(null)
                                .backpressEnable(true)
                                .outSideDismiss(false)
                                .withClick(
                                    R.id.tvCancel,
                                    View.OnClickListener {
                                        clearQuickPopup?.dismiss()
                                    }
                                )
                                .withClick(R.id.tvSure, {
                                    // The label is filled by measuring cacheDir again rather than
                                    // by assuming zero, so whatever is left after the delete is
                                    // what gets shown.
                                    val deleteFile = FileUtils.deleteFile(cacheDir)
                                    if (deleteFile) {
                                        val folderSize = FileUtils.getFolderSize(cacheDir)
                                        showMessage("清除缓存成功")
                                        findViewById<TextView>(R.id.tvClearCache).text =
                                            Formatter.formatFileSize(this, folderSize)
                                    } else {
                                        showMessage("清除缓存失败")
                                    }
                                    // The popup is closed whether the delete succeeded or failed.
                                    clearQuickPopup?.dismiss()
                                })
                        ).build()
            }
            // This shows either the popup that was just built or the one kept from an earlier tap.
            clearQuickPopup?.showPopupWindow()
        }

        // 黑名单跳转
        findViewById<TextView>(R.id.tvBlackList).setOnClickListener {
            startActivity(singleTop(Intent(this, BlackListActivity::class.java)))
        }

        // 跳转到关于我们
        findViewById<TextView>(R.id.tvAbout).setOnClickListener {
            startActivity(singleTop(Intent(this, AboutActivity::class.java)))
        }

        // 退出登录
        findViewById<TextView>(R.id.tvLogon).setOnClickListener {
            // Nothing happens on screen here; the result comes back through logoutLiveData, which
            // is observed in initViewModel.
            viewModel.value.logout()
        }

        // 跳转到使用规范
        findViewById<TextView>(R.id.tvUseStandard).setOnClickListener {
            // The number and the title from resources are passed straight to WebActivity.start,
            // which chooses the page.
            WebActivity.start(this, 6, getString(R.string.use_standard))
        }

        // 跳转到免责声明
        findViewById<TextView>(R.id.tvDisclaimer).setOnClickListener {
            WebActivity.start(this, 7, getString(R.string.disclaimer))
        }

        // The notifications switch starts checked every time this screen is created; this activity
        // does not store its state anywhere.
        findViewById<Switch>(R.id.scNotifications).isChecked = true
    }

    override fun initViewModel() {
        super.initViewModel()

        // The observer is tied to this activity's lifecycle. Each emission posts one
        // LoginTokenInvalidEvent.
        viewModel.value.logoutLiveData.observe(this) {
            RxBus.post(LoginTokenInvalidEvent())
        }
    }

    // 清除缓存弹窗
    private var clearQuickPopup: QuickPopup? = null
}
