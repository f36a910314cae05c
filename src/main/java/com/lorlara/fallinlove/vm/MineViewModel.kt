/*
 * Backs the user's own profile and account screens: each public method sends one request through
 * MineApi or LoginApi, runs it through the inherited applySchedulers transformer, and on success
 * writes the response, its data, or a value the caller passed in to one MutableLiveData that the
 * screens observe. Failures go to handleThrowable, or to printStackTrace for the event-bus and
 * asset loads, and leave that LiveData unchanged. Every subscription is added to the inherited
 * disposes collection. The paged lists all share one page counter, so an instance should drive one
 * paged list at a time, starting it with refresh = true.
 */
package com.lorlara.fallinlove.vm

import androidx.lifecycle.MutableLiveData
import com.lorlara.common.base.BaseViewModel
import com.lorlara.common.bus.RxBus
import com.lorlara.common.entity.UserInfo
import com.lorlara.common.network.ApiFactory
import com.lorlara.common.network.base.BaseResult
import com.lorlara.common.util.ProvinceEntity
import com.lorlara.common.util.ProvinceListUtil
import com.lorlara.common.util.ProvinceUIData
import com.lorlara.common.util.SelectProvinceEntity
import com.lorlara.common.util.ThirdLoginEvent
import com.lorlara.common.util.manager.AccountManager
import com.lorlara.fallinlove.entity.dynamic.UploadUIEntity
import com.lorlara.fallinlove.entity.login.SendCodeEntity
import com.lorlara.fallinlove.entity.mine.ApplyDetail
import com.lorlara.fallinlove.entity.mine.BlackListEntity
import com.lorlara.fallinlove.entity.mine.Customer
import com.lorlara.fallinlove.entity.mine.GuildEntity
import com.lorlara.fallinlove.entity.mine.InviteEntity
import com.lorlara.fallinlove.entity.mine.LevelInfo
import com.lorlara.fallinlove.entity.mine.MessageEntity
import com.lorlara.fallinlove.entity.mine.MyWallet
import com.lorlara.fallinlove.entity.mine.TagsEntity
import com.lorlara.fallinlove.entity.mine.UserInfoEntity
import com.lorlara.fallinlove.entity.mine.Withdrawal
import com.lorlara.fallinlove.fallinlovdatasource.api.LoginApi
import com.lorlara.fallinlove.fallinlovdatasource.api.MineApi
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import razerdp.basepopup.BasePopupSDK
import io.reactivex.rxjava3.schedulers.Schedulers

class MineViewModel : BaseViewModel() {

    /**
     * Two separate clients: almost every request goes through api, and only sendCode uses
     * loginApi.
     */
    private val api = ApiFactory.create(MineApi::class.java)
    private val loginApi = ApiFactory.create(LoginApi::class.java)

