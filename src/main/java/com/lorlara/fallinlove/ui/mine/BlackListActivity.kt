/*
 * Lists the users the current user has blacklisted and lets them lift a block. MineViewModel
 * supplies the list, and the blackListLiveData observer writes the total into the header and
 * replaces the adapter's rows. A tap on a row's delete view calls cancelBlack, and when
 * cancelLiveData fires the whole list is requested again rather than the row being dropped
 * locally. Tapping elsewhere on a row opens that user's profile.
 */
package com.lorlara.fallinlove.ui.mine

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lorlara.common.base.ViewModelActivity
import com.lorlara.common.extension.loadCircleImage
import com.lorlara.common.extension.setLevel
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.entity.mine.BlackInfo
import com.lorlara.fallinlove.ui.home.PersonalInformationActivity
import com.lorlara.fallinlove.vm.MineViewModel

/**
 * 我的-我的拉黑
 */
class BlackListActivity : ViewModelActivity<MineViewModel>(R.layout.activity_black_list) {

    override val viewModel: Lazy<MineViewModel> = viewModels()

    private var mAdapter: BaseQuickAdapter<BlackInfo, BaseViewHolder>? = null

    override fun initUI() {
        mAdapter = object : BaseQuickAdapter<BlackInfo, BaseViewHolder>(R.layout.item_black) {

            init {
                // Registering tvDlt here routes its taps to the child click listener below rather
                // than to the row click listener.
                addChildClickViewIds(R.id.tvDlt)
            }

            override fun convert(helper: BaseViewHolder, item: BlackInfo) {
                val tvLevel = helper.getView<TextView>(R.id.tvRankLevel)
                // level must be non-null and parse as an integer for the row to bind, and the
                // first argument is 0 for every row.
                tvLevel.setLevel(0, item.level!!.toInt())
                // Only the exact string "0" shows idle; null or any other value shows busy.
                helper.setText(R.id.tvStatus, if (item.is_idle == "0") "空闲" else "忙碌")
                helper.getView<ImageView>(R.id.ivHead).loadCircleImage(item.avatar.toString())
            }
        }
        val recyclerView = findViewById<RecyclerView>(R.id.rvBlackList)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = mAdapter
        mAdapter?.setOnItemClickListener { adapter: BaseQuickAdapter<*, *>, view: View, position: Int ->
            PersonalInformationActivity.start(this, mAdapter!!.data[position].user_id)
        }
        mAdapter?.setOnItemChildClickListener { adapter: BaseQuickAdapter<*, *>, view: View, position: Int ->
            when (view.id) {
                R.id.tvDlt -> {
                    mAdapter?.apply {
                        // position indexes the adapter's current data, so the id sent is that of
                        // the tapped row.
                        viewModel.value.cancelBlack(data[position].user_id.toString())
                    }

                }
            }
        }
        mAdapter?.setEmptyView(R.layout.layout_empty_black)
    }

    override fun initData() {
        viewModel.value.blackList(true)
    }

    override fun initViewModel() {
        super.initViewModel()
        viewModel.value.blackListLiveData.observe(this) {
            it.data?.apply {
                // The header count comes from the response's total, not from the number of rows
                // received.
                findViewById<TextView>(R.id.tvBlackNumber).text = "黑名单${total}人"
                mAdapter?.setNewInstance(this.data.toMutableList())
            }

        }
        viewModel.value.cancelLiveData.observe(this) {
            initData()
        }

    }

}
