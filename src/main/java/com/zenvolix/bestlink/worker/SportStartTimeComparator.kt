/*
 * Orders SingleSportRecordData ascending by startTime via compareValues; equal start times compare
 * as 0.
 */
package com.zenvolix.bestlink.worker

import com.zenvolix.bestlink.entity.SingleSportRecordData
import kotlin.comparisons.compareValues

class SportStartTimeComparator: Comparator<SingleSportRecordData> {
    override fun compare(a: SingleSportRecordData, b: SingleSportRecordData): Int = compareValues(a.startTime, b.startTime)
}
