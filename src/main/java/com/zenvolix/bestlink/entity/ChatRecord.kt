package com.zenvolix.bestlink.entity

/**
 * A group chat message: msgType 1 text, 2 voice (length in ms, the AMR file at amrOssUrl or, for
 * one just sent, at localAmrPath), anything else a tip. uid is the sender; a message built
 * here is sent by crowdChatId, the user. content is the text (unicode-escaped) or
 * the voice's hex data; createTime is "yyyy-MM-dd HH:mm".
 */
data class ChatRecord(
    val crowdChatId: String? = null,
    val uid: String? = crowdChatId,
    val userName: String = "",
    val avatar: String? = null,
    val groupId: String? = null,
    val msgType: Int = 0,
    val msgFormat: String? = null,
    val content: String = "",
    val originText: String? = null,
    val createTime: String = "",
    val amrOssUrl: String = "",
    val length: Int = 0,
    val localAmrPath: String? = null
)
