package com.zenvolix.bestlink.loadsir

import com.zenvolix.bestlink.R
import com.jstudio.loadinglayout.Callback

// The state pages App registers with LoadSir; screens fill their texts and actions through setCallBack.

class ListLoadingCallback : Callback() {
    override fun onCreateView() = R.layout.load_sir_list_loading
}

class ListEmptyCallback : Callback() {
    override fun onCreateView() = R.layout.load_sir_list_empty
}

class ListErrorCallback : Callback() {
    override fun onCreateView() = R.layout.load_sir_list_error
}

class HealthDataNoDeviceCallback : Callback() {
    override fun onCreateView() = R.layout.load_sir_health_no_device
}

class HealthDataNoContentCallback : Callback() {
    override fun onCreateView() = R.layout.load_sir_health_no_content
}

class SurveyReportNoContentCallback : Callback() {
    override fun onCreateView() = R.layout.load_sir_survey_report_no_content
}

class NoDataAndEvaluationCallback : Callback() {
    override fun onCreateView() = R.layout.load_sir_no_data_and_evaluation
}
