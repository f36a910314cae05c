/*
 * Image-picker adapter that shows the selected upload items, followed by an add tile while fewer
 * than maxCount items are present. setNewData and setData rebuild the shared containAddData list
 * with the same capping rule and pass it to replaceData. convert loads images only for data items,
 * and taps on the delete icon arrive through the child-click listener.
 */
package com.lorlara.fallinlove.adapter

import android.widget.ImageView
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lorlara.common.extension.loadRoundImage
import com.lorlara.common.util.ScreenUtil
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.entity.dynamic.UploadUIEntity

class SelectImgAdapter(val maxCount: Int) : BaseMultiItemQuickAdapter<UploadUIEntity, BaseViewHolder>() {

    var containAddData: MutableList<UploadUIEntity> = mutableListOf()

    init {
        addItemType(UploadUIEntity.TYPE_DATA, R.layout.item_upload_data)
        addItemType(UploadUIEntity.TYPE_ADD, R.layout.item_upload_add)
        // Seeds one add tile, so the picker starts with only the add button.
        addData(UploadUIEntity().apply { itemType = UploadUIEntity.TYPE_ADD })
        addChildClickViewIds(R.id.ivDelete)
    }

    override fun convert(helper: BaseViewHolder, item: UploadUIEntity) {
        // Add tiles bind nothing. Data items with a null or empty filePath are also left unbound.
        if (helper.itemViewType == UploadUIEntity.TYPE_DATA) {
            item.filePath?.let {
                if (it.isNotEmpty()) {
                    val image = helper.getView<ImageView>(R.id.ivUpload)
                    image.loadRoundImage(it, ScreenUtil.dip(context, 5))
                }
            }

        }
    }

    override fun setNewData(data: MutableList<UploadUIEntity>?) {
        // Example with maxCount 9: 12 items keep the first 9, 9 items show as they are, and 3
        // items get an add tile for 4 rows. A maxCount of 0 always gives an empty list with no add
        // tile. Null input goes to setNewData(null) and leaves containAddData empty.
        containAddData.clear()
        data?.let {
            if (it.size > maxCount) {
                containAddData.addAll(it.subList(0, maxCount))
                super.replaceData(containAddData)
            } else if (it.size == maxCount) {
                containAddData.addAll(it)
                super.replaceData(containAddData)
            } else if (it.size < maxCount) {
                containAddData.addAll(it)
                containAddData.add(UploadUIEntity().apply { itemType = UploadUIEntity.TYPE_ADD })
                super.replaceData(containAddData)
            }
        } ?: super.setNewData(null)
    }

    fun setData(data: List<UploadUIEntity>?) {
        // Applies the same capping as setNewData, for a read-only list.
        containAddData.clear()
        data?.let {
            if (it.size > maxCount) {
                containAddData.addAll(it.subList(0, maxCount))
                super.replaceData(containAddData)
            } else if (it.size == maxCount) {
                containAddData.addAll(it)
                super.replaceData(containAddData)
            } else if (it.size < maxCount) {
                containAddData.addAll(it)
                containAddData.add(UploadUIEntity().apply { itemType = UploadUIEntity.TYPE_ADD })
                super.replaceData(containAddData)
            }
        } ?: super.setNewData(null)
    }
}
