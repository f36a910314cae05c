/*
 * Searches for a guild by its number and asks the user to confirm joining it. The confirm button
 * calls guildSearch, and the result observer fills and shows the popup. Accepting the popup calls
 * anchorApply with the found guild's id, opens TheHostAuthenticationActivity and finishes.
 */
package com.lorlara.fallinlove.ui.mine

import android.text.TextUtils
import android.widget.TextView
import androidx.activity.viewModels
import com.lorlara.common.base.ViewModelActivity
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.popup.TipsPopupWindow
import com.lorlara.fallinlove.vm.MineViewModel
import kotlinx.android.synthetic.main.activity_select_guild.*

class SelectGuildActivity : ViewModelActivity<MineViewModel>(R.layout.activity_select_guild) {

    override val viewModel: Lazy<MineViewModel> = viewModels()

    // Built once and reused, so each new search result refills the same popup.
    private val tipsPopupWindow by lazy {
        TipsPopupWindow(this) {
            if (it) {
                // The id comes from the LiveData's current value, which is the result that opened
                // the popup; every other argument is null.
                viewModel.value.anchorApply(viewModel.value.searchGuildLiveData.value?.id, null, null, null, null, null, null, null)
                // The activity moves on and finishes without waiting for the apply result.
                TheHostAuthenticationActivity.start(this, 0)
                finish()
            }
        }
    }

    override fun initUI() {
        findViewById<TextView>(R.id.tvConfirm).setOnClickListener {
            val guildNO = edtGuildNO.text.toString()
            // Whitespace-only input is skipped, and " 123 " is sent as "123".
            if (!TextUtils.isEmpty(guildNO.trim())) {
                viewModel.value.guildSearch(edtGuildNO.text.toString().trim())
            }
        }
    }

    override fun initViewModel() {
        super.initViewModel()
        viewModel.value.searchGuildLiveData.observe(this) {
            tipsPopupWindow.setUpUI("确认加入${it.name}(ID：${it.id})吗\n仅可取消3次", getString(R.string.cancel), getString(R.string.confirm))
            tipsPopupWindow.showPopupWindow()
        }
    }

    override fun initData() {

    }
}
