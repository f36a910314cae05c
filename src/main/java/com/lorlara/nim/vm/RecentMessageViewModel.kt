/*
 * Keeps an in-memory list of recent conversations, sorted newest first, and reports each change
 * through recentListChangeLiveData as a MessageChange. Construction registers two SDK observers,
 * one for pushed recent-contact updates and one for message status changes, and onCleared removes
 * them. queryRecentMessage loads the stored contacts on an io thread and merges them on the main
 * thread. After that first merge, hasFirstLoaded switches pushes into sort-and-notify mode.
 * customerTop moves or creates the customer contact at index 0, and getUserInfo hands a user's
 * info to a callback.
 */
package com.lorlara.nim.vm

import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.lorlara.common.base.BaseViewModel
import com.lorlara.common.util.manager.AccountManager
import com.lorlara.nim.NimHelper
import com.lorlara.nim.vm.ChatViewModel.MessageChange
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.Observer
import com.netease.nimlib.sdk.msg.MsgService
import com.netease.nimlib.sdk.msg.MsgServiceObserve
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum
import com.netease.nimlib.sdk.msg.model.IMMessage
import com.netease.nimlib.sdk.msg.model.RecentContact
import com.netease.nimlib.sdk.uinfo.model.NimUserInfo
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.core.ObservableOnSubscribe
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.schedulers.Schedulers
import timber.log.Timber
import java.util.Collections

class RecentMessageViewModel: BaseViewModel() {
    val recentList:MutableList<RecentContact> = mutableListOf()
    val recentListChangeLiveData:MutableLiveData<ChatViewModel.MessageChange> = MutableLiveData()

    /**
     * Set only in the query's success path, so if the query fails, pushes keep updating the list
     * without sorting or notifying.
     */
    private var hasFirstLoaded = false
    private val messageChangeObserver =
        Observer { messages: List<RecentContact> ->
            Timber.d("got new message(s),content is ${Gson().toJson(messages)}")
            // Until the first query has been merged, pushed contacts only replace their earlier
            // push, with no sort or LiveData update. The query result then adds the contacts not
            // pushed yet, sorts the whole list and notifies.
            if (!hasFirstLoaded) {
                recentList.removeAll { old -> messages.any { it.contactId == old.contactId && it.sessionType === old.sessionType } }
                recentList.addAll(messages)
            }else {
                for (msg in messages) {
                    // replace an existing entry of the same contact and session type
                    var removedPos = -1
                    // The whole list is scanned and removedPos ends at the last match, so each
                    // pushed contact removes at most one earlier entry.
                    for (index in recentList.indices) {
                        val recent = recentList[index]
                        if (msg.contactId == recent.contactId && msg.sessionType === recent.sessionType) {
                            removedPos = index
                        }
                    }
                    if (removedPos >= 0) {
                        recentList.removeAt(removedPos)
                    }
                    recentList.add(msg)
                }
                Collections.sort(recentList, comp)
                recentListChangeLiveData.value = (MessageChange(false, false, false, 0, recentList.size))
            }

        }

    // 消息状态变化观察者
    private val messageStatusObserver =
        Observer { imMessage: IMMessage ->
            val sessionId = imMessage.sessionId
            Timber.d("message status changed,id sessionId is $sessionId,uuid is ${imMessage.uuid},status is ${imMessage.status}")
            var index = -1
            for (i in recentList.indices) {
                // Matching is on recentMessageId, so a status change only shows if that message is
                // still a contact's latest; other messages are ignored.
                if (imMessage.uuid == recentList[i].recentMessageId) {
                    index = i
                }
            }
            if (index >= 0 && index < recentList.size) {
                val msg: RecentContact = recentList[index]
                //更新ui
                msg.msgStatus = imMessage.status
                // Passes the matched index and a count of 1, where a push batch passes 0 and the
                // full size.
                recentListChangeLiveData.value = (MessageChange(true, false, false, index, 1))
            }
        }

    /**
     * Orders by time descending. With time1 = 200 and time2 = 100, value is 100 > 0, so -1 puts
     * recent1 first. The Long difference is reduced to its sign rather than cast to Int, so large
     * gaps cannot wrap.
     */
    private val comp = Comparator<RecentContact> { recent1, recent2 ->
        val time1 = if (recent1 != null) recent1.time else 0L
        val time2 = if (recent2 != null) recent2.time else 0L
        // 降序
        val value = time1 - time2
        if (value == 0L) 0 else if (value > 0) -1 else 1
    }

    fun queryRecentMessage(){
        // Wraps the blocking SDK query so it runs off the main thread. A null result is turned
        // into an empty list.
        getDisposes().add(Observable.create(ObservableOnSubscribe { emitter: ObservableEmitter<MutableList<RecentContact>> ->
            val messages = NIMClient.getService(MsgService::class.java).queryRecentContactsBlock()
            Timber.d("query message success,list is${Gson().toJson(messages)}")
            emitter.onNext(messages?: mutableListOf())
            emitter.onComplete()
        }).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer {
                // Captured before the merge so the notification carries both the old and the new
                // size.
                val oldSize = recentList.size
                // A contact pushed before the query returned is listed already, so it is not added
                // again.
                recentList.addAll(it.filter { queried ->
                    recentList.none { queried.contactId == it.contactId && queried.sessionType === it.sessionType }
                })
                // Sorting here is needed because contacts pushed before the load were added
                // unsorted.
                Collections.sort(recentList, comp)
                val newSize = recentList.size
                recentListChangeLiveData.value = (MessageChange(false, false, false,
                    oldSize, newSize))
                // Set only after the merged list has been posted, so later pushes sort and notify
                // on their own.
                hasFirstLoaded = true
            }, Consumer {
                // Errors are only printed; the list and hasFirstLoaded stay as they were.
                it.printStackTrace()
            }))
    }

    fun customerTop(){
        val accId = AccountManager.getUserInfo()?.service_yx_accid
        var customerContact: RecentContact? = null
        for (recentContact in recentList) {
            if (accId == recentContact.contactId) {
                // The break right after remove stops iteration before the iterator advances over
                // the changed list.
                recentList.remove(recentContact)
                customerContact = recentContact
                break
            }
        }

        // An absent customer contact is created, then pinned like a found one.
        if (customerContact == null) {
            customerContact = NIMClient.getService(MsgService::class.java)
                .createEmptyRecentContact(accId, SessionTypeEnum.P2P, 0L, System.currentTimeMillis(), true)
        }
        customerContact?.let {
            // No LiveData value is posted here, so the caller has to refresh the view. A later
            // push re-sorts by time and can move this entry away from the top.
            recentList.add(0, it)
        }
    }

    fun getUserInfo(account:String,onSuccess:(info:NimUserInfo)->Unit){
        // Errors go to handleThrowable, and onSuccess runs once for each emitted info.
        getDisposes().add(NimHelper.getUserInfo(account).compose(applySchedulers()).subscribe(Consumer {
            onSuccess(it)
        }, Consumer {
            handleThrowable(it)
        }))
    }

    /**
     * Runs at construction so pushes arriving before queryRecentMessage are still collected.
     */
    init {
        registerObserver(true)
    }

    override fun onCleared() {
        super.onCleared()
        registerObserver(false)
    }

    /**
     * Both observers are fields so the same instances can be passed again with false to unregister
     * them.
     */
    private fun registerObserver(register:Boolean){
        val msgServiceObserve = NIMClient.getService(MsgServiceObserve::class.java)
        msgServiceObserve.observeRecentContact(messageChangeObserver, register)
        msgServiceObserve.observeMsgStatus(messageStatusObserver, register)
    }

}