    /**
     * Each LiveData below holds only the last successful result of its request, so an observer
     * never sees an error value here.
     */
    val pictureLiveData = MutableLiveData<List<UploadUIEntity>>()
    val followListLiveData = MutableLiveData<List<UserInfoEntity>>()
    val fansListLiveData = MutableLiveData<List<UserInfoEntity>>()
    val browseListLiveData = MutableLiveData<List<UserInfo>>()
    val purseLiveData = MutableLiveData<MyWallet>()
    val blackListLiveData = MutableLiveData<BlackListEntity>()
    /**
     * cancelLiveData and pullLiveData receive the whole BaseResult rather than its data, unlike
     * the list fields above.
     */
    val cancelLiveData = MutableLiveData<BaseResult<Any>>()
    val pullLiveData = MutableLiveData<BaseResult<Any>>()
    var tagListLiveData = MutableLiveData<List<TagsEntity>>()
    var workListLiveData = MutableLiveData<List<TagsEntity>>()
    var userInfoLiveData = MutableLiveData<UserInfo>()
    var editUserLiveData = MutableLiveData<BaseResult<Any>>()
    var disturbLiveData = MutableLiveData<String>()
    var searchGuildLiveData = MutableLiveData<GuildEntity>()
    var addQuickMsgLiveData = MutableLiveData<BaseResult<Any>>()
    val customerListLiveData = MutableLiveData<List<Customer>>()
    var quickMsgListLiveData = MutableLiveData<List<TagsEntity>>()
    var anchorLiveData = MutableLiveData<BaseResult<Any>>()
    var applyDtlLiveData = MutableLiveData<ApplyDetail>()
    var bindWechatLiveData = MutableLiveData<BaseResult<Any>>()
    var untieWechatLiveData = MutableLiveData<BaseResult<Any>>()
    var setPswLiveData = MutableLiveData<BaseResult<Any>>()
    val thirdLoginResultLiveData = MutableLiveData<ThirdLoginEvent>()
    var levelLiveData = MutableLiveData<LevelInfo>()
    val sendCodeLiveData = MutableLiveData<BaseResult<SendCodeEntity>>()
    val myInviteLiveData = MutableLiveData<List<InviteEntity>>()
    var withdrawInfoLiveData = MutableLiveData<Withdrawal>()
    var bindWithdrawLiveData = MutableLiveData<BaseResult<Any>>()
    var withdrawLiveData = MutableLiveData<BaseResult<Any>>()
    val messageLiveData = MutableLiveData<List<MessageEntity>>()
    var msgReadLiveData = MutableLiveData<Int>()

    /**
     * getProvinceFromAssets fills provinceList and provinceUIData, and no LiveData announces it,
     * so both are null until that load finishes and readers must check for null.
     */
    val selectProvince = SelectProvinceEntity()
    var provinceList: List<ProvinceEntity>? = null
    var provinceUIData: ProvinceUIData? = null

    /**
     * One counter serves myFollow, followMe, scanLog, blackList, quickMsgList, myInvite and
     * getMyMsg, so calling a second list without refresh continues from the first list's page.
     */
    var page = 1

    /**
     * 我的关注
     */
    fun myFollow(refresh: Boolean) {
        // Refresh restarts at page 1. Otherwise the call asks for the page after the last one that
        // loaded.
        if (refresh) page = 1
        // Pages are always 10 items. Page 3, for example, covers items 21 to 30 of the list.
        val map = mutableMapOf("page" to page, "page_size" to 10)
        val disposable = api.myFollow(map).compose(applySchedulers())
            .subscribe({
                followListLiveData.value = it.data
                // The counter moves only after a success. A failed call leaves it alone, so a
                // retry asks for the same page again. Example: refresh sends page 1, success sets
                // page to 2, and the next non-refresh call sends 2.
                page++
            }, {
                handleThrowable(it)
            })
        disposes.add(disposable)
    }

    /**
     * 我的粉丝
     */
    fun followMe(refresh: Boolean) {
        // Paging works as in myFollow, with the same shared counter and a page size of 10.
        if (refresh) page = 1
        val map = mutableMapOf("page" to page, "page_size" to 10)
        val disposable = api.followMe(map).compose(applySchedulers())
            .subscribe({
                fansListLiveData.value = it.data
                page++
            }, {
                handleThrowable(it)
            })
        disposes.add(disposable)
    }

    /**
     * 我的浏览
     */
    fun scanLog(refresh: Boolean) {
        if (refresh) page = 1
        val map = mutableMapOf("page" to page, "page_size" to 10)
        val disposable = api.scanLog(map).compose(applySchedulers())
            .subscribe({
                browseListLiveData.value = it.data
                page++
            }, {
                handleThrowable(it)
            })
        disposes.add(disposable)
    }

