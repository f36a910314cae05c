/*
 * Shows the recent-conversation list along with shortcut entries to pick, gift, assistant, system
 * and interactive-message screens. initData hands the view model's recentList to the adapter and
 * then asks the view model to query recent messages. initViewModel observes
 * recentListChangeLiveData. On each change it reorders the list through customerTop and redraws
 * the rows without passing the adapter a new list. Row taps open a chat, and avatar taps fetch the
 * contact's user info before opening that contact's profile.
 */
package com.lorlara.nim.ui

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lorlara.common.base.ViewModelFragment
import com.lorlara.common.extension.singleTop
import com.lorlara.common.util.manager.AccountManager
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.ui.click.PickActivity
import com.lorlara.fallinlove.ui.home.PersonalInformationActivity
import com.lorlara.fallinlove.ui.message.AssistantActivity
import com.lorlara.fallinlove.ui.message.GiftRecordActivity
import com.lorlara.fallinlove.ui.mine.InteractiveMsgActivity
import com.lorlara.fallinlove.ui.mine.SystemMessageActivity
import com.lorlara.nim.adapter.RecentMessageAdapter
import com.lorlara.nim.vm.RecentMessageViewModel

class RecentMessageFragment : ViewModelFragment<RecentMessageViewModel>(R.layout.fragment_recent_message) {

    /**
     * Fragment-scoped lazy view model, so every use below goes through value.
     */
    override val viewModel: Lazy<RecentMessageViewModel> = viewModels<RecentMessageViewModel>()

    private val recentAdapter = RecentMessageAdapter()

    override fun initUI() {
        requireView().apply {
            // The close icon hides the llOpen block with GONE, so the list below moves up into its
            // space.
            findViewById<ImageView>(R.id.ivClose).setOnClickListener {
                requireView().findViewById<LinearLayout>(R.id.llOpen).visibility = View.GONE
            }
        }

        requireView().findViewById<RecyclerView>(R.id.rvMessage).let {
            it.layoutManager=LinearLayoutManager(it.context)
            it.adapter = recentAdapter

            recentAdapter.apply {
                // Registering the avatar id sends taps on it to the child click listener below
                // rather than to the row click.
                this.addChildClickViewIds(R.id.ivRecentAvatar)
                setOnItemClickListener { _, _, position ->
                    //聊天页面

                    ChatActivity.talkTo(requireContext(),
                        recentAdapter.data[position].contactId
                    )
                }
                setOnItemChildClickListener { _, view, position ->
                    val recentContact = recentAdapter.data[position]
                    when (view.id) {
                        R.id.ivRecentAvatar -> {
                            // The profile opens only inside the getUserInfo callback. The id comes
                            // from extensionMap and is kept only if it is an Int: 42 becomes "42",
                            // while a missing value or another type becomes an empty string.
                            viewModel.value.getUserInfo(recentContact.contactId){
                                PersonalInformationActivity.start(requireContext(),
                                    (it.extensionMap?.get("id") as? Int)?.toString() ?: ""
                                )
                            }
                        }
                    }
                }
            }
        }

        // With no userInfo, both views keep their layout visibility. is_anchor 1 shows the
        // assistant and hides pick, and any other value does the reverse. INVISIBLE keeps each
        // view's space in the layout.
        AccountManager.userInfo?.let {
            val isAnchor = it.is_anchor
            requireView().apply {
                findViewById<TextView>(R.id.tvRecentPick).visibility = if (isAnchor==1) View.INVISIBLE else View.VISIBLE
                findViewById<TextView>(R.id.tvRecentAssistant).visibility = if (isAnchor==1) View.VISIBLE else View.INVISIBLE
            }
        }

        requireView().findViewById<TextView>(R.id.tvRecentPick).setOnClickListener {
            PickActivity.start(requireActivity())
        }
        requireView().findViewById<TextView>(R.id.tvRecentGift).setOnClickListener {
            GiftRecordActivity.start(requireActivity())
        }
        requireView().findViewById<TextView>(R.id.tvRecentAssistant).setOnClickListener {
            AssistantActivity.start(requireActivity())
        }
        requireView().findViewById<TextView>(R.id.tvRecentSystem).setOnClickListener {
            startActivity(
                Intent(requireContext(), SystemMessageActivity::class.java).singleTop()
            )
        }
        requireView().findViewById<TextView>(R.id.tvInteractiveMsg).setOnClickListener {
            startActivity(
                Intent(requireContext(), InteractiveMsgActivity::class.java).singleTop()
            )
        }

        requireView().findViewById<TextView>(R.id.tvRecentSystem).setOnClickListener {
            startActivity(
                Intent(requireContext(), SystemMessageActivity::class.java).singleTop()
            )
        }

    }

    override fun initData() {
        // The list is attached before the query runs, so the adapter already holds recentList when
        // results arrive.
        recentAdapter.setNewInstance(viewModel.value.recentList)

        viewModel.value.queryRecentMessage()
    }

    override fun initViewModel() {
        // Tied to viewLifecycleOwner, so changes are not delivered once the view is destroyed.
        // customerTop runs before the notify so the redrawn rows show the reordered list.
        viewModel.value.recentListChangeLiveData.observe(viewLifecycleOwner, Observer {
            //客服置顶
            viewModel.value.customerTop()
            recentAdapter.notifyDataSetChanged()
        })
    }


}
