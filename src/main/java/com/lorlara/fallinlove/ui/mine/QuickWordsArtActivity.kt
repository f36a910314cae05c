package com.lorlara.fallinlove.ui.mine

import android.content.Intent
import androidx.activity.viewModels
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lorlara.common.base.ViewModelActivity
import com.lorlara.common.widget.TitleBar
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.entity.mine.TagsEntity
import com.lorlara.fallinlove.vm.MineViewModel

/**
 * 我的-特权设置-快捷语: the user's quick replies. The title's right button adds one, a row opens it
 * for editing. The editor starts this screen again when it closes; the manifest's singleTask brings
 * this instance back (onNewIntent), which reloads the list.
 */
class QuickWordsArtActivity : ViewModelActivity<MineViewModel>(R.layout.activity_quick_words_art) {

    override val viewModel: Lazy<MineViewModel> = viewModels()

    private val mAdapter = object : BaseQuickAdapter<TagsEntity, BaseViewHolder>(R.layout.item_quick_words_art),
        LoadMoreModule {
        override fun convert(holder: BaseViewHolder, item: TagsEntity) {
            holder.setText(R.id.tvQuickWords, item.name)
        }
    }

    override fun initUI() {
        findViewById<TitleBar>(R.id.titleQuickWords).setRightClickListener {
            AddQuickWordsActivity.start(this, 0)
        }
        findViewById<RecyclerView>(R.id.rvQuickWords).adapter = mAdapter
        mAdapter.setOnItemClickListener { _, _, position ->
            val item = mAdapter.data[position]
            AddQuickWordsActivity.open(this, 1, item.id.toString(), item.name.orEmpty())
        }
        mAdapter.loadMoreModule.setOnLoadMoreListener { viewModel.value.quickMsgList(false) }
        mAdapter.setEmptyView(R.layout.layout_empty_quick_words)
    }

    override fun initData() {
        viewModel.value.quickMsgList(true)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        initData()
    }

    override fun initViewModel() {
        super.initViewModel()
        viewModel.value.quickMsgListLiveData.observe(this) {
            // A reply without data counts as an empty page.
            val list = it.orEmpty()
            // Observers run before the view model moves page on, so page 1 is a reload.
            if (viewModel.value.page == 1) mAdapter.data.clear()
            mAdapter.data.addAll(list)
            // Pages hold 10 rows: a shorter one is the last.
            mAdapter.loadMoreModule.isEnableLoadMore = list.size == 10
            mAdapter.loadMoreModule.loadMoreComplete()
            mAdapter.notifyDataSetChanged()
        }
    }
}
