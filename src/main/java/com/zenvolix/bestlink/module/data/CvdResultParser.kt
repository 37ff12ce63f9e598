/*
 * Ties BodyDataParser to CVDResult for the CVD calculation request in navigation.
 */
package com.zenvolix.bestlink.module.data

import com.zenvolix.bestlink.entity.CVDResult
import com.zenvolix.bestlink.network.BodyDataParser

class CvdResultParser: BodyDataParser<CVDResult>()
