/*
 * Backs a user profile screen in which each public method sends one request through PersonApi,
 * MineApi or AVChatApi and posts the response into a matching MutableLiveData that the UI
 * observes. Every request is composed with applySchedulers, and its subscription is added to the
 * inherited disposes collection. Errors go to handleThrowable and leave the LiveData untouched.
 * Follow state lives in the cached UserInfo inside personLiveData, so getUserData must deliver a
 * profile before addAttention or unAttention can change what the screen shows.
 */
package com.lorlara.fallinlove.vm.home

import androidx.lifecycle.MutableLiveData

import com.lorlara.common.base.BaseViewModel
import com.lorlara.common.entity.UserInfo
import com.lorlara.common.network.ApiFactory
import com.lorlara.common.network.base.BaseResult
import com.lorlara.fallinlove.entity.mine.TagsEntity
import com.lorlara.fallinlove.fallinlovdatasource.api.MineApi
import com.lorlara.fallinlove.fallinlovdatasource.api.PersonApi
import com.netease.nim.avchatkit.common.api.AVChatApi
import com.netease.nim.avchatkit.common.entity.CallRecommend
import com.netease.nim.avchatkit.common.entity.CanCall
import com.netease.nim.avchatkit.common.entity.Gift
import com.netease.nim.avchatkit.common.entity.GiftResult

class PersonViewModel : BaseViewModel() {
    /**
     * Shared by getUserData, which replaces the profile, and by the attention methods, which edit
     * the cached object in place.
     */
    val personLiveData = MutableLiveData<UserInfo>()
    val cancelLiveData = MutableLiveData<BaseResult<Any>>()
    val pullLiveData = MutableLiveData<BaseResult<Any>>()
    var reportListLiveData : MutableLiveData<List<TagsEntity>> = MutableLiveData()
    val reportComplaintLiveData = MutableLiveData<BaseResult<Any>>()
    val giftListLiveData = MutableLiveData<GiftResult>()
    val packageListLiveData = MutableLiveData<List<Gift>>()
    val sendGiftLiveData = MutableLiveData<Gift>()
    val canCallLiveData = MutableLiveData<CanCall>()
    val recommendLiveData = MutableLiveData<List<CallRecommend>>()
    private val api = ApiFactory.create(PersonApi::class.java)
    private val mineApi = ApiFactory.create(MineApi::class.java)
    private val chatApi = ApiFactory.create(AVChatApi::class.java)
    /**
     * A null or empty id returns at once with no request, so personLiveData keeps whatever value
     * it already had.
     */
    fun getUserData(user_id : String?){
        if (user_id.isNullOrEmpty()){
            return
        }
        val map = mutableMapOf("user_id" to user_id)
        disposes.add(
            api.getUserData(map)
            .compose(applySchedulers())
            .subscribe({ result ->
                personLiveData.value = result.data
            }, {
                handleThrowable(it)
            })
        )
    }

    /**
     * On success, is_follow is set to "1" on the cached profile. If no profile has loaded yet, the
     * safe call skips the edit and the reassignment posts null.
     */
    fun addAttention(user_id: String?){
        if (user_id.isNullOrEmpty()){
            return
        }
        val map = mutableMapOf("user_id" to user_id)
        disposes.add(
            api.addAttention(map)
            .compose(applySchedulers())
            .subscribe({ _ ->
                personLiveData.value?.is_follow = "1"
                personLiveData.value = personLiveData.value // 这个就是收到数据之后更新UI
            }, {
                handleThrowable(it)
            })
        )
    }

    /**
     * This mirrors addAttention but sets is_follow to "0"; an empty id likewise sends nothing.
     */
    fun unAttention(user_id: String?){
        if (user_id.isNullOrEmpty()){
            return
        }
        val map = mutableMapOf("user_id" to user_id)
        disposes.add(api.unAttention(map)
            .compose(applySchedulers())
            .subscribe({ _ ->
                personLiveData.value?.is_follow = "0"
                personLiveData.value = personLiveData.value // 这个就是收到数据之后更新UI
            }, {
                handleThrowable(it)
            })
        )
    }

    /**
     * The id is not checked for emptiness here, and the whole BaseResult is posted rather than its
     * data.
     */
    fun pullBlack(userId:String){
        disposes.add(mineApi.pullBlack(userId)
            .compose(applySchedulers())
            .subscribe({ result ->
                pullLiveData.value = result
            }, {
                handleThrowable(it)
            })
        )
    }

    fun cancelBlack(userId:String){
        disposes.add(mineApi.cancelBlack(userId)
            .compose(applySchedulers())
            .subscribe({ result ->
                cancelLiveData.value = result
            }, {
                handleThrowable(it)
            })
        )
    }
    /**
     * Posts only result.data, so a response without data gives observers a null list.
     */
    fun complaintTypeList(){
        disposes.add(api.complaintTypeList()
            .compose(applySchedulers())
            .subscribe({ result ->
                reportListLiveData.value = result.data

            }, {
                handleThrowable(it)
            })
        )

    }

    /**
     * Only user_id is checked for emptiness. Because content defaults to an empty string, the
     * request map always carries all three keys.
     */
    fun reportComplaint(user_id: String,complaint_id: String,content : String = ""){
        if(user_id.isEmpty())return
        val map = mutableMapOf(
            "user_id" to user_id,
            "complaint_id" to complaint_id,
            "content" to content
        )
        disposes.add(api.reportComplaint(map)
            .compose(applySchedulers())
            .subscribe({ result ->
                reportComplaintLiveData.value = result
            }, {
                handleThrowable(it)
            })
        )
    }

    fun giftList(){
        disposes.add(
            chatApi.getGiftList(0,100)
                .compose(applySchedulers())
                .subscribe({ result -> giftListLiveData.value = result.data }, {
                    handleThrowable(it)
                })
        )
    }

    /**
     * Backpack gifts are sent by gift_id with type 2, and other gifts by id with type 1. For
     * example, isPackage = true calls sendGift(gift.gift_id, 1, 2, userId). The returned balance
     * is written onto the passed Gift before that same object is posted.
     */
    fun sendGift(gift: Gift,isPackage:Boolean,userId:String){
        disposes.add(
            chatApi.sendGift(if (isPackage)gift.gift_id else gift.id,1,if (isPackage)2 else 1,userId)
                .compose(applySchedulers())
                .subscribe({ result ->
                    gift.balance = result.data?.balance
                    // Reloading the backpack is a separate request, so its result reaches
                    // packageListLiveData independently of sendGiftLiveData.
                    if (isPackage){
                        packageList()
                    }
                    sendGiftLiveData.value = gift
                }, {
                    handleThrowable(it)
                })
        )
    }

    /**
     * Observers receive only result.data, which is null when the response has no body data.
     */
    fun canCall(userId: String){
        disposes.add(
            chatApi.canCall(userId)
                .compose(applySchedulers())
                .subscribe({ result -> canCallLiveData.value = result.data}, {
                    handleThrowable(it)
                })
        )
    }
    fun recommendList(){
        disposes.add(
            chatApi.callRecommend
                .compose(applySchedulers())
                .subscribe({ result -> recommendLiveData.value = result.data }, {
                    handleThrowable(it)
                })
        )
    }

    /**
     * The platform string "android" is passed on every call, and this method is also reused by
     * sendGift.
     */
    fun packageList(){
        val disposable = chatApi.getBackpack("android")
            .compose(applySchedulers())
            .subscribe({ result ->
                packageListLiveData.value = result.data //背包礼物更新
            }, {
                handleThrowable(it)
            })
        disposes.add(disposable)
    }
}
