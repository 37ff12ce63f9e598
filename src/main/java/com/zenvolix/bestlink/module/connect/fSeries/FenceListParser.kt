/*
 * Parses a response body array into a list of fence details.
 */
package com.zenvolix.bestlink.module.connect.fSeries

import com.zenvolix.bestlink.entity.FSeriesFenceDetail
import com.zenvolix.bestlink.network.BodyArrayParser

class FenceListParser: BodyArrayParser<FSeriesFenceDetail>() {
}
