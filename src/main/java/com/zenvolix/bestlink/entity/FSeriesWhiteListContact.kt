/*
 * Mutable record of one whitelist number for a card's iccid and msisdn, with state and deletion
 * flags.
 */
package com.zenvolix.bestlink.entity

data class FSeriesWhiteListContact(
    var state: Int,
    var delete_state: Int,
    var delete_request: Int,
    var delete_month: String?,
    var iccid: String?,
    var msisdn: String?,
    var whitenumber: String?,
    var remark: String?,
)
