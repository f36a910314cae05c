package com.lorlara.common.bus

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject

/**
 * The app's event bus: events reach the subscribers of their type on the posting thread.
 */
object RxBus {

    private val bus = PublishSubject.create<Any>().toSerialized()

    fun post(event: Any) = bus.onNext(event)

    fun <T : Any> toObservable(clazz: Class<T>): Observable<T> = bus.ofType(clazz)
}
