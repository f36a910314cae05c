/*
 * Shows a centred popup that lists five permissions, each with a name, an explanation and an icon,
 * and reports the user's choice as a number. Three parallel lists built from resources hold the
 * names, tips and icons. setData joins them by index into PermissionEntity rows for the adapter
 * created in onViewCreated. onOpen receives 1 from the confirm button or 0 from the ivOn image,
 * and the popup closes after either tap.
 */
package com.lorlara.fallinlove.popup

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.entity.login.PermissionEntity
import razerdp.basepopup.BasePopupWindow

/**
 * 权限
 */
class PermissionPopupWindow constructor(context: Context, val onOpen: (Int) -> Unit) :
    BasePopupWindow(context) {

    private var mAdapter: BaseQuickAdapter<PermissionEntity, BaseViewHolder>? = null

    init {
        setPopupGravity(Gravity.CENTER)
        setOutSideDismiss(false)
    }

    override fun onCreateContentView(): View = createPopupById(R.layout.popup_permission)

    /**
     * Backing list for the adapter, reused across calls; setData clears and refills it so repeated
     * calls do not duplicate rows.
     */
    private val permissionEntity: MutableList<PermissionEntity> = mutableListOf()
    /**
     * Entry i here, in permissionListTips and in permissionListImg describes the same permission,
     * so all three lists must keep the same order and length.
     */
    private val permissionList: List<String> = mutableListOf(
        context.getString(R.string.permission_msg),
        context.getString(R.string.permission_video),
        context.getString(R.string.permission_voice),
        context.getString(R.string.permission_img),
        context.getString(R.string.permission_location)
    )
    private val permissionListTips: List<String> = mutableListOf(
        context.getString(R.string.open_permission_msg),
        context.getString(R.string.open_permission_video),
        context.getString(R.string.open_permission_voice),
        context.getString(R.string.open_permission_img),
        context.getString(R.string.open_permission_location)
    )
    /**
     * Icon resource ids, matched to the names above by position.
     */
    private val permissionListImg: List<Int> = mutableListOf(
        R.mipmap.permission_msg,
        R.mipmap.permission_video_call,
        R.mipmap.permission_voice,
        R.mipmap.permission_img,
        R.mipmap.permission_location
    )

    override fun onViewCreated(contentView: View) {
        mAdapter = object : BaseQuickAdapter<PermissionEntity, BaseViewHolder>(R.layout.item_permission) {
            override fun convert(helper: BaseViewHolder, item: PermissionEntity) {
                helper.setText(R.id.tvPermission, item.name)
                    .setText(R.id.tvPermissionTips, item.tips)
                    .getView<ImageView>(R.id.ivType).setImageResource(item.img)
            }
        }

        val rvPermission = contentView.findViewById<RecyclerView>(R.id.rvPermission)
        val divider = DividerItemDecoration(rvPermission.context, DividerItemDecoration.VERTICAL)//获取分割线
        val drawable = rvPermission.context.getDrawable(R.drawable.divider_vertical_15)
        drawable?.let {
            it.setBounds(it.intrinsicWidth, 0, it.intrinsicWidth, 0)
            divider.setDrawable(it)
        }
        rvPermission.addItemDecoration(divider)
        rvPermission.layoutManager = LinearLayoutManager(rvPermission.context)
        rvPermission.adapter = mAdapter

        contentView.findViewById<TextView>(R.id.tvConfirm).setOnClickListener {
            onOpen(1)
            dismiss()
        }
        contentView.findViewById<ImageView>(R.id.ivOn).setOnClickListener {
            onOpen(0)
            dismiss()
        }

    }

    fun setData() {
        permissionEntity.clear()
        // Loops over the names and reads the same index from the tips and icon lists, so those two
        // lists need at least as many entries as this one.
        permissionList.forEachIndexed { index, s ->
            permissionEntity.add(
                PermissionEntity(
                    permissionList[index],
                    permissionListTips[index],
                    permissionListImg[index]
                )
            )
        }
        // If onViewCreated has not run yet, mAdapter is null and the rows stay only in
        // permissionEntity.
        mAdapter?.setNewInstance(permissionEntity)
    }
}
