/*
 * Drives the feed of posts through DynamicApi: publishing, paged listing, detail, comments,
 * deletion, likes and share info. Each method builds its request, runs it through
 * applySchedulers(), and on success writes to one LiveData field the UI observes, while errors go
 * to handleThrowable. The success callbacks set LiveData.value directly, which LiveData accepts
 * only on the main thread, so they rely on applySchedulers() delivering there. The only state kept
 * between calls is page, which getDynamicList reads and advances.
 */
package com.lorlara.fallinlove.vm

import androidx.lifecycle.MutableLiveData
import com.lorlara.common.base.BaseViewModel
import com.lorlara.common.network.ApiFactory
import com.lorlara.common.network.NetWorkError
import com.lorlara.common.network.base.BaseResult
import com.lorlara.fallinlove.entity.dynamic.Comment
import com.lorlara.fallinlove.entity.dynamic.DynamicInfo
import com.lorlara.fallinlove.entity.dynamic.ShareInfo
import com.lorlara.fallinlove.entity.dynamic.UploadUIEntity
import com.lorlara.fallinlove.fallinlovdatasource.api.DynamicApi
import io.reactivex.rxjava3.disposables.Disposable

class DynamicViewModel : BaseViewModel() {

    val pageIndexLiveData = MutableLiveData<Int>()
    val pictureLiveData = MutableLiveData<List<UploadUIEntity>>()
    /**
     * releaseLiveData, commentLiveData, dynamicDelLiveData and favorLiveData hold the whole
     * BaseResult, while the list, detail, comment list and share fields hold only its data.
     */
    val releaseLiveData = MutableLiveData<BaseResult<Any>>()
    val dynamicLiveData = MutableLiveData<List<DynamicInfo>>()
    val dynamicDtlLiveData = MutableLiveData<DynamicInfo>()
    val commentLiveData = MutableLiveData<BaseResult<Any>>()
    val dynamicDelLiveData = MutableLiveData<BaseResult<Any>>()
    var commentListLiveData = MutableLiveData<List<Comment>>()
    var favorLiveData = MutableLiveData<BaseResult<Any>>()
    var shareLiveData = MutableLiveData<ShareInfo>()
    private val api = ApiFactory.create(DynamicApi::class.java)
    /**
     * Next page number for getDynamicList, starting at 1; it moves forward only when a load
     * succeeds.
     */
    var page = 1

    // 发布动态
    fun articleRelease(type: Int, content: String, images: String, cover: String) {
        val disposable: Disposable = api.articleRelease(type, content, images, cover)
            .compose(applySchedulers())
            .subscribe({ this.releaseLiveData.value = it }, { handleThrowable(it) })
        disposes.add(disposable)
    }

    // 分页获取动态列表
    fun getDynamicList(refresh: Boolean, userId: String?) {
        if (refresh) {
            // A refresh restarts from page 1, so the next success posts the first page and leaves
            // page at 2.
            page = 1
        }
        val map = hashMapOf("page" to page.toString(), "page_size" to 10.toString())
        // userId goes in as anchor_id, left out of the query when null or empty, not sent as a blank key.
        if (!userId.isNullOrEmpty()) {
            map["anchor_id"] = userId
        }
        val disposable: Disposable = api.getDynamicList(map)
            .compose(applySchedulers())
            .subscribe({
                this.dynamicLiveData.value = it.data
                // Advanced only after a success, so a failed load asks for the same page next
                // time; for example, if page 3 fails, page stays 3.
                page++
            }, { handleThrowable(it) })
        disposes.add(disposable)
    }

    // 获取动态详情
    fun dynamicDetail(article_id: String) {
        val disposable: Disposable = api.dynamicDetail(article_id)
            .compose(applySchedulers())
            .subscribe({ this.dynamicDtlLiveData.value = it.data }, {
                handleThrowable(it)
                // Besides the usual handling, a NetWorkError with code 1003 is also posted to
                // pageIndexLiveData; other errors reach only handleThrowable.
                if (it is NetWorkError && it.code == 1003) {
                    this.pageIndexLiveData.value = it.code
                }
            })
        disposes.add(disposable)
    }

    // 发表评论
    fun articleComment(article_id: String, content: String, comment_id: String = "") {
        // comment_id is always sent, as the empty default when the caller passes none.
        val map = hashMapOf<String, Any>(
            "article_id" to article_id,
            "content" to content,
            "comment_id" to comment_id
        )
        val disposable: Disposable = api.articleComment(map)
            .compose(applySchedulers())
            .subscribe({ this.commentLiveData.value = it }, { handleThrowable(it) })
        disposes.add(disposable)
    }

    // 删除动态
    fun articleDel(article_id: String?, comment_id: String?) {
        val disposable: Disposable = api.articleDel(article_id, comment_id)
            .compose(applySchedulers())
            .subscribe({ this.dynamicDelLiveData.value = it }, { handleThrowable(it) })
        disposes.add(disposable)
    }

    // 获取评论列表
    fun commentList(article_id: String?, comment_id: String?) {
        val disposable: Disposable = api.commentList(article_id, comment_id)
            .compose(applySchedulers())
            .subscribe({ this.commentListLiveData.value = it.data }, { handleThrowable(it) })
        disposes.add(disposable)
    }

    // 点赞
    fun articleFavor(article_id: String?, comment_id: String?) {
        val disposable: Disposable = api.articleFavor(article_id, comment_id)
            .compose(applySchedulers())
            .subscribe({ this.favorLiveData.value = it }, { handleThrowable(it) })
        disposes.add(disposable)
    }

    // 点赞 取消
    fun articleFavorCancel(article_id: String?, comment_id: String?) {
        // Shares favorLiveData with articleFavor, so an observer cannot tell from that field alone
        // which of the two calls produced the result.
        val disposable: Disposable = api.articleFavorCancel(article_id, comment_id)
            .compose(applySchedulers())
            .subscribe({ this.favorLiveData.value = it }, { handleThrowable(it) })
        disposes.add(disposable)
    }

    // 分享
    fun getShare(share_type: String, share_id: String?) {
        // Typed Any? so a null share_id is put into the map as is.
        val map = hashMapOf<String, Any?>(
            "share_type" to share_type,
            "share_id" to share_id
        )
        val disposable: Disposable = api.getShare(map)
            .compose(applySchedulers())
            .subscribe({
                this.shareLiveData.value = it.data
            }, { handleThrowable(it) })
        disposes.add(disposable)
    }
}
