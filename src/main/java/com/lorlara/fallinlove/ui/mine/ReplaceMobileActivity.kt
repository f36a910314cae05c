/*
 * Runs a two-step mobile number change. The authentication fragment is shown first. When the
 * activity-scoped LoginViewModel emits the second-step result, its ticket is handed to the replace
 * fragment and that fragment is swapped in. The third-step result then returns the user to
 * HomeActivity.
 */
package com.lorlara.fallinlove.ui.mine

import android.content.Intent
import androidx.activity.viewModels
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import com.lorlara.common.base.ViewModelActivity
import com.lorlara.common.extension.singleTop
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.ui.home.HomeActivity
import com.lorlara.fallinlove.vm.LoginViewModel

class ReplaceMobileActivity : ViewModelActivity<LoginViewModel>(R.layout.activity_replace_mobile) {

    /**
     * The replace fragment reads this same instance through activityViewModels, so its sendCode
     * and resetPhone3 results reach the observers below.
     */
    override val viewModel: Lazy<LoginViewModel> = viewModels()
    /**
     * Lazy delegates create each fragment once and reuse it, which the identity check in
     * startFragment relies on.
     */
    private val authenticationFragment by lazy { AuthenticationFragment() }
    private val replaceMobileFragment by lazy { ReplaceMobileFragment() }
    var currentFragment: Fragment? = null

    override fun initUI() {
        startFragment(authenticationFragment)
    }


    override fun initViewModel() {
        super.initViewModel()
        viewModel.value.sendCodeLiveData.observe(this) {
            showMessage("验证码已发送")
        }
        viewModel.value.resetPhone2LiveData.observe(this) {
            // The ticket is stored before the fragment is shown, so confirm taps there send it
            // with resetPhone3.
            replaceMobileFragment.setData("${it.ticket}")
            startFragment(replaceMobileFragment)
        }
        viewModel.value.resetPhone3LiveData.observe(this) {
            showMessage("手机号修改成功")
            startActivity(Intent(this, HomeActivity::class.java).singleTop())
        }
    }

    private fun startFragment(fragment: Fragment) {
        // Showing the fragment that is already current is a no-op, so no redundant replace
        // transaction is made.
        if (currentFragment == fragment){
            return
        }
        supportFragmentManager.beginTransaction().run {
            replace(R.id.memberContainer, fragment)
            setMaxLifecycle(fragment, Lifecycle.State.RESUMED)
            commit()
        }

        // This is recorded right after commit, which is asynchronous, so the fragment may not be
        // attached yet.
        currentFragment = fragment
    }
}
