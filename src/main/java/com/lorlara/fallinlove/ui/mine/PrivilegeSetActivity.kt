/*
 * Shows the privilege settings screen. Tapping the quick-words row opens QuickWordsArtActivity.
 */
package com.lorlara.fallinlove.ui.mine

import android.content.Intent
import androidx.constraintlayout.widget.ConstraintLayout
import com.lorlara.common.base.BaseActivity
import com.lorlara.common.extension.singleTop
import com.lorlara.fallinlove.R

class PrivilegeSetActivity : BaseActivity(R.layout.activity_privilege_set) {
    override fun initUI() {
        findViewById<ConstraintLayout>(R.id.clQuickWords).setOnClickListener {
            startActivity(Intent(this,QuickWordsArtActivity::class.java).singleTop())
        }
    }

    /**
     * Nothing is loaded here. All behavior is set up in initUI.
     */
    override fun initData() {
    }
}
