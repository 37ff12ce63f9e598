/*
 * Ties EventBus subscription to a lifecycle owner. Building a Bus registers the owner itself and
 * starts observing its lifecycle. On destroy, both registrations are removed.
 */
package com.zenvolix.bestlink.bus

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import org.greenrobot.eventbus.EventBus

/**
 * 此消息总线可用于注解方式接收消息
 *
 * 此消息总线使用宿主声明周期
 */
class Bus(private val lifecycleOwner: LifecycleOwner) : LifecycleObserver {

    companion object {
        fun post(event: Any) {
            EventBus.getDefault().post(event)
        }
    }

    init {
        // The owner, not Bus, is the subscriber, so the owner's annotated methods receive posted
        // events.
        EventBus.getDefault().register(lifecycleOwner)
        lifecycleOwner.lifecycle.addObserver(this)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    private fun onDestroy() {
        lifecycleOwner.lifecycle.removeObserver(this)
        EventBus.getDefault().unregister(lifecycleOwner)
    }

}
