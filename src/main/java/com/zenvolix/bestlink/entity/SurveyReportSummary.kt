package com.zenvolix.bestlink.entity

data class SurveyReportSummary(val records: List<SurveyReport> = emptyList())
