/*
 * Inherits all parsing from BodyDataParser for weekly HeartRatePack replies; fetchWeeklyData uses
 * it.
 */
package com.zenvolix.bestlink.module.data.heart

import com.zenvolix.bestlink.entity.HeartRatePack
import com.zenvolix.bestlink.network.BodyDataParser

class WeeklyHeartRateParser : BodyDataParser<HeartRatePack>()
