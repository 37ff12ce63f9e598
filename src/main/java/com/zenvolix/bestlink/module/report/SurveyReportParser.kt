/*
 * Parses the response body's data into a SurveyReport through BodyDataParser.
 */
package com.zenvolix.bestlink.module.report

import com.zenvolix.bestlink.entity.SurveyReport
import com.zenvolix.bestlink.network.BodyDataParser

class SurveyReportParser : BodyDataParser<SurveyReport>()
