/*
 * Builds a two-page tab screen with entry points to the leaderboard and to search. A TabLayout and
 * a ViewPager2 of RecommendFragment pages are linked by TabLayoutMediator. initTab registers a
 * listener that gives the selected tab a custom inflated layout and removes it on unselect.
 * initViewPage then builds the pages and attaches the mediator, which creates the tabs from the
 * adapter and names them from tabList by position.
 */
package com.lorlara.fallinlove.ui.friend

import android.content.Intent
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.lorlara.common.base.BaseFragment
import com.lorlara.common.extension.singleTop
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.ui.home.SearchActivity

class FriendFragment : BaseFragment(R.layout.fragment_friend) {

    /**
     * The index matches the page position, so 0 is recommend and 1 is all; both the mediator and
     * the selection listener read their labels from here.
     */
    private val tabList = mutableListOf(R.string.recommend, R.string.all)
    override fun initUI() {
        requireView().findViewById<ImageView>(R.id.ivLeaderBoard)
            .setOnClickListener { LeaderBoardActivity.start(requireActivity()) }
        initTab()
        initViewPage()
    }

    private fun initTab() {
        val tabLayout= requireView().findViewById<TabLayout>(R.id.tabLayout)
        tabLayout.setSelectedTabIndicator(R.drawable.indicator_tab_home)
        // Registered before initViewPage attaches the mediator, so it is already listening when
        // the mediator adds and selects the tabs.
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                tab ?: return
                val customLayout = layoutInflater.inflate(R.layout.item_home_tab_selected, null)
                customLayout.findViewById<TextView>(com.lorlara.common.R.id.tvTitle).text =
                    getString(tabList[tab.position])
                tab.customView = customLayout
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
                // Dropping the custom view lets the tab fall back to the plain text the mediator
                // set.
                tab?.customView = null
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
            }

        })

        requireView().findViewById<LinearLayout>(R.id.llSearch)
            .setOnClickListener {
                startActivity(Intent(requireContext(), SearchActivity::class.java).singleTop())
            }
    }

    private fun initViewPage() {
        requireView().findViewById<ViewPager2>(R.id.viewPager)
            .adapter = object :
            FragmentStateAdapter(this) {
            override fun getItemCount(): Int {
                // Fixed at 2, matching the two entries of tabList.
                return 2
            }

            override fun createFragment(position: Int): Fragment {
                return when(position) {
                    // Position 1 is built with an "EXTRA_KEY" argument, and every other position
                    // is built without one.
                    1->  RecommendFragment.newInstance("EXTRA_KEY")
                    else-> RecommendFragment.newInstance()
                }
            }


        }

        TabLayoutMediator(
            requireView().findViewById<TabLayout>(R.id.tabLayout),
            requireView().findViewById<ViewPager2>(R.id.viewPager)
        ) { tab, position ->
            tab.text = getString(tabList[position])
        }.attach()
    }
}
