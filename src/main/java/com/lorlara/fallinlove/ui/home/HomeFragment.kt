/*
 * Builds a three-page home screen, plus two cards that open activities, a search entry, and a
 * publish popup whose button is shown only when the account's is_anchor equals 1. The TabLayout
 * and ViewPager keep each other in step: picking a tab moves the pager, and swiping the pager
 * selects the matching tab. The selected tab gets an inflated custom view, which is cleared again
 * when it is unselected. The popup is built on the first tap and then kept in selectQuickPopup for
 * reuse. initUI wires the views and initData loads two GIFs; both call requireView, so they need
 * the fragment's view to exist.
 */
package com.lorlara.fallinlove.ui.home

import android.content.Intent
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.fragment.app.viewModels
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.lorlara.common.base.BaseFragment
import com.lorlara.common.extension.loadGif
import com.lorlara.common.extension.singleTop
import com.lorlara.common.util.manager.AccountManager
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.ui.click.ClickActivity
import com.lorlara.fallinlove.ui.click.PickActivity
import com.lorlara.fallinlove.vm.home.HomeViewModel
import razerdp.basepopup.QuickPopupBuilder
import razerdp.basepopup.QuickPopupConfig
import razerdp.widget.QuickPopup

/**
 * @description: 首页（推荐、同城、关注）
 */
class HomeFragment : BaseFragment(R.layout.fragment_home) {

    /**
     * A tab's position indexes this array (0, 1, 2), and the pager's getItem uses the same order:
     * 1 gives HomeLocationFragment, 2 gives HomeAttentionFragment, and anything else gives
     * HomeRecommendFragment.
     */
    private val tabTitles = arrayOf(R.string.recommend, R.string.local, R.string.attention)
    val viewModel: HomeViewModel by viewModels()

    /**
     * Stays null until the first tap on ivSelect; the popup's click handlers dismiss it through
     * this field.
     */
    private var selectQuickPopup: QuickPopup? = null

    /**
     * Repeats the anchor check each time the fragment is shown again; it only ever sets ivSelect
     * to VISIBLE and never hides it.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            AccountManager.getUserInfo()?.let {
                // Null user info or any is_anchor value other than 1 leaves the button as the
                // layout declared it.
                if (it.is_anchor == 1) {
                    requireView().findViewById<ImageView>(R.id.ivSelect).visibility = View.VISIBLE
                }
            }
        }
    }

    override fun initUI() {
        requireView().findViewById<CardView>(R.id.viewClick).setOnClickListener {
            ClickActivity.start(requireActivity())
        }

        requireView().findViewById<CardView>(R.id.viewPick).setOnClickListener {
            PickActivity.start(requireActivity())
        }

        requireView().findViewById<TabLayout>(R.id.tabLayout).apply {
            addTab(newTab().setText(getString(tabTitles[0])))
            addTab(newTab().setText(getString(tabTitles[1])))
            addTab(newTab().setText(getString(tabTitles[2])))

            setSelectedTabIndicator(R.drawable.indicator_tab_home)

            addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab?) {
                    tab?.let {
                        // The tab's title text comes from tabTitles at the tab's position, so
                        // position 2 shows the attention string.
                        val view = layoutInflater.inflate(R.layout.item_home_tab_selected,null)
                        view.findViewById<TextView>(com.lorlara.common.R.id.tvTitle).text =
                            getString(tabTitles[tab.position])
                        it.customView = view
                    }

                    // A null tab falls back to page 0.
                    requireView().findViewById<ViewPager>(R.id.pager).currentItem =
                        tab?.position?:0
                }

                override fun onTabUnselected(tab: TabLayout.Tab?) {
                    // Removing the custom view returns the unselected tab to its plain text label.
                    tab?.customView = null
                }

                override fun onTabReselected(tab: TabLayout.Tab?) {}
            })
        }

        requireView().findViewById<ViewPager>(R.id.pager).apply {
            // With three pages, a limit of 2 keeps every page alive from any position.
            offscreenPageLimit = 2
            addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
                override fun onPageSelected(position: Int) {
                    // When the page change comes from a tab tap, that tab is already selected, so
                    // this reaches the empty onTabReselected and the two listeners do not loop.
                    requireView().findViewById<TabLayout>(R.id.tabLayout).getTabAt(position)?.select()
                }
            })
            // Only the visible page is resumed; the other pages stay merely started.
            adapter = object : FragmentStatePagerAdapter(childFragmentManager,FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
                override fun getItem(position: Int): Fragment {
                    return when (position) {
                        1 -> HomeLocationFragment()
                        2 -> HomeAttentionFragment()
                        else -> HomeRecommendFragment()
                    }
                }

                override fun getCount(): Int = 3

            }
        }

        requireView().findViewById<TextView>(R.id.tvSearch).setOnClickListener {
            startActivity(Intent(requireContext(),SearchActivity::class.java).singleTop())
        }

        requireView().findViewById<ImageView>(R.id.ivSelect).setOnClickListener {
            // Builds the popup once; later taps just show the same instance.
            if (selectQuickPopup == null){
                selectQuickPopup = QuickPopupBuilder.with(requireContext())
                    .contentView(R.layout.popup_select_publish)
                    .config(QuickPopupConfig.generateDefault()
                        .gravity(Gravity.BOTTOM)
                        .withClick(R.id.tvPostVideo,View.OnClickListener {
                            startActivity(Intent(requireContext(), PostVideosActivity::class.java).singleTop())
                            // Closes the popup after the publish activity has been launched.
                            selectQuickPopup?.dismiss()
                        })
                        .withClick(R.id.tvPublicPictures, View.OnClickListener {
                            startActivity(Intent(requireContext(), PublishPicturesActivity::class.java).singleTop())
                            selectQuickPopup?.dismiss()
                        })
                        .withClick(R.id.tvCancel, View.OnClickListener {
                            selectQuickPopup?.dismiss()
                        })
                        .withShowAnimation(null)
                        .withDismissAnimation(null)
                        .backpressEnable(true)
                        .outSideDismiss(false))
                    .build()
            }

            selectQuickPopup?.showPopupWindow()
        }
        // Same anchor check as onHiddenChanged, covering the first display.
        AccountManager.getUserInfo()?.let {
            if (it.is_anchor == 1) {
                requireView().findViewById<ImageView>(R.id.ivSelect).visibility = View.VISIBLE
            }
        }
    }

    override fun initData() {
        // loadGif comes from the common module's extensions and loads the GIF into each card's
        // image.
        requireView().findViewById<ImageView>(R.id.ivClick).loadGif(R.drawable.one)
        requireView().findViewById<ImageView>(R.id.ivPick).loadGif(R.drawable.two)
    }

}
