/*
 * Shows a ranking screen with one LeaderTabFragment page per tabList entry (day, week, month),
 * linked to the TabLayout by TabLayoutMediator. A rule link opens WebActivity. The selection
 * listener gives the selected tab a custom inflated layout and removes it on unselect, so the tab
 * falls back to the text set by the mediator.
 */
package com.lorlara.fallinlove.ui.friend

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.lorlara.common.base.BaseActivity
import com.lorlara.common.extension.singleTop
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.ui.web.WebActivity
import kotlinx.android.synthetic.main.activity_leader_board.*

class LeaderBoardActivity : BaseActivity(R.layout.activity_leader_board) {

    companion object {
        fun start(activity: Activity) {
            activity.startActivity(Intent(activity, LeaderBoardActivity::class.java).singleTop())
        }
    }

    private val tabList = mutableListOf(R.string.friend_day, R.string.friend_week, R.string.friend_month)
    override fun initUI() {
        initTab()
        initViewPage()
        tvRule.setOnClickListener {
            // Passes the rule label's current text along with the fixed value 3.
            WebActivity.start(this, 3, tvRule.text.toString())
        }
    }

    private fun initTab() {
        tabLayout.setSelectedTabIndicator(R.drawable.indicator_tab_home)
        tabList.forEach {
            tabLayout.addTab(tabLayout.newTab().setText(it))
        }

        // Added in initTab, before initViewPage attaches the mediator, so it already receives the
        // selection the mediator makes when it builds the tabs.
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                tab ?: return
                val customLayout = layoutInflater.inflate(R.layout.item_leader_board_tab, null)
                customLayout.findViewById<TextView>(com.lorlara.common.R.id.tvTitle).text =
                    getString(tabList[tab.position])
                tab.customView = customLayout
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
                tab?.customView = null
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {

            }

        })
    }

    private fun initViewPage() {
        viewPager.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount(): Int {
                // Tied to tabList so that the page count and the tab labels stay in step.
                return tabList.size
            }

            override fun createFragment(position: Int): Fragment {
                // Pages receive one-based position strings: day gets "1", week gets "2" and month
                // gets "3".
                return LeaderTabFragment.newInstance((position + 1).toString())
            }

        }

        TabLayoutMediator(
            tabLayout,
            viewPager
        ) { tab, position ->
            tab.text = getString(tabList[position])
        }.attach()
    }
}
