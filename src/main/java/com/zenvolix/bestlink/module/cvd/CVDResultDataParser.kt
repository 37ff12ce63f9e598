/*
 * Declares the BodyDataParser that turns a response into a CVDResult for CVDIntroActivity's
 * request.
 */
package com.zenvolix.bestlink.module.cvd

import com.zenvolix.bestlink.entity.CVDResult
import com.zenvolix.bestlink.network.BodyDataParser

class CVDResultDataParser : BodyDataParser<CVDResult>()