    /**
     * 黑名单列表
     */
    fun blackList(refresh: Boolean) {
        if (refresh) page = 1
        val map = mutableMapOf("page" to page, "page_size" to 10)
        val disposable = api.blackList(map).compose(applySchedulers())
            .subscribe({
                // The whole BlackListEntity is posted, not a data field, and the counter still
                // moves forward on success.
                blackListLiveData.value = it
                page++
            }, {
                handleThrowable(it)
            })
        disposes.add(disposable)
    }

    /**
     * 加入黑名单
     */
    fun pullBlack(userId: String) {
        // Not paged, so the shared page counter is left unchanged.
        val disposable = api.pullBlack(userId).compose(applySchedulers())
            .subscribe({
                pullLiveData.value = it
            }, {
                handleThrowable(it)
            })
        disposes.add(disposable)
    }

    /**
     * 取消黑名单
     */
    fun cancelBlack(userId: String) {
        val disposable = api.cancelBlack(userId).compose(applySchedulers())
            .subscribe({
                cancelLiveData.value = it
            }, {
                handleThrowable(it)
            })
        disposes.add(disposable)
    }

    /**
     * 系统标签
     */
    fun tagList() {
        val disposable = api.tagList().compose(applySchedulers())
            .subscribe({
                tagListLiveData.value = it.data
            }, {
                handleThrowable(it)
            })
        disposes.add(disposable)
    }

    /**
     * 系统职业
     */
    fun getWorkList() {
        val disposable = api.workList().compose(applySchedulers())
            .subscribe({
                workListLiveData.value = it.data
            }, {
                handleThrowable(it)
            })
        disposes.add(disposable)
    }

    /**
     * 个人信息
     */
    fun getUserInfo() {
        val disposable = api.getUserInfo().compose(applySchedulers())
            .subscribe({
                // The full profile reaches observers first. Only is_anchor is then copied into the
                // stored account.
                userInfoLiveData.value = it.data
                // The stored account changes only when both the response data and the saved user
                // exist. If either is null, storage is untouched.
                it.data?.let {
                    AccountManager.getUserInfo()?.apply {
                        is_anchor = it.is_anchor
                        // Saving the changed copy means later readers of AccountManager see the
                        // new anchor flag.
                        AccountManager.saveUserInfo(this)
                    }
                }
            }, {
                handleThrowable(it)
            })
        disposes.add(disposable)
    }

    /**
     * 编辑个人信息
     */
    fun editUserInfo(map: Map<String, String?>) {
        // Entries with null values are dropped before sending. Example: {"nick" to "a", "sign" to
        // null} sends only {"nick" to "a"}.
        val disposable = api.editUserInfo(map.mapNotNull { (k, v) -> v?.let { k to it } }.toMap()).compose(applySchedulers())
            .subscribe({
                editUserLiveData.value = it
            }, {
                handleThrowable(it)
            })
        disposes.add(disposable)
    }

    /**
     * 勿扰模式
     */
    fun editDisturb(is_disturb: String) {
        val disposable = api.editUserInfoDisturb(is_disturb).compose(applySchedulers())
            .subscribe({
                // Observers get the value that was asked for, not data from the server, and only
                // after the request succeeds.
                disturbLiveData.value = is_disturb
            }, {
                handleThrowable(it)
            })
        disposes.add(disposable)
    }

    /**
     * 公会搜索
     */
    fun guildSearch(guildId: String) {
        val disposable = api.guildSearch(guildId).compose(applySchedulers())
            .subscribe({
                searchGuildLiveData.value = it.data
            }, {
                handleThrowable(it)
            })
        disposes.add(disposable)
    }

     /**
     * 主播申请
     */
    fun anchorApply(guild_id: String?, account: String?, bank_name: String?, bank_branch: String?, cover: String?, images: String?, video: String?,is_submit:String?) {
        // The nullable arguments go to the API exactly as given. Nothing is filtered out here,
        // unlike in editUserInfo.
        val disposable = api.anchorApply(guild_id, account, bank_name, bank_branch, cover, images, video,is_submit).compose(applySchedulers())
            .subscribe({
                anchorLiveData.value = it
            }, {
                handleThrowable(it)
            })
        disposes.add(disposable)
    }

