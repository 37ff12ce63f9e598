/*
 * Turns the PPG detail response body into a PPGDetail using the shared body parser.
 */
package com.zenvolix.bestlink.module.data.heart

import com.zenvolix.bestlink.entity.PPGDetail
import com.zenvolix.bestlink.network.BodyDataParser

class PpgDetailParser : BodyDataParser<PPGDetail>()
