/*
 * Shows a ranking for one date and type. The first three entries fill a header with three podium
 * slots, and the rest become rows in a RecyclerView. initUI reads date and type from the arguments
 * and builds the adapter. loadData asks FriendViewModel for the list, and the observer in
 * initViewModel rebuilds the header and rows each time leaderBoardLiveData emits. In every slot, a
 * type of "1" shows coin and any other value shows minute. Tapping an avatar opens
 * PersonalInformationActivity with that entry's id.
 */
package com.lorlara.fallinlove.ui.friend

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lorlara.common.base.ViewModelFragment
import com.lorlara.common.extension.loadCircleImage
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.entity.friend.LeaderBoard
import com.lorlara.fallinlove.ui.home.PersonalInformationActivity
import com.lorlara.fallinlove.vm.friend.FriendViewModel

class LeaderBoardFragment : ViewModelFragment<FriendViewModel>(R.layout.fragment_recycler_view) {

    override val viewModel: Lazy<FriendViewModel> = viewModels<FriendViewModel>()

    private var date: String? = null
    private var type: String? = null
    private var mAdapter: BaseQuickAdapter<LeaderBoard, BaseViewHolder>? = null

    companion object {
        fun newInstance(date: String?, type: String?): LeaderBoardFragment {
            val fragment = LeaderBoardFragment()
            // These keys must match the ones initUI reads. A null date or type is stored as null
            // and is sent to the view model as an empty string by loadData.
            fragment.arguments = bundleOf("EXTRA_KEY" to date, "EXTRA_KEY_PARAM" to type)
            return fragment
        }
    }

    override fun initUI() {
        date = arguments?.getString("EXTRA_KEY")
        type = arguments?.getString("EXTRA_KEY_PARAM")
        // The arguments are read before the adapter is built because convert and getHeaderView
        // both read type when they render.
        initRecyclerView()
    }

