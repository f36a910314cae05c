/*
 * Lets the user view and edit their own profile. On start it asks the view model for the province
 * data and the current user info, and the user-info observer fills the form and the avatarUrl,
 * coverUrl, province, city and area fields. Pickers and popups write each choice into a view and
 * often into one of those fields. Picked images are uploaded off the main thread, and the first
 * returned URL replaces avatarUrl or coverUrl. Saving builds a string map from the current views
 * and fields and hands it to editUserInfo, and the edit observer then shows a message and closes
 * the screen.
 */
package com.lorlara.fallinlove.ui.mine

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import androidx.activity.viewModels
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.GridLayoutManager
import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.bigkoo.pickerview.view.OptionsPickerView
import com.bigkoo.pickerview.view.TimePickerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.contrarywind.interfaces.IPickerViewData
import com.lorlara.common.base.ViewModelActivity
import com.lorlara.common.extension.loadCircleImage
import com.lorlara.common.util.ConstellationUtils
import com.lorlara.common.util.MatisseUtils
import com.lorlara.common.util.UploadUtils
import com.lorlara.common.widget.TitleBar
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.entity.mine.TagsEntity
import com.lorlara.fallinlove.popup.LabelSelectPopupWindow
import com.lorlara.fallinlove.popup.NamePopupWindow
import com.lorlara.fallinlove.popup.SignaturePopupWindow
import com.lorlara.fallinlove.popup.SkillSelectPopupWindow
import com.lorlara.fallinlove.vm.MineViewModel
import com.zhihu.matisse.Matisse
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.android.synthetic.main.activity_my_profile.*
import razerdp.basepopup.QuickPopupBuilder
import razerdp.basepopup.QuickPopupConfig
import razerdp.util.KeyboardUtils
import razerdp.widget.QuickPopup

/**
 * The base class receives the layout id and gets the MineViewModel through viewModel; initUI,
 * initData and initViewModel are the hooks it provides.
 */
