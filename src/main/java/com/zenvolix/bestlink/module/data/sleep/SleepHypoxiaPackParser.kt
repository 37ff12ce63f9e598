/*
 * Binds BodyDataParser to SleepHypoxiaPack for fetchDailyData's daily response.
 */
package com.zenvolix.bestlink.module.data.sleep

import com.zenvolix.bestlink.entity.SleepHypoxiaPack
import com.zenvolix.bestlink.network.BodyDataParser

class SleepHypoxiaPackParser : BodyDataParser<SleepHypoxiaPack>()
