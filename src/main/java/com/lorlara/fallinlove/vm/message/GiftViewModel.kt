/*
 * Loads a user's gift data from MessageApi and publishes each result through one of three LiveData
 * fields. Every request follows the same path: the applySchedulers transformer is applied, the
 * subscriber either sets LiveData or passes the error to handleThrowable, and the subscription is
 * added to the inherited disposes collection. The gift-record list and the full gift list are
 * paged ten items at a time, each with its own counter.
 */
package com.lorlara.fallinlove.vm.message

import androidx.lifecycle.MutableLiveData
import com.lorlara.common.base.BaseViewModel
import com.lorlara.common.network.ApiFactory
import com.lorlara.fallinlove.entity.message.Gift
import com.lorlara.fallinlove.entity.message.GiftRecord
import com.lorlara.fallinlove.entity.message.GiftResult
import com.lorlara.fallinlove.fallinlovdatasource.api.MessageApi
import io.reactivex.rxjava3.functions.Consumer

class GiftViewModel : BaseViewModel() {

    /**
     * Holds only the most recently loaded record page, because each response replaces the value.
     */
    val giftRecordLiveData = MutableLiveData<List<GiftRecord>>()

    val myGiftLiveData = MutableLiveData<List<Gift>>()

    val allGiftLiveData = MutableLiveData<GiftResult>()

    private val api = ApiFactory.create(MessageApi::class.java)

    fun getBackpack() {
        val disposable = api.getBackpack()
            .compose(applySchedulers())
            .subscribe(Consumer {
                myGiftLiveData.value = it.data
            }, Consumer {
                handleThrowable(it)
            })
        disposes.add(disposable)
    }

    /**
     * Setting refresh resets the counter to 1. The counter advances only after a success, so a
     * failed call requests the same page again. For example, a refresh followed by two successes
     * requests pages 1 and 2 and leaves page at 3.
     */
    fun getRecord(refresh: Boolean) {
        if (refresh) {
            page = 1
        }
        val map = HashMap<String, Any>()
        map["page"] = page
        map["page_size"] = 10
        val disposable = api.getRecord(map)
            .compose(applySchedulers())
            .subscribe(Consumer {
                giftRecordLiveData.value = it.data
                page++
            }, Consumer {
                handleThrowable(it)
            })
        disposes.add(disposable)
    }

    /**
     * The next record page to request; only getRecord reads or changes it.
     */
    var page = 1
    /**
     * Uses the same paging scheme as getRecord, but with pageGift, so the two lists page
     * independently.
     */
    fun getGiftList(refresh: Boolean) {
        if (refresh) {
            pageGift = 1
        }
        val map = HashMap<String, Any>()
        map["page"] = pageGift
        map["page_size"] = 10
        val disposable = api.getGiftList(map)
            .compose(applySchedulers())
            .subscribe(Consumer {
                allGiftLiveData.value = it.data
                pageGift++
            }, Consumer {
                handleThrowable(it)
            })
        disposes.add(disposable)

    }

    var pageGift = 1
}
