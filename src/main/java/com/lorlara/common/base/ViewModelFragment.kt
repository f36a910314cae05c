package com.lorlara.common.base

import androidx.annotation.LayoutRes
import androidx.lifecycle.Observer
import kotlin.Lazy

abstract class ViewModelFragment<ViewModel : BaseViewModel>(@LayoutRes layoutRes: Int) :
    BaseFragment(layoutRes) {

    abstract val viewModel: Lazy<ViewModel>

    open fun initViewModel() {
        // This runs from doBeforeUI, before initUI. The view's lifecycle is the owner, so a
        // recreated view does not add a second observer, and null messages are skipped.
        viewModel.value.showMessageLiveData.observe(viewLifecycleOwner,
            Observer { it?.let(::showMessage) })
    }

    override fun doBeforeUI() {
        initViewModel()
    }

}
