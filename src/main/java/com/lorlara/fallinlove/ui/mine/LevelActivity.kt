/*
 * Shows the user's level screen. initData asks MineViewModel for level info, and the levelLiveData
 * observer then fills both the privilege grid and the header: title, background, current and next
 * grade, name, upgrade tip and progress bar. Which title, background and tip wording appear
 * depends on the user's is_anchor flag and on which level band the user falls in. Nothing is drawn
 * until the first emission arrives.
 */
package com.lorlara.fallinlove.ui.mine

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.viewModels
import androidx.recyclerview.widget.GridLayoutManager
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lorlara.common.base.ViewModelActivity
import com.lorlara.common.extension.loadCircleImage
import com.lorlara.common.extension.singleTop
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.entity.mine.Privilege
import com.lorlara.fallinlove.vm.MineViewModel
import kotlinx.android.synthetic.main.activity_level.*

class LevelActivity : ViewModelActivity<MineViewModel>(R.layout.activity_level) {

    override val viewModel: Lazy<MineViewModel> = viewModels()

    // Stays null until initUI builds it, so the observer reaches it only through safe calls.
    private var privilegedAdapter: BaseQuickAdapter<Privilege, BaseViewHolder>? = null

    override fun initUI() {
        privilegedAdapter = object : BaseQuickAdapter<Privilege, BaseViewHolder>(R.layout.item_privileged) {
            override fun convert(helper: BaseViewHolder, item: Privilege) {
                helper.setText(R.id.tvName, item.name)
                helper.getView<ImageView>(R.id.ivPrivileged).loadCircleImage(item.icon.toString())
                // A null or empty level hides the LV badge and returns early, also on a row
                // recycled from a privilege with a level.
                helper.setGone(R.id.tvLevel, item.level.isNullOrEmpty())
                if (item.level == null || item.level == "") return

                helper.getView<TextView>(R.id.tvLevel).run {
                    visibility = View.VISIBLE
                    text = "LV ${item.level}"
                }
            }
        }

        // Lays the privileges out three to a row.
        rvPrivileged.layoutManager = GridLayoutManager(this, 3)
        rvPrivileged.adapter = privilegedAdapter
    }

    override fun initData() {
        viewModel.value.levelInfo()
    }

    override fun initViewModel() {
        super.initViewModel()
        // Observed with the activity as owner, so each new level result redraws the whole screen.
        viewModel.value.levelLiveData.observe(this, {
            // Each emission replaces the full privilege list rather than adding to it.
            privilegedAdapter?.setNewInstance(it.privilege)
            it.user?.let { user ->
                when (user.is_anchor) {
                    0 -> {
                        titleLevel.setTitleTextContent(getString(R.string.wealth_level))
                        // Levels fall into three bands: below 11, 11 to 20, and 21 or more. For
                        // example, level 15 fails the first test, passes the second, and gets
                        // level_user_two.
                        when {
                            user.level < 11 -> clLevelBg.setBackgroundResource(R.mipmap.level_user_one)
                            user.level < 21 -> clLevelBg.setBackgroundResource(R.mipmap.level_user_two)
                            else -> clLevelBg.setBackgroundResource(R.mipmap.level_user_three)
                        }
                    }
                    1 -> {
                        titleLevel.setTitleTextContent(getString(R.string.host_level))

                        // Uses the same three bands as the non-anchor branch, with the host
                        // backgrounds.
                        when {
                            user.level < 11 -> {
                                clLevelBg.setBackgroundResource(R.mipmap.level_host_one)
                            }
                            user.level < 21 -> {
                                clLevelBg.setBackgroundResource(R.mipmap.level_host_two)
                            }
                            else -> {
                                clLevelBg.setBackgroundResource(R.mipmap.level_host_three)
                            }
                        }
                    }
                }

                tvCurrentGrade.text = user.level.toString()
                tvNextGrade.text = user.upgrade_level
                tvName.text = user.nickname
                // Only is_anchor 0 gets the spending wording; any other value gets the receiving
                // wording. Both show lack_coin and the next level from upgrade_level.
                if (user.is_anchor == 0) {
                    tvGradeTips.text = "还需消费${user.lack_coin}萱粉升级LV.${user.upgrade_level}"
                } else {
                    tvGradeTips.text = "还需收到${user.lack_coin}萱粉升级LV.${user.upgrade_level}"
                }
                // The progress bar is set only when sum_coin and upgrade_coin are both non-null;
                // if either is missing, the bar keeps its previous state.
                user.sum_coin?.toFloat()?.let { sum ->
                    user.upgrade_coin?.toFloat()?.let { upgrade ->
                        pbGrade.setMaxProgress(sum, upgrade)
                    }
                }

            }
        })
    }

    companion object {
        private const val TYPE = "type"

        /**
         * Puts type under the "type" key and starts the screen through singleTop.
         */
        fun start(context: Context, type: Int) {
            val intent = Intent(context, LevelActivity::class.java)
                .putExtra(TYPE, type)
            context.startActivity(singleTop(intent))
        }
    }
}
