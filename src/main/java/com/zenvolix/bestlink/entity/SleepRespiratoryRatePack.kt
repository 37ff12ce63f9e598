package com.zenvolix.bestlink.entity

/** A night's values as recordTime and value1, the same shape as the apnea data. */
typealias SleepRespiratoryRatePack = SleepApneaPack
