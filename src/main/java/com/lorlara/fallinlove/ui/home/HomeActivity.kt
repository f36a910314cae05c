/*
 * Hosts the app's four main tabs and swaps their fragments in and out of one container, hiding the
 * rest instead of replacing them. initUI builds the tabs, and initData shows the first fragment
 * and asks HomeViewModel for the latest version. initViewModel observes that version to offer an
 * update popup, and also observes share data from DynamicViewModel to open a share popup. Back
 * presses exit only when two arrive close together.
 */
package com.lorlara.fallinlove.ui.home

import android.content.Intent
import android.net.Uri
import android.widget.TextView
import androidx.activity.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import com.google.android.material.tabs.TabLayout
import com.lorlara.common.base.BaseFragment
import com.lorlara.common.base.ViewModelActivity
import com.lorlara.common.bus.RxBus
import com.lorlara.common.config.LoginTokenInvalidEvent
import com.lorlara.common.util.AppUtils
import com.lorlara.common.util.manager.AccountManager
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.entity.dynamic.ShareInfo
import com.lorlara.fallinlove.entity.mine.Version
import com.lorlara.fallinlove.popup.PopupShare
import com.lorlara.fallinlove.popup.UpdatePopupWindow
import com.lorlara.fallinlove.ui.friend.FriendFragment
import com.lorlara.fallinlove.ui.mine.MineFragment
import com.lorlara.fallinlove.vm.DynamicViewModel
import com.lorlara.fallinlove.vm.home.HomeViewModel
import com.lorlara.nim.ui.RecentMessageFragment

class HomeActivity : ViewModelActivity<HomeViewModel>(R.layout.activity_home) {
    /**
     * Starts at zero, so the first back press always shows the exit hint instead of closing.
     */
    private var lastBackPressMillis = 0L
    private val homeFragment by lazy { HomeFragment() }
    private val friendFragment by lazy { FriendFragment() }
    private val messageFragment by lazy { RecentMessageFragment() }
    private val mineFragment by lazy { MineFragment() }
    /**
     * Exposed as a Lazy from viewModels(); its shareLiveData drives the share popup in
     * initViewModel.
     */
    val dynamicViewModel: Lazy<DynamicViewModel> = viewModels()

    private val updatePopupWindow: UpdatePopupWindow by lazy {
        // The callback refers to updatePopupWindow itself, which is safe because it only runs
        // after the lazy value has been built.
        UpdatePopupWindow(this) { url, force ->
            download(url)
            // The download always starts; the popup is dismissed only when force is false.
            if (!force) {
                updatePopupWindow.dismiss()
            }
        }
    }
    private val popupShare by lazy{ PopupShare(this) }

    override val viewModel: Lazy<HomeViewModel> = viewModels()

