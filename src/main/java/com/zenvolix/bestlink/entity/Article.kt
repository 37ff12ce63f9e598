/*
 * Plain holder for one article's fields; as a non-data class it has no value-based equals or
 * toString.
 */
package com.zenvolix.bestlink.entity

class Article(
    val pid: Long,
    val articleDuid: String?,
    val content: String?,
    val contentType: Int,
    val covers: String?,
    val createTime: String?,
    val duid: String?,
    val link: String?,
    val pastTime: String?,
    val source: String?,
    val title: String?,
    val type: Int
)
