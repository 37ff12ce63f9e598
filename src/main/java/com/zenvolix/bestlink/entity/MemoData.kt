package com.zenvolix.bestlink.entity

/** A watch memo; cron is when it reminds, state 1 when on. */
data class MemoData(val duid: String = "", val content: String? = null, val cron: String = "", val state: Int = 0)