    private fun initRecyclerView() {

        // This is a local class, so convert reads the fragment's type field each time a row is
        // bound, not a copy taken when the adapter was made.
        class LeaderBoardAdapter(layoutResId: Int) :
            BaseQuickAdapter<LeaderBoard, BaseViewHolder>(layoutResId),
            LoadMoreModule {
            init {
                // Registering the avatar id is what lets the setOnItemChildClickListener below
                // receive avatar taps.
                addChildClickViewIds(R.id.ivAvatar)
            }

            /**
             * With the header at layout position 0, the first row has layoutPosition 1 and shows 1
             * + 3 = 4.
             */
            override fun convert(holder: BaseViewHolder, item: LeaderBoard) {
                // The top three are shown in the header, so the rows after it start at rank 4
                holder
                    .setText(R.id.tvNumber, (holder.layoutPosition + 3).toString())
                    .setText(R.id.tvAge, item.nickname)
                    .setText(R.id.tvName, "ID：${item.num}")
                    .setText(
                        R.id.tvTime, if (type == "1") {
                            "${item.coin}萱粉"
                        } else {
                            "${item.minute}分钟"
                        }
                    )
                    .getView<ImageView>(R.id.ivAvatar)
                    .apply {
                        item.avatar?.let {
                            loadCircleImage(it)
                        }
                    }
            }
        }
        mAdapter = LeaderBoardAdapter(R.layout.item_friend_leader_board)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).apply {
            // The position is used as an index into the adapter's data, which holds only the
            // entries after the top three.
            mAdapter?.setOnItemChildClickListener { _, view, position ->
                if (view.id == R.id.ivAvatar) {
                    // If the entry has a null id, the tap does nothing.
                    mAdapter?.data?.get(position)?.id?.let {
                        PersonalInformationActivity.start(requireActivity(), it)
                    }
                }
            }
            adapter = mAdapter
        }
    }

    /**
     * Fills slot First from list[0], Second from list[1] and Third from list[2]. Each avatar gets
     * a 3-wide ring in its own colour. Each block is guarded by its own size check, so the order
     * of the blocks does not matter.
     */
    private fun getHeaderView(list: List<LeaderBoard>): View {
        val headerView =
            layoutInflater.inflate(R.layout.item_friend_leader_board_header, null).apply {
                // For example, a two-entry list fills First and Second, and Third keeps whatever
                // the layout defines.
                if (list.size > 1) {
                    val item = list[1]
                    item.avatar?.let {
                        findViewById<ImageView>(R.id.ivAvatarSecond).loadCircleImage(
                            it,
                            3,
                            ContextCompat.getColor(requireContext(), R.color.BE6)
                        )
                    }
                    findViewById<TextView>(R.id.tvNameSecond).text = item.nickname
                    findViewById<TextView>(R.id.tvIdSecond).text = "ID：${item.num}"
                    findViewById<TextView>(R.id.tvFansSecond).text =
                        if (type == "1") {
                            "${item.coin}萱粉"
                        } else {
                            "${item.minute}分钟"
                        }
                    findViewById<ImageView>(R.id.ivAvatarSecond).setOnClickListener {
                        PersonalInformationActivity.start(requireActivity(), item.id)
                    }
                }

                if (list.size > 0) {
                    val item = list[0]
                    item.avatar?.let {
                        findViewById<ImageView>(R.id.ivAvatarFirst).loadCircleImage(
                            it,
                            3,
                            ContextCompat.getColor(requireContext(), R.color.YFE)
                        )
                    }
                    findViewById<TextView>(R.id.tvNameFirst).text = item.nickname
                    findViewById<TextView>(R.id.tvIdFirst).text = "ID：${item.num}"
                    findViewById<TextView>(R.id.tvFansFirst).text =
                        if (type == "1") {
                            "${item.coin}萱粉"
                        } else {
                            "${item.minute}分钟"
                        }

                    findViewById<ImageView>(R.id.ivAvatarFirst).setOnClickListener {
                        PersonalInformationActivity.start(requireActivity(), item.id)
                    }
                }

                if (list.size > 2) {
                    val item = list[2]
                    item.avatar?.let {
                        findViewById<ImageView>(R.id.ivAvatarThird).loadCircleImage(
                            it,
                            3,
                            ContextCompat.getColor(requireContext(), R.color.YCA)
                        )
                    }
                    findViewById<TextView>(R.id.tvNameThird).text = item.nickname
                    findViewById<TextView>(R.id.tvIdThird).text = "ID：${item.num}"
                    findViewById<TextView>(R.id.tvFansThird).text =
                        if (type == "1") {
                            "${item.coin}萱粉"
                        } else {
                            "${item.minute}分钟"
                        }
                    findViewById<ImageView>(R.id.ivAvatarThird).setOnClickListener {
                        PersonalInformationActivity.start(requireActivity(), item.id)
                    }
                }

            }
        return headerView
    }

    override fun initViewModel() {
        // For example, 10 entries put entries 0 to 2 in the header and 7 rows ranked 4 to 10 in
        // the list. An empty list gives a header with no slots filled and no rows. If mAdapter is
        // still null, the emission is ignored.
        viewModel.value.leaderBoardLiveData.observe(viewLifecycleOwner) {
            mAdapter?.let { adapter ->
                adapter.data.clear()
                // Old headers are removed first so a new emission does not stack a second header
                // on top of the first.
                adapter.removeAllHeaderView()
                adapter.setHeaderView(getHeaderView(it))
                if (it.size > 3) {
                    adapter.data.addAll(it.subList(3, it.size))
                }
                // The data list is changed directly without the adapter's own update methods, so a
                // full refresh is needed to show the new rows.
                adapter.notifyDataSetChanged()
            }
        }
    }

    override fun initData() {
        loadData()
    }

    /**
     * This is public, so it can be called again to reload the same date and type, and the results
     * arrive through the observer in initViewModel.
     */
    fun loadData(){
        viewModel.value.getLeaderBoardList(date.orEmpty(),type.orEmpty())
    }
}