    /**
     * 申请详情
     */
    fun applyDetail() {
        val disposable = api.applyDetail().compose(applySchedulers())
            .subscribe({
                applyDtlLiveData.value = it.data
            }, {
                handleThrowable(it)
            })
        disposes.add(disposable)
    }

    /**
     * 新增快捷消息
     */
    fun quickMsgCreate(msg: String) {
        val disposable = api.quickMsgCreate(msg).compose(applySchedulers())
            .subscribe({
                // Create, edit and delete all post to addQuickMsgLiveData, so an observer cannot
                // tell which operation finished.
                addQuickMsgLiveData.value = it
            }, {
                handleThrowable(it)
            })
        disposes.add(disposable)
    }

    /**
     * 编辑快捷消息
     */
    fun quickMsgEdit(msg: String, id: String) {
        val disposable = api.quickMsgEdit(msg, id).compose(applySchedulers())
            .subscribe({
                addQuickMsgLiveData.value = it
            }, {
                handleThrowable(it)
            })
        disposes.add(disposable)
    }

    /**
     * 删除快捷消息
     */
    fun quickMsgDel(id: String) {
        val disposable = api.quickMsgDel(id).compose(applySchedulers())
            .subscribe({
                addQuickMsgLiveData.value = it
            }, {
                handleThrowable(it)
            })
        disposes.add(disposable)
    }

    /**
     * 快捷消息列表
     */
    fun quickMsgList(refresh: Boolean) {
        if (refresh) page = 1
        // is_chat is always sent as 0, and the list uses the shared page counter like the other
        // paged calls.
        val map = mutableMapOf("page" to page, "page_size" to 10, "is_chat" to 0)
        val disposable = api.quickMsgList(map).compose(applySchedulers())
            .subscribe({
                quickMsgListLiveData.value = it.data
                page++
            }, {
                handleThrowable(it)
            })
        disposes.add(disposable)
    }

    /**
     * APP绑定微信
     */
    fun bindWechat(code: String) {
        val disposable = api.bindWechat(code).compose(applySchedulers())
            .subscribe({
                bindWechatLiveData.value = it
            }, {
                handleThrowable(it)
            })
        disposes.add(disposable)
    }

    /**
     * 解绑微信
     */
    fun untieWechat() {
        val disposable = api.untieWechat().compose(applySchedulers())
            .subscribe({
                untieWechatLiveData.value = it
            }, {
                handleThrowable(it)
            })
        disposes.add(disposable)
    }

    /**
     * 设置密码
     */
    fun setPassword(password: String, code: String) {
        val disposable = api.setPassword(password, code).compose(applySchedulers())
            .subscribe({
                setPswLiveData.value = it
            }, {
                handleThrowable(it)
            })
        disposes.add(disposable)
    }


