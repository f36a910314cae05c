/*
 * Shows the installed and latest app versions, offers an update prompt and opens agreement pages
 * in a web screen. initData asks the view model for version info. The observer stores the remote
 * version code and download URL, sets the popup text and fills the version labels. Tapping the
 * version row compares the stored code with the installed one and shows the popup when it is
 * newer. Confirming the popup calls download.
 */
package com.lorlara.fallinlove.ui.mine

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.viewModels
import androidx.lifecycle.Observer
import com.lorlara.common.base.ViewModelActivity
import com.lorlara.common.util.AppUtils
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.entity.mine.Version
import com.lorlara.fallinlove.popup.TipsPopupWindow
import com.lorlara.fallinlove.ui.web.WebActivity
import com.lorlara.fallinlove.vm.home.HomeViewModel

class AboutActivity : ViewModelActivity<HomeViewModel>(R.layout.activity_about) {

    override val viewModel: Lazy<HomeViewModel> = viewModels()

    /**
     * This default of 1 is used by the update check until version info arrives.
     */
    private var versionCode: Int? = 1
    var downloadUrl: String? = null

    /**
     * The popup is built on first use. Its callback reads downloadUrl when the user confirms, so
     * it picks up the latest value set by the observer.
     */
    private val updatePopupWindow: TipsPopupWindow by lazy {
        TipsPopupWindow(this) {
            download(downloadUrl)
        }
    }


    override fun initUI() {
        findViewById<RelativeLayout>(R.id.rlVersion).setOnClickListener {
            if (needUpdate(versionCode)) {
                updatePopupWindow.showPopupWindow()
            } else {
                showMessage("当前已经是最新版本")
            }
        }

        findViewById<TextView>(R.id.tvPrivacyAgreement).setOnClickListener {
            WebActivity.start(this, 2, getString(R.string.privacy_agreement_1))
        }

        findViewById<TextView>(R.id.tvUseAgreement).setOnClickListener {
            WebActivity.start(this, 1, getString(R.string.user_agreement))
        }

        findViewById<TextView>(R.id.tvServicePrivacy).setOnClickListener {
            WebActivity.start(this, 8, getString(R.string.usage_specification))
        }

        findViewById<TextView>(R.id.tvCivilizedPledge).setOnClickListener {
            WebActivity.start(this, 4, getString(R.string.civilized_pledge))
        }
    }

    override fun initData() {
        viewModel.value.getVersion()
    }

    @SuppressLint("SetTextI18n")
    private fun fillUI(item: Version) {
        findViewById<TextView>(R.id.tvVersionCode).text = "当前版本${AppUtils.getApplicationVersion(this)}"
        findViewById<TextView>(R.id.tvNewVersion).text = "最新v${item.new_version}"
    }

    override fun initViewModel() {
        super.initViewModel()
        viewModel.value.versionLiveData.observe(this, Observer { item ->
            this.versionCode = item.version_code
            this.downloadUrl = item.download_url
            updatePopupWindow.setUpUI("检查到有新版本V${item.new_version} 是否立即更新？", "否", "是")
            fillUI(item)
        })
    }


    /**
     * A null code means there is no remote info, so no update is offered. For example, a remote 5
     * against an installed 4 returns true.
     */
    private fun needUpdate(remoteVersionCode: Int?): Boolean {
        if (remoteVersionCode == null) return false
        return remoteVersionCode > AppUtils.getAppVersionCode(this)
    }

    // Opens the download link, preferring the stock browser when it is installed
    internal fun download(url: String?) {
        url ?: return
        // Only links beginning with "http", which includes https, are opened.
        if (url.isEmpty() || !url.startsWith("http")) return
        val intent = Intent().apply {
            action = "android.intent.action.VIEW"
            // When that package is installed, the intent names its activity directly. Otherwise
            // the system picks a handler for the VIEW action.
            if (AppUtils.isApplicationInstall(this@AboutActivity, "com.android.browser")) {
                setClassName("com.android.browser", "com.android.browser.BrowserActivity")
            }
            data = Uri.parse(url)
        }
        startActivity(intent)
    }
}
