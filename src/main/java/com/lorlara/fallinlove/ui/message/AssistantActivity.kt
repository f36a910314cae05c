/*
 * Hosts three swipeable pages of assistant lists under a tab strip, each page an AssistantFragment
 * given its own type string. initUI first builds the tabs and their selection listener, then sets
 * up the ViewPager2 adapter and links pager and tabs with TabLayoutMediator. tabList supplies the
 * titles for both steps, and its order matches page position.
 */
package com.lorlara.fallinlove.ui.message

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import androidx.activity.viewModels
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.lorlara.common.base.ViewModelActivity
import com.lorlara.common.extension.singleTop
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.vm.LoginViewModel

class AssistantActivity : ViewModelActivity<LoginViewModel>(R.layout.activity_assistant) {

    companion object {
        fun start(activity: Activity) {
            activity.startActivity(
                Intent(activity, AssistantActivity::class.java).singleTop()
            )
        }
    }

    /**
     * Created lazily and scoped to this activity.
     */
    override val viewModel: Lazy<LoginViewModel> = viewModels()

    /**
     * Indexed by tab or page position, so it needs at least as many entries as the pager's item
     * count.
     */
    private val tabList = mutableListOf(
        R.string.assistant_new,
        R.string.assistant_gentry,
        R.string.assistant_seen,
    )

    override fun initUI() {
        initTab()
        initViewPage()
    }

    private fun initTab() {
        val tableLayout = findViewById<TabLayout>(R.id.tabLayout)
        tableLayout.setSelectedTabIndicator(R.drawable.indicator_tab_home)
        tabList.forEach {
            tableLayout.addTab(tableLayout.newTab().setText(it))
        }
        // The listener is attached to the TabLayout itself, so it remains in place when attach()
        // later rebuilds the tabs from the adapter.
        tableLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            // The selected tab shows a custom title view; unselected tabs fall back to the default.
            override fun onTabSelected(tab: TabLayout.Tab?) {
                tab ?: return
                // A null parent means the root's layout params in the inflated file are not
                // applied.
                val view = layoutInflater.inflate(R.layout.item_home_tab_selected, null)
                view.findViewById<TextView>(R.id.tvTitle).text = getString(tabList[tab.position])
                tab.customView = view
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
                tab?.customView = null
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
            }

        })
    }

    private fun initViewPage() {
        val pageAdapter = object : FragmentStateAdapter(this) {
            // Must not exceed tabList's size, or onConfigureTab and onTabSelected index past its
            // end.
            override fun getItemCount(): Int =3
            override fun createFragment(position: Int): Fragment {
                // Page positions are zero-based while types start at one, so position 0 becomes
                // "1" and position 2 becomes "3".
                return AssistantFragment.newInstance((position+1).toString())
            }
        }
        findViewById<ViewPager2>(R.id.viewPager).adapter = pageAdapter
        // attach() clears the tabs and recreates one per adapter item, taking each title from
        // onConfigureTab.
        TabLayoutMediator(
            findViewById<TabLayout>(R.id.tabLayout),
            findViewById<ViewPager2>(R.id.viewPager),
            object: TabLayoutMediator.TabConfigurationStrategy {
                override fun onConfigureTab(tab: TabLayout.Tab, position: Int) {
                    tab.text = getString(tabList[position])
                }
            }
        ).attach()
    }
}
