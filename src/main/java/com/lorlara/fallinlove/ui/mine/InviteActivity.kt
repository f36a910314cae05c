/*
 * Invite screen. The title bar's right action opens MyInviteActivity through singleTop. The invite
 * button requests share data with getShare("2", ""), and each shareLiveData emission fills and
 * shows the share popup.
 */
package com.lorlara.fallinlove.ui.mine

import android.content.Intent
import android.widget.TextView
import androidx.activity.viewModels
import com.lorlara.common.base.ViewModelActivity
import com.lorlara.common.extension.singleTop
import com.lorlara.common.widget.TitleBar
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.popup.PopupShare
import com.lorlara.fallinlove.vm.DynamicViewModel

class InviteActivity : ViewModelActivity<DynamicViewModel>(R.layout.activity_invite) {
    override val viewModel: Lazy<DynamicViewModel> = viewModels()
    /**
     * The popup is built on first use and then reused for later shares.
     */
    private val popupShare by lazy { PopupShare(this) }

    override fun initUI() {
        findViewById<TitleBar>(R.id.titleInvite).setRightClickListener {
            startActivity(singleTop(Intent(this, MyInviteActivity::class.java)))
        }

        findViewById<TextView>(R.id.tvInviteFriends).setOnClickListener {
            viewModel.value.getShare("2", "")
        }
    }

    override fun initData() {

    }

    override fun initViewModel() {
        super.initViewModel()
        // Every emission overwrites the popup's data before showing it again.
        viewModel.value.shareLiveData.observe(this) {
            popupShare.setData(it)
            popupShare.showPopupWindow()
        }
    }
}
