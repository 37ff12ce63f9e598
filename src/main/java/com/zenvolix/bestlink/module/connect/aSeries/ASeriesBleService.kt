package com.zenvolix.bestlink.module.connect.aSeries

/**
 * Top-level, so there is one value per process. It starts false.
 */
var hasYCSdkInit = false
