/*
 * Binds each CallRecommend into an item_recommend row: it sets the nickname and a gender badge,
 * then loads a circle-cropped avatar with Glide. The badge shows the age, or 保密 when age is null,
 * and is styled by sex.
 */
package com.netease.nim.avchatkit.adapter

import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.netease.nim.avchatkit.R
import com.netease.nim.avchatkit.common.entity.CallRecommend

class CallRecommendAdapter:BaseQuickAdapter<CallRecommend,BaseViewHolder>(R.layout.item_recommend){
    override fun convert(holder: BaseViewHolder, item: CallRecommend) {
        holder.setText(R.id.tvName,item.nickname)
        // Every branch sets both the background and the icon, because holders are reused and would
        // otherwise keep the previous row's style.
        holder.getView<TextView>(R.id.tvGender).let {view->
            view.text = item.age?.toString()?:"保密"
            // 1 and 2 pick the male or female style. Any other value gets the male background and
            // no icon.
            when(item.sex){
                1->
                {
                    view.setBackgroundResource(R.drawable.male_bg)
                    view.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.avchat_male,0,0,0)
                }

                2->{
                    view.setBackgroundResource(R.drawable.female_bg)
                    view.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.avchat_female,0,0,0)
                }
                else->{
                    view.setBackgroundResource(R.drawable.male_bg)
                    // Zeros clear any gender icon left from an earlier row.
                    view.setCompoundDrawablesRelativeWithIntrinsicBounds(0,0,0,0)
                }
            }
        }
        // Loaded on every bind so a reused ImageView does not keep another item's avatar.
        Glide.with(context).asDrawable().load(item.avatar)
            .circleCrop()
            .into(holder.getView<ImageView>(R.id.ivAvatar))
    }
}
