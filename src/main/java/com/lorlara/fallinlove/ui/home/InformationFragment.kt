package com.lorlara.fallinlove.ui.home

import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lorlara.common.base.BaseFragment
import com.lorlara.common.entity.UserInfo
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.entity.home.InformationTypeEntity

/**
 * 资料: page 0 of the profile, the user's details as label/value rows. updateData may come before
 * the view exists (the pager creates this page lazily): the user is kept and shown in initUI.
 */
class InformationFragment : BaseFragment(R.layout.fragment_information) {

    private var user: UserInfo? = null

    private val mAdapter = object : BaseQuickAdapter<InformationTypeEntity, BaseViewHolder>(R.layout.item_information) {
        override fun convert(holder: BaseViewHolder, item: InformationTypeEntity) {
            holder.setText(R.id.tvInformationName, item.itemName)
                .setText(R.id.tvInformationContent, item.itemContent)
        }
    }

    override fun initUI() {
        requireView().findViewById<RecyclerView>(R.id.rvInformation).adapter = mAdapter
        user?.let { updateData(it) }
    }

    fun updateData(user: UserInfo) {
        this.user = user
        if (view == null) return
        val unknown = getString(R.string.information_unknown)
        // Gson may leave a null in a non-null field, so every value goes through show.
        fun show(value: String?) = if (value.isNullOrEmpty()) unknown else value
        // The relationship codes of MyProfileActivity: 1 single, 2 in love, 3 married.
        val relationship = when (user.relationship) {
            "1" -> getString(R.string.live_alone)
            "2" -> getString(R.string.in_love)
            "3" -> getString(R.string.married)
            else -> unknown
        }
        mAdapter.setNewInstance(mutableListOf(
            InformationTypeEntity(getString(R.string.information_height), show(user.height?.let { "${it}cm" })),
            InformationTypeEntity(getString(R.string.information_star), show(user.star)),
            InformationTypeEntity(getString(R.string.information_work), show(user.work_str)),
            InformationTypeEntity(getString(R.string.information_relationship), relationship),
            InformationTypeEntity(getString(R.string.information_city), show(user.city)),
            InformationTypeEntity(getString(R.string.information_signature), show(user.signature)),
            InformationTypeEntity(getString(R.string.information_tags), show(user.tag_str?.joinToString(" ")))
        ))
    }
}
