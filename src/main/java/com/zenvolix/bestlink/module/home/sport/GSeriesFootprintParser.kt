/*
 * Binds BodyArrayParser to SportPathData for the G-series footprint request in
 * SportDetailActivity.
 */
package com.zenvolix.bestlink.module.home.sport

import com.zenvolix.bestlink.entity.SportPathData
import com.zenvolix.bestlink.network.BodyArrayParser

class GSeriesFootprintParser : BodyArrayParser<SportPathData>()
