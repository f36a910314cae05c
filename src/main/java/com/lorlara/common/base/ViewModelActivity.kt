/*
 * In doBeforeUI, forces the lazy view model into being and shows each non-null message from its
 * showMessageLiveData for this activity's lifecycle; an override of initViewModel keeps this only
 * by calling super.
 */
package com.lorlara.common.base

import androidx.annotation.LayoutRes
import androidx.lifecycle.Observer
import kotlin.Lazy

abstract class ViewModelActivity<ViewModel : BaseViewModel>(@LayoutRes layoutResId: Int) :
    BaseActivity(layoutResId) {

    abstract val viewModel: Lazy<ViewModel>

    open fun initViewModel() {
        viewModel.value.showMessageLiveData.observe(this,
            Observer { it?.let(::showMessage) })
    }

    override fun doBeforeUI() {
        initViewModel()
    }

}
