package com.elsafen.jsd.base

import android.os.Bundle
import org.greenrobot.eventbus.EventBus

/**
 * Registered with EventBus while it lives, so its @Subscribe methods get the refresh events.
 */
open class BaseEventActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }
}