class MyProfileActivity :
    ViewModelActivity<MineViewModel>(R.layout.activity_my_profile) {

    /**
     * Created lazily with viewModels(), so every use goes through viewModel.value.
     */
    override val viewModel: Lazy<MineViewModel> = viewModels<MineViewModel>()

    //头像
    var avatarUrl: String? = null

    //背景
    private var coverUrl: String? = null

    //省份
    var province: String? = null

    //市区
    var city: String? = null

    //县
    var area: String? = null

    //主播擅长
    var workId: Int? = null

    //感情状态
    var relationship: Int? = null

    //标签Adapter
    var mAdapter: BaseQuickAdapter<TagsEntity, BaseViewHolder>? = null

    //选择情感状态的弹窗
    var selectQuickPopup: QuickPopup? = null

    //设置签名的弹窗
    private val signaturePopupWindow by lazy {
        // Built on first show. The callback only updates the signature view, which is read again
        // when saving.
        SignaturePopupWindow(context = this) { signature ->
            tvSignature.text = signature
        }
    }

    //修改昵称的弹窗
    private val namePopupWindow by lazy {
        // Changing the nickname saves at once and sends only avatar and nickname. The avatar comes
        // from the current avatarUrl, which is still null if user info has not arrived.
        NamePopupWindow(context = this) { name ->
            val map = mutableMapOf<String, String?>(
                "avatar" to avatarUrl,
                "nickname" to name,
            )
            // A successful edit reaches the editUserLiveData observer, which also closes this
            // screen.
            viewModel.value.editUserInfo(map)
        }
    }

    //查询标签的弹窗
    private val labelSelectPopupWindow by lazy {
        // The second argument, 6, is passed to the popup unchanged. The callback replaces the chip
        // list with only the labels marked selected, keeping each label's name and id.
        LabelSelectPopupWindow(context = this, 6) { labelList ->
            val tags = arrayListOf<TagsEntity>()
            labelList.forEach { label ->
                if (label.selected) {
                    tags.add(TagsEntity(label.name, label.id))
                }
            }
            mAdapter?.setNewInstance(tags)
            // With an empty selection the hint keeps whatever visibility it had before.
            if (tags.size > 0) {
                tvLabel.visibility = View.GONE
            }
        }
    }

    //查询技能的弹窗
    private val skillSelectPopupWindow by lazy {
        // The chosen id goes into workId, which saving sends only when a city is set.
        SkillSelectPopupWindow(context = this, 1) { id, skillString ->
            workId = id
            tvSkill.text = skillString
        }
    }

    //日期格式：完整日期、月、日
    val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    /**
     * Month and day come out as two-digit strings. For 1995-03-07 they give "03" and "07", which
     * parse to 3 and 7 for the constellation lookup.
     */
    val monthFormat = SimpleDateFormat("MM", Locale.getDefault())
    val dayFormat = SimpleDateFormat("dd", Locale.getDefault())

    //选择日期弹窗
    private val datePicker: TimePickerView by lazy {
        // The flags keep only the year, month and day columns. On selection the picker dismisses
        // itself, then writes the birthday and the star sign derived from its month and day.
        TimePickerBuilder(
            this@MyProfileActivity,
            OnTimeSelectListener { date, _ ->
                datePicker.dismiss()
                // The yyyy-MM-dd text is sent as shown when saving.
                tvBirthday.text = dateFormat.format(date)
                tvStar.text = ConstellationUtils.getConstellation(
                    monthFormat.format(date).toInt(),
                    dayFormat.format(date).toInt()
                )
            }
        )
            .setType(booleanArrayOf(true, true, true, false, false, false))
            .setTitleText(getString(R.string.birthday))
            .build()
    }

    // 城市选择弹窗
    private val cityPicker: OptionsPickerView<IPickerViewData> by lazy {
        // The callback gets the selected index at each of the three levels, and the fourth
        // argument is ignored.
        OptionsPickerBuilder(
            this
        ) { p1, p2, p3, _ ->
            //返回的分别是三个级别的选中位置
            viewModel.value.provinceList?.let { provinceList ->
                val province = provinceList[p1]
                // The indexes must line up with provinceList, the same data the picker was given
                // through provinceUIData. For example, p1=0, p2=2, p3=1 picks the third city of
                // the first province and that city's second area.
                val city = province.cityList[p2]
                val area = city.areaList[p3]
                // Mirrors the choice into the view model's selectProvince, with both ids and
                // names.
                viewModel.value.selectProvince.let {
                    it.provinceId = province.provinceId
                    it.provinceName = province.provinceName
                    it.cityId = city.cityId
                    it.cityName = city.cityName
                    it.areaId = area.id
                    it.areaName = area.areaName
                }

                // The this. prefix is needed because the local vals shadow the fields. Only names
                // are kept here, not ids.
                this.province = province.provinceName
                this.city = city.cityName
                this.area = area.areaName
                // The three names are joined with no separator.
                tvCity.text = province.provinceName + city.cityName + area.areaName
            }
        }.build()
    }

    /**
     * Builds the tag adapter and wires the click handlers. No data is loaded here.
     */
    override fun initUI() {
        mAdapter = object :
            BaseQuickAdapter<TagsEntity, BaseViewHolder>(R.layout.item_label_slt) {
            init {
                // Registers the delete icon so that taps on it reach the child click listener
                // instead of the item listener.
                addChildClickViewIds(R.id.labelDlt)
            }

            override fun convert(helper: BaseViewHolder, item: TagsEntity) {
                helper.getView<ImageView>(R.id.labelDlt)
                helper.setText(R.id.tvLabelName, item.name)
            }
        }

        //标签
        rvLabel.apply {
            val itemDecoration = DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
            // The divider is applied only if the drawable resolves.
            val divider = context.getDrawable(R.drawable.divider_vertical_10)
            if (divider != null) {
                divider.setBounds(divider.intrinsicWidth, 0, divider.intrinsicWidth, 0)
                itemDecoration.setDrawable(divider)
            }
            addItemDecoration(itemDecoration)
            // Four tag chips per row.
            layoutManager = GridLayoutManager(this@MyProfileActivity, 4)
            adapter = mAdapter
        }

        tvLabel.setOnClickListener {
            // Fetches tags first; the tagListLiveData observer then fills and shows the selection
            // popup.
            viewModel.value.tagList()
        }
        clBirthday.setOnClickListener {
            datePicker.show()
        }

        // Tapping any chip reopens the selection popup with the data it last received, without a
        // new fetch.
        mAdapter?.setOnItemClickListener { adapter, view, position ->
            labelSelectPopupWindow.showPopupWindow()
        }

        mAdapter?.setOnItemChildClickListener { adapter, view, position ->
            if (view.id == R.id.labelDlt) {
                mAdapter?.removeAt(position)
                mAdapter?.notifyDataSetChanged()
                // After a deletion the hint shows again only when no chip is left.
                if (mAdapter!!.data.size > 0) {
                    tvLabel.visibility = View.GONE
                } else {
                    tvLabel.visibility = View.VISIBLE
                }

            }
        }

        //更换头像
        ivAvatar.setOnClickListener {
            // The picker opens only once read access is granted; otherwise a message is shown. Its
            // result comes back to onActivityResult tagged with avatarCode.
            getPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, {
                MatisseUtils.selectPicture(this@MyProfileActivity, avatarCode, 1)
            }, {
                showMessage(getString(R.string.read_permission_deny))
            })
        }

        //查询技能
        tvSkill.setOnClickListener {
            // Fetches first; the workListLiveData observer then fills and shows the skill popup.
            viewModel.value.getWorkList()
        }

        //更换背景
        clCover.setOnClickListener {
            getPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, {
                // Same flow as the avatar, but tagged with coverCode so the upload result lands in
                // coverUrl.
                MatisseUtils.selectPicture(this, coverCode, 1)
            }, {
                showMessage(getString(R.string.read_permission_deny))
            })
        }

        //选择情感状态
        clRelationship.setOnClickListener {
            // Built once and reused. Outside taps do not close it, but back does, and each option
            // sets relationship to 1, 2 or 3 and then dismisses it.
            if (selectQuickPopup == null) {
                selectQuickPopup =
                    QuickPopupBuilder.with(this@MyProfileActivity)
                        .contentView(R.layout.popup_select_relationship)
                        .config(
                            QuickPopupConfig.generateDefault()
                                .gravity(Gravity.BOTTOM)
                                .withDismissAnimation(null)
                                .withShowAnimation(null)
                                .backpressEnable(true)
                                .outSideDismiss(false)
                                .withClick(R.id.tvLiveAlone, {
                                    tvRelationship.text = getString(R.string.live_alone)
                                    relationship = 1
                                    selectQuickPopup?.dismiss()
                                })
                                .withClick(R.id.tvInLove, {
                                    relationship = 2
                                    tvRelationship.text = getString(R.string.in_love)
                                    selectQuickPopup?.dismiss()
                                })
                                .withClick(R.id.tvMarried, {
                                    relationship = 3
                                    tvRelationship.text = getString(R.string.married)
                                    selectQuickPopup?.dismiss()
                                })
                        )
                        .build()
            }
            selectQuickPopup?.showPopupWindow()
        }

        //城市三联弹窗
        clCity.setOnClickListener {
            // Nothing happens until the province data is available in the view model.
            viewModel.value.provinceUIData?.let {
                // The keyboard is closed so it does not overlap the picker.
                if (KeyboardUtils.isOpen()) {
                    KeyboardUtils.close(this)
                }
                // Data is set on every open, so the picker reflects the current provinceUIData.
                cityPicker.setPicker(it.provinceUIList, it.cityUIList, it.areaUIList)
                cityPicker.show()
            }
        }

        //个人签名
        clSignature.setOnClickListener {
            signaturePopupWindow.showPopupWindow()
        }

        //保存
        titleProfile.setRightClickListener {
            // Tags are sent as comma-separated ids. Ids 3 and 8 give "3,8", and an empty list
            // gives an empty string.
            val tagListString = mAdapter!!.data.joinToString(",") { it.id.toString() }

            // Text values are read from the views, so they hold either the loaded user info or the
            // latest edits. avatarUrl and coverUrl stay null if user info never arrived.
            val map = mutableMapOf<String, String?>(
                "avatar" to avatarUrl,
                "cover" to coverUrl,
                "nickname" to tvNickName.text.toString(),
                "birthday" to tvBirthday.text.toString(),
                "star" to tvStar.text.toString(),
                "height" to edtHeight.text.toString(),
                "signature" to tvSignature.text.toString()
            )
            // Location, skill, relationship and tags are sent only when a city is known; without
            // one, this saves just the basic fields. A skill or relationship not picked here is
            // left out, so the stored one stays.
            if (!city.isNullOrEmpty()) {
                map["province"] = province
                map["city"] = city
                map["area"] = area
                map["work_id"] = workId?.toString()
                map["relationship"] = relationship?.toString()
                map["tag_ids"] = tagListString
            }

            // The result is handled by the editUserLiveData observer.
            viewModel.value.editUserInfo(map)
        }

        //提交资料
        tvSubmit.setOnClickListener {
            // Builds the same map as the title-bar save, except that tag_ids is included even when
            // no city is set.
            val tagListString = mAdapter!!.data.joinToString(",") { it.id.toString() }
            val map = mutableMapOf<String, String?>(
                "avatar" to avatarUrl,
                "cover" to coverUrl,
                "nickname" to tvNickName.text.toString(),
                "birthday" to tvBirthday.text.toString(),
                "star" to tvStar.text.toString(),
                "height" to edtHeight.text.toString(),
                "signature" to tvSignature.text.toString(),
                "tag_ids" to tagListString
            )
            if (!city.isNullOrEmpty()) {
                map["province"] = province
                map["city"] = city
                map["area"] = area
                map["work_id"] = workId?.toString()
                map["relationship"] = relationship?.toString()
                map["tag_ids"] = tagListString
            }

            viewModel.value.editUserInfo(map)
        }
    }

    /**
     * Both requests answer through the view model. User info fills the form, and the province data
     * is read later by the city click handler.
     */
    override fun initData() {
        //查询出省市区
        viewModel.value.getProvinceFromAssets()

        //获取用户的基本信息
        viewModel.value.getUserInfo()
    }

    override fun initViewModel() {
        // Base setup runs first, then the observers are tied to this activity's lifecycle.
        super.initViewModel()

        //标签
        viewModel.value.tagListLiveData.observe(this) {
            // Each tag fetch replaces the popup's data and shows it. It also replaces the chip
            // list with the full fetched list before the user confirms any selection.
            labelSelectPopupWindow.setData(it)
            labelSelectPopupWindow.showPopupWindow()
            mAdapter?.setNewInstance(it?.toMutableList())
        }

        //用户信息的接口返回
        viewModel.value.userInfoLiveData.observe(this) {
            ivAvatar.loadCircleImage(it.avatar.toString())
            ivCover.loadCircleImage(it.cover.toString())
            avatarUrl = it.avatar.toString()
            coverUrl = it.cover.toString()
            tvNickName.text = it.nickname

            // Storing the returned city means saving sends location and the extra fields whenever
            // the profile already has a city.
            province = it.province
            city = it.city
            area = it.area

            // Sex codes 0, 1 and 2 each show a fixed label; any other value leaves the view as it
            // was.
            when (it.sex) {
                0 -> tvSex.text = "未知"
                1 -> tvSex.text = "男"
                2 -> tvSex.text = "女"
            }

            // Relationship arrives as a string and only sets the label. The relationship field is
            // written only by the popup options.
            when (it.relationship) {
                "1" -> {
                    tvRelationship.text = getString(R.string.live_alone)
                }
                "2" -> {
                    tvRelationship.text = getString(R.string.in_love)
                }
                "3" -> {
                    tvRelationship.text = getString(R.string.married)
                }
                else -> {
                    // An unknown value sets the hint, not the text, so the text is left untouched.
                    tvRelationship.hint = "未知"
                }
            }
            tvBirthday.text = it.birthday
            tvStar.text = it.star
            tvSkill.text = it.work_str
            // Only the city name is shown here, while the picker shows province, city and area
            // together.
            tvCity.text = it.city
            // Height goes into an editable field, and its text is sent as typed.
            edtHeight.setText(it.height)
            tvSignature.text = it.signature

            // Tags are shown only when is_anchor is 1. tag_ids and tag_str are paired by index:
            // ids ["4","9"] with names ["a","b"] give the chips (a,4) and (b,9). tag_str must be
            // at least as long as tag_ids, and each id must parse as an Int.
            if (it.is_anchor == 1) {
                clLabel.visibility = View.VISIBLE
                rvLabel.visibility = View.VISIBLE
                val tags = arrayListOf<TagsEntity>()
                it.tag_ids.forEachIndexed { index, _ ->
                    tags.add(
                        TagsEntity(
                            it.tag_str[index],
                            it.tag_ids[index].toInt()
                        )
                    )
                }
                mAdapter?.setNewInstance(tags)
                if (tags.size > 0) {
                    tvLabel.visibility = View.GONE
                }
            } else {
                clLabel.visibility = View.GONE
                rvLabel.visibility = View.GONE
            }
        }

        //技能查询
        viewModel.value.workListLiveData.observe(this) {
            // Each fetch refreshes the skill popup's data and shows it.
            skillSelectPopupWindow.setData(it.toMutableList())
            skillSelectPopupWindow.showPopupWindow()
        }

        // Any emission counts as success: a message is shown, then the activity finishes.
        viewModel.value.editUserLiveData.observe(this) {
            showMessage("资料更新成功")
            finish()
        }

        // The nickname popup saves on its own through its callback.
        tvNickName.setOnClickListener {
            namePopupWindow.showPopupWindow()
        }
    }

    /**
     * Checks the fields in order and stops at the first failure with its own message. avatarUrl
     * and coverUrl are checked only for null, not for emptiness.
     */
    private fun isParamValid(): Boolean {
        if (TextUtils.isEmpty(tvNickName.text)) {
            showMessage(getString(R.string.hint_real_name))
            return false
        }
        if (TextUtils.isEmpty(tvSignature.text)) {
            showMessage(getString(R.string.hint_personal_sign))
            return false
        }
        if (TextUtils.isEmpty(tvBirthday.text)) {
            showMessage(getString(R.string.hint_birthday))
            return false
        }
        if (TextUtils.isEmpty(tvCity.text)) {
            showMessage(getString(R.string.hint_city))
            return false
        }
        if (TextUtils.isEmpty(edtHeight.text)) {
            showMessage("身高数据有误")
            return false
        }
        if (avatarUrl == null) {
            showMessage(getString(R.string.hint_avatar_null))
            return false
        }
        if (coverUrl == null) {
            showMessage(getString(R.string.hint_cover_null))
            return false
        }
        return true
    }

    /**
     * These request codes route picker results, and they must differ so that onActivityResult can
     * tell the avatar from the cover.
     */
    var avatarCode = 9999
    var coverCode = 9998

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled picks and any other request code are ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == avatarCode) {

            // Paths of the picked images; nothing is uploaded when the list is empty.
            val images = Matisse.obtainPathResult(data)
            if (images.isNotEmpty()) {
                // The upload runs on an I/O thread and its result is handled on the main thread,
                // where the views are updated.
                UploadUtils.uploadImages(UploadUtils.TYPE_MODEL, images)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ uploaded ->
                        if (uploaded.size > 0) {
                            // Only the first uploaded URL is kept; an empty result or an upload
                            // error (which is shown) leaves avatarUrl unchanged.
                            avatarUrl = uploaded[0].url.toString()
                            // The camera overlay is hidden once a new avatar is set.
                            ivCamera.visibility = View.INVISIBLE
                            ivAvatar.loadCircleImage(uploaded[0].url.toString())
                        }
                    }, { t ->
                        t.printStackTrace()
                        showMessage("上传失败")
                    })
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == coverCode) {
            val images = Matisse.obtainPathResult(data)
            if (images.isNotEmpty()) {
                // Same upload path as the avatar, with TYPE_MODEL passed in both cases.
                UploadUtils.uploadImages(UploadUtils.TYPE_MODEL, images)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ uploaded ->
                        if (uploaded.size > 0) {
                            // Only the first uploaded URL is kept; an empty result or an upload
                            // error (which is shown) leaves coverUrl unchanged.
                            coverUrl = uploaded[0].url.toString()
                            ivCover.loadCircleImage(uploaded[0].url.toString())
                        }
                    }, { t ->
                        t.printStackTrace()
                        showMessage("上传失败")
                    })
            }
        }
    }
}
