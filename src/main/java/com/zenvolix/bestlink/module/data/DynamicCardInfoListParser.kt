/*
 * Ties BodyArrayParser to DynamicCardInfo for the request in getDynamicBoxCardInfo.
 */
package com.zenvolix.bestlink.module.data

import com.zenvolix.bestlink.entity.DynamicCardInfo
import com.zenvolix.bestlink.network.BodyArrayParser

class DynamicCardInfoListParser: BodyArrayParser<DynamicCardInfo>()
