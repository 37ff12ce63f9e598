package com.zenvolix.bestlink.entity

import android.net.Uri

data class ExpertConsultRecord(
    val msgMode: Int = 1,
    /**
     * message type, 1 means text, 2 means photo, 3 means suggestion
     */
    val msgType: Int,
    val msgStatus: Int = 1,
    var msgContent: String? = null,
    val msgTime: String? = null,

    @Transient var localeUri: Uri? = null
)
