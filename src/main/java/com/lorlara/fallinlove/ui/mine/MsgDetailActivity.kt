/*
 * Shows a single message. The title, time and content arrive as intent extras set by start and are
 * copied into the three text views in initUI; no view model request is made.
 */
package com.lorlara.fallinlove.ui.mine

import android.content.Context
import android.content.Intent
import androidx.activity.viewModels
import com.lorlara.common.base.ViewModelActivity
import com.lorlara.common.extension.singleTop
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.vm.MineViewModel
import kotlinx.android.synthetic.main.activity_msg_detail.*

class MsgDetailActivity : ViewModelActivity<MineViewModel>(R.layout.activity_msg_detail) {

    override val viewModel: Lazy<MineViewModel> = viewModels()

    override fun initUI() {
        // Each key is one of the private constants written by start. A missing extra gives null,
        // which the TextView shows as empty.
        tvTitle.text = intent.getStringExtra(TITLE)
        tvDt.text = intent.getStringExtra(TIME)
        tvContent.text = intent.getStringExtra(CONTENT)
    }

    companion object {
        private const val TITLE = "title"
        private const val TIME = "time"
        private const val CONTENT = "content"
        /**
         * The order of the putExtra calls does not matter, because initUI reads each value back by
         * key.
         */
        fun start(context: Context, title: String, time: String, content: String) {
            val intent = Intent(context, MsgDetailActivity::class.java)
                .putExtra(TITLE, title)
                .putExtra(CONTENT, content)
                .putExtra(TIME, time)
            context.startActivity(singleTop(intent))
        }
    }
}
