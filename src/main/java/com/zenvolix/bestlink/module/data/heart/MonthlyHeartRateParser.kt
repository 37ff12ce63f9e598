/*
 * Inherits all parsing from BodyDataParser for monthly HeartRatePack replies; fetchMonthlyData
 * uses it.
 */
package com.zenvolix.bestlink.module.data.heart

import com.zenvolix.bestlink.entity.HeartRatePack
import com.zenvolix.bestlink.network.BodyDataParser

class MonthlyHeartRateParser : BodyDataParser<HeartRatePack>()
