/*
 * Binds BodyArrayParser to HRVResult, used to parse the daily HRV list.
 */
package com.zenvolix.bestlink.module.data.heart

import com.zenvolix.bestlink.entity.HRVResult
import com.zenvolix.bestlink.network.BodyArrayParser

class DailyHrvListParser : BodyArrayParser<HRVResult>()
