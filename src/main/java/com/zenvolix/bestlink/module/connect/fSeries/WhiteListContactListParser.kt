/*
 * Subclasses BodyArrayParser with FSeriesWhiteListContact elements, adding no members of its own.
 */
package com.zenvolix.bestlink.module.connect.fSeries

import com.zenvolix.bestlink.entity.FSeriesWhiteListContact
import com.zenvolix.bestlink.network.BodyArrayParser

class WhiteListContactListParser : BodyArrayParser<FSeriesWhiteListContact>()
