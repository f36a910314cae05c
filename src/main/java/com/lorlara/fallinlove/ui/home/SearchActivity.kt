/*
 * Searches users by keyword through FriendViewModel and keeps a stored record of recent keywords.
 * search trims the keyword, moves it to the front of the record saved by AccountManager, hides the
 * record panel and asks the view model for a fresh result list. The girlLiveData observer then
 * either replaces or extends the result rows, depending on the view model's page. Load-more asks
 * for further rows with the same kept keyword. Emptying the search box brings the record panel
 * back.
 */
package com.lorlara.fallinlove.ui.home

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.viewModels
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.KeyboardUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lorlara.common.base.ViewModelActivity
import com.lorlara.common.extension.loadCircleImage
import com.lorlara.common.extension.loadRoundImage
import com.lorlara.common.util.manager.AccountManager
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.entity.home.Girl
import com.lorlara.fallinlove.vm.friend.FriendViewModel

/**
 * 搜索: finds users by nickname and keeps the last keywords as the search record. Shows the
 * record while the box is empty and the results once a keyword is searched.
 */
class SearchActivity : ViewModelActivity<FriendViewModel>(R.layout.activity_search) {

    override val viewModel: Lazy<FriendViewModel> = viewModels()

    /**
     * The last searched keyword, kept so that load-more queries the same text even if the box has
     * changed since.
     */
    private var keyword = ""

    private val recordAdapter = object : BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_search_record) {
        override fun convert(holder: BaseViewHolder, item: String) {
            holder.setText(R.id.tvSearchRecord, item)
        }
    }

    // The rows of RecommendFragment: nickname, price, idle/busy state, cover and avatar.
    private val resultAdapter = object : BaseQuickAdapter<Girl, BaseViewHolder>(R.layout.item_friend_girl), LoadMoreModule {
        override fun convert(holder: BaseViewHolder, item: Girl) {
            holder.setText(R.id.tvNickname, item.nickname)
                .setText(R.id.tvCoin, "${item.video_coin}\u8431\u7c89/\u5206\u949f")
                .setText(R.id.tvState, if (item.is_idle == "1") "空闲" else "忙碌")
            // The state view is selected exactly when the user is not idle, so its selected look
            // marks the busy state.
            holder.getView<TextView>(R.id.tvState).isSelected = item.is_idle != "1"
            item.cover?.let { holder.getView<ImageView>(R.id.ivGirl).loadRoundImage(it, 10) }
            item.avatar?.let { holder.getView<ImageView>(R.id.ivAvatar).loadCircleImage(it) }
        }
    }

    override fun initUI() {
        val etKeyword = findViewById<EditText>(R.id.etSearchKeyword)
        etKeyword.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) search(etKeyword.text.toString())
            // Returns true only for the search action, so other editor actions keep their default
            // handling.
            actionId == EditorInfo.IME_ACTION_SEARCH
        }
        // Only an empty box switches back to the record; typing text does not show results until
        // search runs.
        etKeyword.doAfterTextChanged { if (it.isNullOrEmpty()) showRecord(true) }
        findViewById<TextView>(R.id.tvSearchCancel).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tvSearchClear).setOnClickListener {
            AccountManager.saveSearchRecord(emptyList())
            recordAdapter.setNewInstance(null)
        }

        findViewById<RecyclerView>(R.id.rvSearchRecord).adapter = recordAdapter
        recordAdapter.setNewInstance(AccountManager.getSearchRecord().toMutableList())
        // A record tap puts the keyword in the box with the cursor at its end and searches it,
        // which also moves it to the top of the record.
        recordAdapter.setOnItemClickListener { _, _, position ->
            val record = recordAdapter.data[position]
            etKeyword.setText(record)
            etKeyword.setSelection(record.length)
            search(record)
        }

        findViewById<RecyclerView>(R.id.rvSearchResult).adapter = resultAdapter
        resultAdapter.setOnItemClickListener { _, _, position ->
            PersonalInformationActivity.start(this, resultAdapter.data[position].user_id)
        }
        // Search calls this with true and load-more with false; load-more also reuses the kept
        // keyword, not the box's current text.
        resultAdapter.loadMoreModule.setOnLoadMoreListener { viewModel.value.getFriendAll(false, keyword) }
    }

    override fun initViewModel() {
        super.initViewModel()
        viewModel.value.girlLiveData.observe(this, Observer {
            // Page 1 is a new search, so the rows of the last one are dropped first. The empty view
            // is set here, not in initUI, so that it never shows before the first answer.
            if (viewModel.value.page == 1) {
                resultAdapter.data.clear()
                resultAdapter.setEmptyView(R.layout.layout_empty_search)
            }
            resultAdapter.data.addAll(it)
            // Exactly ten rows leaves load-more on; a shorter page, such as 7 rows, marks the end.
            resultAdapter.loadMoreModule.isEnableLoadMore = it.size == 10
            resultAdapter.loadMoreModule.loadMoreComplete()
            resultAdapter.notifyDataSetChanged()
        })
    }

    /**
     * A blank keyword is ignored. The keyword moves to the top of the record, which keeps ten.
     */
    private fun search(text: String) {
        keyword = text.trim()
        if (keyword.isEmpty()) return
        KeyboardUtils.hideSoftInput(this)
        // Example: record [b, a, c] with keyword a becomes [a, b, c]. A new keyword on a full
        // record of ten pushes the eleventh entry out.
        val records = AccountManager.getSearchRecord().toMutableList().apply {
            remove(keyword)
            add(0, keyword)
        }.take(10)
        AccountManager.saveSearchRecord(records)
        // take returns a read-only List, so a mutable copy is made for setNewInstance.
        recordAdapter.setNewInstance(records.toMutableList())
        showRecord(false)
        viewModel.value.getFriendAll(true, keyword)
    }

    /**
     * The record panel and the result list are always shown opposite to each other.
     */
    private fun showRecord(show: Boolean) {
        findViewById<View>(R.id.llSearchRecord).visibility = if (show) View.VISIBLE else View.GONE
        findViewById<View>(R.id.rvSearchResult).visibility = if (show) View.GONE else View.VISIBLE
    }
}
