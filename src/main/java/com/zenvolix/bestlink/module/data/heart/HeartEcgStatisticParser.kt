/*
 * Parses ECG statistic responses with the shared body-data parser, adding nothing.
 */
package com.zenvolix.bestlink.module.data.heart

import com.zenvolix.bestlink.entity.HeartEcgStatistic
import com.zenvolix.bestlink.network.BodyDataParser

class HeartEcgStatisticParser : BodyDataParser<HeartEcgStatistic>(){

}
