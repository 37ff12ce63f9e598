package com.zenvolix.bestlink.entity

import androidx.annotation.StringRes

/**
 * One alert toggle row. Screens write enable; the adapter reads it as isEnable. No screen marks a
 * switch unsupported, so isSupport is true unless set.
 */
data class AlertSwitchConfig(@StringRes val name: Int, var enable: Boolean, var isSupport: Boolean = true) {
    val isEnable: Boolean get() = enable
}
