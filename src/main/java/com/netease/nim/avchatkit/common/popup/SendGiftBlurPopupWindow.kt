/*
 * Bottom popup for picking and sending a gift, with a pager of gift pages and two tabs that switch
 * the pager between the gift list given to setGiftList and a second list passed to setPackageList.
 * Taps on the pager adapter move the selected flag on the adapter's items and record the index in
 * currentPosition. The send button reads currentPosition and hands the gift at that index, or
 * null, to onSendGift. setGiftList and setPackageList both reset the selection state before
 * loading new data. playAnim decodes an SVGA file from a URL and plays it over the popup, and the
 * view hides again when playback ends.
 */
package com.netease.nim.avchatkit.common.popup

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.blankj.utilcode.util.ToastUtils
import com.bumptech.glide.Glide
import com.google.android.material.tabs.TabLayout
import com.netease.nim.avchatkit.R
import com.netease.nim.avchatkit.common.entity.Gift
import com.opensource.svgaplayer.SVGACallback
import com.opensource.svgaplayer.SVGADrawable
import com.opensource.svgaplayer.SVGAImageView
import com.opensource.svgaplayer.SVGAParser
import com.opensource.svgaplayer.SVGAVideoEntity
import java.net.URL
import razerdp.basepopup.BasePopupWindow
import razerdp.util.SimpleAnimationUtils

