/*
 * Shows a list of dynamics as a vertical, full-screen pager with one fragment per item, opened at
 * a chosen index. start packs the list and index into the intent. initUI attaches a VideoAdapter
 * and posts a VideoTabChangeEvent on the RxBus on each page selection. initData reads the extras
 * back, fills the adapter and jumps to the index. The safe cast in initData skips loading when no
 * VideoAdapter is attached, so it depends on initUI having set one.
 */
package com.lorlara.fallinlove.ui.mine

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.lorlara.common.base.BaseActivity
import com.lorlara.common.bus.RxBus
import com.lorlara.common.extension.singleTop
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.entity.dynamic.DynamicInfo
import java.io.Serializable

class VideoDynamicActivity: BaseActivity(R.layout.activity_video_dynamic) {

    companion object {
        private const val EXTRA_POSITION = "position"
        private const val EXTRA_LIST = "list"

        /**
         * The list is passed through the intent as Serializable, so its runtime type must be
         * serializable, as ArrayList is.
         */
        fun start(context: Context, list: List<DynamicInfo>, currentPosition: Int) {
            val intent = Intent(context, VideoDynamicActivity::class.java)
                .putExtra(EXTRA_LIST, list as Serializable)
                .putExtra(EXTRA_POSITION, currentPosition)
                .singleTop()
            // Android requires a new task flag when an activity is started from a context that is
            // not an Activity.
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }

    override fun initUI() {
        findViewById<ViewPager2>(R.id.viewPager).apply {
            this.orientation = ViewPager2.ORIENTATION_VERTICAL
            this.adapter = VideoAdapter(this@VideoDynamicActivity)

            this.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    val videoInfo = (this@apply.adapter as VideoAdapter).data[position]
                    // A null id becomes 0L. A non-numeric id makes toLong throw.
                    RxBus.post(VideoTabChangeEvent(position, (videoInfo.id ?: "0").toLong()))
                }
            })
        }
    }

    override fun initData() {
        // Expects the list extra placed by start.
        val list = this.intent.getSerializableExtra(EXTRA_LIST) as MutableList<DynamicInfo>
        val position = this.intent.getIntExtra(EXTRA_POSITION, 0)
        if (!list.isNullOrEmpty()) {
            findViewById<ViewPager2>(R.id.viewPager).apply {
                (this.adapter as? VideoAdapter)?.setData(list)
                // An out-of-range index leaves the pager on page 0; for example, index 5 with 3
                // items stays on the first item. The false argument jumps without a scroll
                // animation.
                if (position < list.size) {
                    setCurrentItem(position, false)
                }
            }
        }
    }

    data class VideoTabChangeEvent(val currentPosition: Int, val id: Long)

    class VideoAdapter(activity: FragmentActivity) : FragmentStateAdapter(activity) {

        override fun getItemCount(): Int = data.size

        override fun createFragment(position: Int): Fragment {
            return VideoDynamicFragment.newInstance(video = data[position])
        }

        val data = mutableListOf<DynamicInfo>()

        /**
         * Replaces the whole list and refreshes every page, rather than applying item-level
         * changes.
         */
        fun setData(list: List<DynamicInfo>) {
            data.clear()
            data.addAll(list)
            notifyDataSetChanged()
        }

    }
}
