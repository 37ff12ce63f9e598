/*
 * Binds BodyDataParser to SingleSportRecordData for the single-record detail request in
 * SportDetailActivity.
 */
package com.zenvolix.bestlink.module.home.sport

import com.zenvolix.bestlink.entity.SingleSportRecordData
import com.zenvolix.bestlink.network.BodyDataParser

class SingleSportRecordParser : BodyDataParser<SingleSportRecordData>()