    /**
     * 第三方登录回调监听
     */
    fun thirdLoginResultSubscribe(): MutableLiveData<ThirdLoginEvent> {
        // Each call adds another bus subscription, so calling this twice makes every
        // ThirdLoginEvent post twice to the same LiveData.
        val disposable = RxBus.toObservable(ThirdLoginEvent::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                thirdLoginResultLiveData.value = it
            }, {
                // Bus errors are only printed. They never reach handleThrowable or the LiveData.
                it.printStackTrace()
            })
        disposes.add(disposable)
        // Returns the same shared LiveData on every call, so callers can observe it right away.
        return thirdLoginResultLiveData
    }

    /**
     * 从 assets 中获取地区数据
     */
    fun getProvinceFromAssets() {
        // The emitter calls onNext once and never completes, and the list is read on the io
        // thread.
        val disposable = Observable.create<List<ProvinceEntity>> {
            it.onNext(ProvinceListUtil.getProvinceList(BasePopupSDK.getApplication()))
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                provinceList = it
                // Built right after provinceList is assigned on the main thread, so the non-null
                // assertion relies on getProvinceList returning a non-null list.
                provinceUIData = ProvinceListUtil.getProvinceUIList(provinceList!!)
            }, {
                it.printStackTrace()
            })
        disposes.add(disposable)
    }

    /**
     * 专属客服
     */
    fun getCustomer() {
        val disposable = api.getCustomer().compose(applySchedulers())
            .subscribe({
                customerListLiveData.value = it.data
            }, {
                handleThrowable(it)
            })
        disposes.add(disposable)
    }

    /**
     * 我的钱包
     */
    fun myWallet() {
        val disposable = api.myWallet().compose(applySchedulers())
            .subscribe({
                purseLiveData.value = it.data
            }, {
                handleThrowable(it)
            })
        disposes.add(disposable)
    }

    /**
     * 等级权益
     */
    fun levelInfo() {
        val disposable = api.levelInfo().compose(applySchedulers())
            .subscribe({
                levelLiveData.value = it.data
            }, {
                handleThrowable(it)
            })
        disposes.add(disposable)
    }

    /**
     * 获取验证码
     */
    fun sendCode(type: Int, mobile: String) {
        // Unlike every other request, this one goes through the login API client.
        val disposable = loginApi.sendCode(type, mobile).compose(applySchedulers())
            .subscribe({
                sendCodeLiveData.value = it
            }, {
                handleThrowable(it)
            })
        disposes.add(disposable)
    }

    /**
     * 我的邀请
     */
    fun myInvite(refresh: Boolean) {
        if (refresh) page = 1
        // Here the page values are sent as strings, while myFollow and the other lists send them
        // as Ints.
        val map = hashMapOf("page" to "$page", "page_size" to "10")
        val disposable = api.myInvite(map).compose(applySchedulers())
            .subscribe({
                myInviteLiveData.value = it.data
                page++
            }, {
                handleThrowable(it)
            })
        disposes.add(disposable)
    }

    /**
     * 提现信息
     */
    fun getWithdrawInfo() {
        val disposable = api.getWithdrawInfo().compose(applySchedulers())
            .subscribe({
                withdrawInfoLiveData.value = it.data
            }, {
                handleThrowable(it)
            })
        disposes.add(disposable)
    }

    /**
     * 绑定提现账号
     */
    fun bindAccount(real_name: String, account: String) {
        val disposable = api.bindAccount(real_name, account).compose(applySchedulers())
            .subscribe({
                bindWithdrawLiveData.value = it
            }, {
                handleThrowable(it)
            })
        disposes.add(disposable)
    }

    /**
     * 申请提现
     */
    fun withdraw(id: String, amount: String) {
        val disposable = api.withdraw(id, amount).compose(applySchedulers())
            .subscribe({
                withdrawLiveData.value = it
            }, {
                handleThrowable(it)
            })
        disposes.add(disposable)
    }

    /**
    消息列表
     */
    fun getMyMsg(refresh: Boolean,type:String) {
        if (refresh) page = 1
        // type filters the messages, but every type shares the one page counter, so switching type
        // should start with refresh = true.
        val map = hashMapOf("page" to "$page", "page_size" to "10", "type" to type)
        val disposable = api.getMyMsg(map).compose(applySchedulers())
            .subscribe({
                messageLiveData.value = it.data
                page++
            }, {
                handleThrowable(it)
            })
        disposes.add(disposable)
    }

    /**
     * 标记已读
     */
    fun msgRead(msg_id: String,position: Int) {
        val disposable = api.msgRead(msg_id).compose(applySchedulers())
            .subscribe({
                // Posts the caller's list position rather than the response, so the screen can
                // update just that row once the read mark succeeds.
                msgReadLiveData.value = position
            }, {
                handleThrowable(it)
            })
        disposes.add(disposable)
    }
}
