/*
 * Parses a response body into a HealthReportTotal for the monthly list.
 */
package com.zenvolix.bestlink.module.report

import com.zenvolix.bestlink.entity.HealthReportTotal
import com.zenvolix.bestlink.network.BodyDataParser

class HealthReportTotalParser : BodyDataParser<HealthReportTotal>()
