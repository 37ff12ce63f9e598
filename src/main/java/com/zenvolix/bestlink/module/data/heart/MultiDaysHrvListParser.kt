/*
 * Binds BodyArrayParser to HRVMultiDaysItem, used to parse the multi-day HRV list.
 */
package com.zenvolix.bestlink.module.data.heart

import com.zenvolix.bestlink.entity.HRVMultiDaysItem
import com.zenvolix.bestlink.network.BodyArrayParser

class MultiDaysHrvListParser : BodyArrayParser<HRVMultiDaysItem>()
