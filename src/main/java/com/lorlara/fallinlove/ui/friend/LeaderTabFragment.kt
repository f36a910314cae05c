/*
 * Hosts two leaderboard child fragments under one radio group and shows one of them at a time in
 * R.id.frame_content. initUI reads the date argument, checks the default radio button and shows
 * the first board. Later radio changes switch the visible board and the background image. Each
 * switch is one child transaction: it hides every existing child, adds the target on first use,
 * then shows it.
 */
package com.lorlara.fallinlove.ui.friend

import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.Lifecycle
import com.lorlara.common.base.BaseFragment
import com.lorlara.fallinlove.R

class LeaderTabFragment : BaseFragment(R.layout.fragment_leader_board_tab) {

    companion object {
        /**
         * Stores the date under "EXTRA_KEY". initUI reads it back with the same key, so the two
         * keys must match.
         */
        fun newInstance(date: String): LeaderTabFragment {
            val instance = LeaderTabFragment()
            instance.arguments = bundleOf("EXTRA_KEY" to date)
            return instance
        }
    }

    /**
     * This is lazy, so date is read on first access. That access happens in showFragment, after
     * initUI has already replaced the default with the argument. This board gets type "1" and the
     * second board gets "2".
     */
    private val firstFragment: LeaderBoardFragment by lazy {
        LeaderBoardFragment.newInstance(
            date,
            "1"
        )
    }
    private val secondFragment: LeaderBoardFragment by lazy {
        LeaderBoardFragment.newInstance(
            date,
            "2"
        )
    }

    private var currentPosition = -1
    /**
     * initUI overwrites this, and the new value is null when the argument is absent.
     */
    private var date: String? = "1"

    override fun initUI() {
        date = arguments?.getString("EXTRA_KEY")

        initRadio()
        showFragment(0)
    }

    private fun initRadio() {
        // The button is checked before the listener is attached, so no callback fires here. initUI
        // shows the first board itself.
        val rb = requireView().findViewById<RadioButton>(R.id.radioPopular)
        rb.isChecked = true
        requireView().findViewById<RadioGroup>(R.id.radioGroup)
            .setOnCheckedChangeListener { _, checkedId ->
                when (checkedId) {
                    R.id.radioPopular -> {
                        showFragment(0);
                        requireView().findViewById<ImageView>(R.id.ivBackground)
                            .setImageResource(R.mipmap.leader_board_bg_blue)
                    }
                    R.id.radioHot -> {
                        showFragment(1);
                        requireView().findViewById<ImageView>(R.id.ivBackground)
                            .setImageResource(R.mipmap.leader_board_bg_red)
                    }
                }
            }
    }

    private fun showFragment(index: Int) {
        if (currentPosition == index) return
        // Index 1 picks the second board, and every other value, such as 0, picks the first.
        val fragment = when (index) {
            1 -> secondFragment
            else -> firstFragment
        }

        val beginTransaction = hideFragment()
        // Adding each board only once keeps its instance and state across switches instead of
        // stacking duplicates in the container.
        if (!fragment.isAdded) {
            beginTransaction.add(R.id.frame_content, fragment)
        }

        beginTransaction
            .show(fragment)
            .setMaxLifecycle(fragment, Lifecycle.State.RESUMED)
            .commit()
    }

    /**
     * Returns the open transaction without committing it. The caller must add its own operations
     * and commit.
     */
    private fun hideFragment(): FragmentTransaction {
        val beginTransaction = childFragmentManager.beginTransaction()
        for (childFragment in childFragmentManager.fragments) {
            beginTransaction.hide(childFragment)
        }
        return beginTransaction
    }
}
