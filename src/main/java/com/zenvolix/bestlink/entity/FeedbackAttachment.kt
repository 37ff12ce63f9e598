/*
 * Attachment record with a nullable objectKey and an isFake flag; building it with no arguments
 * gives null and false.
 */
package com.zenvolix.bestlink.entity

data class FeedbackAttachment(
    var isFake:Boolean = false,
    var objectKey:String? = null
)
