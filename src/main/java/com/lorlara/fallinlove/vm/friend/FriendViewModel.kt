/*
 * Loads friend-list pages, assistant pages, banners and leaderboards through FriendApi and
 * publishes each result in its own LiveData. The three paged list methods share the page counter
 * and all write to girlLiveData, so an observer cannot tell which query produced a list. Paging
 * advances only after a successful response. A refresh resets paging to one before the request is
 * sent.
 */
package com.lorlara.fallinlove.vm.friend

import androidx.lifecycle.MutableLiveData

import com.lorlara.common.base.BaseViewModel
import com.lorlara.common.network.ApiFactory
import com.lorlara.fallinlove.entity.friend.LeaderBoard
import com.lorlara.fallinlove.entity.home.Banner
import com.lorlara.fallinlove.entity.home.Girl
import com.lorlara.fallinlove.fallinlovdatasource.api.FriendApi

class FriendViewModel : BaseViewModel() {
    val bannerLiveData = MutableLiveData<List<Banner>>()
    val girlLiveData = MutableLiveData<List<Girl>>()
    val leaderBoardLiveData = MutableLiveData<List<LeaderBoard>>()
    /**
     * Next page to request. It is set back to 1 on refresh and grows by one per successful page.
     * For example, a refresh loads page 1 and the next non-refresh call loads page 2.
     */
    var page = 1

    private fun getBanner() {
        val subscribe = api.getBanner().compose(applySchedulers()).subscribe({
            bannerLiveData.value = it.data
        }, {
            handleThrowable(it)
        })
        disposes.add(subscribe)
    }

    fun getFriendRecommend(refresh: Boolean, keyword: String) {
        if (refresh) {
            // Banners are reloaded only on refresh, not with each further page.
            getBanner()
            page = 1
        }
        val map = hashMapOf<String, String>("page" to "$page", "page_size" to "10")
        // An empty keyword leaves out nickname, so the request is not filtered by name.
        if (keyword.isNotEmpty()) {
            map["nickname"] = keyword
        }
        val subscribe = api.getFriendRecommend(map).compose(applySchedulers()).subscribe({
            girlLiveData.value = it.data
            // Incremented only on success, so after a failure the next call asks for the same page
            // again.
            page++
        }, {
            handleThrowable(it)
        })
        disposes.add(subscribe)
    }

    fun getAssistant(refresh: Boolean, type: String) {
        if (refresh) {
            page = 1
        }
        val map = hashMapOf<String, String>("type" to type, "page" to "$page", "page_size" to "10")
        val subscribe = api.getAssistant(map).compose(applySchedulers()).subscribe({
            // Each page replaces the previous value, and pages are not accumulated here.
            girlLiveData.value = it.data
            page++
        }, {
            handleThrowable(it)
        })
        disposes.add(subscribe)
    }

    fun getFriendAll(refresh: Boolean,keyword: String) {
        if (refresh) {
            page = 1
        }
        val map = hashMapOf<String, String>("page" to "$page", "page_size" to "10")
        if (keyword.isNotEmpty()) {
            map["nickname"] = keyword
        }
        val subscribe = api.getFriendAll(map).compose(applySchedulers()).subscribe({
            girlLiveData.value = it.data
            page++
        }, {
            handleThrowable(it)
        })
        disposes.add(subscribe)
    }
    
    fun getLeaderBoardList(date: String, type: String){
        // Returns without a request if either filter is empty, which leaves leaderBoardLiveData
        // unchanged.
        if (date.isEmpty() || type.isEmpty()){
            return
        }
        val map = hashMapOf("type" to type, "date" to date)
        val subscribe =
            api.getLeaderBoardList(map).compose(applySchedulers()).subscribe({
                leaderBoardLiveData.value = it.data
            }, { handleThrowable(it) })
        disposes.add(subscribe)

    }


    private val api = ApiFactory.create(FriendApi::class.java)
}