    override fun initUI() {
        findViewById<TabLayout>(R.id.tabHome).apply {
            // Tabs are added in the order 0 to 3, and showFragment relies on that order for its
            // position-to-fragment mapping.
            addTab(newTab().setCustomView(layoutInflater.inflate(R.layout.tab_main, null).apply {
                findViewById<TextView>(R.id.tabMain).setCompoundDrawablesRelativeWithIntrinsicBounds(
                    0, R.drawable.tab_home, 0, 0
                )
                findViewById<TextView>(R.id.tabMain).text = getString(R.string.community)
            }))
            addTab(newTab().setCustomView(layoutInflater.inflate(R.layout.tab_main, null).apply {
                findViewById<TextView>(R.id.tabMain).setCompoundDrawablesRelativeWithIntrinsicBounds(
                    0, R.drawable.tab_friend, 0, 0
                )
                findViewById<TextView>(R.id.tabMain).text = getString(R.string.friend)
            }))
            addTab(newTab().setCustomView(layoutInflater.inflate(R.layout.tab_main, null).apply {
                findViewById<TextView>(R.id.tabMain).setCompoundDrawablesRelativeWithIntrinsicBounds(
                    0, R.drawable.tab_message, 0, 0
                )
                findViewById<TextView>(R.id.tabMain).text = getString(R.string.message)
            }))
            addTab(newTab().setCustomView(layoutInflater.inflate(R.layout.tab_main, null).apply {
                findViewById<TextView>(R.id.tabMain).setCompoundDrawablesRelativeWithIntrinsicBounds(
                    0, R.drawable.tab_mine, 0, 0
                )
                findViewById<TextView>(R.id.tabMain).text = getString(R.string.mine)
            }))
            addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab?) {
                    // A null tab falls back to position 0, the home fragment.
                    showFragment(tab?.position ?: 0)
                }

                override fun onTabUnselected(tab: TabLayout.Tab?) {
                }

                override fun onTabReselected(tab: TabLayout.Tab?) {
                }
            })
        }
    }

    override fun initData() {
        viewModel.value.getVersion()
        // The listener is registered after the tabs are added, so the first tab's automatic
        // selection never reaches it, and the home fragment has to be shown here.
        showFragment(0)
    }

    override fun onBackPressed() {
        // Example: a press at 1000 ms records the time, and a press at 3000 ms gives 2000 < 2500,
        // so the activity exits; a press at 4000 ms instead gives 3000, which resets the time and
        // shows the hint again.
        if (System.currentTimeMillis() - lastBackPressMillis < 2500) {
            super.onBackPressed()
        } else {
            lastBackPressMillis = System.currentTimeMillis()
            showMessage(getString(R.string.exit_hint))
        }
    }

    private fun showFragment(position: Int){
        // Positions outside 0..3 are ignored.
        if (position > 3 || position < 0) return
        // The message and mine tabs require a logged-in user
        val isNotLogin = AccountManager.token.isNullOrEmpty()
        if (isNotLogin && (position == 2 || position == 3)){
            RxBus.post(LoginTokenInvalidEvent())
            return
        }
        val fragment: BaseFragment = when(position){
            1 -> friendFragment
            2 -> messageFragment
            3 -> mineFragment
            else -> homeFragment
        }
        // Re-selecting the fragment that is already showing does nothing, which avoids an empty
        // transaction.
        if (fragment.isAdded && fragment.isVisible) return
        supportFragmentManager.beginTransaction().apply {
            // Every fragment held by the manager is hidden, not only the four tab fragments.
            supportFragmentManager.fragments.forEach {
                hide(it)
            }
            if (fragment.isAdded){
                show(fragment)
            } else {
                // On first use the fragment is added with its lifecycle capped at RESUMED;
                // afterwards it is only shown or hidden.
                add(R.id.container, fragment).setMaxLifecycle(fragment, Lifecycle.State.RESUMED)
            }
        }.commit()
    }

    override fun initViewModel() {
        super.initViewModel()
        viewModel.value.versionLiveData.observe(this, Observer<Version> {
            // The popup appears only when the server's code is strictly greater than the installed
            // one. For example, 12 against 11 shows it, while 11 against 11 or a null code does
            // not.
            if (needUpdate(it.version_code)){
                // A missing enforce value counts as 0, and a missing URL becomes an empty string,
                // which download later ignores.
                updatePopupWindow.setForce(it.enforce ?: 0)
                updatePopupWindow.setData(it.download_url ?: "")
                updatePopupWindow.showPopupWindow()
            }
        })
        dynamicViewModel.value.shareLiveData.observe(this, Observer<ShareInfo> {
            popupShare.setData(it)
            popupShare.showPopupWindow()
        })
    }

    private fun needUpdate(versionCode: Int?): Boolean{
        return if (versionCode == null) false else {
            versionCode > AppUtils.getAppVersionCode(this)
        }
    }

    private fun download(url: String?){
        // Only URLs beginning with "http" are opened, which covers https too; anything else is
        // silently dropped.
        if (!url.isNullOrEmpty() && url.startsWith("http")){
            Intent().apply {
                action = Intent.ACTION_VIEW
                // The stock browser is targeted when it is installed; otherwise the system picks a
                // handler for ACTION_VIEW.
                if (AppUtils.isApplicationInstall(this@HomeActivity, "com.android.browser")){
                    setClassName("com.android.browser", "com.android.browser.BrowserActivity")
                }
                data = Uri.parse(url)
            }.let {
                startActivity(it)
            }
        }
    }
}
