/*
 * Collects a new user's avatar, nickname and sex and hands them to the LoginViewModel shared with
 * the host activity through editUserInfo. Tapping the avatar asks for storage read permission and
 * opens a Matisse picker for one image under avatarCode. onActivityResult then uploads that path
 * off the main thread, keeps the first returned URL in avatarUrl and shows it as a circular image.
 * The man and woman icons work as a two-way toggle kept in step with sex, with man preselected in
 * initData.
 */
package com.lorlara.fallinlove.ui.login

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.fragment.app.activityViewModels
import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.bigkoo.pickerview.view.TimePickerView
import com.lorlara.common.base.ViewModelFragment
import com.lorlara.common.extension.loadCircleImage
import com.lorlara.common.util.MatisseUtils
import com.lorlara.common.util.UploadUtils
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.vm.LoginViewModel
import com.zhihu.matisse.Matisse
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_set_profile.*

class SetProfileFragment : ViewModelFragment<LoginViewModel>(R.layout.fragment_set_profile) {

    // Stays null until an upload returns at least one result, so editUserInfo may receive null.
    private var avatarUrl: String? = null
    // Held so onDestroyView can dispose an upload still in flight.
    private var avatarUpload: Disposable? = null

    // Scoped to the activity, so this fragment shares one LoginViewModel instance with the
    // activity's other fragments.
    override val viewModel: Lazy<LoginViewModel> = activityViewModels()

    // Request code for picking the avatar image
    private var avatarCode = 999

    private val datePicker: TimePickerView by lazy {
        TimePickerBuilder(
            requireContext(), OnTimeSelectListener { date, v ->
                datePicker.dismiss()
            }
        )
            .setType(booleanArrayOf(true, true, true, false, false, false))
            .setTitleText(getString(R.string.birthday))
            .build()
    }

    private var sex = 1


    // Each sex icon sets both selection states and sex together, so the highlighted icon always
    // matches the value that is submitted.
    override fun initUI() {
        ivMan.setOnClickListener {
            ivMan.isSelected = true
            ivWoman.isSelected = false
            sex = 1
        }

        ivWoman.setOnClickListener {
            ivMan.isSelected = false
            ivWoman.isSelected = true
            sex = 2
        }

        tvOpen.setOnClickListener {
            if (sex == 0) return@setOnClickListener
            viewModel.value.editUserInfo(
                avatarUrl, etNickname.text.toString(), sex
            )
        }

        ivAvatar.setOnClickListener {
            getPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, {
                MatisseUtils.selectPicture(this@SetProfileFragment, avatarCode, 1)
            }, {
                showMessage(getString(R.string.read_permission_deny))
            })
        }

        // Skipping submits the same current values as tvOpen but has no sex check.
        titleSkip.setOnClickListener {
            viewModel.value.editUserInfo(
                avatarUrl, etNickname.text.toString(), sex
            )
        }
    }

    override fun initData() {
        // Preselects man to match the initial sex value of 1.
        ivMan.isSelected = true
        ivWoman.isSelected = false
        sex = 1
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results for other request codes, or a cancelled picker, are ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == avatarCode) {
            val images = Matisse.obtainPathResult(data)
            if (images.isNotEmpty()) {
                avatarUpload = UploadUtils.uploadImages(UploadUtils.TYPE_MODEL, images)
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        // Only the first uploaded item is used, which matches the single-image
                        // pick limit passed to selectPicture.
                        if (it.count() > 0) {
                            avatarUrl = it[0].url.toString()
                            ivCamera.visibility = View.INVISIBLE
                            ivAvatar.loadCircleImage(it[0].url.toString())
                        }
                    }, {
                        // A failed upload keeps avatarUrl at its earlier value, and says so.
                        it.printStackTrace()
                        showMessage("上传失败")
                    })
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the upload callback from touching ivCamera and ivAvatar after the fragment's view
        // is gone.
        avatarUpload?.dispose()
    }

}
