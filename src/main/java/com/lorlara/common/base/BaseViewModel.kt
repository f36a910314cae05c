/*
 * ViewModel base that owns a CompositeDisposable for its Rx work and offers a transformer that
 * subscribes on the IO scheduler and observes on the main thread. It maps common network errors to
 * messages in showMessageLiveData. It also bridges RxBus balance and wallet events into LiveData,
 * and each subscription is added to disposes and disposed in onCleared.
 */
package com.lorlara.common.base

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.gson.JsonParseException
import com.lorlara.common.R
import com.lorlara.common.bus.RxBus
import com.lorlara.common.extension.toast
import com.lorlara.common.network.NetWorkError
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.ObservableTransformer
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.net.SocketTimeoutException
import java.net.UnknownHostException

abstract class BaseViewModel : ViewModel() {
    @JvmField
    protected val disposes: CompositeDisposable = CompositeDisposable()
    val showMessageLiveData: MutableLiveData<String> = MutableLiveData()
    val balanceChangeLiveData = MutableLiveData<BalanceChangeEvent>()
    private val jumpWalletLiveData = MutableLiveData<ToWalletEvent>()

    class BalanceChangeEvent
    class ToWalletEvent(val interView: Boolean)

    protected fun getDisposes(): CompositeDisposable = disposes

    override fun onCleared() {
        // With no subscriptions added, the composite is left undisposed.
        if (disposes.size() > 0 && !disposes.isDisposed) {
            disposes.dispose()
        }
    }

    protected fun <T> applySchedulers(): ObservableTransformer<T, T> = ObservableTransformer { upstream ->
        upstream.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Sets LiveData values directly, so it must be called on the main thread, for example from a
     * subscriber after applySchedulers; throwables of other types are only printed.
     */
    fun handleThrowable(throwable: Throwable?) {
        if (throwable == null) {
            return
        }
        throwable.printStackTrace()
        when (throwable) {
            is UnknownHostException -> {//host异常
                showMessageLiveData.value = Application.instance.getString(R.string.message_host)
            }
            is SocketTimeoutException -> {//超时
                showMessageLiveData.value = Application.instance.getString(R.string.message_timeout)
            }
            is JsonParseException -> {//json异常
                showMessageLiveData.value = Application.instance.getString(R.string.message_json)
            }
            is NetWorkError -> {
                // A value set with no observer at all would go unseen, so the message is toasted
                // instead; a null msg shows nothing.
                if (showMessageLiveData.hasObservers()) {
                    showMessageLiveData.value = throwable.msg
                } else {
                    throwable.msg?.let { toast(it) }
                }
            }
        }
    }

    /**
     * 余额变化
     */
    fun balanceChangeSubscribe(): MutableLiveData<BalanceChangeEvent> {
        // Each call adds a new RxBus subscription, so calling it twice sets the LiveData twice per
        // event.
        val disposable = RxBus.toObservable(BalanceChangeEvent::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ balanceChangeLiveData.value = it }) { it.printStackTrace() }
        disposes.add(disposable)
        return balanceChangeLiveData
    }

    /**
     * Returns the private LiveData, which is the only way callers can observe wallet jumps.
     */
    fun jumpWalletSubscribe(): MutableLiveData<ToWalletEvent> {
        val disposable = RxBus.toObservable(ToWalletEvent::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ jumpWalletLiveData.value = it }) { it.printStackTrace() }
        disposes.add(disposable)
        return jumpWalletLiveData
    }

}
