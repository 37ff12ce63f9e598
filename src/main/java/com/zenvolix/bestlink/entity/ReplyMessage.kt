/*
 * Holds one reply notification: sender, article and comment it refers to, text and time, plus
 * mutable read state and unread count.
 */
package com.zenvolix.bestlink.entity

data class ReplyMessage(
    val pid: Long,
    val articleCovers: String?,
    val articleDuid: String?,
    val avatar: String?,
    val commentDuid: String?,
    val content: String?,
    val createTime: String?,
    val createTimeStamp: Long,
    val findArticleDuid: String?,
    val nickName: String?,
    val replyUserName: String?,
    var duid: String,
    var readState: Int,
    var unReadNum: Int
)
