/*
 * Shows the user's backpack of gifts in a list. initData asks GiftViewModel for the backpack. The
 * observer set up in initViewModel replaces the adapter's whole list each time myGiftLiveData
 * emits. Each row shows the gift name, its count prefixed with "x", its coin value, and a circular
 * image when one is present.
 */
package com.lorlara.fallinlove.ui.mine

import android.widget.ImageView
import androidx.activity.viewModels
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lorlara.common.base.ViewModelActivity
import com.lorlara.common.extension.loadCircleImage
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.entity.message.Gift
import com.lorlara.fallinlove.vm.message.GiftViewModel

class BackpackActivity : ViewModelActivity<GiftViewModel>(R.layout.activity_backpack) {

    private val mAdapter: BaseQuickAdapter<Gift, BaseViewHolder> =
        object : BaseQuickAdapter<Gift, BaseViewHolder>(R.layout.item_backpack) {
            override fun convert(helper: BaseViewHolder, item: Gift) {
                helper.setText(R.id.tvName, item.name)
                    .setText(R.id.tvNumber, "x${item.num}")
                    .setText(R.id.tvCoin, "${item.coin}萱粉")
                    .getView<ImageView>(R.id.ivBackpack)
                    .apply {
                        // Rows whose img is null skip image loading entirely.
                        item.img?.let {
                            loadCircleImage(it)
                        }
                    }
            }
        }

    override val viewModel = viewModels<GiftViewModel>()

    override fun initUI() {
        findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter
        // The empty layout shows whenever the data is empty, including before the first result
        // arrives.
        mAdapter.setEmptyView(R.layout.layout_empty_backpack)
    }

    override fun initData() {
        loadData()
    }


    /**********************************************内部接口****************************************/
    fun loadData() {
        viewModel.value.getBackpack()
    }


    /**********************************************ViewModel***************************************/

    override fun initViewModel() {
        // Calling super first keeps the base class's view-model setup before this observer is
        // added.
        super.initViewModel()

        viewModel.value.myGiftLiveData.observe(this) {
            // Clearing before adding makes each emission a replacement rather than an append: five
            // gifts followed by an emission of three leaves three rows.
            mAdapter.data.clear()
            mAdapter.data.addAll(it)
            // A full redraw, since no per-item changes are worked out.
            mAdapter.notifyDataSetChanged()
        }
    }

}