class SendGiftBlurPopupWindow(
    context: Context,
    private val onSendGift: (SendGiftBlurPopupWindow, Gift?) -> Unit,
    private val onPackageSelected: () -> Unit
) : BasePopupWindow(context) {

    /**
     * Set once in onViewCreated, so the public setters are no-ops on the adapter before the
     * content view exists.
     */
    private var itemAdapter: GiftBannerBlurAdapter? = null
    private var giftList: List<Gift>? = null
    private var svgaImageView: SVGAImageView? = null

    /**
     * -1 means nothing has been picked since the last reset, which makes the click handler skip
     * its clearing loop.
     */
    private var lastPage: Int = -1
    private var lastPosition: Int = -1

    /**
     * Index into the adapter's current data of the selected item, or -1 for none, in which case
     * sending passes null.
     */
    private var currentPosition: Int = -1

    init {
        // Touching outside the content or pressing back closes the popup.
        setOutSideDismiss(true)
        setBackPressEnable(true)
    }

    /**
     * Slides in vertically over 500 ms, and the dismiss animation runs the same slide in reverse.
     */
    override fun onCreateShowAnimation(): Animation =
        SimpleAnimationUtils.getTranslateVerticalAnimation(1f, 0f, 500)

    override fun onCreateDismissAnimation(): Animation =
        SimpleAnimationUtils.getTranslateVerticalAnimation(0f, 1f, 500)

    override fun onCreateContentView(): View = createPopupById(R.layout.popup_send_gift_blur)

    override fun onViewCreated(contentView: View) {
        // The shared parser is initialised here, before playAnim can call decodeFromURL on it.
        SVGAParser.shareParser().init(context)

        val viewPager2: ViewPager2 = findViewById(R.id.vpGift)
        findViewById<View>(R.id.mask).setOnClickListener {
            dismiss()
        }
        viewPager2.apply {
            // ViewPager2's first child is its internal RecyclerView, so this turns off the edge
            // glow while paging.
            getChildAt(0).overScrollMode = View.OVER_SCROLL_NEVER
        }
        itemAdapter = GiftBannerBlurAdapter { page, position ->
            val adapter = itemAdapter ?: return@GiftBannerBlurAdapter
            // A repeat tap on the selected item returns early, skipping a full rebind.
            if (position == currentPosition) {
                return@GiftBannerBlurAdapter
            }
            currentPosition = position

            // Clear the previous selection before marking the new one
            if (lastPage >= 0 && adapter.data.size > lastPage) {
                adapter.data.forEach { it.selected = false }
            }

            adapter.data[position].selected = true
            // Every page is rebound because the flag just cleared may sit on another page.
            // Example: pick 2, then 9; the loop clears 2, marks 9, and both pages redraw.
            adapter.notifyDataSetChanged()

            lastPage = page
            lastPosition = position
        }

        viewPager2.adapter = itemAdapter

        // Change animations are turned off so that notifyDataSetChanged rebinds pages without the
        // cross-fade.
        val pagerRecyclerView = viewPager2.getChildAt(0) as RecyclerView
        (pagerRecyclerView.itemAnimator as? DefaultItemAnimator)?.supportsChangeAnimations =
            false

        findViewById<View>(R.id.tvSend).setOnClickListener {
            onSendGift(this, if (currentPosition >= 0) {
                itemAdapter?.data?.get(currentPosition)
            } else null)
        }

        findViewById<TabLayout>(R.id.tabLayout).apply {
            val tab = newTab().setText("全部")
            // One lazily made styled label, moved onto whichever tab is selected.
            var textView: TextView? = null
            // The first tab starts with its own styled label, because onTabSelected does not run
            // for the tab that is selected on add.
            val tabGift = createCustomView(context).apply {
                text = "全部"
            }
            addTab(tab.setCustomView(tabGift))
            addTab(newTab().setText("背包"))
            addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab?) {
                    if (textView == null) {
                        textView = createCustomView(context)
                    }
                    textView?.text = tab?.text
                    tab?.customView = textView
                    // The second tab only fires the callback, and loading its items is left to
                    // whoever handles it.
                    if (tab?.position == 1) {
                        onPackageSelected()
                    } else {
                        // Until setGiftList has run, giftList is null and this returns from
                        // onTabSelected without touching the adapter. The selection is the gift
                        // still marked in giftList, not the package item picked on the other tab.
                        currentPosition = giftList?.indexOfFirst { it.selected } ?: return
                        itemAdapter?.setData(giftList ?: return)
                    }
                }

                override fun onTabUnselected(tab: TabLayout.Tab?) {
                    // Removing the custom view makes the unselected tab fall back to its plain
                    // text, so only one tab shows the styled label.
                    tab?.customView = null
                }

                override fun onTabReselected(tab: TabLayout.Tab?) {
                }
            })
        }

        svgaImageView = findViewById(R.id.svgImage)
        svgaImageView?.callback = object : SVGACallback {
            override fun onFinished() {
                // Hides the animation view once a playback from playAnim ends.
                svgaImageView?.visibility = View.GONE
            }

            override fun onPause() {

            }

            override fun onRepeat() {

            }

            override fun onStep(frame: Int, percentage: Double) {

            }
        }
    }

    fun setGiftList(imageUrl: String, gold: String, list: List<Gift>): SendGiftBlurPopupWindow {
        // Clears the flags on the caller's Gift objects, so a pick from an earlier showing is not
        // carried over.
        list.forEach { it.selected = false }
        giftList = list
        currentPosition = -1
        lastPage = -1
        lastPosition = -1

        findViewById<TabLayout>(R.id.tabLayout).getTabAt(0)?.select()

        findViewById<ImageView>(R.id.ivAvatar)?.let {
            Glide.with(it)
                .asDrawable()
                .circleCrop()
                .load(imageUrl)
                .into(it)
        }

        findViewById<TextView>(R.id.tvAccountBalance).text = gold
        itemAdapter?.setData(list)

        // Returns the popup so calls can be chained.
        return this
    }

    /**
     * Resets the selection because indexes from the gift list do not apply to this data.
     */
    fun setPackageList(data: List<Gift>?) {
        currentPosition = -1
        lastPage = -1
        lastPosition = -1
        itemAdapter?.setData(data)
    }

    fun refreshWallet(gold: String) {
        findViewById<TextView>(R.id.tvAccountBalance).text = gold
    }

    fun setOnWalletClick(listener: View.OnClickListener): SendGiftBlurPopupWindow {
        findViewById<View>(R.id.tvCharge).setOnClickListener(listener)
        return this
    }


    fun playAnim(url: String) {
        svgaImageView?.let { image ->
            SVGAParser.shareParser().decodeFromURL(URL(url), object : SVGAParser.ParseCompletion {
                override fun onComplete(videoItem: SVGAVideoEntity) {
                    // The view is shown only after decoding succeeds, and onFinished hides it
                    // again.
                    svgaImageView?.visibility = View.VISIBLE
                    val drawable = SVGADrawable(videoItem)
                    image.setImageDrawable(drawable)
                    image.startAnimation()
                }

                override fun onError() {
                    ToastUtils.showShort("礼物播放失败")
                }
            })
        }
    }

    /**
     * Builds the label for the selected tab, filling the tab and centring bold text.
     */
    private fun createCustomView(context: Context): TextView {
        return TextView(context).apply {
            textSize = 16f
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            gravity = Gravity.CENTER
            setTextColor(Color.parseColor("#FC097B"))
            paint.isFakeBoldText = true
        }
    }

    fun isPackage(): Boolean {
        // True while the second tab is selected.
        return findViewById<TabLayout>(R.id.tabLayout).selectedTabPosition == 1
    }
}
