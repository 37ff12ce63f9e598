/*
 * Parses a response body into a SurveyReportSummary for survey records.
 */
package com.zenvolix.bestlink.module.report

import com.zenvolix.bestlink.entity.SurveyReportSummary
import com.zenvolix.bestlink.network.BodyDataParser

class SurveyReportSummaryParser : BodyDataParser<SurveyReportSummary>()
